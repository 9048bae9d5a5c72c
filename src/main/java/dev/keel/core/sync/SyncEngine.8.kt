/*
 * Prepares vault data for a sync through a shared VaultStore. Incoming remote entries are split by
 * the store's reject reasons. The local replica is built from the store's raw entities and purge
 * markers. Outgoing entries are checked against the remote copy so that no private credential is
 * uploaded while the vault protects credentials. The credential guard has to run before any write,
 * because it is the step that stops the sync.
 */
package dev.keel.core.sync

import dev.keel.core.KeelException
import dev.keel.core.model.EntityCodec
import dev.keel.core.vault.VaultStore
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Every method reads vault state through this store, and the engine keeps no state of its own.
 */
class SyncEngine(
    private val store: VaultStore,
) {

    companion object {
        /**
         * The private credential fields of a host's or group's `ssh` block. While the vault protects credentials, a sync
         * stops rather than upload one of them.
         *
         * The "unchanged" check compares the local value against the value ALREADY IN THE REMOTE copy, not against what
         * the database stores for the field.
         */
        private val CREDENTIAL_FIELDS = listOf("username", "password", "keyId", "identityId")

        /**
         * Splits [incoming] by [VaultStore.syncRejectReason]: rejected entries go to [rejected] with their reason added to
         * [codes], and the accepted ones are returned.
         */
        private fun acceptIncoming(
            store: VaultStore,
            vaultId: String,
            rejected: MutableList<JsonObject>,
            codes: LinkedHashSet<String>,
            incoming: List<JsonObject>,
        ): List<JsonObject> {
            val accepted = mutableListOf<JsonObject>()
            // Accepted and rejected entries keep their incoming order.
            for (raw in incoming) {
                val reason = store.syncRejectReason(vaultId, raw)
                if (reason == null) {
                    accepted.add(raw)
                } else {
                    rejected.add(raw)
                    // Because codes is a LinkedHashSet, a repeated reason is stored once, in
                    // first-seen order. For example, three entries with two rejected for the same
                    // reason give two rejected entries and one code.
                    codes.add(reason)
                }
            }
            return accepted
        }

        /** The vault's own entities and purge markers, as raw entries. */
        private fun localReplica(store: VaultStore, vaultId: String): Merge.Replica = Merge.Replica(
            store.rawEntities(vaultId),
            store.rawPurged(vaultId),
        )
    }

    // MARK: - Guards

    /**
     * Throws before any payload leaves the device if, while the vault protects credentials, it carries a private
     * credential of a host or group that differs from the value already in the remote copy.
     *
     * The message is fixed and never contains the credential itself.
     *
     * @param raw the entities about to be written, as bare entries
     * @param remote the entries already in the remote copy, or null when there are none
     * @throws dev.keel.core.KeelException when a private credential would leave the device
     */
    private fun assertNoCredentialLeak(vaultId: String, raw: List<JsonObject>, remote: List<JsonObject>?) {
        // Credentials are only guarded when the vault keeps them on this device.
        if (!store.credentialsProtected(vaultId)) return
        // The remote entries keyed by entity id. An entity the remote has not seen has no credentials, so a first push
        // with one counts as a leak.
        val cloud = remote.orEmpty().associateBy { EntityCodec.id(it) }
        // The first offending field ends the whole check, so a payload with several leaks still
        // raises one exception.
        for (entry in raw) {
            if (EntityCodec.isDeleted(entry)) continue // deleted entries are not checked
            // Only host and group entries are checked.
            val kind = EntityCodec.kindName(entry)
            if (kind != "host" && kind != "group") continue
            val host = entry["ssh"] as? JsonObject ?: continue
            // This is null when the remote has no entry with this id or its ssh value is not an
            // object. In that case every non-empty credential field counts as a leak.
            val remoteHost = cloud[EntityCodec.id(entry)]?.get("ssh") as? JsonObject
            for (key in CREDENTIAL_FIELDS) {
                // An absent field is skipped, but an explicit JSON null still reaches the remote
                // comparison.
                val value = host[key] ?: continue
                // An empty string carries no credential.
                if (value is JsonPrimitive && value.isString && value.content.isEmpty()) continue

                // A value identical to the one already in the remote copy is not a new upload.
                if (value == remoteHost?.get(key)) continue
                // Throwing here keeps the payload from being written at all.
                throw KeelException("CREDENTIAL_LEAK", "Keel stopped this sync: it would have uploaded your private credentials to a vault where they are kept on this device. Nothing was written. Check the vault's credential setting.")
            }
        }
    }
}

/*
 * Holds the sync engine's platform and transport, and offers two stateless helpers for sync
 * payloads and errors. One removes SSH credential fields from host and group entity JSON. The
 * other turns a sync failure into a message for the user.
 */
package dev.keel.core.sync

import dev.keel.core.KeelException
import dev.keel.core.SyncFormatException
import dev.keel.core.VaultMismatchException
import dev.keel.core.WrongPassphraseException
import dev.keel.core.model.EntityCodec
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

class SyncEngine(
    private val platform: Platform,
    private val transport: SyncTransport,
) {

    /**
     * These helpers need no engine instance or state, so callers can use them directly.
     */
    companion object {
        /** SSH fields that carry credentials. */
        private val CREDENTIAL_FIELDS = listOf("username", "password", "keyId", "identityId")

        /** Copy [o] with its SSH credential fields removed (hosts/groups only; no-op otherwise).
         *  Only an object that actually contains an `ssh` block with a credential field is
         *  rewritten, preserving everything else verbatim; an `ssh` block left empty is dropped. */
        fun stripCredentials(o: JsonObject): JsonObject {
            // Any kind other than host or group is returned as the same instance.
            if (EntityCodec.kindName(o) !in setOf("host", "group")) return o
            val ssh = o["ssh"] as? JsonObject ?: return o
            // When there is nothing to strip, the original object is returned rather than a copy.
            if (CREDENTIAL_FIELDS.none { ssh.containsKey(it) }) return o
            val newSsh = JsonObject(ssh.filterKeys { it !in CREDENTIAL_FIELDS })
            return JsonObject(o.toMutableMap<String, JsonElement>().also {
                // For example, an ssh block of {"username":"u","port":22} becomes {"port":22},
                // while {"password":"p"} leaves an empty block, so the ssh key is removed.
                if (newSsh.isEmpty()) it.remove("ssh") else it["ssh"] = newSsh
            })
        }

        /** A user-facing message for [e]; format errors are prefixed with [location] when given. */
        fun describeError(e: Throwable, location: String?): String = when (e) {
            is WrongPassphraseException ->
                "The sync passphrase does not match the one ${location ?: "the sync file"} was " +
                    "encrypted with. Enter the passphrase used on your other devices."
            is VaultMismatchException -> e.message
            is SyncFormatException -> (location?.let { "$it: " } ?: "") + e.message
            is KeelException -> e.message
            else -> e.message ?: e.javaClass.simpleName
        }
    }

}

/*
 * Tx applies one write over the registry body and the per-vault record maps. prepare checks an
 * incoming entity against its live record and fills in its vault, id and timestamps. In
 * member-credential vaults it keeps this device's credentials in the overlay map rather than in
 * the record. delete works through a queue of ids: it tombstones each record, then cascades to or
 * rewrites every record that refers to it, and unlinks overlays. setMemberCredentials flips a
 * vault's flag and moves host and group credentials into or out of overlays.
 */
package dev.keel.core.vault

import dev.keel.core.KeelException
import dev.keel.core.model.EntityCodec
import dev.keel.core.model.EntityKind
import dev.keel.core.model.Group
import dev.keel.core.model.Host
import dev.keel.core.model.SshSettings
import dev.keel.core.model.VaultEntity
import dev.keel.core.sftp.SyncRecord
import java.util.UUID
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class VaultStore {

    /** One write over the registry body and the vault records. */
    private inner class Tx(
        private val o: Open,
        private var body: MetaBody,
        private val data: Map<String, Map<String, JsonObject>>,
        private val now: Long,
    ) {
        /**
         * Set only by replaceRecord here; it records that the vault list in body has been replaced
         * during this write.
         */
        private var metaDirty = false

        /** Moves the entity's credentials into its overlay, merging with an existing overlay unless [replace]. */
        fun stripToOverlay(e: VaultEntity, replace: Boolean): VaultEntity {
            // Only hosts and groups carry SSH settings, so any other entity comes back unchanged
            // and no overlay is touched.
            val ssh = when (e) {
                is Host -> e.ssh
                is Group -> e.ssh
                else -> return e
            }
            val (settings, overlay) = splitCredentials(ssh)
            val prev = body.overlays[e.id]
            // New values win field by field, so a new username "a" plus an earlier password "p"
            // gives an overlay holding both "a" and "p".
            val merged = if (!replace && prev != null) CredOverlay(
                overlay.username ?: prev.username,
                overlay.password ?: prev.password,
                overlay.keyId ?: prev.keyId,
                overlay.identityId ?: prev.identityId,
            ) else overlay
            setOverlay(e.id, merged)
            return when (e) {
                is Host -> e.copy(ssh = settings)
                is Group -> e.copy(ssh = settings)
                else -> e
            }
        }

        /**
         * Keeps this device's own credentials in the overlay and out of the record.
         * A value equal to the one already in the shared record stays in the record.
         */
        fun stripOwnCredentials(e: VaultEntity, rawPrev: JsonObject?): VaultEntity {
            val ssh = when (e) {
                is Host -> e.ssh
                is Group -> e.ssh
                else -> return e
            } ?: SshSettings()
            // The stored record is read as raw JSON so that each credential can be compared with
            // the value vaults already share.
            val shared = rawPrev?.get("ssh") as? JsonObject

            fun sharedVal(field: String): String? =
                (shared?.get(field) as? JsonPrimitive)?.takeIf { it.isString }?.content

            fun own(field: String, mine: String?, overlaid: String?): String? {
                // An empty or missing value is never kept in the overlay.
                val value = mine?.takeIf { it.isNotEmpty() } ?: return null
                // A value equal to the shared one stays in the record unless that field is already
                // overlaid. For example, username "root" against a shared "root" with no overlay
                // yields null. With an existing overlay username it stays overlaid.
                return if (overlaid == null && value == sharedVal(field)) null else value
            }

            val prev = body.overlays[e.id]
            // The overlay is rebuilt from scratch rather than merged, so a credential cleared in
            // the entity also leaves the overlay.
            val overlay = CredOverlay(
                own("username", ssh.username, prev?.username),
                own("password", ssh.password, prev?.password),
                own("keyId", ssh.keyId, prev?.keyId),
                own("identityId", ssh.identityId, prev?.identityId),
            )
            setOverlay(e.id, overlay)
            // Every overlaid field is blanked in the record, and settings left equal to the
            // defaults become null instead of an empty object.
            val settings = ssh.copy(
                username = if (overlay.username != null) null else ssh.username,
                password = if (overlay.password != null) null else ssh.password,
                keyId = if (overlay.keyId != null) null else ssh.keyId,
                identityId = if (overlay.identityId != null) null else ssh.identityId,
            ).takeUnless { it == SshSettings() }
            return when (e) {
                is Host -> e.copy(ssh = settings)
                is Group -> e.copy(ssh = settings)
                else -> e
            }
        }

        /** Puts the overlay's credentials back into the entity's settings and drops the overlay. */
        fun foldOverlay(e: VaultEntity): VaultEntity {
            val overlay = body.overlays[e.id]
            if (overlay != null) {
                // The overlay is dropped even for an entity that is neither host nor group, which
                // then comes back unchanged.
                setOverlay(e.id, null)
                if (e is Host) return e.copy(ssh = overlayOnto(e.ssh, overlay))
                if (e is Group) return e.copy(ssh = overlayOnto(e.ssh, overlay))
            }
            return e
        }

        fun prepare(input: VaultEntity): Pair<String, JsonObject> {
            // An empty id marks a new record, so no live record is looked up; live pairs the vault
            // id with the stored JSON.
            val live = if (input.id.isNotEmpty()) liveRaw(input.id) else null
            if (live != null && EntityCodec.kindName(live.second) != input.kind.wire) {
                throw KeelException(
                    "INVALID",
                    "Record ${input.id} is a ${EntityCodec.kindName(live.second)}, not a ${input.kind.wire}.",
                )
            }
            // The vault falls back from the input to the live record's vault, and then to
            // "personal".
            val vaultId = input.vaultId.ifEmpty { live?.first ?: "personal" }
            if (!data.containsKey(vaultId)) {
                throw KeelException("NO_VAULT", "Vault $vaultId does not exist.")
            }
            // An edit cannot change the vault of an existing record.
            if (live != null && vaultId != live.first) {
                throw KeelException("INVALID", "Use moveEntities to move records between vaults.")
            }
            val id = input.id.ifEmpty { UUID.randomUUID().toString() }
            // Without a live record, any record already stored under this id in the target vault
            // still hands its updatedAt to stamp.
            val prev = live?.second ?: data[vaultId]?.get(id)
            // createdAt is taken from the live record first, then from the input if positive,
            // otherwise from now.
            val createdAt = (live?.second?.get("createdAt") as? JsonPrimitive)?.content?.toLongOrNull()
            val entity = EntityCodec.withClock(
                EntityCodec.normalize(input),
                id,
                vaultId,
                createdAt ?: input.createdAt.takeIf { it > 0 } ?: now,
                stamp(prev?.let { EntityCodec.updatedAt(it) }),
            )
            // Credentials are split out only in member-credential vaults, by comparison with the
            // live stored record.
            val stripped = if (memberCreds(vaultId)) stripOwnCredentials(entity, live?.second) else entity
            var json = EntityCodec.applyEdit(live?.second, stripped)
            val editorName = this@VaultStore.editorName
            // editedBy is written only in shared vaults and only for real edits. A new record
            // always counts, since isBookkeeping returns false when prev is null.
            if (editorName != null && isShared(vaultId) && !isBookkeeping(live?.second, json)) {
                json = JsonObject(json + ("editedBy" to JsonPrimitive(editorName)))
            }
            return vaultId to json
        }

        /** True when [next] differs from [prev] only in fields that don't count as an edit. */
        fun isBookkeeping(prev: JsonObject?, next: JsonObject): Boolean {
            if (prev == null) return false
            // Toggling pinned or recording a connection time alone therefore leaves editedBy
            // untouched.
            val ignored = setOf("updatedAt", "lastConnectedAt", "pinned", "editedBy")
            return prev.filterKeys { it !in ignored } == next.filterKeys { it !in ignored }
        }

        /** Tombstones the records and fixes or cascades to every record that references them. */
        fun delete(ids: Collection<String>) {
            // The queue grows as cascades are found, and an id that liveRaw no longer resolves is
            // skipped.
            val queue = ArrayDeque(ids)
            while (queue.isNotEmpty()) {
                val (vaultId, raw) = liveRaw(queue.removeFirst()) ?: continue
                val removed = EntityCodec.decode(raw, vaultId)
                // The tombstone is written before decoding succeeds, so even a record that fails
                // to decode is deleted.
                put(vaultId, EntityCodec.tombstone(raw, stamp(EntityCodec.updatedAt(raw))))
                if (removed == null) continue
                if (removed is Host) {
                    // Deleting a host also tombstones live personal-vault records that
                    // SyncRecord.names matches against "host:" plus its id.
                    for (record in data["personal"]?.values?.toList() ?: emptyList()) {
                        if (!EntityCodec.isDeleted(record) && SyncRecord.names(record, "host:${removed.id}")) {
                            put("personal", EntityCodec.tombstone(record, stamp(EntityCodec.updatedAt(record))))
                        }
                    }
                }
                cleanOverlays(removed)
                // Every live record is checked against the removed one. Cascade queues it for
                // deletion, Update rewrites it with a fresh stamp and null leaves it alone.
                for ((recordVaultId, json) in liveRecords()) {
                    val entity = EntityCodec.decode(json, recordVaultId) ?: continue
                    when (val result = ReferenceCleanup.fix(removed, entity)) {
                        ReferenceCleanup.Cascade -> queue.add(entity.id)
                        is ReferenceCleanup.Update -> {
                            val updated = EntityCodec.withClock(
                                result.entity, entity.id, recordVaultId, entity.createdAt, stamp(entity.updatedAt),
                            )
                            put(recordVaultId, EntityCodec.applyEdit(json, updated))
                        }
                        null -> Unit
                    }
                }
            }
        }

        /** Drops the removed entity's overlay and unlinks it from every other overlay. */
        fun cleanOverlays(removed: VaultEntity) {
            if (body.overlays[removed.id] != null) setOverlay(removed.id, null)
            for ((key, value) in body.overlays) {
                // Overlays that point at a removed key or identity lose just that link and keep
                // their other credentials.
                if (removed.kind == EntityKind.KEY && value.keyId == removed.id) {
                    setOverlay(key, value.copy(keyId = null))
                }
                if (removed.kind == EntityKind.IDENTITY && value.identityId == removed.id) {
                    setOverlay(key, value.copy(identityId = null))
                }
            }
        }

        /**
         * Pairs each non-deleted record with its vault id across all vaults.
         */
        fun liveRecords(): List<Pair<String, JsonObject>> =
            data.flatMap { (vaultId, records) ->
                records.values.filter { !EntityCodec.isDeleted(it) }.map { vaultId to it }
            }

        fun setMemberCredentials(vaultId: String, on: Boolean, fromSync: Boolean = false) {
            val record = body.vaults.firstOrNull { it.meta.id == vaultId } ?: return
            // The personal vault is never toggled. A request matching the current state does
            // nothing, and a null flag counts as off.
            if (vaultId == "personal" || (record.meta.memberCredentials == true) == on) return
            if (!on && fromSync) {
                // Turned off by the sync: overlays stay in place and the vault is only flagged if it has any.
                val records = data[vaultId] ?: emptyMap()
                // Overlay keys are entity ids, so this asks whether any overlaid entity lives in
                // this vault.
                val hasOverlays = body.overlays.keys.any { it in records }
                replaceRecord(
                    record.copy(
                        meta = record.meta.copy(
                            memberCredentials = null,
                            strandedOverlays = if (hasOverlays) true else null,
                        ),
                    ),
                )
                return
            }
            // A toggle that does not come from sync also clears both stranded flags.
            replaceRecord(
                record.copy(
                    meta = record.meta.copy(
                        memberCredentials = if (on) true else null,
                        strandedOverlays = null,
                        strandedNotified = null,
                    ),
                ),
            )
            for (json in data[vaultId]?.values?.toList() ?: emptyList()) {
                if (EntityCodec.isDeleted(json)) continue
                val entity = EntityCodec.decode(json, vaultId)
                if (entity == null || (entity !is Host && entity !is Group)) continue
                // Turning on merges with any existing overlay; turning off folds the overlay back
                // into the settings.
                val updated = if (on) stripToOverlay(entity, false) else foldOverlay(entity)
                // Only records whose credentials actually moved are restamped and rewritten.
                if (updated != entity) {
                    val stamped = EntityCodec.withClock(
                        updated, entity.id, vaultId, entity.createdAt, stamp(entity.updatedAt),
                    )
                    put(vaultId, EntityCodec.applyEdit(json, stamped))
                }
            }
        }

        fun replaceRecord(rec: VaultRecord) {
            // The local copy makes the update read the body as it stood when replaceRecord was
            // called.
            val body = body
            this.body = body.copy(vaults = body.vaults.map { if (it.meta.id == rec.meta.id) rec else it })
            metaDirty = true
        }
    }
}

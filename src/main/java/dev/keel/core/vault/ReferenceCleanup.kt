/*
 * Decides, one candidate entity at a time, how a deletion affects the rest of the vault. fix
 * compares the candidate with the tombstoned entity and returns one of three answers: null for no
 * change, Update with a rewritten copy, or Cascade for a port-forward that must also go. Hosts and
 * groups share their SSH-settings rewrites through a local helper. Each rewrite only touches
 * fields whose referent kind matches the removed entity's kind.
 */
package dev.keel.core.vault

import dev.keel.core.model.EntityKind
import dev.keel.core.model.Group
import dev.keel.core.model.Host
import dev.keel.core.model.Identity
import dev.keel.core.model.PortForward
import dev.keel.core.model.SshSettings
import dev.keel.core.model.VaultEntity

/**
 * Cross-entity reference cleanup on delete. For each OTHER live (non-deleted) entity, keep it
 * consistent with [removed] being tombstoned:
 *  - Host/Group: `groupId`/`parentId` pointing at a removed group → the removed group's own parent,
 *    or null for a root-level removed group.
 *  - Host/Group ssh: `keyId` to a removed key, `identityId` to a removed identity and
 *    `startupSnippetId` to a removed snippet are cleared; a removed host id is filtered out of
 *    `jumpHostIds`.
 *  - Identity: `keyId` to a removed key is cleared.
 *  - PortForward: `hostId` to a removed HOST → Cascade.
 *
 * Never recursive: the caller walks once per tombstone.
 */
internal object ReferenceCleanup {
    sealed interface Result

    data class Update(val entity: VaultEntity) : Result

    /** A port-forward whose host was removed. */
    data object Cascade : Result

    fun fix(removed: VaultEntity, e: VaultEntity): Result? {
        // Entities that are already tombstoned are left alone, so they yield null.
        if (e.deleted == true) return null
        // The removed entity never updates itself.
        if (e.id == removed.id) return null
        val removedGroup = removed as? Group
        // This is null both when the removed entity is not a group and when it is a root group.
        // For example, deleting group G with parent P moves G's hosts and child groups to P.
        val newParentId = removedGroup?.parentId

        // Returns the cleaned settings, or null when nothing referred to [removed].
        fun fixSsh(ssh: SshSettings?): SshSettings? {
            if (ssh == null) return null
            var changed = false
            var out = ssh
            // Each check is gated on the removed kind, so an id that matches a field of some other
            // kind is not cleared.
            if (removed.kind == EntityKind.KEY && out.keyId == removed.id) {
                out = out.copy(keyId = null)
                changed = true
            }
            if (removed.kind == EntityKind.IDENTITY && out.identityId == removed.id) {
                out = out.copy(identityId = null)
                changed = true
            }
            if (removed.kind == EntityKind.SNIPPET && out.startupSnippetId == removed.id) {
                out = out.copy(startupSnippetId = null)
                changed = true
            }
            val jumps = out.jumpHostIds
            if (removed.kind == EntityKind.HOST && jumps != null && removed.id in jumps) {
                // This drops every occurrence of the removed host and keeps the order of the rest;
                // an emptied list stays empty rather than null.
                out = out.copy(jumpHostIds = jumps.filterNot { it == removed.id })
                changed = true
            }
            return if (changed) out else null
        }

        return when (e) {
            is Host -> {
                val newSsh = fixSsh(e.ssh)
                var changed = newSsh != null
                var newHost = if (newSsh != null) e.copy(ssh = newSsh) else e
                // The change is applied on top of newHost, so an SSH fix and a re-parent made by
                // the same delete both survive.
                if (removedGroup != null && e.groupId == removedGroup.id) {
                    newHost = newHost.copy(groupId = newParentId)
                    changed = true
                }
                if (changed) Update(newHost) else null
            }
            is Group -> {
                val newSsh = fixSsh(e.ssh)
                var changed = newSsh != null
                var newGroup = if (newSsh != null) e.copy(ssh = newSsh) else e
                if (removedGroup != null && e.parentId == removedGroup.id) {
                    newGroup = newGroup.copy(parentId = newParentId)
                    changed = true
                }
                if (changed) Update(newGroup) else null
            }
            is Identity -> {
                if (removed.kind == EntityKind.KEY && e.keyId == removed.id) Update(e.copy(keyId = null)) else null
            }
            is PortForward -> {
                // Unlike Update, Cascade carries no entity.
                if (removed.kind == EntityKind.HOST && e.hostId == removed.id) Cascade else null
            }
            else -> null
        }
    }
}

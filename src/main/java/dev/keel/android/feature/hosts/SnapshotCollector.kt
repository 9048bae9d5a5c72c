/*
 * Reconciles the hosts UI state with each vault snapshot in one atomic update of the view model's
 * ui flow, dropping selected host ids that no longer exist and moving off a deleted current group.
 */
package dev.keel.android.feature.hosts

import dev.keel.core.model.VaultSnapshot
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/**
 * Prunes navigation and selection in the UI state against each vault snapshot,
 * so they never refer to deleted groups or hosts.
 */
internal class SnapshotCollector(private val viewModel: HostsViewModel) : FlowCollector<VaultSnapshot> {
    override suspend fun emit(snapshot: VaultSnapshot) = viewModel.ui.update { s ->
        val liveGroups = snapshot.groups.map { it.id }.toSet()
        val liveHosts = snapshot.hosts.map { it.id }.toSet()
        val groupMissing = s.groupId != null && s.groupId !in liveGroups
        // Fall back to the deepest trail entry that still exists.
        val rebase = if (groupMissing) s.trail.indexOfLast { it in liveGroups } else -1
        // Example: trail [a, b], current c deleted, only a live: rebase is 0, so groupId is a and
        // the trail is empty; with none live, rebase is -1, giving null and an empty trail.
        val groupId = if (groupMissing) s.trail.getOrNull(rebase) else s.groupId
        val trail = if (groupMissing) s.trail.take(rebase.coerceAtLeast(0)) else s.trail
        s.copy(
            groupId = groupId,
            trail = trail,
            selection = s.selection.filter { it in liveHosts }.toHashSet(),
        )
    }
}

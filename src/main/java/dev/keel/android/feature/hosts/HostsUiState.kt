/*
 * Immutable snapshot of the hosts screen: navigation path, grouped, pinned and flat host lists,
 * search and tag filters, multi-selection and quick-connect input.
 */
package dev.keel.android.feature.hosts

import dev.keel.core.model.Snippet

data class HostsUiState(
    val path: List<Crumb> = emptyList(),
    /** Groups at the current level. */
    val groups: List<GroupRowUi> = emptyList(),
    /** Pinned hosts at the current level. */
    val pinned: List<HostRowUi> = emptyList(),
    /** The flat host list. */
    val hosts: List<HostRowUi> = emptyList(),
    val query: String = "",
    val searching: Boolean = false,
    val allTags: List<String> = emptyList(),
    val selectedTags: Set<String> = emptySet(),
    val selection: Set<String> = emptySet(),
    val quickConnect: String = "",
    val quickConnectError: String? = null,
    /** Current time in epoch milliseconds. */
    val now: Long = System.currentTimeMillis(),
    val totalHosts: Int = 0,
    /** Snippets shown in the strip above the list; empty leaves the strip out. */
    val snippets: List<Snippet> = emptyList(),
) {
    /**
     * Selection mode is on whenever at least one id is selected.
     */
    val selecting: Boolean get() = selection.isNotEmpty()
    /**
     * A whitespace-only query does not count as filtering; for example, query "  " with no tags
     * gives false.
     */
    val filtering: Boolean get() = query.isNotBlank() || selectedTags.isNotEmpty()
}

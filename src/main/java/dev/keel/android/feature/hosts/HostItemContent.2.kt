/*
 * Composable adapter that draws the host row at a given list index, passing shared state and
 * actions through unchanged.
 */
package dev.keel.android.feature.hosts

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Item content for the host list's `items {}`: renders one [HostRow] per
 * host, marking it selected when its id matches [selectedHostId].
 */
internal class HostItemContent(
    private val rows: List<HostRowUi>,
    private val state: HostsUiState,
    private val actions: HostsActions,
    private val selectedHostId: String?,
) {
    /**
     * The lazy item scope fits the call shape but is never read.
     */
    @Suppress("UNUSED_PARAMETER")
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val host = rows[index]
        // A null selectedHostId never equals a host id, so then no row is selected.
        HostRow(
            host = host,
            state = state,
            actions = actions,
            selected = selectedHostId == host.id,
        )
    }
}

/*
 * Draws one host row of a lazy list, chosen by index, and marks it selected only when its id
 * equals selectedHostId.
 */
package dev.keel.android.feature.hosts

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.HostItemContent(
    items: List<HostRowUi>,
    state: HostsUiState,
    actions: HostsActions,
    selectedHostId: String?,
    index: Int
) {
    // The index must lie within items, or this lookup throws.
    val h = items[index]
    HostRow(
        ui = h, state = state, actions = actions,
        highlighted = selectedHostId == h.id
    )
}

/*
 * Composable adapter that draws the host row at a given list index, passing shared state and
 * actions through unchanged.
 */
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
            ui = host,
            state = state,
            actions = actions,
            highlighted = selectedHostId == host.id,
        )
    }
}

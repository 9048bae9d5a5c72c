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
        host = h, state = state, actions = actions,
        selected = selectedHostId == h.id
    )
}

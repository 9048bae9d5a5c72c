/*
 * Renders one forward rule as a Keel row in a lazy list. It looks the row up by index in the
 * captured list, then builds the row's icon, secondary actions, trailing content and click handler
 * from that row and the shared actions.
 */
package dev.keel.android.feature.forwards

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

import dev.keel.android.ui.components.KeelRow
import dev.keel.android.ui.theme.Keel

/**
 * Per-row LazyColumn item content for a forward rule, rendered as a [KeelRow].
 */
internal class ForwardsRowItemContent(
    private val items: List<ForwardRowUi>,
    private val actions: ForwardsActions,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws IndexOutOfBoundsException.
        val ui = items[index]
        // The theme colors are read once and passed to all three content helpers.
        val colors = Keel.colors
        KeelRow(
            title = ui.label,
            subtitle = ui.route,
            showChevron = true,
            subtitleMaxLines = 2,
            leading = rowIconContent(ui, colors),
            secondaryActionsContent = rowActionsContent(ui, actions, colors),
            trailing = rowTrailingContent(ui, colors),
            // Click handler is remembered per actions/row pair.
            onClick = remember(actions, ui) { editRuleAction(actions, ui) },
            onClickLabel = "Edit rule",
            minHeight = 64.dp,
        )
    }
}

/*
 * Renders one forward rule as a Keel row in a lazy list. It looks the row up by index in the
 * captured list, then builds the row's icon, secondary actions, trailing content and click handler
 * from that row and the shared actions.
 */
package dev.keel.android.feature.forwards

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

import dev.keel.android.ui.components.KeelRow
import dev.keel.android.ui.components.StatusDot
import dev.keel.android.ui.components.TagChip
import dev.keel.android.ui.theme.Keel
import dev.keel.android.ui.theme.KeelColors

/**
 * Per-row LazyColumn item content for a forward rule, rendered as a [KeelRow].
 */
internal class ForwardsRowItemContent(
    private val items: List<ForwardRowUi>,
    private val actions: ForwardsActions,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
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

/** The row's leading tag: the forward's type. */
internal fun rowIconContent(ui: ForwardRowUi, colors: KeelColors): @Composable () -> Unit = {
    TagChip(ui.typeText)
}

/** The row's on/off switch: starts or stops the tunnel. */
internal fun rowActionsContent(
    ui: ForwardRowUi,
    actions: ForwardsActions,
    colors: KeelColors,
): @Composable RowScope.() -> Unit = {
    Switch(
        checked = ui.state == RuleState.Running || ui.state == RuleState.Starting,
        onCheckedChange = { on -> actions.toggle(ui.id, on) },
        // A rule of a type this build doesn't know can't be started.
        enabled = ui.unknownType == null,
    )
}

/** The row's live state: a dot coloured by state, and the state's word (or the error). */
internal fun rowTrailingContent(ui: ForwardRowUi, colors: KeelColors): @Composable RowScope.() -> Unit = {
    val (dot, word) = when (ui.state) {
        RuleState.Running -> colors.sea to if (ui.connections > 0) "Running · ${ui.connections}" else "Running"
        RuleState.Starting -> colors.signal to "Starting"
        RuleState.Error -> colors.coral to (ui.message ?: "Error")
        RuleState.Stopped -> colors.ink3 to "Stopped"
    }
    StatusDot(dot)
    Text(word, color = colors.ink3, style = MaterialTheme.typography.labelSmall, maxLines = 1)
}

/** A tap on the row opens the rule in the wizard. */
internal fun editRuleAction(actions: ForwardsActions, ui: ForwardRowUi): () -> Unit = { actions.edit(ui.id) }

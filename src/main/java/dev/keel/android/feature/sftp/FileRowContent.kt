/*
 * Draws one entry of a lazy list as a KeelRow with a checkbox in front, a menu button behind and
 * metadata from entryMeta. The modifier is built in order: keyCursor, then secondary click, then
 * dragItem, then middle click. The callbacks are remembered against the entry and the lambda they
 * call. Selection is read from selected during composition, so both the checkbox and the labels
 * follow the current set. A tap goes to tap, a long press goes to toggle, and the menu button
 * stores the entry in sheetFor.
 */
package dev.keel.android.feature.sftp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.dp

import dev.keel.android.ui.components.KeelRow
import dev.keel.android.ui.components.onMiddleClick
import dev.keel.android.ui.components.onSecondaryClick

/** One entry row. Every row takes part in dragging through [dragItem], and
 *  answers the wheel middle-click and the mouse right-click. */
internal class FileRowContent(
    private val items: List<EntryUi>,
    private val cursorOn: (EntryUi) -> Boolean,
    private val rightClick: (EntryUi) -> Unit,
    private val drag: FileDragState?,
    private val dragPane: DragPane?,
    private val chosenNow: () -> List<EntryUi>,
    private val actions: SftpActions,
    private val showMode: Boolean,
    private val dropOn: (EntryUi) -> Boolean,
    private val selecting: Boolean,
    private val tap: (EntryUi) -> Unit,
    private val toggle: (EntryUi) -> Unit,
    private val selected: MutableState<Set<String>>,
    private val sheetFor: MutableState<EntryUi?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val ui = items[index]
        val name = ui.name
        val modifier = Modifier.keyCursor(cursorOn(ui))
        val onRightClick = remember(rightClick, ui) { { _: Offset -> rightClick(ui) } }
        val dragged = modifier.onSecondaryClick(onClick = onRightClick).dragItem(drag, dragPane, ui, chosenNow)
        val onMiddle = remember(ui, actions) { { actions.middleClick(ui) } }
        val rowModifier = dragged.onMiddleClick(onMiddle)
        val meta = entryMeta(ui, showMode)
        val highlighted = ui.path in selected.value || dropOn(ui)
        // The click label exists only while selecting. For a path in selected it reads "Deselect",
        // otherwise "Select"; outside that mode it is null.
        val selectLabel = if (selecting) { if (ui.path in selected.value) "Deselect" else "Select" } else {
            null
        }
        // This label is set in every mode, because onLongClick is always wired to toggle.
        val toggleLabel = if (ui.path in selected.value) "Deselect" else "Select"
        // With onCheckedChange null the checkbox only shows state; changing selection goes through
        // the row's long click.
        val leadingContent: @Composable () -> Unit = {
            Checkbox(checked = ui.path in selected.value, onCheckedChange = null)
        }
        // The compare mark, then the menu button, which writes this entry into sheetFor, the same
        // state the list line sets from its sheet callback.
        val sheetContent: @Composable RowScope.() -> Unit = EntryRowActions(ui, sheetFor)
        val onTap = remember(tap, ui) { { tap(ui) } }
        val onToggle = remember(toggle, ui) { { toggle(ui) } }
        // The row is marked with highlighted, so a drop target looks the same as a selected entry.
        KeelRow(name, rowModifier, meta, true, subtitleMaxLines = 2,
            selected = highlighted, selecting = selecting,
            leading = leadingContent, trailing = sheetContent, onClick = onTap,
            onLongClick = onToggle, onClickLabel = selectLabel, onLongClickLabel = toggleLabel, minHeight = 56.dp)
    }
}

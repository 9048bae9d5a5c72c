/*
 * Renders one entry of a lazy list by index. It looks up the entry in items, works out whether to
 * highlight it, and builds callbacks tied to that entry. It then hands these to FileListLine,
 * along with a modifier chained through keyCursor, onSecondaryClick and dragItem. Reading
 * selected.value during composition means a change to the selection set recomposes the line.
 */
package dev.keel.android.feature.sftp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset

import dev.keel.android.ui.components.onSecondaryClick

/**
 * One entry line. The tap/select lambdas are remembered against the entry
 * so a parent recomposition keeps their identity.
 */
internal class FileListItemContent(
    private val items: List<EntryUi>,
    private val dropOn: (EntryUi) -> Boolean,
    private val selecting: Boolean,
    private val tap: (EntryUi) -> Unit,
    private val toggle: (EntryUi) -> Unit,
    private val actions: SftpActions,
    private val cursorOn: (EntryUi) -> Boolean,
    private val rightClick: (EntryUi) -> Unit,
    private val drag: FileDragState?,
    private val dragPane: DragPane?,
    private val chosenNow: () -> List<EntryUi>,
    private val selected: MutableState<Set<String>>,
    private val sheetFor: MutableState<EntryUi?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, so the lazy list's item count has to match items.size;
        // any other index throws.
        val ui = items[index]
        // Highlighting covers both selection and dropping. With path "/a" and selected {"/a"} the
        // result is true even when dropOn returns false.
        val highlighted = ui.path in selected.value || dropOn(ui)
        val onTap = remember(tap, ui) { { tap(ui) } }
        val onToggle = remember(toggle, ui) { { toggle(ui) } }
        val onOpenSheet = remember(ui) { { sheetFor.value = ui } }
        val onMiddle = remember(ui, actions) { { actions.middleClick(ui) } }
        val modifier = Modifier.keyCursor(cursorOn(ui))
        // The click offset is dropped; only the entry reaches rightClick.
        val onRightClick = remember(rightClick, ui) { { _: Offset -> rightClick(ui) } }
        FileListLine(ui, highlighted, selecting, onTap, onToggle, onOpenSheet, onMiddle,
            modifier.onSecondaryClick(onClick = onRightClick).dragItem(drag, dragPane, ui, chosenNow))
    }
}

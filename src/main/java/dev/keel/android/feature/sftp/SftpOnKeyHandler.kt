/*
 * Turns hardware key-downs in a file pane into cursor moves, selection changes or verbs, and
 * returns whether the key was consumed. A call first resolves the cursor path to an index in the
 * shown entries. The key is then mapped through fileKey. An unmapped key goes to the type-ahead
 * path, a motion key goes to cursorAfter and focusTarget, and any other key falls to the verb
 * switch. All results are written into the MutableState holders passed to the constructor (cursor,
 * anchor, selected and the various dialog flags), so the handler keeps no state of its own between
 * events.
 */
package dev.keel.android.feature.sftp

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.utf16CodePoint
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The pane's hardware-key handler. Keys [fileKey] knows either move the
 * cursor (shift extends a range from the selection anchor) or run their verb;
 * rename and delete fan out to the many-entries flows when more than one
 * entry is chosen. Compare closes a running comparison, or starts one across
 * panes when there is another pane, else opens its picker. Other printable
 * characters feed the type-ahead ([TypeAhead]), while '/' and '~' open the
 * go-to bar prefilled with that char. Keys it doesn't handle are not consumed.
 */
@OptIn(ExperimentalComposeUiApi::class)
internal class SftpOnKeyHandler(
    private val state: SftpUiState,
    private val shown: List<EntryUi>,
    private val chosen: List<EntryUi>,
    private val typeAhead: TypeAhead,
    private val gridState: LazyGridState,
    private val listState: LazyListState,
    private val actions: SftpActions,
    private val other: OtherPane?,
    private val selecting: Boolean,
    private val onTab: () -> Boolean,
    private val cursor: MutableState<String?>,
    private val scope: CoroutineScope,
    private val anchor: MutableState<String?>,
    private val selected: MutableState<Set<String>>,
    private val goingTo: MutableState<String?>,
    private val showCursor: MutableState<Boolean>,
    private val openFile: (EntryUi) -> Unit,
    private val detailsFor: MutableState<EntryUi?>,
    private val deletingMany: MutableState<List<EntryUi>?>,
    private val deleting: MutableState<EntryUi?>,
    private val renamingMany: MutableState<List<EntryUi>?>,
    private val renaming: MutableState<EntryUi?>,
    private val looking: MutableState<EntryUi?>,
    private val menu: MutableState<Boolean>,
    private val selMenu: MutableState<Boolean>,
    private val sheetFor: MutableState<EntryUi?>,
    private val filter: MutableState<String?>,
    private val toggle: (EntryUi) -> Unit,
    private val filterFocus: FocusRequester,
    private val newFolder: MutableState<Boolean>,
    private val bundling: MutableState<List<EntryUi>?>,
    private val finding: MutableState<Boolean>,
    private val comparing: MutableState<Boolean>,
) : (KeyEvent) -> Boolean {
    // Returning false leaves the event for other handlers.
    override fun invoke(ev: KeyEvent): Boolean {
        // Only key-down events are handled, and nothing is consumed while the pane is connecting
        // or showing an error.
        if (ev.type != KeyEventType.KeyDown || state.connecting || state.error != null) return false
        // Events that fromDpad flags on the native event pass through unconsumed.
        if (fromDpad(ev.nativeKeyEvent)) return false
        val grid = state.view == FileView.Grid
        val paths = shown.map(EntryUi::path)
        // at is -1 when the cursor is null or its path is no longer shown, so focused is then
        // null.
        val at = paths.indexOf(cursor.value)
        val focused = shown.getOrNull(at)
        // An open selection is the working set; with none, the cursor row is.
        fun work() = chosen.ifEmpty { listOfNotNull(focused) }
        // Cursor motion extends a range-selection from the selection
        // anchor when shift is held.
        fun focusTarget(i: Int, range: Boolean): Job {
            // i must be a valid index into paths.
            val path = paths[i]
            if (range) {
                // The range starts from the anchor if it is still shown, else the current cursor,
                // else the target itself. Example: anchor null, cursor on "b", and a shift-move to
                // "c" selects rangeOf("b","c") and fixes the anchor at "b". The range replaces the
                // selection instead of adding to it.
                val a = anchor.value?.takeIf(paths::contains)
                    ?: cursor.value?.takeIf(paths::contains) ?: path
                selected.value = rangeOf(paths, a, path).toSet()
                anchor.value = a
            } else {
                // A plain move resets the anchor, so the next shift-move ranges from here.
                anchor.value = path
            }
            cursor.value = path
            // Scrolling runs in the scope, and the cursor state is already updated before it
            // finishes.
            return scope.launch {
                if (grid) gridState.animateScrollToItem(i) else
                    listState.animateScrollToItem(i)
            }
        }
        val key = fileKey(
            Press(ev.key, ev.isCtrlPressed, ev.isShiftPressed, ev.isAltPressed), grid,
        ) ?: run {
            // Not a pane key: a plain printable moves the cursor to the
            // matching entry (type-ahead); everything else passes through.
            val cp = ev.utf16CodePoint
            // A code point of 0 means the key produced no character.
            if (cp > 0) {
                val ch = cp.toChar()
                if (!ev.isCtrlPressed && !ev.isAltPressed && !ev.isMetaPressed &&
                    !ch.isWhitespace() && !Character.isISOControl(ch)
                ) {
                    // '/' and '~' open the go-to bar instead of seeking,
                    // prefilled with that char.
                    if (ch == '/' || ch == '~') {
                        goingTo.value = "$ch"
                        return true
                    }
                    // feed gets the char, the event time and the shown names, and returns the
                    // index to jump to or null.
                    typeAhead.feed(
                        ch, ev.nativeKeyEvent.eventTime, shown.map(EntryUi::name),
                    )?.let { target ->
                        showCursor.value = true
                        focusTarget(target, false)
                    }
                    // A printable key is consumed even when type-ahead finds no match.
                    return true
                }
            }
            return false
        }
        // Any key fileKey recognises reveals the cursor, including verbs.
        showCursor.value = true
        // Grid view measures its own columns and page, so cursor motion
        // goes line-to-line / page to page like a real grid; the narrow
        // list moves one row per line and one screen per page.
        val (cols, page) = if (grid) gridState.perLineAndPage() else {
            val info = listState.layoutInfo
            // The list page is the visible item count minus one, at least 1: 12 visible gives 11,
            // and 0 or 1 visible gives 1.
            1 to (info.visibleItemsInfo.size - 1).coerceAtLeast(1)
        }
        // cursorAfter returns null for keys that aren't motion, which then fall through to the
        // verbs.
        cursorAfter(key, at, paths.size, cols, page)?.let { i ->
            focusTarget(i, ev.isShiftPressed)
            return true
        }
        // Otherwise the key is a verb in its own right. Most fire on the
        // cursor row even with a selection: the selection is work for the
        // keys that take it. Escape drops the selection first.
        when (key) {
            FileKey.Open -> focused?.let {
                // Entries that aren't file-like go to actions.openEntry, and file-like ones to
                // openFile.
                if (!it.fileLike) actions.openEntry(it) else openFile(it)
            }
            // Open With and Edit in Keel take files only.
            FileKey.OpenWith -> focused?.takeIf(EntryUi::fileLike)?.let(actions::openWith)
            FileKey.Edit -> focused?.takeIf(EntryUi::fileLike)?.let(actions::editInKeel)
            FileKey.Details -> focused?.let { detailsFor.value = it }
            FileKey.GoUp -> actions.up()
            FileKey.Back -> actions.back()
            FileKey.Forward -> actions.forward()
            // Example: three chosen entries open the many-entries delete. With no selection, the
            // cursor row alone opens the single delete. With neither, nothing happens, but the key
            // is still consumed.
            FileKey.Delete -> if (work().size > 1) {
                deletingMany.value = work()
            } else {
                work().firstOrNull()?.let { deleting.value = it }
            }
            FileKey.Rename -> if (work().size > 1) {
                renamingMany.value = work()
            } else {
                work().firstOrNull()?.let { renaming.value = it }
            }
            FileKey.QuickLook -> focused?.let { looking.value = it }
            // Nothing is sent without another pane, and the selection is cleared after a send.
            FileKey.SendToOther -> if (other != null && work().isNotEmpty()) {
                actions.toOtherPane(work())
                selected.value = emptySet()
            }
            // With no cursor row the pane menu opens. A cursor row inside a selection of more than
            // one opens the selection menu. Otherwise the row's own sheet opens.
            FileKey.Menu -> when {
                focused == null -> menu.value = true
                chosen.size > 1 && selected.value.contains(focused.path) ->
                    selMenu.value = true
                else -> sheetFor.value = focused
            }
            // Escape peels back one layer per press, in this order: selection, filter, comparison.
            // If none is active, the key is not consumed.
            FileKey.Escape -> when {
                selecting -> selected.value = emptySet()
                filter.value != null -> filter.value = null
                state.compare != null ->
                    if (other?.comparing == true) actions.comparePanes(false)
                    else actions.compare(null)
                else -> return false
            }
            // Toggling also moves the anchor, so a following shift-move ranges from this row.
            FileKey.ToggleSelect -> focused?.let {
                toggle(it)
                anchor.value = it.path
            }
            FileKey.Copy -> if (work().isNotEmpty()) {
                actions.copy(work()); selected.value = emptySet()
            }
            FileKey.Cut -> if (work().isNotEmpty()) {
                actions.cut(work()); selected.value = emptySet()
            }
            // Paste needs something on the clip, and passes null.
            FileKey.Paste -> if (state.clip != null) actions.paste(null)
            FileKey.SelectAll -> selected.value = paths.toSet()
            // Example: paths a, b, c with {a} selected become {b, c}.
            FileKey.Invert -> selected.value = paths.filterNotTo(HashSet()) {
                it in selected.value
            }
            // Undo fires only when there is an undo label.
            FileKey.Undo -> if (state.undoLabel != null) actions.undo()
            FileKey.Refresh -> actions.refresh()
            FileKey.ZoomIn -> actions.zoom(+1)
            FileKey.ZoomOut -> actions.zoom(-1)
            // The first press opens the filter bar; once open, it takes focus.
            FileKey.Filter -> if (filter.value == null) {
                filter.value = ""
            } else {
                runCatching { filterFocus.requestFocus() }
            }
            // The go-to bar opens empty.
            FileKey.GoTo -> goingTo.value = ""
            FileKey.NewFolder -> newFolder.value = true
            FileKey.NewFolderWith -> if (work().isNotEmpty())
                bundling.value = work()
            FileKey.Find -> finding.value = true
            FileKey.Hidden -> actions.toggleHidden()
            // Compare closes a running comparison the same way Escape does, so the same key
            // toggles it.
            FileKey.Compare -> when {
                state.compare != null ->
                    if (other?.comparing == true) actions.comparePanes(false)
                    else actions.compare(null)
                other != null -> actions.comparePanes(true)
                else -> comparing.value = true
            }
            // Whether Tab is consumed is up to [onTab].
            FileKey.Tab -> return onTab()
            else -> return false
        }
        // Every handled verb consumes the key, even when it had nothing to act on.
        return true
    }
}

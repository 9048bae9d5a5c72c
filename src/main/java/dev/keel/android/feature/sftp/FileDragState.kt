/*
 * Tracks one drag gesture at a time in Compose state: start records the source pane and rows, each
 * move re-hit-tests the registered panes to update the target, and end or cancel clears source and
 * target. On end, the modifier keys and whether the target pane is the source pane decide move
 * versus copy, and the target pane receives the source's clip for the dragged rows with that
 * choice.
 */
package dev.keel.android.feature.sftp

import android.content.ClipData
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.boundsInRoot

// Explorer-wide drag & drop between panes. The dragged rows come from one pane; the finger
// position hit-tests the registered panes and their folder rows to find the drop target.
class FileDragState {

    // Registered drop targets, by key.
    val panes = HashMap<String, DragPane>()

    // The pane a drag started in, the dragged rows, the finger's position, and what's under it:
    // a pane and, when over a folder row, its path (the drop then targets that folder, not the
    // pane's cwd).
    var from by mutableStateOf<DragPane?>(null); private set
    var items by mutableStateOf<List<EntryUi>>(emptyList()); private set
    var at by mutableStateOf(Offset.Zero); private set
    // The modifier keys held during the drag: ctrl/shift flip the default op for this drop
    // (see dropIntent).
    var ctrl by mutableStateOf(false)
    var shift by mutableStateOf(false)
    var over by mutableStateOf<Pair<DragPane, String?>?>(null); private set

    /** Whether a drag is in progress: it has a source pane until it ends or is cancelled. */
    val active: Boolean get() = from != null

    // Hook for handing a drag over to the system drag and drop; set by the host.
    var startSystemDrag: ((ClipData, String) -> Boolean)? = null

    fun start(pane: DragPane, what: List<EntryUi>, p: Offset) { from = pane; items = what; move(p) }
    fun move(p: Offset) {
        at = p
        // Pane first; then a folder row inside it is the precise target and the pane only the
        // fallback. A dragged folder never targets itself.
        val pane = panes.values.firstOrNull { it.bounds.contains(p) }
        // Folder rows count only while attached, so a row no longer in the layout is never
        // measured; if several contain the point, the first in map order wins.
        val folder = pane?.folders?.entries?.firstOrNull { (path, c) ->
            c.isAttached && c.boundsInRoot().contains(p) &&
                items.none { it.path == path } }?.key
        over = pane?.let { it to folder }
    }

    fun end() {
        // Source and target are cleared before the checks, so even an aborted drop leaves no stale
        // target; items stays until the next start replaces it.
        val f = from; val o = over; from = null; over = null
        if (f == null || o == null || items.isEmpty()) return
        val (pane, toDir) = o
        // ctrl/shift in the gesture flip the default op, in-pane too.
        val move = dropMoves(dropIntent(ctrl, shift), pane == f)
        pane.drop(f.clipFor(items).copy(cut = move), toDir)
        // Only a move into a different pane notifies the source; an in-pane move or any copy skips
        // this call.
        if (move && pane != f) f.afterMoveOut()   // moved out to another pane: tell the source
    }

    fun cancel() { from = null; over = null }
}

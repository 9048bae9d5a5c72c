/*
 * Describes one drag-and-drop pane through callbacks for building clips, dropping, opening folders
 * and finishing a move out. It also holds mutable layout state that drag hit-testing reads.
 */
package dev.keel.android.feature.sftp

import android.content.ClipData
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates

/**
 * A pane taking part in drag and drop: how to build a clip from its entries, what to do on a drop
 * or when opening a folder, and the layout information needed to hit-test a drag.
 *
 * [out] builds the [ClipData] for dragging entries out of this window; by default it yields null.
 */
class DragPane(
    val key: String,
    val clipFor: (List<EntryUi>) -> FileClipboard.Clip,
    val drop: (FileClipboard.Clip, String?) -> Unit,
    val open: (String) -> Unit,
    val afterMoveOut: () -> Unit,
    val out: (List<EntryUi>) -> ClipData? = { null },
) {
    /** Scrolls the pane's list by the given amount, when the list is set up. */
    var scrollBy: (suspend (Float) -> Unit)? = null
    // The pane's on-screen rectangle, which stays Rect.Zero until it is assigned.
    var bounds: Rect = Rect.Zero
    // Layout coordinates keyed by string, filled in by callers; this class never adds or removes
    // entries itself.
    val folders = HashMap<String, LayoutCoordinates>()

    /** The on-screen bounds of the pane's list. */
    var listBounds: Rect = Rect.Zero
}

/*
 * Draws one icon-grid cell: it reads the entry at the given index and hands FileCard its highlight
 * state, thumbnail loader, poster size and per-entry callbacks. The cell is highlighted when its
 * path is selected, or when a drag is hovering over that same path in this pane. Each callback is
 * wrapped with remember, so a wrapper is rebuilt only when its callback or entry changes. The
 * modifier chain applies the keyboard cursor, then secondary click, then drag behaviour.
 */
package dev.keel.android.feature.sftp

import android.graphics.Bitmap
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.dp
import dev.keel.android.ui.components.onSecondaryClick
import kotlinx.coroutines.sync.Semaphore

/** The icon-view cell for one grid item. */
internal class FileGridItemContent(
    private val items: List<EntryUi>,
    private val host: String,
    private val pictures: Boolean,
    private val gate: Semaphore,
    private val selected: Set<String>,
    private val dragPane: DragPane?,
    private val selecting: Boolean,
    private val load: suspend (EntryUi) -> ByteArray?,
    private val onClick: (EntryUi) -> Unit,
    private val onLongClick: (EntryUi) -> Unit,
    private val onMenu: (EntryUi) -> Unit,
    private val scale: Float,
    private val onMiddle: (EntryUi) -> Unit,
    private val cursor: String?,
    private val onRightClick: (EntryUi) -> Unit,
    private val chosenNow: () -> List<EntryUi>,
) {
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        val it = items[index]
        val drag = LocalFileDrag.current
        // A drag hover counts only when both pane and path match. When no drag is in progress,
        // drag is null and only the selection marks the cell.
        val marked = it.path in selected ||
            (drag?.over?.first == dragPane && drag?.over?.second == it.path)
        val clicks = remember(onClick, it) { { onClick(it) } }
        val pressing = remember(onLongClick, it) { { onLongClick(it) } }
        val menuTap = remember(onMenu, it) { { onMenu(it) } }
        // The poster size scales from a 40 dp base, so scale 1.5 gives 60 dp.
        val poster = (40f * scale).dp
        val middleTap = remember(onMiddle, it) { { onMiddle(it) } }
        // Only the entry whose path equals cursor gets the cursor mark, and a null cursor marks
        // none.
        val kb = Modifier.keyCursor(cursor == it.path)
        // The click position is dropped; the handler receives only the entry.
        val openMenu = remember(onRightClick, it) { { _: Offset -> onRightClick(it) } }
        FileCard(
            it, host, pictures, gate, marked, selecting, load,
            clicks, pressing, menuTap,
            poster, middleTap,
            kb.onSecondaryClick(onClick = openMenu).dragItem(drag, dragPane, it, chosenNow),
        )
    }
}

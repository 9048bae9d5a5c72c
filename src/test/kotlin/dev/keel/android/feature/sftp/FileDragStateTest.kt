/*
 * Drag and drop between file panes: a drop copies across panes and moves within one (Ctrl and
 * Shift flip it), lands in the pane's own folder, and a move out tells the source pane.
 */
package dev.keel.android.feature.sftp

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class FileDragStateTest {
    private val drops = mutableListOf<Pair<FileClipboard.Clip, String?>>()
    private var movedOut = 0

    private fun pane(key: String, left: Float) = DragPane(
        key,
        { items -> FileClipboard.Clip("host$key", "Host $key", items.map { it.path }, items.map { it.name }, false) },
        { clip, dir -> drops += clip to dir },
        {},
        { movedOut++ },
    ).apply { bounds = Rect(left, 0f, left + 100f, 100f) }

    @Test
    fun aDropCopiesAcrossPanesMovesWithinOneAndModifiersFlipIt() {
        val drag = FileDragState()
        val a = pane("1", 0f)
        val b = pane("2", 100f)
        drag.panes["1"] = a
        drag.panes["2"] = b
        val file = EntryUi("a.txt", "/srv/a.txt", EntryKind.File, 5, 0, 0x1A4)

        fun dropAt(x: Float, ctrl: Boolean = false, shift: Boolean = false) {
            drag.start(a, listOf(file), Offset(10f, 10f))
            assertTrue(drag.active)
            drag.ctrl = ctrl
            drag.shift = shift
            drag.move(Offset(x, 10f))
            drag.end()
            assertFalse(drag.active)
        }

        // Into the other pane: a copy into the folder it shows (no folder row under the finger).
        dropAt(150f)
        assertEquals(listOf("/srv/a.txt"), drops.last().first.paths)
        assertFalse(drops.last().first.cut)
        assertEquals(null, drops.last().second)
        assertEquals(0, movedOut)
        // Shift makes it a move, and the source pane hears it left.
        dropAt(150f, shift = true)
        assertTrue(drops.last().first.cut)
        assertEquals(1, movedOut)
        // Within its own pane a drop moves; Ctrl makes it a copy.
        dropAt(50f)
        assertTrue(drops.last().first.cut)
        dropAt(50f, ctrl = true)
        assertFalse(drops.last().first.cut)
        assertEquals(1, movedOut)
        // Let go outside every pane: nothing is dropped.
        dropAt(500f)
        assertEquals(4, drops.size)
    }
}

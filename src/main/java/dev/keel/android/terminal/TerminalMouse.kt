/*
 * Turns mouse events on a Termux TerminalView into desktop-style selection, copy and paste, and
 * sets the hover pointer icon. The host passes motion events to handle, which returns whether to
 * consume each one, and hover events to hover. handle keeps a small state machine across one press
 * (press, the copied down event, dragging, swallow). ACTION_DOWN sets it and ACTION_UP or
 * ACTION_CANCEL clears it, so events must arrive in gesture order. Dragging moves Termux's private
 * selection handles, which are located by reflection, through select.
 */
package dev.keel.android.terminal

import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.PointerIcon
import android.view.ViewConfiguration
import com.termux.view.TerminalView
import com.termux.view.textselection.TextSelectionCursorController
import com.termux.view.textselection.TextSelectionHandleView
import kotlin.math.hypot

/**
 * Desktop-style mouse for the terminal view:
 *
 *  - **Primary drag** selects text. A primary press while text is selected clears the selection and
 *    is swallowed, so it doesn't also reach the terminal.
 *  - **Right-click** copies the selection if there is one, otherwise pastes; **middle-click** pastes.
 *  - **Hover** shows a hand cursor over links (while mouse tracking is off) and a text cursor elsewhere.
 *
 * Non-mouse events, and mouse presses while mouse tracking is on (without Shift), pass through.
 *
 * Termux's selection controller and handles are private, so they are reached via reflection.
 */
class TerminalMouse(
    private val view: TerminalView,
    private val onPaste: () -> Unit,
) {
    private enum class Press { NONE, PRIMARY, RIGHT, MIDDLE }

    /**
     * Private copy of the last primary press, used as the drag anchor. It stays alive after the
     * gesture ends, until the next primary press recycles and replaces it.
     */
    private var down: MotionEvent? = null
    private var dragging = false
    /**
     * Set when a primary press only cleared an existing selection, so the rest of that gesture is
     * consumed instead of passed through.
     */
    private var swallow = false
    private var press = Press.NONE
    /**
     * Distance in pixels the pointer must move from the press before a primary press becomes a
     * selection drag.
     */
    private val slop = ViewConfiguration.get(view.context).scaledTouchSlop
    /**
     * Starts at -1, which differs from both icons hover chooses, so the first hover always applies
     * one.
     */
    private var icon = -1

    // Termux's selection handles (private members); resolved lazily via reflection.
    private val controller: TextSelectionCursorController? by lazy { findController() }
    /**
     * If controller is null, the field read fails inside runCatching and both handles resolve to
     * null, which makes select return early.
     */
    private val startHandle: TextSelectionHandleView? by lazy { handleView("mStartHandle") }
    private val endHandle: TextSelectionHandleView? by lazy { handleView("mEndHandle") }

    /** True for a mouse event we handle (not a finger, not an embedded-mouse passthrough). */
    private fun mine(ev: MotionEvent): Boolean {
        if (!ev.isFromSource(InputDevice.SOURCE_MOUSE)) return false
        val active = view.mEmulator?.isMouseTrackingActive == true
        // With mouse tracking on, the event belongs to the terminal program unless Shift is held,
        // in which case selection works anyway.
        return !active || (ev.metaState and KeyEvent.META_SHIFT_ON) != 0
    }

    /** @return true to consume ([ev]) and skip native handling. */
    fun handle(ev: MotionEvent, cancelChild: (MotionEvent) -> Unit): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // A non-mouse or tracked press resets press, so the moves and up that follow also
                // pass through.
                if (!mine(ev)) { press = Press.NONE; return false }
                when {
                    // Right and middle presses are consumed at once; their copy or paste runs only
                    // on ACTION_UP.
                    ev.isButtonPressed(MotionEvent.BUTTON_SECONDARY) -> { press = Press.RIGHT; return true }
                    ev.isButtonPressed(MotionEvent.BUTTON_TERTIARY) -> { press = Press.MIDDLE; return true }
                    ev.isButtonPressed(MotionEvent.BUTTON_PRIMARY) -> {
                        press = Press.PRIMARY; dragging = false; swallow = false
                        // A copy is kept because the anchor must outlive this event; the previous
                        // copy is recycled first.
                        down?.recycle(); down = MotionEvent.obtain(ev)
                        // A press while text is selected only clears the selection and is swallowed.
                        if (view.isSelectingText) { view.stopTextSelectionMode(); swallow = true; return true }
                        // The press reaches native handling, which is why a later drag has to
                        // cancel it there.
                        return false // fresh press: pass through
                    }
                    else -> { press = Press.NONE; return false }
                }
            }
            MotionEvent.ACTION_MOVE -> {
                if (press == Press.RIGHT || press == Press.MIDDLE) return true
                if (press != Press.PRIMARY) return false
                val d = down ?: return false
                // Example: with slop 8, moving from (100,100) to (105,107) gives a distance of
                // about 8.6, so the drag starts on this move.
                if (!dragging && hypot(ev.x - d.x, ev.y - d.y) > slop) {
                    dragging = true
                    if (!swallow) { // the press already went to the child; cancel it there
                        // The cancel is a copy of the current move with its action set to
                        // ACTION_CANCEL, which ends the child's gesture before selection takes
                        // over.
                        val c = MotionEvent.obtain(ev).apply { action = MotionEvent.ACTION_CANCEL }
                        cancelChild(c); c.recycle()
                    }
                    // Selection mode starts from the original press point, so the selection
                    // anchors where the drag began.
                    view.startTextSelectionMode(d)
                }
                if (dragging) select(d.x, d.y, ev.x, ev.y)
                // Until the slop is exceeded, moves of a fresh press pass through; after a
                // swallowed press, moves are consumed even without a drag.
                return dragging || swallow
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // press is cleared first, so no exit path leaves a right or middle press pending.
                val p = press; press = Press.NONE
                if (ev.actionMasked == MotionEvent.ACTION_UP) when (p) {
                    // Copying also leaves selection mode, so a second right-click pastes.
                    Press.RIGHT -> { if (view.isSelectingText) copySelection() else onPaste(); return true }
                    Press.MIDDLE -> { onPaste(); return true }
                    // Ending a drag leaves the selection on screen and consumes the up.
                    Press.PRIMARY -> if (dragging) { dragging = false; return true }
                    Press.NONE -> Unit
                }
                // Reached on ACTION_CANCEL, on a primary up without a drag, or on an untracked
                // press. A cancelled right or middle press is still consumed but does nothing.
                val consumed = p == Press.RIGHT || p == Press.MIDDLE || dragging || swallow
                dragging = false; swallow = false
                return consumed
            }
            else -> return press == Press.RIGHT || press == Press.MIDDLE || dragging
        }
    }

    fun hover(ev: MotionEvent) {
        if (ev.actionMasked != MotionEvent.ACTION_HOVER_MOVE && ev.actionMasked != MotionEvent.ACTION_HOVER_ENTER) return
        val emu = view.mEmulator ?: return
        val (row, col) = cell(ev.x, ev.y)
        // The hand appears only over a cell inside a URL, and only while mouse tracking is off;
        // every other cell gets the text cursor.
        val want = if (!emu.isMouseTrackingActive && TerminalLinks.urlAt(emu, row, col) != null)
            PointerIcon.TYPE_HAND else PointerIcon.TYPE_TEXT
        // The system icon is set only when the wanted type changes, not on every hover move.
        if (want != icon) {
            icon = want
            view.pointerIcon = PointerIcon.getSystemIcon(view.context, want)
        }
    }

    /**
     * Any reflection failure yields null. Because the property is lazy, the lookup runs once and a
     * null result stays null, so select and copySelection return early.
     */
    private fun findController(): TextSelectionCursorController? = runCatching {
        TerminalView::class.java.getDeclaredMethod("getTextSelectionCursorController")
            .apply { isAccessible = true }.invoke(view) as TextSelectionCursorController
    }.getOrNull()

    private fun handleView(name: String): TextSelectionHandleView? = runCatching {
        TextSelectionCursorController::class.java.getDeclaredField(name)
            .apply { isAccessible = true }.get(controller) as TextSelectionHandleView
    }.getOrNull()

    /** Selects from (x1, y1) to (x2, y2) by moving Termux's handles. The endpoints are put in
     * reading order, and each is clamped to the end of the written content ([lastWritten]). */
    private fun select(x1: Float, y1: Float, x2: Float, y2: Float) {
        val c = controller ?: return
        val sh = startHandle ?: return
        val eh = endHandle ?: return
        val emu = view.mEmulator ?: return
        val a = cell(x1, y1)
        val b = cell(x2, y2)
        // Normalize to reading order: the earlier cell becomes the start.
        val (term, idx) = if (b.first < a.first || (b.first == a.first && b.second < a.second)) b to a else a to b
        val content = lastWritten(emu)
        // The earlier of the cell and the end of the written content.
        fun selectKept(t: Pair<Int, Int>, k: Pair<Int, Int>) =
            if (k.first > t.first || (k.first == t.first && k.second > t.second)) t else k
        // Example: if content ends at (5,12) and the drag reaches (7,3), the end handle is held at
        // (5,12).
        val startCell = selectKept(content, term)
        val endCell = selectKept(content, idx)
        c.updatePosition(eh, xOf(endCell.second), yOf(endCell.first))
        c.updatePosition(sh, xOf(startCell.second), yOf(startCell.first))
    }

    /** (row, col) grid cell under (x, y); the row is looked up 40 px lower, matching [yOf]. */
    private fun cell(x: Float, y: Float): Pair<Int, Int> {
        val row = view.getCursorY(y + 40f)
        // A negative column from the view is raised to 0.
        val col = view.getCursorX(x).coerceAtLeast(0)
        return row to col
    }

    /** Handle x position for column [col]. */
    private fun xOf(col: Int) = view.getPointX(col) + 1

    /** Handle y position for row [row]. */
    private fun yOf(row: Int) = view.getPointY(row) + 41

    private fun copySelection() {
        val c = controller ?: return
        val emu = view.mEmulator ?: return
        val s = IntArray(4); c.getSelectors(s) // y1, y2, x1, x2
        // getSelectedText takes x1, y1, x2, y2, so the selector array is read in the order 2, 0,
        // 3, 1.
        val text = emu.getSelectedText(s[2], s[0], s[3], s[1])
        view.mTermSession?.onCopyTextToClipboard(text)
        view.stopTextSelectionMode()
    }
}

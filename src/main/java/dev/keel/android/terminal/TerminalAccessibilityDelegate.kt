/*
 * Builds a virtual accessibility tree for a TerminalView: one editable root node whose children
 * are the emulator's screen rows, each node carrying that row's text. The delegate hands out its
 * provider through getAccessibilityNodeProvider, and the provider builds nodes on request and
 * handles focus and click actions. focusedRow is the state that node creation and actions share,
 * so a row reported as focused is the one that accepts a clear. screenChanged and send post events
 * through the view's parent and do nothing while the view has no parent.
 */
package dev.keel.android.terminal

import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityNodeProvider
import android.widget.TextView
import com.termux.terminal.TerminalEmulator
import com.termux.view.TerminalView

/**
 * Exposes rendered terminal rows as readable, navigable accessibility content.
 *
 * The view remains one editable target for typing, while one virtual child per
 * screen row lets TalkBack users read the terminal text line by line.
 */
class TerminalAccessibilityDelegate(
    private val view: TerminalView,
    private val label: () -> String,
    private val onActivate: () -> Unit,
) : View.AccessibilityDelegate() {
    /**
     * Index of the row holding accessibility focus, or -1 for none; only one row can hold it at a
     * time.
     */
    private var focusedRow = -1

    private val provider = object : AccessibilityNodeProvider() {
        override fun createAccessibilityNodeInfo(virtualViewId: Int): AccessibilityNodeInfo? {
            // With no emulator attached, the root has no children and every row request returns
            // null.
            val emulator = emulator()
            if (virtualViewId == View.NO_ID) {
                val info = AccessibilityNodeInfo.obtain(view)
                view.onInitializeAccessibilityNodeInfo(info)
                // The label is read each time a node is built, so the description follows the
                // current label.
                info.contentDescription = label()
                // Reporting EditText lets services treat the root as a text field to type into.
                info.className = "android.widget.EditText"
                info.isEditable = true
                info.hintText = "Double tap to type. Swipe to read the screen line by line."
                if (emulator != null) {
                    // Child ids are the row indices 0 until mRows, the same ids that row nodes and
                    // actions receive.
                    for (row in 0 until emulator.mRows) info.addChild(view, row)
                }
                return info
            }
            // Ids outside the current row range, for example after the screen shrinks, yield no
            // node.
            if (emulator == null || virtualViewId !in 0 until emulator.mRows) return null

            val info = AccessibilityNodeInfo.obtain(view, virtualViewId)
            val text = TerminalScreenText.row(emulator, virtualViewId)
            // The cursor row is matched by comparing the emulator's cursor row with the virtual
            // id.
            val cursor = virtualViewId == emulator.cursorRow
            info.setParent(view)
            info.setSource(view, virtualViewId)
            info.packageName = view.context.packageName
            info.className = TextView::class.java.name
            info.text = text
            // A blank row gets a description so a screen reader has something to speak.
            if (text.isBlank()) {
                info.contentDescription = if (cursor) "Blank line" else "Blank"
            }
            if (cursor) {
                // On Android R and later the cursor is a state; before that it is folded into the
                // description, for example "Blank line, cursor line".
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) info.stateDescription = "Cursor line"
                else info.contentDescription = "${text.ifBlank { "Blank line" }}, cursor line"
            }

            // Example: 24 rows on a 960 px tall view gives 40 px rows, so row 2 spans 80 to 120.
            val bounds = rowBounds(virtualViewId, emulator.mRows)
            info.setBoundsInParent(bounds)
            val locationOnScreen = IntArray(2)
            view.getLocationOnScreen(locationOnScreen)
            // Screen bounds are the parent bounds shifted by the view's position, so row 2 on a
            // view at y 200 spans 280 to 320 on screen.
            val screenBounds = Rect(bounds)
            screenBounds.offset(locationOnScreen[0], locationOnScreen[1])
            info.setBoundsInScreen(screenBounds)
            info.isVisibleToUser = view.isShown
            info.isEnabled = true
            info.isClickable = true
            info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_CLICK)
            // Only the focused row offers clear-focus; every other row offers take-focus.
            if (focusedRow == virtualViewId) {
                info.isAccessibilityFocused = true
                info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_CLEAR_ACCESSIBILITY_FOCUS)
            } else info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_ACCESSIBILITY_FOCUS)
            return info
        }

        override fun performAction(virtualViewId: Int, action: Int, arguments: Bundle?): Boolean {
            if (virtualViewId == View.NO_ID) {
                return when (action) {
                    // A click on the root calls onActivate; every other root action goes to the
                    // view's own handling.
                    AccessibilityNodeInfo.ACTION_CLICK -> { onActivate(); true }
                    else -> view.performAccessibilityAction(action, arguments)
                }
            }
            return when (action) {
                AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS -> {
                    // Focusing the row that is already focused reports failure and sends no event.
                    if (focusedRow == virtualViewId) return false
                    focusedRow = virtualViewId
                    // Invalidating makes the view redraw after the focused row changes.
                    view.invalidate()
                    send(virtualViewId, AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED)
                    true
                }
                AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS -> {
                    // A clear on a row that is not focused is refused, so focusedRow stays
                    // consistent.
                    if (focusedRow != virtualViewId) return false
                    focusedRow = -1
                    send(virtualViewId, AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED)
                    true
                }
                AccessibilityNodeInfo.ACTION_CLICK -> { onActivate(); true }
                else -> false
            }
        }
    }

    private fun emulator(): TerminalEmulator? = view.mEmulator

    private fun rowBounds(row: Int, rows: Int): Rect {
        // Integer division leaves any leftover pixels below the last row, and zero rows gives
        // zero-height bounds.
        val height = if (rows > 0) view.height / rows else 0
        return Rect(0, row * height, view.width, (row + 1) * height)
    }

    private fun send(virtualViewId: Int, type: Int) {
        // Without a parent there is no one to send the event through, so nothing is sent.
        val parent = view.parent ?: return
        val event = AccessibilityEvent.obtain(type)
        event.setSource(view, virtualViewId)
        event.packageName = view.context.packageName
        event.className = TextView::class.java.name
        parent.requestSendAccessibilityEvent(view, event)
    }

    override fun getAccessibilityNodeProvider(host: View): AccessibilityNodeProvider = provider

    /** Tells accessibility services that the terminal's rows have changed. */
    fun screenChanged() {
        val parent = view.parent ?: return
        val event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED)
        // The subtree change type tells services that any row below the root may have changed.
        event.contentChangeTypes = AccessibilityEvent.CONTENT_CHANGE_TYPE_SUBTREE
        event.setSource(view)
        parent.requestSendAccessibilityEvent(view, event)
    }
}

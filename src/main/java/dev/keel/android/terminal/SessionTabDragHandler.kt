/*
 * Wires one tab's long-press drag into state shared with the other tabs: dragging names the tab
 * being moved, dx holds its accumulated horizontal offset, and lefts, widths and currentOrder go
 * to sessionTabsLanding when the finger lifts. Every exit, whether drop or cancel, clears both dragging
 * and dx.
 */
package dev.keel.android.terminal

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Reorders a session tab by long-press dragging. Haptic feedback
 * acknowledges the grab; the horizontal drag distance is accumulated while
 * dragging, and on drop the tab is moved to its landing slot if that
 * differs from its current one. A cancelled drag just resets the state.
 */
internal class SessionTabDragHandler(
    private val haptics: HapticFeedback,
    private val ui: SessionTabUi,
    private val dragging: MutableState<String?>,
    private val dx: MutableState<Float>,
    private val actions: TerminalActions,
    private val currentOrder: State<List<String>>,
    private val lefts: HashMap<String, Float>,
    private val widths: HashMap<String, Float>,
) : PointerInputEventHandler {
    /**
     * dx is zeroed at the start so each drag measures from the grab point. onDrag consumes each
     * change and adds only delta.x, so vertical motion never shifts the tab. onDragEnd reads from
     * and order before clearing the state, because sessionTabsLanding needs them.
     */
    override suspend fun PointerInputScope.invoke() =
        detectDragGesturesAfterLongPress(
            onDragStart = {
                haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                dragging.value = ui.id
                dx.value = 0f
            },
            onDragEnd = {
                val from = dragging.value
                val order = currentOrder.value
                val target = sessionTabsLanding(lefts, widths, dx, from, order)
                dragging.value = null
                dx.value = 0f
                if (from != null && target >= 0 && target != order.indexOf(from)) {
                    // This runs only after the drag state is cleared. For example, with order [a,
                    // b, c] and b dragged, a target of 2 moves b, while a target of 1 (its own
                    // slot) or -1 does nothing.
                    actions.move(from, target)
                }
            },
            onDragCancel = {
                dragging.value = null
                dx.value = 0f
            },
            onDrag = { change: PointerInputChange, delta ->
                change.consume()
                dx.value += delta.x
            },
        )
}

/*
 * Lets a user move a list row by dragging it, or one step at a time through accessibility actions,
 * and reports the new index through a callback. The modifier measures the row and draws only the
 * dragged row shifted and raised. Its pointer loop writes the dragged key and running offset into
 * a shared ReorderState. On release, reorderTarget turns that offset into whole rows, clamped to
 * the list.
 */
package dev.keel.android.ui.components

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitLongPressOrCancellation
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.zIndex
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.isPrimaryPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import kotlin.math.abs
import kotlin.math.roundToInt

/** The index a row at [index] lands on after being dragged by [offset], given the row [height] and [count] items. */
fun reorderTarget(
    index: Int,
    offset: Float,
    height: Float,
    count: Int,
): Int {
    // An unmeasured row (height 0) drops back where it started.
    if (height <= 0f) return index
    // Rounds to the nearest whole row: height 100 and offset 130 gives 1, offset -160 gives -2.
    val moved = (offset / height).roundToInt()
    // A count of 0 still gives the valid range 0..0; index 3 moved by -5 clamps to 0.
    return (index + moved).coerceIn(0, (count - 1).coerceAtLeast(0))
}

/**
 * Drag-to-reorder for a row in a flat list of [count] items where
 * [index] is the row's current position. Long-press a row (or press it with
 * the primary mouse button and move past the touch slop), drag it up or down,
 * and release — [onMove] fires on drop with the final index. [label] names the
 * row in the "move up" / "move down" accessibility actions.
 *
 * Rows keep their slots while dragging; only the dragged row is translated.
 */
fun Modifier.reorderable(
    state: ReorderState,
    key: String,
    index: Int,
    count: Int,
    label: String,
    onMove: (key: String, toIndex: Int) -> Unit,
): Modifier =
    composed {
        // The row height is not known until layout, but the drag target needs it
        // — so read it out of onSizeChanged into a state the pointer
        // coroutine can see.
        val height = remember { mutableFloatStateOf(0f) }

        // Only the row whose key matches the shared state is shifted, raised above its siblings
        // and dimmed.
        val dragging = state.dragging == key
        onSizeChanged {
            height.floatValue = it.height.toFloat()
        }.zIndex(if (dragging) 1f else 0f)
            .graphicsLayer {
                // Translation changes only the drawn layer, so the row keeps its layout slot and
                // its neighbours stay put.
                translationY = if (dragging) state.offset else 0f
                alpha = if (dragging) 0.9f else 1f
            }.semantics(mergeDescendants = false) {
                customActions =
                    buildList {
                        // Each action is offered only where a neighbouring slot exists, moves
                        // exactly one step and returns true to mark it handled.
                        if (index > 0) {
                            this +=
                                CustomAccessibilityAction("Move $label up") {
                                    onMove(key, index - 1)
                                    true
                                }
                        }
                        if (index < count - 1) {
                            this +=
                                CustomAccessibilityAction("Move $label down") {
                                    onMove(key, index + 1)
                                    true
                                }
                        }
                    }
            }.pointerInput(key, index, count) {
                // The pointerInput keys restart this loop when the row's index or the count
                // changes, because the loop captures both.
                awaitEachGesture {
                    // The Initial pass with requireUnconsumed false lets the row see a press
                    // before its children do, even one a child already consumed.
                    val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
                    val mouse = down.type == PointerType.Mouse
                    // Only a primary-button mouse press can start a drag.
                    if (mouse && !currentEvent.buttons.isPrimaryPressed) return@awaitEachGesture

                    var total = 0f
                    var moving = false
                    // Touch drags start with a long press; mouse drags start past the touch slop.
                    if (!mouse) {
                        // A null result means the finger lifted or moved before the long-press
                        // timeout, so no drag starts.
                        awaitLongPressOrCancellation(down.id) ?: return@awaitEachGesture
                        state.dragging = key
                        state.offset = 0f
                        moving = true
                    }

                    try {
                    var event = awaitPointerEvent(PointerEventPass.Initial)
                    while (true) {
                        // Only the pointer that began the gesture is followed; if it disappears,
                        // any drag is cancelled without calling onMove.
                        val change = event.changes.firstOrNull { it.id == down.id }
                        if (change == null) {
                            if (moving) {
                                state.dragging = null
                                state.offset = 0f
                            }
                            return@awaitEachGesture
                        }
                        if (!change.pressed) {
                            // Release
                            if (moving) {
                                change.consume()
                                // With height 100, an offset of 250 from index 1 of 5 rounds to 3
                                // rows, giving target 4.
                                val to = reorderTarget(index, state.offset, height.floatValue, count)
                                state.dragging = null
                                state.offset = 0f
                                // Dropping onto the starting slot reports nothing.
                                if (to != index) onMove(key, to)
                            }
                            return@awaitEachGesture
                        }
                        // Movement
                        total += change.position.y - change.previousPosition.y
                        // This branch only applies to a mouse, since a touch drag is already
                        // moving; the offset then jumps to the full total, slop included.
                        if (!moving && abs(total) > viewConfiguration.touchSlop) {
                            state.dragging = key
                            moving = true
                        }
                        if (moving) {
                            // Consuming the change lets other handlers that check for consumption
                            // ignore this movement.
                            change.consume()
                            state.offset = total
                        }
                        event = awaitPointerEvent(PointerEventPass.Initial)
                    }
                    } finally {
                        // A gesture that ends while dragging leaves no row shifted.
                        if (moving && state.dragging == key) {
                            state.dragging = null
                            state.offset = 0f
                        }
                    }
                }
            }
    }

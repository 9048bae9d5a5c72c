/*
 * Reports every pointer event to a callback and leaves the events for other gesture handlers.
 */
package dev.keel.android.ui.nav

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

/** Watches pointer events in the Initial pass without consuming them, so other gesture
 *  detectors still receive them. */
private suspend fun AwaitPointerEventScope.awaitTouches(onTouch: () -> Unit) {
    // The loop has no exit condition, so it runs until the surrounding pointer-input coroutine is
    // cancelled.
    while (true) {
        awaitPointerEvent(PointerEventPass.Initial)
        onTouch()
    }
}

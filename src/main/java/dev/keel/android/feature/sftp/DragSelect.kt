/*
 * Turns a long-press followed by a drag into range selection over a lazy list or grid.
 * dragToSelect pins its callbacks with rememberUpdatedState and installs one pointerInput block
 * that runs selectGesture for every gesture. selectGesture maps positions to indices through the
 * caller's itemAt (usually one of the two extensions here) and turns each index into a new
 * selection with dragSelection. Within a gesture, the event loop and a launched auto-scroll job
 * share pos, anchored, add and left. The scroll job is launched in the composition's scope, so the
 * finally block must stop it when the gesture ends.
 */
package dev.keel.android.feature.sftp

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Drag-to-select for file lists. Holding an item for the long-press timeout arms
 * selection; dragging across items then selects (or, when the anchor isn't
 * selected, deselects) every item between the anchor and wherever the finger is now.
 * Near the top/bottom edges the list auto-scrolls so it can span more than one screen.
 *
 * Lifting before selection arms leaves the pointer unconsumed.
 */

/** The contiguous path range between [anchor] and [at]; add it to, or remove it from, [base]. */
fun dragSelection(base: Set<String>, paths: List<String>, anchor: Int, at: Int, adding: Boolean): Set<String> {
    // An anchor outside the current path list leaves the selection unchanged.
    if (anchor !in paths.indices || paths.isEmpty()) return base
    // The live index is clamped into range, so for five paths, anchor 2 and at 7 give i = 4 and
    // the range covers indices 2 through 4.
    val i = at.coerceIn(paths.indices)
    // Using min and max makes dragging upward behave the same as dragging downward, and the +1
    // accounts for subList's exclusive end.
    val range = paths.subList(minOf(anchor, i), maxOf(anchor, i) + 1)
    // Example: base {a, b}, range [b, c]: adding gives {a, b, c} and removing gives {a}.
    return if (adding) base + range else base - range.toSet()
}

/** Index of the item the pointer is over, for a [LazyListState] (list view). */
fun LazyListState.itemAt(p: Offset): Int? {
    // Adding viewportStartOffset, which is negative when there is leading content padding, moves
    // the pointer's y into the frame the item offsets use. Gaps and positions past the last item
    // return null.
    val y = p.y + layoutInfo.viewportStartOffset
    return layoutInfo.visibleItemsInfo.firstOrNull { y >= it.offset && y < it.offset + it.size }?.index
}

/** Index of the item the pointer is over, for a [LazyGridState] (grid view). */
fun LazyGridState.itemAt(p: Offset): Int? {
    // Grid cells also share rows, so x is checked as well to pick the column.
    val y = p.y + layoutInfo.viewportStartOffset
    return layoutInfo.visibleItemsInfo.firstOrNull { item ->
        y >= item.offset.y && y < item.offset.y + item.size.height &&
            p.x >= item.offset.x && p.x < item.offset.x + item.size.width
    }?.index
}

@Composable
fun Modifier.dragToSelect(
    itemAt: (Offset) -> Int?,
    paths: () -> List<String>,
    selected: () -> Set<String>,
    onChange: (Set<String>) -> Unit,
    scrollBy: suspend (Float) -> Float,
): Modifier {
    // This scope outlives a single gesture, and the auto-scroll job runs in it.
    val scope = rememberCoroutineScope()
    // pointerInput(Unit) never restarts, so it reads callbacks through these states to see the
    // latest ones after recomposition.
    val latestItemAt by rememberUpdatedState(itemAt)
    val latestPaths by rememberUpdatedState(paths)
    val latestSelected by rememberUpdatedState(selected)
    val latestOnChange by rememberUpdatedState(onChange)
    val latestScrollBy by rememberUpdatedState(scrollBy)
    return pointerInput(Unit) {
        selectGesture(
            scope = scope,
            itemAt = { latestItemAt(it) },
            paths = { latestPaths() },
            selected = { latestSelected() },
            onChange = { latestOnChange(it) },
            scrollBy = { latestScrollBy(it) },
        )
    }
}

private suspend fun PointerInputScope.selectGesture(
    scope: CoroutineScope,
    itemAt: (Offset) -> Int?,
    paths: () -> List<String>,
    selected: () -> Set<String>,
    onChange: (Set<String>) -> Unit,
    scrollBy: suspend (Float) -> Float,
) {
    // This is the height of the auto-scroll zone at both the top and bottom edge.
    val edge = 56.dp.toPx()
    val maxSpeed = 20.dp.toPx() // px per frame at the very edge

    awaitEachGesture {
        // Listening in the Initial pass, even to already-consumed downs, lets this run ahead of
        // the rows' own click handlers.
        val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
        // A press that lands outside every item is ignored.
        val anchor = itemAt(down.position) ?: return@awaitEachGesture
        // Stay inert until the long-press timeout. If the finger lifts, moves past the
        // touch slop or another pointer joins before that, bail with the pointer
        // unconsumed; only a steady hold becomes a drag-select.
        val early = withTimeoutOrNull(viewConfiguration.longPressTimeoutMillis) {
            var ended = false
            while (!ended) {
                val event = awaitPointerEvent(PointerEventPass.Initial)
                val change = event.changes.firstOrNull { it.id == down.id }
                // A null change means the tracked pointer vanished from the event.
                ended = change == null || !change.pressed || event.changes.size > 1 ||
                    (change.position - down.position).getDistance() > viewConfiguration.touchSlop
            }
            true
        }
        if (early != null) {
            return@awaitEachGesture
        }
        // pos is the latest finger position and is read by both apply and the scroll job. anchored
        // stays null until the finger reaches a different item.
        var pos = down.position
        var anchored: Set<String>? = null
        var add = true
        var left = false
        var scrollJob: Job? = null

        // apply recomputes from the snapshot each time, so reversing a drag from index 4 back to 2
        // restores items 3 and 4 to their pre-drag state.
        fun apply() {
            val base = anchored
            val over = itemAt(pos)
            if (base != null && over != null) {
                onChange(dragSelection(base, paths(), anchor, over, add))
            }
        }

        // Speed grows linearly into the zone. With edge 56px and maxSpeed 20px, y = 14 gives -20 ×
        // 42/56 = -15 px per step.
        fun edgeSpeed(): Float = when {
            pos.y < edge -> -maxSpeed * ((edge - pos.y) / edge).coerceIn(0f, 1f)
            pos.y > size.height - edge -> maxSpeed * ((pos.y - (size.height - edge)) / edge).coerceIn(0f, 1f)
            else -> 0f
        }

        // Observe in the Initial pass, ahead of the rows' own handlers, and consume
        // the tracked pointer's changes.
        try {
            var event = awaitPointerEvent(PointerEventPass.Initial)
            while (true) {
                // The loop stops if the tracked pointer is gone.
                val change = event.changes.firstOrNull { it.id == down.id } ?: break
                // Consuming the change keeps the rows from treating the drag as a click.
                change.consume()
                if (!change.pressed) break
                pos = change.position
                if (anchored == null) {
                    // Only a drag onto another item commits to selection; the anchor's
                    // current state decides whether the range is added or removed.
                    val over = itemAt(pos)
                    if (over != null && over != anchor) {
                        val current = selected()
                        // The gesture adds when the anchor is already selected and removes
                        // otherwise; a stale anchor index defaults to adding.
                        add = paths().getOrNull(anchor)?.let { it in current } ?: true
                        anchored = current
                    }
                }
                if (anchored != null) {
                    apply()
                    // A new scroll job starts only when none is running.
                    if (edgeSpeed() != 0f && scrollJob?.isActive != true) {
                        scrollJob = scope.launch {
                            while (isActive && !left) {
                                val dy = edgeSpeed()
                                // Leaving the edge zone ends the job, and the next move launches a
                                // new one.
                                if (dy == 0f) break
                                scrollBy(dy)
                                // Scrolling moves items under a still finger, so the range is
                                // re-applied.
                                apply()
                                delay(16)
                            }
                        }
                    }
                }
                event = awaitPointerEvent(PointerEventPass.Initial)
            }
        } finally {
            // The finally block runs on lift, pointer loss or cancellation. Setting left stops the
            // loop between steps, and the cancel interrupts any step in progress.
            left = true
            scrollJob?.cancel()
        }
    }
}

/*
 * Lets the user drag file entries with the mouse between panes. Modifiers record pane, list and
 * folder positions into a shared FileDragState, and FileDragLayer draws the floating label.
 * dragItem turns a primary-button mouse press that moves past touch slop into drag.start, sends
 * each position to drag.move, and finishes with drag.end on release or drag.cancel otherwise. Near
 * the window edge it hands the drag to the system through the startSystemDrag hook that
 * FileDragLayer installs. dropIntent and dropMoves decide move or copy from the modifier keys and
 * the hovered pane.
 */
package dev.keel.android.feature.sftp

import android.view.View
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.isPrimaryPressed
import androidx.compose.ui.input.pointer.isShiftPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.findRootCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import dev.keel.android.ui.theme.Keel
import kotlin.math.roundToInt
import kotlinx.coroutines.delay

/** Hover auto-opens a spring-loaded folder after this dwell. */
const val SPRING_MS = 800L

/** Shared drag state so any pane can see the whole-screen drag. */
val LocalFileDrag = compositionLocalOf<FileDragState?> { null }

/** Ctrl forces a copy (false), Shift forces a move (true); null leaves it to the default. */
fun dropIntent(ctrl: Boolean, shift: Boolean): Boolean? = when {
    // Ctrl is checked first, so holding both Ctrl and Shift gives a copy.
    ctrl -> false
    shift -> true
    else -> null
}

/** An explicit intent wins; otherwise a drop moves within the same pane and copies across panes. */
fun dropMoves(intent: Boolean?, samePane: Boolean): Boolean = intent ?: samePane

/** Records the pane's bounds in root coordinates. */
fun Modifier.dragPane(drag: FileDragState?, pane: DragPane?): Modifier =
    if (drag != null && pane != null) onGloballyPositioned { pane.bounds = it.boundsInRoot() } else this

/** Records the list's bounds and how to scroll it, for edge auto-scroll. */
fun Modifier.dragList(pane: DragPane?, scrollBy: suspend (Float) -> Unit): Modifier {
    // With no pane, nothing is recorded and the modifier is returned unchanged.
    if (pane == null) return this
    return onGloballyPositioned {
        // Bounds and the scroll lambda are refreshed on every layout pass, so the auto-scroll loop
        // always reads the current list rectangle.
        pane.listBounds = it.boundsInRoot()
        pane.scrollBy = scrollBy
    }
}

/** Registers a folder as a drop target under [path]. */
fun Modifier.dropFolder(pane: DragPane?, path: String): Modifier {
    if (pane == null) return this
    // Keyed by path, so a later registration for the same path replaces the earlier coordinates.
    return onGloballyPositioned { pane.folders[path] = it }
}

/** Makes an entry draggable with the primary mouse button. */
fun Modifier.dragItem(drag: FileDragState?, pane: DragPane?, e: EntryUi, selectedNow: () -> List<EntryUi>): Modifier {
    if (drag == null || pane == null) return this
    // Updated by onGloballyPositioned and read by the gesture loop to map local pointer positions
    // into root coordinates.
    var coords: LayoutCoordinates? = null
    return onGloballyPositioned { c ->
        coords = c
        // Folder-like entries also become drop targets, in the same map that dropFolder fills.
        if (e.folderLike) pane.folders[e.path] = c
    }.pointerInput(e.path) {
        awaitEachGesture {
            // Uses the Initial pass with requireUnconsumed false, so the press is seen before
            // descendants handle it, even if it was already consumed.
            val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
            // Touch presses and non-primary buttons end the gesture here and are left to other
            // handlers.
            if (down.type != PointerType.Mouse) return@awaitEachGesture
            if (!currentEvent.buttons.isPrimaryPressed) return@awaitEachGesture
            var dragging = false
            while (true) {
                val event = awaitPointerEvent(PointerEventPass.Initial)
                // The loop stops if this pointer leaves the event or the entry was never
                // positioned.
                val change = event.changes.firstOrNull { it.id == down.id } ?: break
                val c = coords ?: break
                val root = c.localToRoot(change.position)
                // Keys are sampled on every event, so the layer's Move or Copy label follows key
                // presses during the drag.
                drag.ctrl = event.keyboardModifiers.isCtrlPressed
                drag.shift = event.keyboardModifiers.isShiftPressed
                // A release before the slop was crossed does nothing, so a plain click still
                // reaches other handlers.
                if (!change.pressed) {
                    if (dragging) {
                        change.consume()
                        drag.move(root)
                        drag.end()
                    }
                    break
                }
                // For example, with a touch slop of 8 px, a 5 px wiggle stays a click.
                if (!dragging && (change.position - down.position).getDistance() > viewConfiguration.touchSlop) {
                    val selected = selectedNow()
                    // Dragging an unselected entry drags only that entry.
                    val items = if (selected.any { it.path == e.path }) selected else listOf(e)
                    drag.start(pane, items, root)
                    dragging = true
                }
                if (dragging) {
                    change.consume()
                    drag.move(root)
                    // The window size comes from the root coordinates; a 6 px band on each side
                    // triggers the hand-off, e.g. at width 1000, x <= 6 or x >= 994.
                    val size = coords?.findRootCoordinates()?.size
                    if (size != null) {
                        // At the window edge the drag is handed to the system so it can leave the app.
                        if (root.x <= 6f || root.y <= 6f || root.x >= size.width - 6f || root.y >= size.height - 6f) {
                            val items = drag.items
                            // A null clip leaves the drag inside the app.
                            val clip = pane.out(items)
                            if (clip != null) {
                                val label = if (items.size == 1) items[0].name else "${items.size} items"
                                // The in-app drag is cancelled only when the hook exists and
                                // returns true; otherwise the edge check runs again on the next
                                // event.
                                if (drag.startSystemDrag?.invoke(clip, label) == true) {
                                    drag.cancel()
                                    break
                                }
                            }
                        }
                    }
                }
            }
            // Any exit other than a completed release cancels a drag that is still active, so the
            // shared state is not left active.
            if (dragging && drag.active) drag.cancel()
        }
    }
}

/** Overlay host for the cross-pane drag. Renders the floating badge and provides the system
 * drag hook, edge auto-scroll and spring-loaded folders. */
@Composable
fun FileDragLayer(drag: FileDragState) {
    val view = LocalView.current
    val density = LocalDensity.current.density

    // Lets a drag that reaches the window edge continue as a system drag-and-drop.
    DisposableEffect(drag, view) {
        // DRAG_FLAG_GLOBAL allows drops into other apps, and DRAG_FLAG_GLOBAL_URI_READ grants read
        // access to URIs in the clip.
        drag.startSystemDrag = { clip, label ->
            view.startDragAndDrop(clip, LabelShadow(label, density), null,
                View.DRAG_FLAG_GLOBAL or View.DRAG_FLAG_GLOBAL_URI_READ)
        }
        // Clearing the hook on dispose stops dragItem from starting drags on a view this layer no
        // longer holds.
        onDispose { drag.startSystemDrag = null }
    }

    // The hook effect above sits before this return, so it is installed even while no drag is
    // active.
    if (!drag.active) return
    val over = drag.over

    // Spring-load: hovering one folder for a dwell opens it.
    LaunchedEffect(over?.first?.key, over?.second) {
        // Keyed on pane key and path, so changing the hover target cancels the pending dwell;
        // hovering a pane but no folder does nothing.
        val (pane, path) = over ?: return@LaunchedEffect
        if (path == null) return@LaunchedEffect
        delay(SPRING_MS)
        // Re-check after the dwell: the cursor may have moved on.
        if (drag.over?.second == path) pane.open(path)
    }

    // Edge auto-scroll: near the top or bottom of a list, scroll it toward the cursor.
    val edgePx = with(LocalDensity.current) { 48.dp.toPx() }
    // Runs while the layer shows an active drag; it stops when the early return removes it from
    // composition.
    LaunchedEffect(Unit) {
        while (true) {
            val at = drag.at
            val pane = drag.panes.values.firstOrNull { it.listBounds.contains(at) }
            if (pane != null) {
                val lb = pane.listBounds
                // The step is how far the cursor is inside the 48 dp band, negative at the top.
                // For example, top 100, band 120 px and y 130 give -90, and -90 / 3 = -30 px per
                // tick, clamped to ±40.
                val step = when {
                    at.y < lb.top + edgePx -> -(lb.top + edgePx - at.y)
                    at.y > lb.bottom - edgePx -> at.y - (lb.bottom - edgePx)
                    else -> 0f
                }
                if (step != 0f) pane.scrollBy?.invoke((step / 3f).coerceIn(-40f, 40f))
            }
            delay(16)
        }
    }

    // samePane is true when the hovered pane is the pane the drag started from.
    val moves = dropMoves(dropIntent(drag.ctrl, drag.shift), over?.first == drag.from)
    val count = if (drag.items.size == 1) drag.items[0].name else "${drag.items.size} items"
    // Gives the folder's last path segment, or "the other pane" for a different pane without a
    // folder; hovering the origin pane's background gives null and drops the "to" part. For
    // example, "/home/a/logs" yields "Move 3 items to logs".
    val target = over?.let { (pane, path) -> path?.substringAfterLast('/') ?: if (pane != drag.from) "the other pane" else null }
    val verb = if (moves) "Move " else "Copy "
    val label = "$verb$count" + (target?.let { " to $it" } ?: "")

    // The badge sits 16 px right of and below the cursor, in root pixels.
    Box(
        Modifier.offset { IntOffset(drag.at.x.roundToInt() + 16, drag.at.y.roundToInt() + 16) }
            .background(Keel.colors.deck2, RoundedCornerShape(6.dp))
            .border(1.dp, if (target != null) Keel.colors.signal else Keel.colors.rigging, RoundedCornerShape(6.dp))
            .padding(horizontal = 10.dp, vertical = 6.dp)
            .semantics { contentDescription = label },
    ) {
        Text(label, style = MaterialTheme.typography.bodySmall, color = Keel.colors.ink)
    }
}

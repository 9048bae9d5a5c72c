/*
 * Maps mouse and keyboard input on the file list to zoom and tilt callbacks, and works out where
 * one zoom step lands. zoomStep walks a fixed ladder: Details, then List, then each grid scale.
 * Before stepping, it snaps an off-ladder grid scale with nearestScale. fileListMouse turns
 * Ctrl+wheel and Ctrl plus/minus into onZoom(±1). It turns a horizontal mouse scroll into
 * rate-limited onTilt(±1). It reports direction only and keeps no view state of its own.
 */
package dev.keel.android.feature.sftp

import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.pointerInput
import kotlin.math.abs

// Grid zoom levels, smallest to largest.
val GRID_SCALES = listOf(0.75f, 1f, 1.25f, 1.5f, 2f)

/**
 * Snaps any scale to the closest entry. On a tie, minBy keeps the first and smaller one, so 0.875
 * gives 0.75.
 */
fun nearestScale(v: Float) =
  GRID_SCALES.minBy { abs(it - v) }

/**
 * One step along the Details - List - Grid (each grid scale) zoom ladder
 * (dir +1) or back (dir -1); null past either end of the ladder.
 */
fun zoomStep(view: FileView, scale: Float, dir: Int): Pair<FileView, Float>? {
  // Details and List carry the current scale unchanged, so stepping through them keeps the grid
  // zoom for later.
  val ladder = listOf(FileView.Details to scale, FileView.List to scale) +
    GRID_SCALES.map { FileView.Grid to it }
  val i = when (view) {
    FileView.Details -> 0
    FileView.List -> 1
    // Grid at 1.1 snaps to 1f, which is index 3. With dir +1, the result is Grid at 1.25.
    FileView.Grid -> 2 + GRID_SCALES.indexOf(nearestScale(scale))
  }
  // Details with dir -1, or Grid at 2f with dir +1, falls off the list and returns null.
  return ladder.getOrNull(i + dir)
}

/**
 * Waits on the Initial pass so it sees the raw scroll before the list's own
 * scroll handling; consuming the event here keeps the list from scrolling.
 * Ctrl + vertical scroll = zoom, a purely horizontal mouse scroll = tilt,
 * Ctrl + plus/minus keys = zoom.
 */
fun Modifier.fileListMouse(
  onZoom: (Int) -> Unit,
  onTilt: (Int) -> Unit,
): Modifier = this
  .pointerInput(Unit) {
    // Starts far in the past, so the first tilt always passes the 250 ms check.
    var lastTilt = -1000L
    awaitPointerEventScope {
      while (true) {
        val event = awaitPointerEvent(PointerEventPass.Initial)
        if (event.type != PointerEventType.Scroll) continue
        val change = event.changes.firstOrNull() ?: continue
        val delta = change.scrollDelta
        val ctrl = event.keyboardModifiers.isCtrlPressed
        val dy = delta.y
        if (ctrl && dy != 0f) {
          // dy > 0 = wheel toward the user = zoom out; < 0 = zoom in. Zoom
          // scrolls are consumed so the list doesn't scroll as well.
          onZoom(if (dy < 0f) 1 else -1)
          event.changes.forEach { it.consume() }
          continue
        }
        val dx = delta.x
        // Tilt only for a mouse scrolling purely horizontally.
        if (change.type != PointerType.Mouse || dy != 0f) continue
        if (abs(dx) < 1f) continue // jitter dead-zone
        // At most one tilt step per 250 ms.
        val now = change.uptimeMillis
        if (now - lastTilt >= 250) {
          lastTilt = now
          onTilt(if (dx > 0) 1 else -1)
        }
        event.changes.forEach { it.consume() }
      }
    }
  }
  .onPreviewKeyEvent { e ->
    if (e.type != KeyEventType.KeyDown || !e.isCtrlPressed) return@onPreviewKeyEvent false
    // Returning true stops the key from reaching the focused child. Equals is accepted alongside
    // Plus.
    when (e.key) {
      // Keyboard chord — same level ladder as the wheel.
      Key.Equals, Key.Plus, Key.NumPadAdd -> {
        onZoom(1)
        true
      }
      Key.Minus, Key.NumPadSubtract -> {
        onZoom(-1)
        true
      }
      else -> false
    }
  }

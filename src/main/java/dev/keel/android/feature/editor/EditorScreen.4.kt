/*
 * Draws a line-number gutter for a text editor. It indexes where each hard line starts, sizes the
 * gutter from the widest number, and returns a drawBehind modifier. That modifier paints a divider
 * and right-aligned numbers only for lines inside the scrolled viewport. Heights come from the
 * editor's TextLayoutResult, so a wrapped line gets one number, and nothing is drawn until a
 * layout exists.
 */
package dev.keel.android.feature.editor

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import dev.keel.android.ui.theme.Keel
import dev.keel.android.ui.theme.monoMedium

/** Builds the bordered left gutter showing a 1-based number for each hard line. */
@Composable
private fun lineNumbers(text: String, layout: TextLayoutResult?, scroll: ScrollState, pad: Dp): Gutter {
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    val ink3 = Keel.colors.ink3
    val rigging = Keel.colors.rigging
    val style = monoMedium.copy(color = ink3)

    // Character offsets at which each hard line starts.
    val starts = remember(text) {
        val list = ArrayList<Int>()
        list.add(0)
        // i counts characters consumed, so each start is the index just past a newline: "ab\ncd"
        // gives [0, 3], and a trailing newline adds a numbered empty last line.
        var i = 0
        for (c in text) {
            i++
            if (c == '\n') list.add(i)
        }
        list
    }
    // Width of the largest label, e.g. 120 lines gives 3 digits.
    val digits = starts.size.toString().length

    val digit = remember(measurer, style) { measurer.measure("0", style).size.width }
    val numPad = 8.dp
    // Assumes every digit is as wide as "0".
    val gutterWidth = with(density) { (digit * digits).toDp() } + 2 * numPad

    val draw = remember(layout, pad, gutterWidth, rigging, scroll, starts, measurer, style) {
        { drawScope: DrawScope ->
            if (layout != null) {
                val padPx = with(drawScope) { pad.toPx() }
                val w = with(drawScope) { gutterWidth.toPx() }
                drawScope.drawLine(
                    color = rigging,
                    start = Offset(w, 0f),
                    end = Offset(w, drawScope.size.height),
                    strokeWidth = with(drawScope) { 1.dp.toPx() },
                )
                val textLength = layout.layoutInput.text.length
                // The visible band is widened by the padding, matching the padPx offset added to
                // every line top.
                val top = scroll.value - padPx
                val bottom = scroll.value + scroll.viewportSize + padPx
                // Binary search for the first line that reaches the visible area.
                var lo = 0
                var hi = starts.size
                while (lo < hi) {
                    val mid = (lo + hi) ushr 1
                    // Finds the first line whose top is at or below the band, relying on tops
                    // increasing with line index.
                    if (lineTopAt(layout, starts, textLength, mid) + padPx < top) lo = mid + 1 else hi = mid
                }
                // Steps back one so a line partly above the band is still drawn.
                var line = (lo - 1).coerceAtLeast(0)
                // Stops at starts past the laid-out text, which can happen when starts reflects
                // newer text than layout.
                while (line < starts.size && starts[line] <= textLength) {
                    val y = lineTopAt(layout, starts, textLength, line) + padPx
                    if (y > bottom) break
                    val label = (line + 1).toString()
                    val lm = measurer.measure(label, style)
                    drawScope.drawText(
                        lm,
                        topLeft = Offset(w - with(drawScope) { numPad.toPx() } - lm.size.width, y),
                    )
                    line++
                }
            }
        }
    }
    return Gutter(gutterWidth, Modifier.drawBehind(draw))
}

/** Top of the layout line holding the start of hard line [line]. */
private fun lineTopAt(result: TextLayoutResult, starts: List<Int>, textLength: Int, line: Int): Float {
    // The clamp keeps the offset valid for getLineForOffset when starts and the layout disagree.
    val s = minOf(starts[line], textLength)
    return result.getLineTop(result.getLineForOffset(s))
}

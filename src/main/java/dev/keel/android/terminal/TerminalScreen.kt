/*
 * Draws a circular "PQ" badge and maps an SSH key exchange and host key algorithm to a PqLevel.
 * PqMark scales its text to the badge size, centers it, then paints a solid, struck or half-filled
 * look. pqLevel checks the key exchange first, so the host key only matters once that passes.
 */
package dev.keel.android.terminal

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import dev.keel.android.ui.theme.Keel
import dev.keel.core.ssh.PostQuantum

// Round "PQ" badge; `half` draws a ringed, half-filled variant, `struck` adds a diagonal strike.
@Composable
fun PqMark(
    size: Dp,
    color: Color,
    modifier: Modifier = Modifier,
    letters: Color = Keel.colors.hull,
    struck: Boolean = false,
    half: Boolean = false,
) {
    val m = rememberTextMeasurer()
    val d = LocalDensity.current
    // Text scales with the badge, so letter size stays in proportion at any badge size.
    val style = MaterialTheme.typography.labelSmall.copy(
        color = letters,
        fontSize = with(d) { (size * 0.54f).toSp() },
        fontWeight = FontWeight.SemiBold,
        letterSpacing = with(d) { (size * -0.006f).toSp() },
        lineHeight = TextUnit.Unspecified,
    )
    Canvas(modifier.size(size)) {
        val r = m.measure("PQ", style)
        // Centers the measured text box: a 40px canvas with 22px-wide text gives x = 9.
        val x = (this.size.width - r.size.width) / 2f
        val y = (this.size.height - r.size.height) / 2f
        val t = Offset(x, y)
        if (half) {
            val sw = this.size.width * 0.0875f
            // Rim + clean split: PQ reads straight across either half.
            drawCircle(color, radius = minOf(this.size.width, this.size.height) / 2f - sw / 2f, style = Stroke(sw))
            // Angles run clockwise from three o'clock, so 90 through 270 fills the left half.
            drawArc(color, startAngle = 90f, sweepAngle = 180f, useCenter = true)
            clipRect(right = this.size.width / 2f) { drawText(r, topLeft = t) }
            // Right-half text switches to the badge color so it shows on the unfilled side.
            clipRect(left = this.size.width / 2f) { drawText(r, color = color, topLeft = t) }
        } else {
            drawCircle(color)
            drawText(r, topLeft = t)
            if (struck) {
                val a = Offset(this.size.width * 0.14f, this.size.height * 0.86f)
                val b = Offset(this.size.width * 0.86f, this.size.height * 0.14f)
                // The wider letters-colored line goes first, leaving a gap around the narrower
                // strike.
                drawLine(letters, a, b, strokeWidth = this.size.width * 0.2f, cap = StrokeCap.Round)
                drawLine(color, a, b, strokeWidth = this.size.width * 0.094f, cap = StrokeCap.Round)
            }
        }
    }
}

fun pqLevel(kex: String, hostKey: String?): PqLevel = when {
    !PostQuantum.isPostQuantum(kex) -> PqLevel.CLASSICAL
    // Any other host key name, or null, gives PARTIAL.
    hostKey == "ssh-mldsa44-ed25519" -> PqLevel.FULL
    else -> PqLevel.PARTIAL
}

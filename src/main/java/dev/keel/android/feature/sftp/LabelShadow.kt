/*
 * Drag shadow that draws a text label in white on a filled rounded box, with the size taken from
 * the text width and the screen density.
 */
package dev.keel.android.feature.sftp

internal class LabelShadow(
    private val label: String,
    density: Float,
) : android.view.View.DragShadowBuilder() {
    private val paint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply { textSize = 14f * density; color = android.graphics.Color.WHITE }
    private val bg = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply { color = 0xE0202A36.toInt() }
    private val pad = 10f * density
    /**
     * The width is the text width plus padding on both sides, capped at 360 times density; at
     * density 2 the cap is 720 pixels.
     */
    private val w = (paint.measureText(label) + pad * 2).toInt().coerceAtMost((360f * density).toInt())
    private val h = (paint.textSize + pad * 2).toInt()

    override fun onProvideShadowMetrics(size: android.graphics.Point, touch: android.graphics.Point) {
        size.set(w, h)
        // A touch point of (0, 0) puts the finger at the shadow's top-left corner.
        touch.set(0, 0)
    }

    override fun onDrawShadow(canvas: android.graphics.Canvas) {
        canvas.drawRoundRect(0f, 0f, w.toFloat(), h.toFloat(), pad / 2, pad / 2, bg)
        canvas.save()
        // The clip keeps a long label inside the padding when the width has been capped.
        canvas.clipRect(pad, 0f, w - pad, h.toFloat())
        // Baseline chosen so the text sits centred inside the padded box
        canvas.drawText(label, pad, pad - paint.ascent() - (paint.descent() - paint.ascent() - paint.textSize) / 2f, paint)
        canvas.restore()
    }
}

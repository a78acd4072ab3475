/*
 * Replaces a span of text with a drawn checkbox. getSize reserves a width of one text size, and
 * draw strokes a square and, when checked, a tick. Both are drawn with a stroke copy of the line's
 * paint, so the box takes the text's colour.
 */
package cn.zalratix

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.text.style.ReplacementSpan

/**
 * Draws a square box in place of the ■ placeholder, in the line's text size and colour, with a tick
 * in it when checked.
 */
class CheckboxSpan(private val checked: Boolean) : ReplacementSpan() {
    override fun getSize(paint: Paint, text: CharSequence?, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int {
        // Copying the paint's own metrics into fm keeps the line's height the same as for ordinary
        // text.
        fm?.let(paint::getFontMetricsInt)
        return paint.textSize.toInt()
    }

    override fun draw(canvas: Canvas, text: CharSequence?, start: Int, end: Int, x: Float, top: Int, y: Int, bottom: Int, paint: Paint) {
        // With a 28 px text size, the box is 22.4 px square and inset 2.8 px from x. Its bottom
        // sits on the baseline y, and its stroke is 2 px wide.
        val size = paint.textSize * 0.8f
        val left = x + paint.textSize * 0.1f
        val boxTop = y - size
        val pen = Paint(paint).apply { style = Paint.Style.STROKE; strokeWidth = paint.textSize / 14 }
        canvas.drawRect(left, boxTop, left + size, y.toFloat(), pen)
        if (checked) {
            val tick = Path().apply {
                moveTo(left + size * 0.2f, boxTop + size * 0.5f)
                lineTo(left + size * 0.42f, boxTop + size * 0.75f)
                lineTo(left + size * 0.82f, boxTop + size * 0.22f)
            }
            canvas.drawPath(tick, pen)
        }
    }
}

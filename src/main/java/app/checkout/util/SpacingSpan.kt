/*
 * A ReplacementSpan that widens the characters it covers by one space's width.
 */
package app.checkout.util

import android.graphics.Canvas
import android.graphics.Paint
import android.text.style.ReplacementSpan

/**
 * Draws the character it covers followed by the width of a space, without putting a space in the
 * text.
 */
class SpacingSpan : ReplacementSpan() {

    override fun getSize(paint: Paint, text: CharSequence, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int {
        // Filling fm from the paint keeps the line height the same as for unreplaced text.
        paint.getFontMetricsInt(fm)
        return (paint.measureText(text, start, end) + paint.measureText(" ")).toInt()
    }

    override fun draw(canvas: Canvas, text: CharSequence, start: Int, end: Int, x: Float, top: Int, y: Int, bottom: Int, paint: Paint) {
        // Only the covered text is drawn at x; the extra width reserved by getSize stays blank.
        canvas.drawText(text, start, end, x, y.toFloat(), paint)
    }
}

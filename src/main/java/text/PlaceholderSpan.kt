/*
 * A replacement span that takes no width and draws nothing. Measuring it through getSize records
 * the paint's font metrics and marks it laid out, and getHeight may only be read after that.
 */
package text

import android.graphics.Canvas
import android.graphics.Paint
import android.text.style.ReplacementSpan
import kotlin.math.max
import kotlin.math.min

internal class PlaceholderSpan : ReplacementSpan() {
    var laidOut = false
        private set

    private var width = 0
    private var height = 0

    lateinit var fontMetrics: Paint.FontMetricsInt
        private set

    override fun getSize(
        paint: Paint,
        text: CharSequence?,
        start: Int,
        end: Int,
        fm: Paint.FontMetricsInt?,
    ): Int {
        laidOut = true
        fontMetrics = paint.fontMetricsInt
        // If descent is not greater than ascent, require throws IllegalArgumentException.
        require(fontMetrics.descent > fontMetrics.ascent) {
            "Invalid fontMetrics: line height can not be negative."
        }
        width = 0
        height = 0
        fm?.run {
            ascent = fontMetrics.ascent
            descent = fontMetrics.descent
            leading = fontMetrics.leading
            // height is 0 here, so a positive ascent is clamped to 0, while the usual negative
            // ascent passes unchanged.
            if (ascent > -height) {
                ascent = -height
            }
            top = min(fontMetrics.top, ascent)
            bottom = max(fontMetrics.bottom, descent)
        }
        return width
    }

    override fun draw(
        canvas: Canvas,
        text: CharSequence?,
        start: Int,
        end: Int,
        x: Float,
        top: Int,
        y: Int,
        bottom: Int,
        paint: Paint,
    ) {
        // no-op.
    }

    /**
     * Throws IllegalStateException until getSize has run.
     */
    fun getHeight(): Int {
        check(laidOut) { "PlaceholderSpan is not laid out yet." }
        return height
    }
}

package text

import android.graphics.Canvas
import android.graphics.Paint
import android.text.Layout
import android.text.style.LeadingMarginSpan

@Suppress("UNUSED")
class EllipsisMarginSpan : LeadingMarginSpan {
    override fun getLeadingMargin(first: Boolean): Int = 0
    override fun drawLeadingMargin(
        canvas: Canvas?,
        paint: Paint?,
        x: Int,
        dir: Int,
        top: Int,
        baseline: Int,
        bottom: Int,
        text: CharSequence?,
        start: Int,
        end: Int,
        first: Boolean,
        layout: Layout?,
    ) {
        if (layout == null || paint == null) {
            return
        }
        val lineNumber = layout.getLineForOffset(start)
        // Only the last line of the layout can carry the end ellipsis this span pads, so other
        // lines keep their normal origin.
        if (lineNumber != layout.lineCount - 1) {
            return
        }

        // Nothing was truncated on this line, so no shift is needed.
        if (layout.getEllipsisCount(lineNumber) <= 0) {
            return
        }

        // Leading and trailing padding are summed into one horizontal offset.
        val tweakLineWidth = EllipsisPadding.leadingPadding(layout, lineNumber, paint)
        val space = tweakLineWidth + EllipsisPadding.trailingPadding(layout, lineNumber, paint)

        if (space == 0f) {
            return
        }

        // Shifts every later draw on this line right by the combined padding; canvas is assumed
        // non-null once layout and paint are present.
        canvas!!.translate(space, 0f)
    }
}

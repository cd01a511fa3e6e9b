// The ellipsis padding helpers are internal to Compose UI text.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package text

import android.graphics.Canvas
import android.graphics.Paint
import android.text.Layout
import android.text.style.LeadingMarginSpan
import androidx.compose.ui.text.android.style.getEllipsizedLeftPadding
import androidx.compose.ui.text.android.style.getEllipsizedRightPadding

/**
 * Adds no leading margin; its drawing hook only shifts the canvas horizontally by the ellipsis
 * padding when the layout's last line is ellipsized.
 */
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
        // Without a layout or paint nothing can be measured, so drawing is skipped.
        if (layout == null || paint == null) {
            return
        }
        val lineNumber = layout.getLineForOffset(start)
        // The line is found from start, and every line but the last returns untouched.
        if (lineNumber != layout.lineCount - 1) {
            return
        }

        // A count of zero means this line was not ellipsized.
        if (layout.getEllipsisCount(lineNumber) <= 0) {
            return
        }

        val leftPadding = layout.getEllipsizedLeftPadding(lineNumber, paint)
        val space = leftPadding + layout.getEllipsizedRightPadding(lineNumber, paint)

        if (space == 0f) {
            return
        }

        // For example, a left padding of 4f and a right padding of 6f shift the canvas by 10f.
        canvas!!.translate(space, 0f)
    }
}

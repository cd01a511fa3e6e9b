package app.drawing

import androidx.compose.ui.node.o_2
import geometry.OffsetMath
import layout.AlignmentLine
import offsets.Offsets

class AlignmentLineCalculator(lookaheadScope: AlignmentLinesOwner) : AlignmentLines(lookaheadScope) {
    /**
     * e1() must be non-null. The low half goes through toInt, so a negative y survives. For
     * example, 0x0000000300000005 adds x 3 and y 5 to position.
     */
    override fun calculatePositionInParent(node: o_2, position: Long): Long {
        val wrapper = node.e1()!!
        val lookaheadOffset = wrapper.l
        // The offset packs x in the high 32 bits and y in the low 32 bits.
        return OffsetMath.plus(
            Offsets.of((lookaheadOffset shr 32).toInt(), (lookaheadOffset and 0xffffffffL).toInt()),
            position,
        )
    }

    override fun getAlignmentLinesMap(node: o_2): Map<AlignmentLine, Int> {
        return node.e1()!!.w0().alignmentLines()
    }

    override fun getPositionFor(node: o_2, alignmentLine: AlignmentLine): Int {
        return node.e1()!!.alignmentLinePosition(alignmentLine)
    }
}

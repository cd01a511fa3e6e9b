package app.drawing

import androidx.compose.runtime.collection.MutableVector
import androidx.compose.ui.d_2.c_2
import androidx.compose.ui.node.o_2
import drawscope.CanvasDrawScope
import drawscope.ContentDrawScope
import drawscope.DrawScope
import drawscope.DrawStyle
import drawscope.Stroke
import graphics.Brush
import graphics.Canvas
import graphics.ColorFilter
import graphics.ImageBitmap
import graphics.LineBrush
import graphics.Outline
import graphics.Path
import graphics.PathEffect
import graphics.PathGeometry
import graphics.ShaderBrush
import sizes.SizeConversions
import unit.LayoutDirection

/**
 * One reusable scope: the draw parameters of the single CanvasDrawScope are swapped in for each
 * node and restored afterwards.
 */
class DrawScopeDelegate : DrawScope, ContentDrawScope {
    val canvasDrawScope = CanvasDrawScope()
    /**
     * drawContent fails with a NullPointerException when this is null, so drawContent is only
     * valid while drawWithNode is running.
     */
    var currentNode: DrawModifierNode? = null

    override val density: Float
        get() = canvasDrawScope.density

    override val fontScale: Float
        get() = canvasDrawScope.fontScale

    override val layoutDirection: LayoutDirection
        get() = canvasDrawScope.drawParams.layoutDirection

    /**
     * Every field overwritten below is saved first and put back after node.draw. A draw nested
     * inside another node's drawContent therefore leaves the outer density, direction, canvas,
     * size and currentNode as they were.
     */
    fun drawWithNode(canvas: Canvas, size: Long, nodeCoordinator: o_2, node: DrawModifierNode) {
        val previousNode = currentNode
        currentNode = node
        val nodeLayoutDirection = nodeCoordinator.k.t
        val drawParams = canvasDrawScope.drawParams
        val previousDensity = drawParams.density
        val previousLayoutDirection = drawParams.layoutDirection
        val previousCanvas = drawParams.canvas
        val previousSize = drawParams.size
        // The coordinator itself serves as the density for this node's draw.
        drawParams.density = nodeCoordinator
        drawParams.layoutDirection = nodeLayoutDirection
        drawParams.canvas = canvas
        drawParams.size = size
        // save and restore bracket node.draw, so canvas transforms or clips made by the node do
        // not carry into later drawing.
        canvas.save()
        node.draw(this)
        canvas.restore()
        val restoredParams = canvasDrawScope.drawParams
        restoredParams.density = previousDensity
        restoredParams.layoutDirection = previousLayoutDirection
        restoredParams.canvas = previousCanvas
        restoredParams.size = previousSize
        currentNode = previousNode
    }

    override fun dpSizeToSize(j: Long): Long {
        return canvasDrawScope.dpSizeToSize(j)
    }

    /**
     * At density 2.0, 48 px gives 24.
     */
    override fun pxToDp(j: Float): Float {
        return j / canvasDrawScope.density
    }

    override fun pxToSp(j: Float): Long {
        return canvasDrawScope.pxToSp(j)
    }

    override fun drawContext(): CanvasDrawScope.DrawContext {
        return canvasDrawScope.drawContextImpl
    }

    override fun drawContent() {
        val canvas = canvasDrawScope.drawContextImpl.canvas()
        val node = currentNode!!
        // Look for the next draw node among the children, stopping at the first layout node.
        var nextDrawNode: c_2? = null
        var child: c_2? = node.node.h
        // The scan runs only when bit 4 of f is set on the first child. Bit 2 in e ends the scan;
        // bit 4 marks a match.
        if (child != null && (child.f and 4) != 0) {
            while (child != null) {
                val kindSet = child.e
                if ((kindSet and 2) != 0) {
                    break
                }
                if ((kindSet and 4) != 0) {
                    nextDrawNode = child
                    break
                }
                child = child.h
            }
        }
        // Walks delegates depth-first without recursion. A node with exactly one delegate whose e
        // has bit 4 set is replaced by that delegate in place. With two or more, the pending
        // current node and each such delegate are pushed onto a stack created on first need, and
        // the next one is popped.
        if (nextDrawNode != null) {
            var current: c_2? = nextDrawNode
            var stack: MutableVector<c_2>? = null
            while (current != null) {
                if (current is DrawModifierNode) {
                    val coordinator = NodeUtils.requireCoordinator(current, 4)
                    val size = SizeConversions.toSize(coordinator.e)
                    val layoutNode = coordinator.k
                    // Each draw node is drawn with its own coordinator's size and goes through
                    // drawWithNode, so its parameters are swapped in and restored like the outer
                    // node's.
                    OwnerUtils.requireOwner(layoutNode).sharedDrawScope.drawWithNode(canvas, size, coordinator, current)
                } else if ((current.e and 4) != 0 && current is DelegatingNode) {
                    var delegate = current.delegate
                    var count = 0
                    while (delegate != null) {
                        if ((delegate.e and 4) != 0) {
                            count++
                            if (count == 1) {
                                current = delegate
                            } else {
                                val vector = stack ?: MutableVector<c_2>(16).also { stack = it }
                                // current is pushed once and then cleared, so the first matching
                                // delegate is not visited twice and the loop reaches the pop
                                // below.
                                if (current != null) {
                                    vector.add(current)
                                    current = null
                                }
                                vector.add(delegate)
                            }
                        }
                        delegate = delegate.h
                    }
                    // With exactly one match the loop continues on it without popping. With none
                    // or several it takes the next pending node, and the loop ends once pop
                    // returns null.
                    if (count == 1) {
                        continue
                    }
                }
                current = NodeUtils.pop(stack)
            }
            // Once a following draw node has been drawn, the coordinator content below is not
            // drawn from here.
            return
        }
        // No following draw node was found, so the coordinator content is drawn directly. When
        // g1() returns this node's own node, coordinator.l is used instead and must not be null.
        var coordinator = NodeUtils.requireCoordinator(node, 4)
        if (coordinator.g1() === node.node) {
            coordinator = coordinator.l!!
        }
        coordinator.q1(canvas)
    }

    override fun drawPath(path: Path, color: Long, style: DrawStyle, pathEffect: PathEffect) {
        canvasDrawScope.drawPath(path, color, style, pathEffect)
    }

    override fun drawOutline(outline: Outline, color: Long, style: DrawStyle) {
        canvasDrawScope.drawOutline(outline, color, style)
    }

    override fun drawLine(color: Long, start: Long, end: Long, strokeWidth: Float, cap: Int) {
        canvasDrawScope.drawLine(color, start, end, strokeWidth, cap)
    }

    override fun drawRoundRect(color: Long, topLeft: Long, size: Long, cornerRadius: Long, style: DrawStyle) {
        canvasDrawScope.drawRoundRect(color, topLeft, size, cornerRadius, style)
    }

    override fun intPxToDp(value: Int): Float {
        return canvasDrawScope.intPxToDp(value)
    }

    override fun spToPx(value: Long): Float {
        return canvasDrawScope.spToPx(value)
    }

    override fun center(): Long {
        return canvasDrawScope.center()
    }

    override fun drawArc(color: Long, startAngle: Float, sweepAngle: Float, topLeft: Long, size: Long, style: Stroke) {
        canvasDrawScope.drawArc(color, startAngle, sweepAngle, topLeft, size, style)
    }

    override fun drawCircleWithBrush(brush: ShaderBrush, radius: Float, center: Long, style: DrawStyle) {
        canvasDrawScope.drawCircleWithBrush(brush, radius, center, style)
    }

    override fun drawImage(
        image: ImageBitmap,
        srcOffset: Long,
        srcSize: Long,
        dstOffset: Long,
        dstSize: Long,
        alpha: Float,
        style: DrawStyle,
        colorFilter: ColorFilter,
        filterQuality: Int,
    ) {
        canvasDrawScope.drawImage(image, srcOffset, srcSize, dstOffset, dstSize, alpha, style, colorFilter, filterQuality)
    }

    override fun drawRoundRectWithBrush(brush: Brush, topLeft: Long, size: Long, cornerRadius: Long, alpha: Float, style: DrawStyle) {
        canvasDrawScope.drawRoundRectWithBrush(brush, topLeft, size, cornerRadius, alpha, style)
    }

    override fun dpToSp(value: Float): Long {
        return canvasDrawScope.dpToSp(value)
    }

    override fun sizeToDpSize(value: Long): Long {
        return canvasDrawScope.sizeToDpSize(value)
    }

    /**
     * At density 2.0, 24 gives 48 px.
     */
    override fun dpToPx(value: Float): Float {
        return canvasDrawScope.density * value
    }

    override fun size(): Long {
        return canvasDrawScope.size()
    }

    override fun spToDp(value: Long): Float {
        return canvasDrawScope.spToDp(value)
    }

    override fun drawRectWithBrush(brush: Brush, topLeft: Long, size: Long, alpha: Float, style: DrawStyle) {
        canvasDrawScope.drawRectWithBrush(brush, topLeft, size, alpha, style)
    }

    override fun roundToPx(value: Float): Int {
        return canvasDrawScope.roundToPx(value)
    }

    override fun drawCircle(color: Long, radius: Float, center: Long, style: DrawStyle) {
        canvasDrawScope.drawCircle(color, radius, center, style)
    }

    override fun drawRect(color: Long, topLeft: Long, size: Long, style: DrawStyle, blendMode: Int) {
        canvasDrawScope.drawRect(color, topLeft, size, style, blendMode)
    }

    override fun drawPathWithBrush(path: PathGeometry, brush: Brush, alpha: Float, style: DrawStyle) {
        canvasDrawScope.drawPathWithBrush(path, brush, alpha, style)
    }

    override fun drawLineWithBrush(brush: LineBrush, start: Long, end: Long, strokeWidth: Float, alpha: Float) {
        canvasDrawScope.drawLineWithBrush(brush, start, end, strokeWidth, alpha)
    }
}

// LayoutNodeDrawScope's node internals are internal to Compose UI.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.drawing

import androidx.compose.runtime.collection.MutableVector
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.node.DelegatingNode
import androidx.compose.ui.node.DrawModifierNode
import androidx.compose.ui.node.NodeCoordinator
import androidx.compose.ui.node.Nodes
import androidx.compose.ui.node.requireCoordinator
import androidx.compose.ui.node.requireOwner
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.toSize

/**
 * One reusable scope: the draw parameters of the single CanvasDrawScope are swapped in for each
 * node and restored afterwards.
 */
internal class DrawScopeDelegate(val canvasDrawScope: CanvasDrawScope = CanvasDrawScope()) : DrawScope by canvasDrawScope, ContentDrawScope {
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
    fun drawWithNode(canvas: Canvas, size: Size, nodeCoordinator: NodeCoordinator, node: DrawModifierNode) {
        val previousNode = currentNode
        currentNode = node
        val nodeLayoutDirection = nodeCoordinator.layoutNode.layoutDirection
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
        with(node) { draw() }
        canvas.restore()
        val restoredParams = canvasDrawScope.drawParams
        restoredParams.density = previousDensity
        restoredParams.layoutDirection = previousLayoutDirection
        restoredParams.canvas = previousCanvas
        restoredParams.size = previousSize
        currentNode = previousNode
    }

    override fun drawContent() {
        val canvas = canvasDrawScope.drawContext.canvas
        val node = currentNode!!
        // Look for the next draw node among the children, stopping at the first layout node.
        var nextDrawNode: Modifier.Node? = null
        var child: Modifier.Node? = node.node.child
        // The scan runs only when bit 4 of aggregateChildKindSet is set on the first child. Bit 2
        // in kindSet ends the scan; bit 4 marks a match.
        if (child != null && (child.aggregateChildKindSet and 4) != 0) {
            while (child != null) {
                val kindSet = child.kindSet
                if ((kindSet and 2) != 0) {
                    break
                }
                if ((kindSet and 4) != 0) {
                    nextDrawNode = child
                    break
                }
                child = child.child
            }
        }
        // Walks delegates depth-first without recursion. A node with exactly one delegate whose kindSet
        // has bit 4 set is replaced by that delegate in place. With two or more, the pending
        // current node and each such delegate are pushed onto a stack created on first need, and
        // the next one is popped.
        if (nextDrawNode != null) {
            var current: Modifier.Node? = nextDrawNode
            var stack: MutableVector<Modifier.Node>? = null
            while (current != null) {
                if (current is DrawModifierNode) {
                    val coordinator = current.requireCoordinator(Nodes.Draw)
                    val size = coordinator.size.toSize()
                    val layoutNode = coordinator.layoutNode
                    // Each draw node is drawn with its own coordinator's size and goes through
                    // the shared scope's drawDirect, so its parameters are swapped in and restored like the outer
                    // node's.
                    layoutNode.requireOwner().sharedDrawScope.drawDirect(canvas, size, coordinator, current, drawContext.graphicsLayer)
                } else if ((current.kindSet and 4) != 0 && current is DelegatingNode) {
                    var delegate = current.delegate
                    var count = 0
                    while (delegate != null) {
                        if ((delegate.kindSet and 4) != 0) {
                            count++
                            if (count == 1) {
                                current = delegate
                            } else {
                                val vector = stack ?: MutableVector<Modifier.Node>(16).also { stack = it }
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
                        delegate = delegate.child
                    }
                    // With exactly one match the loop continues on it without popping. With none
                    // or several it takes the next pending node, and the loop ends once pop
                    // returns null.
                    if (count == 1) {
                        continue
                    }
                }
                current = stack?.let { if (it.isEmpty()) null else it.removeAt(it.lastIndex) }
            }
            // Once a following draw node has been drawn, the coordinator content below is not
            // drawn from here.
            return
        }
        // No following draw node was found, so the coordinator content is drawn directly. When
        // tail is this node's own node, coordinator.wrapped is used instead and must not be null.
        var coordinator = node.requireCoordinator(Nodes.Draw)
        if (coordinator.tail === node.node) {
            coordinator = coordinator.wrapped!!
        }
        coordinator.performDraw(canvas, drawContext.graphicsLayer)
    }
}

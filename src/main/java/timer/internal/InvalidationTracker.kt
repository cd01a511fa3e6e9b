// ModifierLocalManager's node internals (and AndroidComposeView) are internal to Compose UI.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package timer.internal

import androidx.compose.runtime.collection.MutableVector
import androidx.compose.runtime.collection.mutableVectorOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.modifier.ModifierLocalConsumer
import androidx.compose.ui.modifier.ModifierLocalModifierNode
import androidx.compose.ui.node.BackwardsCompatNode
import androidx.compose.ui.node.DelegatingNode
import androidx.compose.ui.node.LayoutNode
import androidx.compose.ui.node.requireLayoutNode
import androidx.compose.ui.platform.AndroidComposeView

import java.util.HashSet

/**
 * Collects changed keys and, once the view has applied its changes, notifies the nodes that read them.
 */
internal class InvalidationTracker(val view: AndroidComposeView) {
    /**
     * Stays true from the first scheduleInvalidation call until the registered listener runs, so
     * repeated calls in one apply pass register only one listener.
     */
    private var scheduled = false
    /**
     * pendingNodes and pendingKeys are parallel lists: entry i of one pairs with entry i of
     * the other, so they must always be appended together.
     */
    val pendingNodes =
        mutableVectorOf<BackwardsCompatNode>()
    val pendingKeys =
        mutableVectorOf<StateKey<*>>()
    /**
     * pendingLayoutNodesForKeys and pendingLayoutKeys are also parallel lists that the listener
     * reads by the same index, so they must grow together; a layout node entry starts its search
     * from the head of that node's modifier chain.
     */
    val pendingLayoutNodesForKeys =
        mutableVectorOf<LayoutNode>()
    val pendingLayoutKeys =
        mutableVectorOf<StateKey<*>>()

    /**
     * The listener reads the pending lists only when it runs, so entries appended after this call
     * but before the view ends applying changes are still processed.
     */
    fun scheduleInvalidation() {
        if (scheduled)
            return

        scheduled = true
        view.registerOnEndApplyChangesListener {
            // Cleared before the work, so a scheduleInvalidation call made during this pass
            // registers a new listener instead of returning early.
            scheduled = false
            // A set, so a consumer reached from several entries is updated only once.
            val nodesToInvalidate = HashSet<BackwardsCompatNode>()

            val layoutNodes = pendingLayoutNodesForKeys
            val layoutNodesSize = layoutNodes.size
            val layoutKeys = pendingLayoutKeys
            // The do-while runs its body before testing, so this size check keeps it off empty
            // lists.
            if (layoutNodesSize > 0) {
                var i = 0
                do {
                    val node = layoutNodes[i]
                    val key = layoutKeys[i]
                    val headNode = node.nodes.head
                    // Detached heads are skipped because visitSubtreeIf throws on an unattached
                    // node.
                    if (headNode.isAttached) {
                        visitSubtreeIf(headNode, key, nodesToInvalidate)
                    }
                    i++
                } while (i < layoutNodesSize)
            }
            // Cleared after the walk so the same entries are not visited again on the next pass.
            layoutNodes.clear()
            layoutKeys.clear()

            val storedNodes = pendingNodes
            val storedNodesSize = storedNodes.size
            val storedKeys = pendingKeys
            if (storedNodesSize > 0) {
                var i = 0
                do {
                    val node = storedNodes[i]
                    val key = storedKeys[i]
                    if (node.isAttached) {
                        visitSubtreeIf(node, key, nodesToInvalidate)
                    }
                    i++
                } while (i < storedNodesSize)
            }

            storedNodes.clear()
            storedKeys.clear()
            // Consumers are updated only after both lists are walked, so a node matched by a
            // layout entry and a node entry is updated once.
            nodesToInvalidate.forEach { it.updateModifierLocalConsumer() }
        }
    }

    companion object {
        /**
         * Collects into [result] the nodes below [node] that read [key]; a branch is not
         * descended further once one of its nodes provides [key] itself.
         */
        private fun visitSubtreeIf(
            node: Modifier.Node,
            key: StateKey<*>,
            result: HashSet<BackwardsCompatNode>
        ) {
            if (!node.node.isAttached) {
                throw IllegalStateException("visitSubtreeIf called on an unattached node")
            }
            // Acts as a stack of chain starting points; children are pushed in reverse so the
            // first child is popped first, giving a depth-first walk.
            val branches = mutableVectorOf<Modifier.Node>()
            // The passed node itself is not checked; a null child means it ends its chain, so the
            // search starts at the heads of its layout node's children.
            val child = node.node.child
            if (child == null) {
                node.node.requireLayoutNode()._children.forEachReversed { branches.add(it.nodes.head) }
            } else {
                branches.add(child)
            }
            outer@ while (branches.isNotEmpty()) {
                val branch = branches.removeAt(branches.lastIndex)
                // The test on aggregateChildKindSet skips whole branches where no node carries flag
                // 32; the test on kindSet then checks each node.
                if (branch.aggregateChildKindSet and 32 != 0) {
                    var current: Modifier.Node? = branch
                    while (current != null) {
                        if (current.kindSet and 32 != 0) {
                            var leaf: Modifier.Node? = current
                            var delegateStack: MutableVector<Modifier.Node>? = null
                            while (leaf != null) {
                                if (leaf is ModifierLocalModifierNode) {
                                    if (leaf is BackwardsCompatNode) {
                                        val leafElement = leaf.element
                                        if (leafElement is ModifierLocalConsumer) {
                                            // Only consumers whose recorded reads include key are
                                            // collected.
                                            if (leaf.readValues.contains(key)) {
                                                result.add(leaf)
                                            }
                                        }
                                    }
                                    // Abandons this branch entirely: the rest of its chain, any
                                    // queued delegates and the push of its child layout nodes are
                                    // skipped, so nodes below a provider of key are not visited.
                                    if (leaf.providedValues.contains(key)) continue@outer
                                } else if (leaf.kindSet and 32 != 0 && leaf is DelegatingNode) {
                                    // A single matching delegate is followed in place; with
                                    // several, all of them are queued in delegateStack and taken one at
                                    // a time.
                                    var count = 0
                                    var delegate = leaf.delegate
                                    while (delegate != null) {
                                        if (delegate.kindSet and 32 != 0) {
                                            count++
                                            if (count == 1) {
                                                leaf = delegate
                                            } else {
                                                if (delegateStack == null) {
                                                    delegateStack = mutableVectorOf()
                                                }
                                                if (leaf != null) {
                                                    delegateStack.add(leaf)
                                                    leaf = null
                                                }
                                                delegateStack.add(delegate)
                                            }
                                        }
                                        delegate = delegate.child
                                    }
                                    // With exactly one match, leaf already holds that delegate, so
                                    // the loop goes on without popping the stack.
                                    if (count == 1) {
                                        continue
                                    }
                                }
                                // With no matching delegate, or after several were queued, the
                                // next leaf comes from the stack; null ends this node.
                                leaf = if (delegateStack == null || delegateStack.isEmpty()) null else delegateStack.removeAt(delegateStack.lastIndex)
                            }
                        }
                        current = current.child
                    }
                }
                // Runs after the whole chain was scanned, pushing the heads of this branch's child
                // layout nodes to continue the descent.
                branch.requireLayoutNode()._children.forEachReversed { branches.add(it.nodes.head) }
            }
        }
    }
}

package timer.internal

import androidx.compose.runtime.collection.MutableVector
import androidx.compose.runtime.collection.mutableVectorOf
import androidx.compose.ui.platform.AndroidComposeView

import java.util.HashSet

/**
 * Collects changed keys and, once the view has applied its changes, notifies the nodes that read them.
 */
internal class InvalidationTracker(val view: AndroidComposeView) {
    /**
     * Keeps to one end-of-apply listener per batch; it is cleared as the listener runs, so later
     * changes can schedule a new one.
     */
    private var scheduled = false
    /**
     * pendingLayoutNodes and pendingKeys are parallel lists: entry i of one pairs with entry i of
     * the other, so they must always be appended together.
     */
    val pendingLayoutNodes =
        mutableVectorOf<androidx.compose.ui.node.a_2>()
    val pendingKeys =
        mutableVectorOf<StateKey<*>>()
    /**
     * Parallel to pendingLayoutKeys by index, like the pair above.
     */
    val pendingLayoutNodesForKeys =
        mutableVectorOf<androidx.compose.ui.node.e_2>()
    val pendingLayoutKeys =
        mutableVectorOf<StateKey<*>>()

    fun scheduleInvalidation() {
        if (scheduled)
            return

        scheduled = true
        view.registerOnEndApplyChangesListener {
            scheduled = false
            // A set, so a node reached through several keys or branches is notified only once.
            val nodesToInvalidate = HashSet<androidx.compose.ui.node.a_2>()

            val layoutNodes = pendingLayoutNodesForKeys
            val layoutNodesSize = layoutNodes.size
            val layoutKeys = pendingLayoutKeys
            if (layoutNodesSize > 0) {
                var i = 0
                do {
                    val node = layoutNodes[i]
                    val key = layoutKeys[i]
                    val layoutNode = node.z.e
                    // Detached nodes are skipped rather than visited.
                    if (layoutNode.o_3) {
                        visitSubtreeIf(layoutNode, key, nodesToInvalidate)
                    }
                    i++
                } while (i < layoutNodesSize)
            }
            layoutNodes.clear()
            layoutKeys.clear()

            val storedNodes = pendingLayoutNodes
            val storedNodesSize = storedNodes.size
            val storedKeys = pendingKeys
            if (storedNodesSize > 0) {
                var i = 0
                do {
                    val node = storedNodes[i]
                    val key = storedKeys[i]
                    if (node.o_3) {
                        visitSubtreeIf(node, key, nodesToInvalidate)
                    }
                    i++
                } while (i < storedNodesSize)
            }

            storedNodes.clear()
            storedKeys.clear()
            // Notification runs after both queues are cleared, so anything it enqueues starts a
            // fresh batch.
            nodesToInvalidate.forEach { it.o1() }
        }
    }

    companion object {
        /**
         * Collects into [result] the nodes below [node] that read [key]; a branch is not
         * descended further once one of its nodes provides [key] itself.
         */
        private fun visitSubtreeIf(
            node: androidx.compose.ui.d_2.c_2,
            key: StateKey<*>,
            result: HashSet<androidx.compose.ui.node.a_2>
        ) {
            // Throws IllegalStateException when called on an unattached node.
            if (!node.c.o_3) {
                throw IllegalStateException("visitSubtreeIf called on an unattached node")
            }
            // Uses an explicit stack instead of recursion; taking from the end explores branches
            // depth first.
            val branches = mutableVectorOf<androidx.compose.ui.d_2.c_2>()
            val child = node.c.h
            // With no child link, the node's own children are pushed instead.
            if (child == null) {
                a0.i_2.a(branches, node.c)
            } else {
                branches.add(child)
            }
            outer@ while (branches.isNotEmpty()) {
                val branch = branches.removeAt(branches.lastIndex)
                // The test on f skips whole branches where no node carries flag 32; the test on e
                // then checks each node.
                if (branch.f and 32 != 0) {
                    var current: androidx.compose.ui.d_2.c_2? = branch
                    while (current != null) {
                        if (current.e and 32 != 0) {
                            var leaf: androidx.compose.ui.d_2.c_2? = current
                            var theChild: MutableVector<androidx.compose.ui.d_2.c_2>? = null
                            while (leaf != null) {
                                if (leaf is ModifierNode) {
                                    if (leaf is androidx.compose.ui.node.a_2) {
                                        val layoutModifierNode = leaf.p
                                        if (layoutModifierNode is ObserverElement) {
                                            if (leaf.s.contains(key)) {
                                                result.add(leaf)
                                            }
                                        }
                                    }
                                    // A node that provides key shadows it for everything below, so
                                    // the rest of this branch is abandoned.
                                    if (leaf.providedValues().a(key)) continue@outer
                                } else if (leaf.e and 32 != 0 && leaf is a0.j_2) {
                                    // A single matching delegate is followed in place; with
                                    // several, all of them are queued in theChild and taken one at
                                    // a time.
                                    var count = 0
                                    var delegate = leaf.q
                                    while (delegate != null) {
                                        if (delegate.e and 32 != 0) {
                                            count++
                                            if (count == 1) {
                                                leaf = delegate
                                            } else {
                                                if (theChild == null) {
                                                    theChild = mutableVectorOf()
                                                }
                                                if (leaf != null) {
                                                    theChild.add(leaf)
                                                    leaf = null
                                                }
                                                theChild.add(delegate)
                                            }
                                        }
                                        delegate = delegate.h
                                    }
                                    if (count == 1) {
                                        continue
                                    }
                                }
                                // Takes the next queued delegate, or null when none remain.
                                leaf = a0.i_2.b(theChild)
                            }
                        }
                        current = current.h
                    }
                }
                // Children are pushed only when no provider cut the branch off.
                a0.i_2.a(branches, branch)
            }
        }
    }
}

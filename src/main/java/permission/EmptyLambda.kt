/*
 * A shared no-op callback for places that require a () -> Unit.
 */
package permission

object EmptyLambda : () -> Unit {
    override fun invoke() {
    }
}

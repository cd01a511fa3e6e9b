/*
 * Binds a fixed string to a callback and calls it on invoke.
 */
package ui.stats

class StringCallbackAction(
    private val callback: (String) -> Unit,
    private val value: String,
) : () -> Unit {
    override fun invoke() {
        callback(value)
    }
}

/*
 * No-argument function that always returns null, typed as Void?.
 */
package ui.semantics

object NullValueLambda : Function0<Void?> {
    override fun invoke(): Void? {
        return null
    }
}

package app.ui.effects

/**
 * Default factory for LocalStateHolder; it always returns null.
 */
object DefaultNullProvider : Function0<e.i_2?> {
    override fun invoke(): e.i_2? {
        return null
    }
}

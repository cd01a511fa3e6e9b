/*
 * Supplies a new random UUID string each time it is invoked.
 */
package app.ui.effects

import java.util.UUID

object RandomUuidProvider : Function0<String> {
    override fun invoke(): String {
        return UUID.randomUUID().toString()
    }
}

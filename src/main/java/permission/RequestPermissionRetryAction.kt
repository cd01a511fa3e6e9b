/*
 * Makes the same request call as the required-card action and serves as the click handler for
 * optional permission cards.
 */
package permission

import android.content.Context
import app.alert.PermissionChecks
import app.alert.PermissionChecks.PermissionStatus

class RequestPermissionRetryAction(
    val context: Context,
    val item: PermissionStatus,
) : () -> Unit {
    override fun invoke() {
        PermissionChecks.requestPermission(context, item.type)
    }
}

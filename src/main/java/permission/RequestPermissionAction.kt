/*
 * Turns a required permission card's click into a request for that item's permission type.
 */
package permission

import android.content.Context
import app.alert.PermissionChecks
import app.alert.PermissionChecks.PermissionStatus

class RequestPermissionAction(
    val context: Context,
    val item: PermissionStatus,
) : () -> Unit {
    override fun invoke() {
        PermissionChecks.requestPermission(context, item.type)
    }
}

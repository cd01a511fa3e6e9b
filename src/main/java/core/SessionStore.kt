package core

import android.content.Context
import android.content.SharedPreferences

/** The service's snapshot of the running session, restored when the service is created again. */
class SessionStore(context: Context) {
    val prefs: SharedPreferences =
        context.getSharedPreferences("pomodoro_session", Context.MODE_PRIVATE)
}

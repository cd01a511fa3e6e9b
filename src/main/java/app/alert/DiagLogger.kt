package app.alert

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Appends timestamped diagnostic lines to a file in the app's files dir and to logcat. */
object DiagLogger {
    private const val TAG = "PomodoroDiag"
    private const val FILE_NAME = "diag_log.txt"

    private val timeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)

    @Synchronized
    fun appendLog(context: Context, message: String) {
        Log.d(TAG, message)
        runCatching {
            File(context.filesDir, FILE_NAME).appendText("${timeFormat.format(Date())} $message\n")
        }
    }
}

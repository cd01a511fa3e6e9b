package app.alert

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import com.quaralio.pomodoro.MainActivity
import com.quaralio.pomodoro.service.PomodoroService
import core.MediaErrorListener

/**
 * The phase-end alert: its notification on the alert channel, the looping sound, the repeating
 * vibration and the timeout that ends them. stopAlert ends sound, vibration and timeout.
 */
object AlertManager {
    const val ALERT_CHANNEL_ID = "pomodoro_alert_v3"
    const val ALERT_NOTIFICATION_ID = 8602
    private const val REQUEST_OPEN = 8603
    private const val REQUEST_STOP_ALERT = 8605
    private const val REQUEST_CONTINUE = 8606

    var player: MediaPlayer? = null
    val handler = Handler(Looper.getMainLooper())
    var vibrationRunnable: Runnable? = null
    var timeoutRunnable: Runnable? = null

    fun vibrator(context: Context): Vibrator? =
        context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator

    /** Strength 1..100 becomes a vibration amplitude 1..255, as for the phase-end vibration. */
    fun amplitudeOf(strength: Int): Int = (strength.coerceIn(1, 100) * 255 / 100).coerceIn(1, 255)

    fun stopAlert(context: Context) {
        player?.let { p ->
            runCatching { if (p.isPlaying) p.stop() }
            p.release()
        }
        player = null
        vibrationRunnable?.let { handler.removeCallbacks(it) }
        if (vibrationRunnable != null) vibrator(context)?.cancel()
        vibrationRunnable = null
        timeoutRunnable?.let { handler.removeCallbacks(it) }
        timeoutRunnable = null
    }

    private fun serviceIntent(context: Context, code: Int, action: String): PendingIntent =
        PendingIntent.getService(
            context, code,
            Intent(context, PomodoroService::class.java).setAction(action),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

    fun showNotification(context: Context, title: String, text: String, fullScreen: Boolean) {
        val openApp = PendingIntent.getActivity(
            context, REQUEST_OPEN,
            Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val builder = Notification.Builder(context, ALERT_CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentTitle(title)
            .setContentText(text)
            .setCategory(if (fullScreen) Notification.CATEGORY_ALARM else Notification.CATEGORY_REMINDER)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setContentIntent(openApp)
            .setAutoCancel(true)
        if (fullScreen) {
            // The phase-end alert opens the app over the lock screen and offers to silence the
            // alert or to go on with the phase that just ended.
            builder.setFullScreenIntent(openApp, true)
            builder.addAction(
                Notification.Action.Builder(
                    null, "停止提醒",
                    serviceIntent(context, REQUEST_STOP_ALERT, PomodoroService.ACTION_STOP_ALERT)
                ).build()
            )
            builder.addAction(
                Notification.Action.Builder(
                    null, "继续",
                    serviceIntent(context, REQUEST_CONTINUE, PomodoroService.ACTION_CONTINUE)
                ).build()
            )
        }
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.notify(ALERT_NOTIFICATION_ID, builder.build())
    }

    fun vibrateOnce(context: Context, strength: Int) {
        vibrator(context)?.vibrate(VibrationEffect.createOneShot(300L, amplitudeOf(strength)))
    }

    /** Plays the alert sound once at the given volume 0..100, e.g. to preview the settings. */
    fun playAlertSound(volume: Int, context: Context, uri: String) {
        stopAlert(context)
        runCatching {
            player = startPlayer(context.applicationContext, uri, volume, looping = false).apply {
                setOnCompletionListener { done ->
                    done.release()
                    if (player === done) player = null
                }
            }
        }
    }

    /**
     * Starts the alert sound [uri] (blank: the default notification sound) at [volume] 0..100. A
     * sound that cannot be played, e.g. a deleted file or a revoked permission, falls back to the
     * default one.
     */
    fun startPlayer(appContext: Context, uri: String, volume: Int, looping: Boolean): MediaPlayer {
        // Volume 0..100 becomes a linear gain, so 70 gives 0.7f for both channels.
        val gain = volume.coerceIn(0, 100) / 100f
        val newPlayer = MediaPlayer()
        return try {
            newPlayer.apply {
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
                )
                val soundUri: Uri = if (uri.isNotEmpty()) Uri.parse(uri)
                                    else RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                setDataSource(appContext, soundUri)
                isLooping = looping
                setVolume(gain, gain)
                setOnErrorListener(MediaErrorListener())
                prepare()
                start()
            }
        } catch (error: Exception) {
            newPlayer.release()
            if (uri.isEmpty()) throw error
            startPlayer(appContext, "", volume, looping)
        }
    }
}

package app.alert

import android.content.Context
import android.os.VibrationEffect

/**
 * One pulse of the phase-end vibration; it posts itself again on AlertManager.handler until
 * stopAlert removes it.
 */
class RepeatingVibration(
    private val context: Context,
    private val amplitude: Int,
) : Runnable {

    override fun run() {
        if (AlertManager.vibrationRunnable !== this) return
        AlertManager.vibrator(context)?.vibrate(VibrationEffect.createOneShot(PULSE_MS, amplitude))
        AlertManager.handler.postDelayed(this, PERIOD_MS)
    }

    companion object {
        private const val PULSE_MS = 800L
        private const val PERIOD_MS = 1_600L
    }
}

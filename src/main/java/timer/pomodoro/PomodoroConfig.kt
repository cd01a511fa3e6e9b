/*
 * Holds timer settings as an immutable value and converts a phase to its planned length in
 * milliseconds; PomodoroTimer reads it to size each phase and to decide when a long break comes.
 */
package timer.pomodoro

data class PomodoroConfig(
    val focusMinutes: Int = 25,
    val shortBreakMinutes: Int = 5,
    val longBreakMinutes: Int = 15,
    val longBreakEnabled: Boolean = true,
    val longBreakEvery: Int = 4,
    val autoStartNext: Boolean = false,
    val soundEnabled: Boolean = true,
    val vibrationEnabled: Boolean = true,
    val dndEnabled: Boolean = false,
    val distractionReminderEnabled: Boolean = false,
    val soundVolume: Int = 80,
    val vibrationStrength: Int = 80,
    val soundUri: String = "",
    val alertDurationSeconds: Int = 10,
    val rotateHintSeen: Boolean = false,
) {
    fun phaseDurationMillis(phase: TimerPhase): Long {
        return when (phase) {
            TimerPhase.IDLE -> 0L
            // Int times the Long literal is computed as Long, so 25 minutes gives 1_500_000 ms
            // without Int overflow.
            TimerPhase.FOCUS -> focusMinutes * 60_000L
            TimerPhase.SHORT_BREAK -> shortBreakMinutes * 60_000L
            TimerPhase.LONG_BREAK -> longBreakMinutes * 60_000L
        }
    }

    companion object {
        val DEFAULT = PomodoroConfig()
    }
}

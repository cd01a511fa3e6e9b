package timer.pomodoro

/**
 * One timer state, shared by the engine, the service, the widget and the screens.
 * totalMillis is the planned length of the phase; overtimeMode is set once it ran out,
 * and overtimeUncapped once the user chose to go on past the five-minute overtime cap.
 */
data class TimerState(
    val phase: TimerPhase = TimerPhase.IDLE,
    val totalMillis: Long = 0L,
    val remainingMillis: Long = 0L,
    val running: Boolean = false,
    val focusInSet: Int = 1,
    val distractionCount: Int = 0,
    val phaseStartedAtEpochMs: Long = 0L,
    val overtimeMode: Boolean = false,
    val overtimeMillis: Long = 0L,
    val overtimeUncapped: Boolean = false,
) {
    /**
     * These aliases read the same stored fields under other names, so callers using either naming
     * see the same values.
     */
    val remainingMs: Long get() = remainingMillis
    val totalMs: Long get() = totalMillis
    val elapsedMillis: Long get() = totalMillis
    val isRunning: Boolean get() = running
    /**
     * Paused means a phase other than IDLE that is not running. IDLE is never paused.
     */
    val paused: Boolean get() = phase != TimerPhase.IDLE && !running
    val isOvertime: Boolean get() = overtimeMode
    val finished: Boolean get() = overtimeMode
    val overtimeMs: Long get() = overtimeMillis
    val completedFocusInSet: Int get() = focusInSet
    val phaseStartedAt: Long get() = phaseStartedAtEpochMs
    val distractions: Int get() = distractionCount
}

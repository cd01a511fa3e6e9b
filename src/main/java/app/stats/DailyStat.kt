package app.stats

/** A single day's rollup of focus sessions, keyed by [dayKey]. */
data class DailyStat(
    val dayKey: String,
    val pomodoroCount: Int,
    val focusMillis: Long,
    val breakMillis: Long,
    val distractionCount: Int,
)

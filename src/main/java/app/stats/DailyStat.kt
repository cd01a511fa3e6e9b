package app.stats

import app.data.DateUtils
import java.text.DateFormat

/** A single day's rollup of focus sessions, keyed by [dayKey]. */
data class DailyStat(
    val dayKey: String,
    val pomodoroCount: Int,
    val focusMillis: Long,
    val breakMillis: Long,
    val distractionCount: Int,
) {
    // The names the timer screen reads the same figures under.
    val pomodoros: Int get() = pomodoroCount
    val distractions: Int get() = distractionCount
    val focusMs: Long get() = focusMillis
    val breakMs: Long get() = breakMillis

    companion object {
        /** Formats a day key. */
        val dateFormat: DateFormat get() = DateUtils.DATE_FORMAT
    }
}

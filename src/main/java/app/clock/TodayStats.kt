/*
 * Holds today's counts and formatted focus and break times for the stat display.
 */
package app.clock

data class TodayStats(
    val pomodoroCount: Int,
    val distractionCount: Int,
    val focusTime: String,
    val breakTime: String,
)

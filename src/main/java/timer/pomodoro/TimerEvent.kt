/*
 * Defines the events PomodoroTimer emits; a natural phase end yields FocusEnded or BreakEnded with
 * epoch times and durations, then PhaseFinished.
 */
package timer.pomodoro

sealed interface TimerEvent {

    /**
     * tick sets natural to true when a countdown runs out by itself.
     */
    data class PhaseFinished(val phase: TimerPhase, val natural: Boolean) : TimerEvent
    /**
     * completed is true for natural ends and long uncapped overtime, false from finishFocus.
     */
    data class FocusEnded(
        val startedAtEpochMs: Long,
        val endedAtEpochMs: Long,
        val plannedMillis: Long,
        val actualMillis: Long,
        val completed: Boolean,
        val distractionCount: Int
    ) : TimerEvent
    data class BreakEnded(
        val phase: TimerPhase,
        val startedAtEpochMs: Long,
        val endedAtEpochMs: Long,
        val actualMillis: Long
    ) : TimerEvent
    object Reset : TimerEvent
}

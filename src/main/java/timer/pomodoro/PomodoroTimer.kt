/*
 * Runs a pomodoro cycle driven by repeated tick calls against the injected clock. startPhase sets
 * the end time and publishes a fresh TimerState; tick counts down, and when the countdown reaches
 * zero it emits end events and switches the same phase into overtime rather than moving on. The
 * finish methods report early ends or overtime as events, and nextPhase picks the following phase
 * from completedFocusInSet. State goes out through a StateFlow, events through a SharedFlow sent
 * with tryEmit, which never suspends, so an event is not delivered when the 8-slot buffer is full.
 */
package timer.pomodoro

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

class PomodoroTimer(
    var config: PomodoroConfig = PomodoroConfig.DEFAULT,
    val now: () -> Long = System::currentTimeMillis
) {
    val stateHolder = MutableStateFlow(TimerState())
    /**
     * Returns the same mutable flow, so writes through it change what stateFlow observers see.
     */
    val state: MutableStateFlow<TimerState> get() = stateHolder
    val stateFlow: StateFlow<TimerState> = stateHolder.asStateFlow()
    val eventFlow = MutableSharedFlow<TimerEvent>(
        extraBufferCapacity = 8,
        onBufferOverflow = BufferOverflow.SUSPEND
    )
    val events: SharedFlow<TimerEvent> = eventFlow.asSharedFlow()

    /**
     * Epoch milliseconds from now(); tick compares it with the clock to get the remaining time.
     */
    var phaseEndAt = 0L
    var phaseStartedAt = 0L
    /**
     * Set to phaseEndAt when the countdown runs out, so overtime counts from the planned end
     * rather than from the tick that noticed it.
     */
    var overtimeStartedAt = 0L
    /**
     * Grows on a natural focus end and on uncapped overtime of at least a focus length; startPhase
     * resets it once it reaches longBreakEvery.
     */
    var completedFocusInSet = 0

    fun nextPhase(current: TimerPhase): TimerPhase {
        return when (current) {
            TimerPhase.IDLE -> TimerPhase.FOCUS
            TimerPhase.FOCUS -> {
                // With longBreakEvery 4, a count of 4 gives LONG_BREAK and 3 gives SHORT_BREAK;
                // the count > 0 check matters because 0 % 4 is also 0.
                if (config.longBreakEnabled && config.longBreakEvery > 0
                    && completedFocusInSet > 0
                    && completedFocusInSet % config.longBreakEvery == 0
                ) {
                    TimerPhase.LONG_BREAK
                } else {
                    TimerPhase.SHORT_BREAK
                }
            }
            TimerPhase.SHORT_BREAK, TimerPhase.LONG_BREAK -> TimerPhase.FOCUS
        }
    }

    fun startPhase(phase: TimerPhase) {
        // The reset happens when the next phase starts, so nextPhase called before startPhase
        // still sees the full count.
        if (completedFocusInSet >= config.longBreakEvery) {
            completedFocusInSet = 0
        }
        val duration = config.phaseDurationMillis(phase)
        phaseEndAt = now() + duration
        phaseStartedAt = now()
        stateHolder.value = TimerState(
            phase = phase,
            totalMillis = duration,
            remainingMillis = duration,
            running = true,
            focusInSet = (completedFocusInSet + 1).coerceAtMost(config.longBreakEvery),
            distractionCount = 0,
            phaseStartedAtEpochMs = now()
        )
    }

    // Reports the current break as ended at this moment.
    fun finishBreak() {
        val phase = stateHolder.value.phase
        // Clamped so a clock that moved backwards yields 0, not a negative duration.
        val actualMillis = (now() - phaseStartedAt).coerceAtLeast(0L)
        eventFlow.tryEmit(
            TimerEvent.BreakEnded(
                phase = phase,
                startedAtEpochMs = phaseStartedAt,
                endedAtEpochMs = now(),
                actualMillis = actualMillis
            )
        )
    }

    // Reports the current focus phase as ended early, not completed.
    fun finishFocus() {
        // Planned length is the full focus duration, whatever time has passed.
        val plannedMillis = config.phaseDurationMillis(TimerPhase.FOCUS)
        val actualMillis = (now() - phaseStartedAt).coerceAtLeast(0L)
        eventFlow.tryEmit(
            TimerEvent.FocusEnded(
                startedAtEpochMs = phaseStartedAt,
                endedAtEpochMs = now(),
                plannedMillis = plannedMillis,
                actualMillis = actualMillis,
                completed = false,
                distractionCount = stateHolder.value.distractionCount
            )
        )
    }

    // Reports the overtime as its own event once it lasted at least a second.
    fun finishOvertime() {
        val current = stateHolder.value
        val overtime = current.overtimeMillis.coerceAtLeast(0L)
        // Overtime under one second produces no event.
        if (overtime < 1_000L) return

        val phase = current.phase

        if (phase == TimerPhase.FOCUS) {
            // Capped overtime never counts as completed; uncapped overtime counts once it reaches
            // a full focus length, for example 1_500_000 ms with 25 focus minutes.
            val completed = current.overtimeUncapped && overtime >= config.phaseDurationMillis(TimerPhase.FOCUS)
            val focusCompleted = if (completed) {
                completedFocusInSet++
                true
            } else {
                false
            }
            eventFlow.tryEmit(
                TimerEvent.FocusEnded(
                    startedAtEpochMs = overtimeStartedAt,
                    endedAtEpochMs = now(),
                    plannedMillis = 0L,
                    actualMillis = overtime,
                    completed = focusCompleted,
                    distractionCount = current.distractionCount
                )
            )
        } else {
            eventFlow.tryEmit(
                TimerEvent.BreakEnded(
                    phase = phase,
                    startedAtEpochMs = overtimeStartedAt,
                    endedAtEpochMs = now(),
                    actualMillis = overtime
                )
            )
        }
    }

    var lastDistractionAt = 0L

    fun clock(): Long = now()

    // Updates the running phase; when it runs out, emits its end events and switches to
    // overtime, which is capped at five minutes unless the overtime is uncapped.
    fun tick() {
        val current = stateHolder.value
        // Stopped or idle timers are left untouched.
        if (!current.running || current.phase == TimerPhase.IDLE) return

        if (current.isOvertime) {
            val maxOvertimeMillis = 5 * 60_000L
            // Measured from overtimeStartedAt and capped at 300_000 ms unless uncapped: seven
            // minutes past the end gives 300_000.
            val currentOvertime = (now() - overtimeStartedAt).coerceAtLeast(0L)
                .let { if (!current.overtimeUncapped) it.coerceAtMost(maxOvertimeMillis) else it }
            // Once the cap is reached the value stops changing and no new state is written.
            if (currentOvertime != current.overtimeMillis) {
                stateHolder.value = current.copy(overtimeMillis = currentOvertime)
            }
        } else {
            val remaining = (phaseEndAt - now()).coerceAtLeast(0L)
            if (remaining <= 0L) {
                val phase = stateHolder.value.phase
                if (phase == TimerPhase.FOCUS) {
                    // Counted before the event, so nextPhase sees this focus when deciding on a
                    // long break.
                    completedFocusInSet++
                    eventFlow.tryEmit(
                        TimerEvent.FocusEnded(
                            startedAtEpochMs = phaseStartedAt,
                            endedAtEpochMs = now(),
                            plannedMillis = config.phaseDurationMillis(TimerPhase.FOCUS),
                            actualMillis = stateHolder.value.elapsedMillis,
                            completed = true,
                            distractionCount = stateHolder.value.distractionCount
                        )
                    )
                } else {
                    eventFlow.tryEmit(
                        TimerEvent.BreakEnded(
                            phase = phase,
                            startedAtEpochMs = phaseStartedAt,
                            endedAtEpochMs = now(),
                            actualMillis = stateHolder.value.elapsedMillis
                        )
                    )
                }
                // Sent after the matching FocusEnded or BreakEnded, so observers get the two in
                // that order.
                eventFlow.tryEmit(TimerEvent.PhaseFinished(phase = phase, natural = true))
                overtimeStartedAt = phaseEndAt
                val latest = stateHolder.value
                // Covers a late tick: two seconds past phaseEndAt gives 2_000 ms of overtime at
                // once.
                val overtimeVal = (now() - phaseEndAt).coerceAtLeast(0L)
                val cappedOvertime = if (overtimeVal > 5 * 60_000L) 5 * 60_000L else overtimeVal
                // The phase stays running in overtime mode with nothing remaining; distractions
                // are reset and overtimeUncapped is false, so later ticks apply the cap.
                stateHolder.value = latest.copy(
                    remainingMillis = 0L,
                    running = true,
                    overtimeMode = true,
                    distractionCount = 0,
                    phaseStartedAtEpochMs = phaseEndAt,
                    overtimeMillis = cappedOvertime,
                    overtimeUncapped = false
                )
            } else {
                stateHolder.value = current.copy(remainingMillis = remaining)
            }
        }
    }

    /**
     * Groups a TimerState with the timing values the timer keeps outside it.
     */
    data class Snapshot(
        val state: TimerState,
        val endAtEpochMs: Long,
        val phaseStartedAt: Long,
        val overtimeStartedAt: Long,
        val completedFocusInSet: Int
    )
}

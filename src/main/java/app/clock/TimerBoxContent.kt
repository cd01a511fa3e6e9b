/*
 * Lays out the timer panel inside a box whose width constraints it reads. It sizes the dial from
 * the available width, formats the countdown or overtime text and picks a phase title, then hands
 * all of these to RetroTimerPanel. Button presses become service actions sent through
 * PomodoroController.sendServiceIntent. Dial changes go to TimerDialEffect, and a dial tap clears
 * the rotate hint through markRotateHintSeen. The State fields are read during invoke, so a change
 * to timer state, streak or config recomposes the panel.
 */
package app.clock

import android.content.Context
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.coerceAtLeast
import androidx.compose.ui.unit.dp
import app.alert.PomodoroController
import app.data.AppStateHolder
import app.settings.ui.ServiceActionClick as ServiceAction
import kotlinx.coroutines.launch
import theme.TimerTheme
import timer.pomodoro.PomodoroConfig
import timer.pomodoro.TimerPhase
import timer.pomodoro.TimerState

class TimerBoxContent(
    val stats: TodayStats,
    val theme: TimerTheme,
    val timerState: State<TimerState>,
    val streakDayCount: State<Int>,
    val context: Context,
    val config: State<PomodoroConfig>,
    val controller: PomodoroController,
    val appStateHolder: AppStateHolder,
) : @Composable (BoxWithConstraintsScope) -> Unit {
    @Composable override fun invoke(
        scope: BoxWithConstraintsScope,
    ) {
        // This scope is tied to this composition, so launched work such as markRotateHintSeen is
        // cancelled when the panel leaves the composition.
        val coroutineScope = rememberCoroutineScope()
        // Narrow layouts get a smaller dial and less spacing around it
        val compactLayout = scope.maxWidth.value < 380f
        // The box takes the full width up to a cap of 480.
        val timerBoxWidth = if (scope.maxWidth.value < 480f) scope.maxWidth.value else 480f
        val spacerWidth = if (compactLayout) 54f else 82f
        // The dial fills the box minus the spacer, kept between 180 and a cap. At width 400 the
        // layout is not compact, so 400 - 82 = 318, which the 318 cap leaves unchanged. At width
        // 300 it is compact, giving 300 - 54 = 246. At width 200 it gives 146, which is raised to
        // 180.
        val dialSize = Dp(timerBoxWidth - spacerWidth).coerceAtLeast(Dp(180f)).value
            .coerceAtMost(if (compactLayout) 276f else 318f)
        // In overtime the text shows the elapsed overtime with a leading "+" instead of the
        // remaining time.
        val countdown = if (timerState.value.isOvertime) {
            "+" + formatMinutesSeconds(timerState.value.overtimeMs)
        } else {
            // Falls back to the total duration when nothing remains
            var remainingMs = timerState.value.remainingMs
            if (remainingMs <= 0L) {
                remainingMs = timerState.value.totalMs
                // When the total is also zero or negative, the text shows 0 rather than a negative
                // time.
                if (remainingMs <= 0L) {
                    remainingMs = 0L
                }
            }
            formatMinutesSeconds(remainingMs)
        }
        // Order matters here. The overtime cases must come before the plain phase labels, and the
        // overtimeUncapped variants before the general overtime ones, or they would never match.
        val phaseLabel = when {
            timerState.value.isOvertime && timerState.value.overtimeUncapped && timerState.value.phase == TimerPhase.FOCUS -> "继续专注中"
            timerState.value.phase == TimerPhase.FOCUS && timerState.value.isOvertime -> "已完成 · 超时累加中"
            timerState.value.phase.isBreak() && timerState.value.isOvertime && timerState.value.overtimeUncapped -> "延长休息中"
            timerState.value.phase.isBreak() && timerState.value.isOvertime -> "休息超时累加中"
            else -> when (timerState.value.phase) {
                // Idle has its own label because it is never overtime.
                TimerPhase.IDLE -> "准备开始"
                TimerPhase.FOCUS -> "专注中"
                TimerPhase.SHORT_BREAK -> "短休"
                TimerPhase.LONG_BREAK -> "长休"
            }
        }
        // onToggle reads the phase when it is clicked, so it starts from idle and pauses
        // otherwise. While running, 61_000 ms left gives (61_000 + 59_999) / 60_000 = 2 minutes,
        // and 0 ms gives 0, which is raised to 1. The dial is not in setting mode during overtime.
        RetroTimerPanel(
            state = timerState.value,
            todayStats = stats,
            streakDays = streakDayCount.value,
            timeText = countdown,
            title = phaseLabel,
            colors = theme,
            compact = compactLayout,
            dialSize = dialSize.dp,
            onToggle = {
                context.sendServiceAction(
                    if (timerState.value.phase == TimerPhase.IDLE) ServiceAction.START else ServiceAction.PAUSE,
                )
            },
            onExtend = { context.sendServiceAction(ServiceAction.EXTEND) },
            onNext = { context.sendServiceAction(ServiceAction.SKIP) },
            onGiveUp = { context.sendServiceAction(ServiceAction.STOP) },
            isSettingTime = !timerState.value.isOvertime,
            // While running, the remaining time is rounded up to whole minutes, at least one
            focusMinutes = if (timerState.value.phase == TimerPhase.IDLE) config.value.focusMinutes else ((timerState.value.remainingMs + 59_999L) / 60_000L).toInt().coerceAtLeast(1),
            minuteRange = if (timerState.value.phase == TimerPhase.IDLE) (5..60) else (1..60),
            onMinutesChange = TimerDialEffect(coroutineScope, timerState, appStateHolder, config),
            showRotateHint = !config.value.rotateHintSeen,
            onDialTap = {
                coroutineScope.launch { markRotateHintSeen(appStateHolder, config) }
            },
            modifier = Modifier.width(timerBoxWidth.dp).fillMaxHeight().verticalScroll(rememberScrollState()),
        )
    }
}

// The box sends its actions to the service the way the widget does.
private fun Context.sendServiceAction(action: String) = PomodoroController.sendServiceIntent(this, action)

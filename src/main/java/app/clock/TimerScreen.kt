/*
 * Renders the main timer screen from the controller's timer state and today's stored stats, and
 * turns taps, drags and button presses into controller actions. TimerScreen collects the timer
 * state, today's record, the streak and the settings as lifecycle-aware state. It adds the elapsed
 * time and distractions of the phase in progress to the stored totals, then passes display values
 * and callbacks down to RetroTimerPanel. The panel stacks a header, a dial, a stats grid and a
 * control row, and each callback sends one ServiceActionClick to PomodoroController. In the idle
 * phase, dragging the dial writes a new focus length to the settings store instead of controlling
 * the timer.
 */
package app.clock

import android.graphics.Paint
import android.graphics.Typeface
import android.view.HapticFeedbackConstants
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.BiasAlignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.alert.PomodoroController
import app.settings.SettingsStore
import app.settings.ui.ServiceActionClick
import com.quaralio.pomodoro.data.FocusRepository
import kotlinx.coroutines.launch
import theme.ColorPalette
import theme.LocalAppColors
import timer.pomodoro.PomodoroConfig
import timer.pomodoro.TimerPhase
import timer.pomodoro.TimerState
import java.util.Locale
import kotlin.math.atan2
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Holds no timer logic of its own: it derives display values from the collected flows, and every
 * button press or dial tap ends in PomodoroController.onServiceAction.
 */
@Composable
fun TimerScreen(
    modifier: Modifier
) {
    val context = LocalContext.current
    val colors = LocalAppColors.current
    // Each emission of the controller's state recomposes the screen, and collection pauses while
    // the lifecycle is below the started state.
    val timerState by PomodoroController.timerState.collectAsStateWithLifecycle()
    // remember keeps one repository here, and one settings store below, for the life of this
    // composition, instead of building a new one on every recomposition.
    val repository = remember { FocusRepository(context) }
    // This is null until the first record arrives, and every use below falls back to zero, so a
    // day with no record shows counts of 0 and times of "0m".
    val dailyStat by repository.todayStat()
        .collectAsStateWithLifecycle(initialValue = null)
    // Starting at 0 hides the streak line in TopIdentityBlock until a positive value arrives.
    val streakDays by repository.streakDays()
        .collectAsStateWithLifecycle(initialValue = 0)
    val store = remember { SettingsStore(context) }
    // Until the store emits, PomodoroConfig.DEFAULT supplies both the dial's focus minutes and the
    // config that START sends.
    val settings by store.settings.collectAsStateWithLifecycle(initialValue = PomodoroConfig.DEFAULT)
    // This scope is tied to the composition and is used only for the settings write when a dial
    // drag ends.
    val scope = rememberCoroutineScope()
    // 专注中的本轮分心次数计入今日统计
    val currentDistractions = if (timerState.phase == TimerPhase.FOCUS) {
        timerState.distractions
    } else {
        0
    }
    // In a finished focus phase, overtimeMillis is used, since time can run past the planned total.
    // Otherwise the elapsed time is the planned total minus what remains, clamped so that it never
    // goes negative.
    val elapsedFocusMs = when {
        timerState.phase == TimerPhase.FOCUS && timerState.finished -> {
            timerState.overtimeMillis
        }
        // For example, a 25-minute focus (1,500,000 ms) with 600,000 ms left gives 900,000 ms,
        // which adds 15 minutes to the focus total shown.
        timerState.phase == TimerPhase.FOCUS -> {
            (timerState.totalMs - timerState.remainingMs).coerceAtLeast(0L)
        }
        else -> 0L
    }
    // For any phase whose isBreak() is true, this is computed the same way as the focus value and
    // then added to the stored break time.
    val elapsedBreakMs = when {
        timerState.phase.isBreak() && timerState.finished -> {
            timerState.overtimeMillis
        }
        timerState.phase.isBreak() -> {
            (timerState.totalMs - timerState.remainingMs).coerceAtLeast(0L)
        }
        else -> 0L
    }
    // Stored totals plus the live phase, formatted for the grid; for example, 3,000,000 ms of
    // stored focus plus 900,000 ms live is 65 minutes and shows as "1h 5m".
    val displayStats = TodayStats(
        dailyStat?.pomodoros ?: 0,
        (dailyStat?.distractions ?: 0) + currentDistractions,
        formatHoursMinutes((dailyStat?.focusMs ?: 0L) + elapsedFocusMs),
        formatHoursMinutes((dailyStat?.breakMs ?: 0L) + elapsedBreakMs)
    )

    // The padding is applied before BoxWithConstraints measures, so maxHeight is the height left
    // after the 16 dp vertical padding.
    BoxWithConstraints(
        modifier = modifier.then(Modifier.fillMaxSize()).padding(horizontal = 12.dp, vertical = 16.dp),
        contentAlignment = Alignment.TopCenter
    ) {
        // Below 620 dp of height every child uses its smaller sizes, and the dial drops from 370
        // dp to 310 dp.
        val compact = maxHeight < 620.dp
        // Idle does two things here: it puts the dial into set-time mode and it shows the rotate
        // hint.
        val isIdle = timerState.phase == TimerPhase.IDLE
        // One toggle is shared by the dial tap and the knob. IDLE sends START, a running timer
        // sends PAUSE, and a paused timer sends RESUME.
        val onToggle: () -> Unit = {
            when {
                // START is the only action here that is passed the current settings.
                isIdle -> PomodoroController.onServiceAction(ServiceActionClick.START, settings)
                timerState.running -> PomodoroController.onServiceAction(ServiceActionClick.PAUSE)
                else -> PomodoroController.onServiceAction(ServiceActionClick.RESUME)
            }
        }
        // STOP, SKIP and EXTEND are wired to the give-up, next and extend callbacks, and the dial
        // tap reuses the same toggle as the knob.
        RetroTimerPanel(
            state = timerState,
            todayStats = displayStats,
            streakDays = streakDays,
            timeText = formatMinutesSeconds(timerState.remainingMs),
            title = timerState.phase.name,
            colors = colors,
            compact = compact,
            dialSize = if (compact) 310.dp else 370.dp,
            onToggle = onToggle,
            onGiveUp = {
                PomodoroController.onServiceAction(ServiceActionClick.STOP)
            },
            onNext = {
                PomodoroController.onServiceAction(ServiceActionClick.SKIP)
            },
            onExtend = {
                PomodoroController.onServiceAction(ServiceActionClick.EXTEND)
            },
            isSettingTime = isIdle,
            focusMinutes = settings.focusMinutes,
            minuteRange = 1..60,
            onMinutesChange = { minutes ->
                scope.launch {
                    // This runs once per drag, when the finger lifts. The dial resyncs its local
                    // minutes when the settings flow next emits a changed focusMinutes.
                    store.setFocusMinutes(minutes)
                }
            },
            showRotateHint = isIdle,
            onDialTap = onToggle,
            modifier = Modifier
        )
    }
}

/**
 * Arranges the header, dial, stats and controls top to bottom in one column. It only forwards
 * values and callbacks, splitting the state into the phase, running and finished flags that the
 * control row needs.
 */
@Composable
fun RetroTimerPanel(
    state: TimerState,
    todayStats: TodayStats,
    streakDays: Int,
    timeText: String,
    title: String,
    colors: ColorPalette,
    compact: Boolean,
    dialSize: Dp,
    onToggle: () -> Unit,
    onGiveUp: () -> Unit,
    onNext: () -> Unit,
    onExtend: () -> Unit,
    isSettingTime: Boolean,
    focusMinutes: Int,
    minuteRange: IntRange,
    onMinutesChange: (Int) -> Unit,
    showRotateHint: Boolean,
    onDialTap: () -> Unit,
    modifier: Modifier
) {
    Column(
        modifier = modifier.padding(if (compact) 16.dp else 22.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        TopIdentityBlock(title, streakDays, colors, compact)

        Spacer(modifier = Modifier.height(if (compact) 18.dp else 24.dp))

        // The dial receives both the formatted remaining time and the raw state. While
        // isSettingTime is true it shows its own minute value instead of timeText.
        RetroClockDial(
            state = state,
            timeText = timeText,
            colors = colors,
            isSettingTime = isSettingTime,
            focusMinutes = focusMinutes,
            minuteRange = minuteRange,
            onMinutesChange = onMinutesChange,
            showRotateHint = showRotateHint,
            onDialTap = onDialTap,
            modifier = Modifier.size(dialSize)
        )

        Spacer(modifier = Modifier.height(if (compact) 16.dp else 20.dp))

        TodayStatsGrid(
            stats = todayStats,
            colors = colors,
            compact = compact
        )

        Spacer(modifier = Modifier.height(if (compact) 20.dp else 24.dp))

        // The control row gets flags rather than the whole state, so its labels and enabled states
        // depend only on the phase, running and finished.
        BottomControlRow(
            phase = state.phase,
            running = state.running,
            finished = state.finished,
            colors = colors,
            compact = compact,
            onToggle = onToggle,
            onGiveUp = onGiveUp,
            onNext = onNext,
            onExtend = onExtend
        )
    }
}

/**
 * Formats milliseconds as zero-padded minutes and seconds without rolling over into hours; for
 * example, 125,400 ms is 125 s and gives "02:05", and 3,600,000 ms gives "60:00".
 */
fun formatMinutesSeconds(ms: Long): String {
    // Negative input clamps to 0, so the text reads "00:00" instead of showing a minus sign.
    val safeMs = ms.coerceAtLeast(0L)
    // Integer division drops the partial second, so 59,999 ms shows as "00:59".
    val totalSeconds = (safeMs / 1000L).toInt()
    val minutes = totalSeconds / 60
    val seconds = totalSeconds % 60
    // Locale.US keeps ASCII digits whatever the device locale is.
    return String.format(Locale.US, "%02d:%02d", minutes, seconds)
}

/**
 * Formats milliseconds as whole hours and minutes, leaving out the hour part below one hour; for
 * example, 5,430,000 ms is 90 minutes and gives "1h 30m", and 59,999 ms gives "0m".
 */
fun formatHoursMinutes(ms: Long): String {
    // Negative input clamps to 0, and the leftover seconds are dropped by integer division.
    val totalMinutes = (ms.coerceAtLeast(0L) / 60_000L).toInt()
    val hours = totalMinutes / 60
    val minutes = totalMinutes % 60
    return if (hours > 0) {
        "${hours}h ${minutes}m"
    } else {
        "${minutes}m"
    }
}

/**
 * Header with the fixed app title on the left and the phase name plus a pilot light on the right;
 * an optional streak line sits below them.
 */
@Composable
fun TopIdentityBlock(
    title: String,
    streakDays: Int,
    colors: ColorPalette,
    compact: Boolean
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "折腾的番茄钟",
                color = colors.textPrimary,
                fontSize = if (compact) 12.sp else 14.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace,
                letterSpacing = 0.sp,
                maxLines = 1
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(7.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = title,
                    color = colors.textPrimary,
                    fontSize = if (compact) 11.sp else 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = FontFamily.Monospace,
                    letterSpacing = 0.sp,
                    textAlign = TextAlign.End,
                    maxLines = 1
                )
                PilotLight(colors, Modifier.size(if (compact) 12.dp else 14.dp))
            }
        }
        // The streak line is left out entirely for zero or negative counts, so the header is
        // shorter until a streak exists.
        if (streakDays > 0) {
            Spacer(modifier = Modifier.height(6.dp))
            Text(
                text = "🔥 连续${streakDays}天",
                modifier = Modifier.fillMaxWidth(),
                color = colors.textSecondary,
                fontSize = if (compact) 11.sp else 12.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = FontFamily.Monospace,
                letterSpacing = 0.sp,
                textAlign = TextAlign.End,
                maxLines = 1
            )
        }
    }
}

/**
 * Draws a small lamp in the highlight color: a translucent halo filling the canvas and a solid
 * core at 60% of that radius.
 */
@Composable
fun PilotLight(colors: ColorPalette, modifier: Modifier) {
    Canvas(modifier = modifier) {
        // Using the smaller side keeps the circle inside a canvas that is not square.
        val radius = min(size.width, size.height) / 2f
        drawCircle(color = colors.highlight.copy(alpha = 0.3f), radius = radius)
        drawCircle(color = colors.highlight, radius = radius * 0.6f)
    }
}

/**
 * Clock face that shows the timer's remaining fraction as an arc. While idle it instead lets the
 * user drag around the face to pick a focus length, where one full turn equals 60 minutes.
 */
@Composable
fun RetroClockDial(
    state: TimerState,
    timeText: String,
    colors: ColorPalette,
    isSettingTime: Boolean,
    focusMinutes: Int,
    minuteRange: IntRange,
    onMinutesChange: (Int) -> Unit,
    showRotateHint: Boolean,
    onDialTap: () -> Unit,
    modifier: Modifier
) {
    val retro = colors.isRetro
    val view = LocalView.current

    // Local copy of the picked minutes, updated on every drag step so the face redraws without
    // writing settings each time.
    val minutes = remember { mutableIntStateOf(focusMinutes.coerceIn(minuteRange)) }
    // Whenever focusMinutes changes from outside, the local minutes are reset to it, clamped into
    // the range.
    LaunchedEffect(focusMinutes) {
        minutes.intValue = focusMinutes.coerceIn(minuteRange)
    }
    // 表盘转过的比例（一圈为 60 分钟）
    val dialFraction = remember { mutableFloatStateOf(focusMinutes / 60f) }
    // True between drag start and drag end or cancel; while true, drawing uses the smooth fraction
    // instead of the rounded minutes.
    val isTouching = remember { mutableStateOf(false) }

    // Drags are handled only in set-time mode; otherwise a tap on the face calls onDialTap.
    val gestureModifier = if (isSettingTime) {
        // 设定模式下拖动表盘调整分钟数
        Modifier.pointerInput(minuteRange) {
            // atan2 on screen coordinates gives 0° at the right and grows clockwise because y
            // points down. Adding 90 moves zero to the top, and adding 360 before the modulo
            // avoids negative results. So the top maps to fraction 0 (0 minutes, clamped up to 1),
            // the right to 0.25 (15), the bottom to 0.5 (30), the left to 0.75 (45), and just left
            // of the top to about 0.997 (60).
            detectDragGestures(
                onDragStart = { isTouching.value = true },
                onDragEnd = {
                    isTouching.value = false
                    onMinutesChange(minutes.intValue)
                },
                onDragCancel = { isTouching.value = false },
                onDrag = { change, _ ->
                    change.consume()
                    val center = Offset(size.width / 2f, size.height / 2f)
                    val angle = Math.toDegrees(
                        atan2(
                            (change.position.y - center.y).toDouble(),
                            (change.position.x - center.x).toDouble()
                        )
                    ).toFloat()
                    val fraction = ((angle + 90f + 360f) % 360f) / 360f
                    dialFraction.floatValue = fraction
                    val nextMinutes = (fraction * 60f).roundToInt().coerceIn(minuteRange)
                    if (nextMinutes != minutes.intValue) {
                        // A haptic tick fires only when the rounded minute changes, not on every
                        // pointer move.
                        minutes.intValue = nextMinutes
                        view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                    }
                }
            )
        }
    } else {
        Modifier.pointerInput(Unit) {
            detectTapGestures(onTap = { onDialTap() })
        }
    }

    // In set-time mode the face shows the picked minutes with zero seconds; for example, 25 gives
    // "25:00".
    val displayText = if (isSettingTime) {
        String.format("%02d:00", minutes.intValue)
    } else {
        timeText
    }

    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center
    ) {
        // Gestures go on the canvas itself, so drag positions are in the same coordinates as the
        // center used in the angle math.
        Canvas(modifier = Modifier.matchParentSize().then(gestureModifier)) {
            val radius = min(size.width, size.height) / 2f
            val dialCenter = Offset(size.width / 2f, size.height / 2f)

            drawCircle(color = colors.cardBackground, radius = radius, center = dialCenter)
            drawCircle(
                color = colors.accent.copy(alpha = 0.24f),
                radius = radius * 0.96f,
                center = dialCenter,
                style = Stroke(width = radius * 0.02f)
            )

            // Sixty ticks, 6° apart and starting at the top. Every fifth is a major tick: longer
            // (reaching in to 80% of the radius instead of 85%), more opaque and thicker.
            for (tick in 0 until 60) {
                val major = tick % 5 == 0
                val outer = polarOffset(tick * 6f - 90f, radius * 0.9f, dialCenter)
                val inner = polarOffset(tick * 6f - 90f, radius * (if (major) 0.8f else 0.85f), dialCenter)
                drawLine(
                    color = colors.textSecondary.copy(alpha = if (major) 0.8f else 0.4f),
                    start = inner,
                    end = outer,
                    strokeWidth = if (major) radius * 0.015f else radius * 0.008f
                )
            }

            // While idle, the arc shows the picked minutes out of 60; while timing, it shows the
            // remaining fraction. For example, 10 of 25 minutes left gives 0.4, a 144° sweep. A
            // zero total gives an empty arc instead of dividing by zero.
            val progress = when {
                isSettingTime && isTouching.value -> dialFraction.floatValue
                isSettingTime -> minutes.intValue / 60f
                state.totalMs > 0L -> state.remainingMs.toFloat() / state.totalMs
                else -> 0f
            }.coerceIn(0f, 1f)
            // At 0.74 of the radius, the arc sits inside the inner ends of the ticks.
            val arcRadius = radius * 0.74f
            drawArc(
                color = colors.highlight,
                startAngle = -90f,
                sweepAngle = 360f * progress,
                useCenter = false,
                topLeft = Offset(dialCenter.x - arcRadius, dialCenter.y - arcRadius),
                size = Size(arcRadius * 2f, arcRadius * 2f),
                style = Stroke(width = radius * 0.05f, cap = StrokeCap.Round)
            )
            // A dot marks the arc's leading end, placed with the same top-origin, clockwise angle
            // as the sweep.
            drawCircle(
                color = colors.highlight,
                radius = radius * 0.04f,
                center = polarOffset(360f * progress - 90f, arcRadius, dialCenter)
            )

            // The text is drawn through the platform canvas with a Paint, so it can be sized as a
            // fraction of the dial radius and, in retro palettes, given a glow by a shadow layer.
            drawIntoCanvas { canvas ->
                val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = colors.textPrimary.toArgb()
                    textSize = radius * 0.36f
                    textAlign = Paint.Align.CENTER
                    typeface = Typeface.MONOSPACE
                    if (retro) {
                        setShadowLayer(14f, 0f, 0f, colors.highlight.toArgb())
                    }
                }
                // Ascent is negative, so subtracting half of descent plus ascent moves the
                // baseline down and centers the glyphs vertically on the dial center.
                canvas.nativeCanvas.drawText(
                    displayText,
                    dialCenter.x,
                    dialCenter.y - (paint.descent() + paint.ascent()) / 2f,
                    paint
                )
            }
        }
        // The hint is a sibling drawn over the canvas, aligned inside the same box.
        if (showRotateHint) {
            RotateHint(colors)
        }
    }
}

/**
 * Pill-shaped hint below the dial center: BiasAlignment(0, 0.52) puts it 52% of the way from the
 * center toward the bottom edge.
 */
@Composable
fun BoxScope.RotateHint(colors: ColorPalette) {
    Text(
        text = "↻ 左右转动设定时长",
        modifier = Modifier
            .align(BiasAlignment(0f, 0.52f))
            .clip(RoundedCornerShape(50))
            .background(colors.hintBackground.copy(alpha = 0.94f), RectangleShape)
            .padding(horizontal = 12.dp, vertical = 5.dp),
        color = colors.knobContent,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = FontFamily.Monospace
    )
}

/**
 * Shows four stat cards, in one row when at least 420 dp wide and otherwise in a two-by-two grid.
 */
@Composable
fun TodayStatsGrid(
    stats: TodayStats,
    colors: ColorPalette,
    compact: Boolean
) {
    // The grid branch indexes items 0 to 3 directly, so this list has to keep exactly these four
    // entries in this order.
    val items = listOf(
        StatItem("今日番茄", stats.pomodoroCount.toString()),
        StatItem("专注时长", stats.focusTime),
        StatItem("休息时长", stats.breakTime),
        StatItem("分心", stats.distractionCount.toString())
    )

    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        // The width checked here is the full width this grid is given, not the screen width.
        val oneRow = maxWidth >= 420.dp
        val spacing = if (compact) 8.dp else 10.dp

        if (oneRow) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(spacing),
                verticalAlignment = Alignment.Top
            ) {
                // Equal weights split the row evenly after the spacing is taken out.
                items.forEach { item ->
                    TodayStatCard(
                        item = item,
                        colors = colors,
                        compact = compact,
                        modifier = Modifier.weight(1f)
                    )
                }
            }
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(spacing)) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(spacing),
                    verticalAlignment = Alignment.Top
                ) {
                    TodayStatCard(items[0], colors, compact, Modifier.weight(1f))
                    TodayStatCard(items[1], colors, compact, Modifier.weight(1f))
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(spacing),
                    verticalAlignment = Alignment.Top
                ) {
                    TodayStatCard(items[2], colors, compact, Modifier.weight(1f))
                    TodayStatCard(items[3], colors, compact, Modifier.weight(1f))
                }
            }
        }
    }
}

/**
 * Fixed-height card with a small label over a large value. Its width comes from the caller's
 * weight modifier.
 */
@Composable
fun TodayStatCard(
    item: StatItem,
    colors: ColorPalette,
    compact: Boolean,
    modifier: Modifier
) {
    val shape = RoundedCornerShape(if (compact) 12.dp else 14.dp)
    val retro = colors.isRetro

    Column(
        modifier = modifier
            .height(if (compact) 58.dp else 64.dp)
            .clip(shape)
            .background(colors.cardBackground.copy(alpha = 0.88f), shape)
            .border(1.dp, colors.accent.copy(alpha = 0.24f), shape)
            .padding(horizontal = if (compact) 8.dp else 10.dp, vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Text(
            text = item.label,
            color = colors.textSecondary,
            fontSize = if (compact) 10.sp else 11.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = FontFamily.Monospace,
            letterSpacing = 0.sp,
            textAlign = TextAlign.Center,
            maxLines = 1
        )
        Spacer(modifier = Modifier.height(3.dp))
        // Retro palettes give the value a centered glow by using a shadow with zero offset in the
        // text color; other palettes use no shadow.
        Text(
            text = item.value,
            maxLines = 1,
            style = TextStyle(
                color = colors.highlight,
                fontSize = if (compact) 15.sp else 17.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace,
                shadow = if (retro) {
                    Shadow(
                        color = colors.highlight,
                        offset = Offset(0f, 0f),
                        blurRadius = 14f
                    )
                } else {
                    null
                }
            )
        )
    }
}

/**
 * Rounded button whose fill and border are drawn on a canvas behind the label. When it is disabled
 * it fades and ignores clicks.
 */
@Composable
fun RetroActionButton(
    label: String,
    colors: ColorPalette,
    compact: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier
) {
    val shape = RoundedCornerShape(if (compact) 14.dp else 16.dp)
    // Disabled buttons scale both fills to 38% of their normal alpha; for example, the background
    // drops from 0.88 to about 0.33.
    val alpha = if (enabled) 1f else 0.38f

    // Clipping before clickable keeps the ripple inside the rounded shape.
    Box(
        modifier = modifier
            .height(if (compact) 46.dp else 52.dp)
            .clip(shape)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            drawRect(color = colors.cardBackground.copy(alpha = 0.88f * alpha))
            drawRect(
                color = colors.accent.copy(alpha = 0.24f * alpha),
                style = Stroke(width = 1.dp.toPx())
            )
        }
        Text(
            text = label,
            color = if (enabled) colors.textPrimary else colors.textSecondary.copy(alpha = 0.55f),
            fontSize = if (compact) 12.sp else 13.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Monospace,
            letterSpacing = 0.sp,
            maxLines = 1
        )
    }
}

/**
 * Round knob drawn with a shaded gradient, an inner ring, a highlight spot and an accent arc. It
 * has a play or pause icon and a caption below.
 */
@Composable
fun PowerKnob(
    showPause: Boolean,
    label: String,
    colors: ColorPalette,
    compact: Boolean,
    onClick: () -> Unit
) {
    val knobSize = if (compact) 84.dp else 102.dp

    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            modifier = Modifier
                .size(knobSize)
                .clip(CircleShape)
                .clickable(onClick = onClick),
            contentAlignment = Alignment.Center
        ) {
            Canvas(modifier = Modifier.fillMaxSize()) {
                // The smaller side sets the radius, so every proportion below scales with the knob
                // size.
                val radius = min(size.width, size.height) / 2f
                val center = Offset(size.width / 2f, size.height / 2f)
                // 旋钮本体的径向渐变，光源偏左上
                drawCircle(
                    brush = Brush.radialGradient(
                        0f to colors.knobLight,
                        0.52f to colors.knobMid,
                        1f to colors.knobDark,
                        center = Offset(center.x - radius * 0.3f, center.y - 0.34f * radius),
                        radius = 1.16f * radius
                    ),
                    radius = radius,
                    center = center
                )
                // A darker ring just inside the edge, at 94% of the radius, gives the knob a rim.
                drawCircle(
                    color = colors.knobDark.copy(alpha = 0.68f),
                    radius = 0.94f * radius,
                    center = center,
                    style = Stroke(width = radius * 0.07f)
                )
                // The highlight spot sits up and to the left, near the gradient's light center.
                val highlightRadius = 0.2f * radius
                drawCircle(
                    color = colors.knobLight.copy(alpha = 0.46f),
                    radius = highlightRadius,
                    center = Offset(center.x - 0.28f * radius, center.y - radius * 0.3f)
                )
                // Offsetting the top-left by 0.2 radius with a box 1.6 radius wide centers the
                // arc's box on the knob. The arc runs from 218° to 304°, clockwise from the right,
                // across the upper left.
                val arcSize = 1.6f * radius
                drawArc(
                    color = colors.accent.copy(alpha = 0.44f),
                    startAngle = 218f,
                    sweepAngle = 86f,
                    useCenter = false,
                    topLeft = Offset(highlightRadius, highlightRadius),
                    size = Size(arcSize, arcSize),
                    style = Stroke(width = radius * 0.04f, cap = StrokeCap.Round)
                )
            }
            // The pause icon shows only when the timer is running and not finished; every other
            // case shows play.
            Icon(
                imageVector = if (showPause) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                contentDescription = label,
                modifier = Modifier.size(knobSize * 0.38f),
                tint = colors.knobContent
            )
        }
        Spacer(modifier = Modifier.height(if (compact) 4.dp else 6.dp))
        Text(
            text = label,
            color = colors.textPrimary,
            fontSize = if (compact) 11.sp else 12.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Monospace,
            maxLines = 1
        )
    }
}

/**
 * Picks labels, icons and targets for the three controls from the phase, running and finished
 * flags.
 */
@Composable
fun BottomControlRow(
    phase: TimerPhase,
    running: Boolean,
    finished: Boolean,
    colors: ColorPalette,
    compact: Boolean,
    onToggle: () -> Unit,
    onGiveUp: () -> Unit,
    onNext: () -> Unit,
    onExtend: () -> Unit
) {
    // Both side buttons are disabled only while idle.
    val isActive = phase != TimerPhase.IDLE
    val focusTimeUp = finished && phase == TimerPhase.FOCUS
    val breakTimeUp = finished && phase.isBreak()
    val canPause = running && !finished
    // The first match wins: a finished focus, then a finished break, then idle, then running, and
    // otherwise paused.
    val primaryLabel = when {
        focusTimeUp -> "去休息"
        breakTimeUp -> "下一个番茄"
        phase == TimerPhase.IDLE -> "开始"
        running -> "暂停"
        else -> "继续"
    }
    // Once the phase is finished, the knob advances with onNext and the right button extends with
    // onExtend. Before that, the knob toggles and the right button skips.
    val primaryClick = if (finished) onNext else onToggle
    val secondaryLabel = if (focusTimeUp) "继续专注" else if (breakTimeUp) "延长休息" else "跳过"
    val secondaryClick = if (finished) onExtend else onNext

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(if (compact) 10.dp else 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The left button always sends onGiveUp; only its label changes once the phase is
        // finished.
        RetroActionButton(
            label = if (finished) "结束" else "放弃",
            colors = colors,
            compact = compact,
            enabled = isActive,
            onClick = onGiveUp,
            modifier = Modifier.weight(1f)
        )
        // The knob has no weight, so it keeps its fixed size while the two side buttons share the
        // rest of the row.
        PowerKnob(
            showPause = canPause,
            label = primaryLabel,
            colors = colors,
            compact = compact,
            onClick = primaryClick
        )
        RetroActionButton(
            label = secondaryLabel,
            colors = colors,
            compact = compact,
            enabled = isActive,
            onClick = secondaryClick,
            modifier = Modifier.weight(1f)
        )
    }
}

/**
 * Converts an angle in degrees and a radius to a point around a center, with y growing downward.
 * So 0° is to the right, 90° is below and -90° is straight up; for example, -90 with radius 10
 * around (50, 50) gives about (50, 40).
 */
fun polarOffset(angleDegrees: Float, radius: Float, center: Offset): Offset {
    // Multiplying by pi over 180 converts degrees to radians for Math.cos and Math.sin.
    val radians = (angleDegrees * 3.1415927f / 180f).toDouble()
    return Offset(
        x = Math.cos(radians).toFloat() * radius + center.x,
        y = Math.sin(radians).toFloat() * radius + center.y
    )
}

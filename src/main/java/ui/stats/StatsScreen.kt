/*
 * Draws the statistics tab: today's count and streak, a month calendar whose cells show each day's
 * pomodoros, the selected day's figures, and a date range whose sums open in a dialog. StatsScreen
 * holds all the state: the shown year and month, the selected day key, the two range ends, and
 * which end the date picker is editing. It passes plain values and callbacks down to the stateless
 * composables below. Two database flows, one for the shown month and one for the picked range, are
 * collected and summed through StatsOptions. Days travel as formatted day keys throughout;
 * formatDate builds them, and the two UTC helpers convert them to and from the date picker's
 * millisecond values.
 */
package ui.stats

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDefaults
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.clock.formatHoursMinutes
import app.data.DateUtils
import app.settings.ui.HeaderPlate
import app.settings.ui.MonoText
import app.settings.ui.RetroTextButton
import app.settings.ui.SectionHeader
import app.stats.DailyStat
import com.quaralio.pomodoro.data.FocusRepository
import com.quaralio.pomodoro.data.FocusSessionRepository
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import style.ScreenStyle
import theme.AppPalette
import theme.LocalAppColors

/** Sums over a run of days: the month shown, or the picked range. */
class StatsOptions(days: Collection<DailyStat>) {
    /**
     * Every sum is 0 when the collection is empty, so a month or range without records shows
     * zeros.
     */
    val pomodoros = days.sumOf { it.pomodoroCount }
    val focusMillis = days.sumOf { it.focusMillis }
    val breakMillis = days.sumOf { it.breakMillis }
    val distractions = days.sumOf { it.distractionCount }
}

/** The day key of a calendar date; [month] counts from 1. */
fun formatDate(year: Int, month: Int, day: Int): String {
    // clear() first drops the current time of day and every other leftover field, so the key
    // depends only on the three arguments. Calendar months count from 0, hence month - 1.
    val cal = Calendar.getInstance()
    cal.clear()
    cal.set(year, month - 1, day)
    // Every key on this screen goes through DATE_FORMAT, including today and the query bounds, so
    // keys compare as plain strings.
    return DateUtils.DATE_FORMAT.format(cal.time)
}

/** Moves the shown month by [delta] months, rolling the year over. */
fun shiftMonth(year: MutableState<Int>, month: MutableState<Int>, delta: Int) {
    // Counts months from year 0 so that one division carries the year. Year 2024, month 1, delta
    // -1 gives index 24287, which is year 2023, month 12. Month 12 with delta 1 gives index 24300,
    // which is year 2025, month 1.
    val index = year.value * 12 + month.value - 1 + delta
    year.value = index / 12
    month.value = index % 12 + 1
}

/**
 * The month counts from 1, as in formatDate; February 2024 gives 29.
 */
private fun daysInMonth(year: Int, month: Int): Int {
    val cal = Calendar.getInstance()
    cal.clear()
    cal.set(year, month - 1, 1)
    return cal.getActualMaximum(Calendar.DAY_OF_MONTH)
}

// The date picker works in UTC midnights; day keys are local dates.
private fun utcMillisOf(dayKey: String): Long {
    // Reads the key's year, month and day in the local zone, then sets those same fields on a
    // cleared UTC calendar. The result is midnight UTC of that calendar date, whatever the device
    // zone.
    val local = Calendar.getInstance()
    // !! throws if the key does not parse with DATE_FORMAT.
    local.time = DateUtils.DATE_FORMAT.parse(dayKey)!!
    val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
    utc.clear()
    utc.set(local.get(Calendar.YEAR), local.get(Calendar.MONTH), local.get(Calendar.DAY_OF_MONTH))
    return utc.timeInMillis
}

/**
 * The inverse of utcMillisOf: it reads the date fields in UTC, so a key passed through both comes
 * back unchanged. Reading UTC midnight in a zone west of UTC would give the previous day.
 */
private fun dayKeyOfUtc(millis: Long): String {
    val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
    utc.timeInMillis = millis
    return formatDate(utc.get(Calendar.YEAR), utc.get(Calendar.MONTH) + 1, utc.get(Calendar.DAY_OF_MONTH))
}

/**
 * The repository and today's key are remembered once, so today stays the key from this screen's
 * first composition.
 */
@Composable
fun StatsScreen(modifier: Modifier) {
    val context = LocalContext.current
    val colors = LocalAppColors.current
    val repository = remember { FocusSessionRepository(context) }
    val today = remember { DateUtils.DATE_FORMAT.format(Date()) }
    // The shown month is stored counting from 1, as formatDate and daysInMonth expect, hence the +
    // 1 on Calendar's 0-based month.
    val year = remember { mutableStateOf(Calendar.getInstance().get(Calendar.YEAR)) }
    val month = remember { mutableStateOf(Calendar.getInstance().get(Calendar.MONTH) + 1) }
    // The selected day starts at today, and the range runs from the first of the current month
    // through today.
    val selectedDate = remember { mutableStateOf(today) }
    val rangeStart = remember { mutableStateOf(formatDate(year.value, month.value, 1)) }
    val rangeEnd = remember { mutableStateOf(today) }
    // "start" or "end" while the date picker is open for that end of the range.
    val pickerTarget = remember { mutableStateOf<String?>(null) }
    var showRange by remember { mutableStateOf(false) }
    // Relaunched whenever the shown year or month changes. The block from selectedDateEffect
    // receives the state holders themselves, not their current values.
    LaunchedEffect(year.value, month.value, block = selectedDateEffect(year, month, selectedDate))

    // The shown month's first and last day as keys; for February 2024 these are days 1 and 29.
    val monthStart = formatDate(year.value, month.value, 1)
    val monthEnd = formatDate(year.value, month.value, daysInMonth(year.value, month.value))
    // Keyed on monthStart alone, since monthEnd follows from the same year and month; a month
    // change builds a new flow.
    val monthStats by remember(monthStart) { repository.dao.observeStatsBetween(monthStart, monthEnd) }
        .collectAsStateWithLifecycle(initialValue = emptyList())
    // Rebuilt whenever either range end changes, so the dialog's sums follow the two keys shown in
    // the rows.
    val rangeStats by remember(rangeStart.value, rangeEnd.value) {
        repository.dao.observeStatsBetween(rangeStart.value, rangeEnd.value)
    }.collectAsStateWithLifecycle(initialValue = emptyList())
    // Maps each day key to its record for the calendar cells and the day card; days without a
    // record are absent.
    val byDay = monthStats.associateBy { it.dayKey }

    // The padding sits on the box's own modifier, so maxWidth inside is the width left after the
    // 12 dp on each side.
    BoxWithConstraints(
        modifier = modifier.then(Modifier.fillMaxSize()).padding(horizontal = 12.dp, vertical = 16.dp)
    ) {
        // Below 360 dp, every child switches to its smaller sizes and spacing.
        val compact = maxWidth < 360.dp
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(if (compact) 10.dp else 12.dp)
        ) {
            StatsCard(colors, compact)
            StatsNavigation(
                year.value, month.value, StatsOptions(monthStats), colors, compact,
                ResetMonthAction(year, month), StatsAction(0, year, month)
            )
            // A tapped cell's key becomes the selected day, which decides the record shown in the
            // card below.
            StatsContent(year.value, month.value, byDay, selectedDate.value, today, colors, compact) {
                selectedDate.value = it
            }
            // A day without records shows zeros.
            DailyStatCard(byDay[selectedDate.value] ?: DailyStat(selectedDate.value, 0, 0L, 0L, 0), colors, compact)
            SectionHeader("区间统计", colors, compact)
            // Each row is outlined while the picker is open for its end. A tap only sets
            // pickerTarget, and that opens the dialog further down.
            TitledRow("开始日期", rangeStart.value, colors, pickerTarget.value == "start", Modifier.fillMaxWidth()) {
                pickerTarget.value = "start"
            }
            TitledRow("结束日期", rangeEnd.value, colors, pickerTarget.value == "end", Modifier.fillMaxWidth()) {
                pickerTarget.value = "end"
            }
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                RetroTextButton("查看区间", colors, compact) { showRange = true }
            }
        }

        val target = pickerTarget.value
        // The dialog is composed only while a target is set, so each opening starts a fresh picker
        // state on that end's current key. It closes by setting pickerTarget back to null.
        if (target != null) {
            ThemedDatePickerDialog(
                if (target == "start") rangeStart.value else rangeEnd.value,
                colors,
                AnimatedStyleApplier(pickerTarget, rangeStart, rangeEnd, 0)
            ) { pickerTarget.value = null }
        }
        if (showRange) {
            // rangeStats.size is shown as the number of days on record in the range.
            Dialog(onDismissRequest = { showRange = false }) {
                DialogContent(
                    "区间统计",
                    "${rangeStart.value} ~ ${rangeEnd.value}",
                    rangeStats.size,
                    StatsOptions(rangeStats),
                    colors,
                    compact,
                    onConfirm = {
                        // Shows the month the range starts in, with its first day selected.
                        val start = Calendar.getInstance()
                        start.time = DateUtils.DATE_FORMAT.parse(rangeStart.value)!!
                        year.value = start.get(Calendar.YEAR)
                        month.value = start.get(Calendar.MONTH) + 1
                        selectedDate.value = rangeStart.value
                        showRange = false
                    },
                    onDismiss = { showRange = false }
                )
            }
        }
    }
}

/**
 * Confirming hands the picked day to onPick as a day key, via dayKeyOfUtc. Confirming with nothing
 * selected calls nothing, and confirming does not close the dialog by itself.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ThemedDatePickerDialog(
    initial: String,
    colors: AppPalette,
    onPick: (Any?) -> Unit,
    onDismiss: () -> Unit
) {
    val state = rememberDatePickerState(initialSelectedDateMillis = utcMillisOf(initial))
    // One color set serves both the dialog frame and the picker inside it, so the two surfaces
    // match.
    val pickerColors = DatePickerDefaults.colors(
        containerColor = colors.panel,
        titleContentColor = colors.soft,
        headlineContentColor = colors.ink,
        weekdayContentColor = colors.soft,
        navigationContentColor = colors.ink,
        yearContentColor = colors.ink,
        selectedYearContainerColor = colors.accent,
        selectedYearContentColor = colors.accentText,
        dayContentColor = colors.ink,
        selectedDayContainerColor = colors.accent,
        selectedDayContentColor = colors.accentText,
        todayContentColor = colors.accent,
        todayDateBorderColor = colors.accent
    )
    DatePickerDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { state.selectedDateMillis?.let { onPick(dayKeyOfUtc(it)) } }) {
                Text("确定", color = colors.accent, fontWeight = FontWeight.Bold)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("取消", color = colors.soft) }
        },
        colors = pickerColors
    ) {
        DatePicker(state = state, colors = pickerColors)
    }
}

/** Today's pomodoros and the current streak, on the settings page's header plate. */
@Composable
fun StatsCard(colors: AppPalette, compact: Boolean) {
    // Each card remembers its own FocusRepository. Until the flows first emit, today is null and
    // the streak is 0, so the plate reads 0 pomodoros and 0 days.
    val context = LocalContext.current
    val repository = remember { FocusRepository(context) }
    val today by repository.todayStat().collectAsStateWithLifecycle(initialValue = null)
    val streakDays by repository.streakDays().collectAsStateWithLifecycle(initialValue = 0)
    HeaderPlate(colors, compact, "专注统计", "今日 ${today?.pomodoroCount ?: 0} 个番茄 · 连续 ${streakDays} 天")
}

/** The month title between the previous and next buttons, with the month's sums below it. */
@Composable
fun StatsNavigation(
    year: Int,
    month: Int,
    totals: StatsOptions,
    style: ScreenStyle,
    compact: Boolean,
    onPrevious: () -> Unit,
    onNext: () -> Unit
) {
    // The weighted middle column takes all the width the two buttons leave, which keeps the title
    // centred between them.
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        RetroTextButton("‹", style, compact, onPrevious)
        Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
            MonoText("${year}年${month}月", style.heading, if (compact) 14.sp else 16.sp, fontWeight = FontWeight.Bold)
            MonoText(
                "${totals.pomodoros} 个番茄 · 专注 ${formatHoursMinutes(totals.focusMillis)}",
                style.soft,
                if (compact) 10.sp else 11.sp
            )
        }
        RetroTextButton("›", style, compact, onNext)
    }
}

/** The month as a Monday-first grid of day cells; a tap hands the day key to [onSelect]. */
@Composable
fun StatsContent(
    year: Int,
    month: Int,
    stats: Map<String, DailyStat>,
    selectedDate: String,
    today: String,
    style: ScreenStyle,
    compact: Boolean,
    onSelect: (String) -> Unit
) {
    // Day 1 of the month on a cleared calendar, used only to learn its weekday.
    val first = Calendar.getInstance()
    first.clear()
    first.set(year, month - 1, 1)
    // Blank cells before day 1: Monday gives 0, Sunday 6.
    val lead = (first.get(Calendar.DAY_OF_WEEK) + 5) % 7
    val days = daysInMonth(year, month)
    val spacing = if (compact) 4.dp else 6.dp
    val shape = RoundedCornerShape(18.dp)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(style.panel.copy(alpha = 0.82f))
            .border(1.dp, style.metalDark.copy(alpha = 0.32f), shape)
            .padding(if (compact) 8.dp else 10.dp),
        verticalArrangement = Arrangement.spacedBy(spacing)
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(spacing)) {
            listOf("一", "二", "三", "四", "五", "六", "日").forEach {
                MonoText(it, style.soft, if (compact) 10.sp else 11.sp, Modifier.weight(1f), textAlign = TextAlign.Center)
            }
        }
        // The number of rows, rounded up. A 31-day month starting on Sunday has lead 6, giving 43
        // / 7 = 6 rows. A 28-day month starting on Monday gives 34 / 7 = 4 rows.
        for (week in 0 until (lead + days + 6) / 7) {
            Row(horizontalArrangement = Arrangement.spacedBy(spacing)) {
                for (column in 0 until 7) {
                    // Maps a grid cell to its day number; with lead 6, the first row's last column
                    // gives 0 * 7 + 6 - 6 + 1 = 1. Cells outside 1..days become equal-width
                    // spacers, so every row keeps seven columns.
                    val day = week * 7 + column - lead + 1
                    if (day in 1..days) {
                        val key = formatDate(year, month, day)
                        // Each cell gets its pomodoro count (0 without a record) and flags for the
                        // selected day and today; tapping hands this cell's key to onSelect.
                        StatsToggle(
                            day, stats[key]?.pomodoroCount ?: 0, key == selectedDate, key == today,
                            style, compact, Modifier.weight(1f), StringCallbackAction(onSelect, key)
                        )
                    } else {
                        Spacer(Modifier.weight(1f))
                    }
                }
            }
        }
    }
}

/** One day cell: the day number and its pomodoro count; [today] is outlined. */
@Composable
fun StatsToggle(
    day: Int,
    count: Int,
    selected: Boolean,
    today: Boolean,
    style: ScreenStyle,
    compact: Boolean,
    modifier: Modifier,
    onClick: () -> Unit
) {
    val shape = RoundedCornerShape(10.dp)
    // The selected look takes precedence over the record look. An unselected day with pomodoros
    // gets a faint accent; any other day gets the plain metal gradient.
    val background = when {
        selected -> Brush.verticalGradient(listOf(style.accentTop, style.accentMid, style.accentBottom))
        count > 0 -> Brush.verticalGradient(listOf(style.accent.copy(alpha = 0.16f), style.accent.copy(alpha = 0.26f)))
        else -> Brush.verticalGradient(listOf(style.metalMid.copy(alpha = 0.36f), style.metalLight.copy(alpha = 0.6f)))
    }
    Column(
        modifier = modifier
            .height(if (compact) 40.dp else 46.dp)
            .clip(shape)
            .background(background)
            .border(if (today) 2.dp else 1.dp, if (today) style.accent else style.metalDark.copy(alpha = 0.24f), shape)
            .clickable(onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        // On the selected accent background, the day and its count use the accent text color;
        // elsewhere the count is drawn in accent.
        val content = if (selected) style.accentText else style.ink
        MonoText(day.toString(), content, if (compact) 11.sp else 12.sp, fontWeight = FontWeight.Bold)
        // A day without pomodoros shows only its number.
        if (count > 0) {
            MonoText("×$count", if (selected) content else style.accent, if (compact) 9.sp else 10.sp)
        }
    }
}

/** A figure: its name above its value. */
@Composable
fun StatsLabel(title: String, subtitle: String, style: ScreenStyle, compact: Boolean, modifier: Modifier) {
    val shape = RoundedCornerShape(12.dp)
    Column(
        modifier = modifier
            .clip(shape)
            .background(style.metalLight.copy(alpha = 0.5f))
            .border(1.dp, style.metalDark.copy(alpha = 0.24f), shape)
            .padding(vertical = if (compact) 6.dp else 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        MonoText(title, style.soft, if (compact) 10.sp else 11.sp)
        MonoText(subtitle, style.ink, if (compact) 14.sp else 16.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * Lays the four sums out as two rows of two equal-width labels: pomodoros and focus time on top,
 * break time and distractions below. Both times go through formatHoursMinutes.
 */
@Composable
private fun FigureGrid(totals: StatsOptions, style: ScreenStyle, compact: Boolean) {
    val spacing = if (compact) 6.dp else 8.dp
    Column(verticalArrangement = Arrangement.spacedBy(spacing)) {
        Row(horizontalArrangement = Arrangement.spacedBy(spacing)) {
            StatsLabel("番茄", totals.pomodoros.toString(), style, compact, Modifier.weight(1f))
            StatsLabel("专注时长", formatHoursMinutes(totals.focusMillis), style, compact, Modifier.weight(1f))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(spacing)) {
            StatsLabel("休息时长", formatHoursMinutes(totals.breakMillis), style, compact, Modifier.weight(1f))
            StatsLabel("分心", totals.distractions.toString(), style, compact, Modifier.weight(1f))
        }
    }
}

/** One day's figures under its date. */
@Composable
fun DailyStatCard(stat: DailyStat, colors: AppPalette, narrow: Boolean) {
    val shape = RoundedCornerShape(18.dp)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(colors.panel.copy(alpha = 0.82f))
            .border(1.dp, colors.metalDark.copy(alpha = 0.32f), shape)
            .padding(if (narrow) 10.dp else 12.dp),
        verticalArrangement = Arrangement.spacedBy(if (narrow) 6.dp else 8.dp)
    ) {
        MonoText(stat.dayKey, colors.heading, if (narrow) 12.sp else 13.sp, fontWeight = FontWeight.Bold)
        // Wraps the single day in StatsOptions so the day card and the range dialog share one
        // FigureGrid.
        FigureGrid(StatsOptions(listOf(stat)), colors, narrow)
    }
}

/** A labelled value that opens something on tap; [checked] marks the one being edited. */
@Composable
fun TitledRow(label: String, hint: String, style: ScreenStyle, checked: Boolean, modifier: Modifier, onClick: () -> Unit) {
    val shape = RoundedCornerShape(14.dp)
    // While being edited, the row shows a 2 dp accent border and an accent value; otherwise a 1 dp
    // faint border and the soft color.
    Row(
        modifier = modifier
            .clip(shape)
            .background(style.panel.copy(alpha = 0.82f))
            .border(if (checked) 2.dp else 1.dp, if (checked) style.accent else style.metalDark.copy(alpha = 0.32f), shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        MonoText(label, style.ink, 13.sp, Modifier.weight(1f), FontWeight.Bold)
        MonoText(hint, if (checked) style.accent else style.soft, 13.sp, fontWeight = FontWeight.Bold)
    }
}

/** The sums of a range of days, with [count] days on record, and its two buttons. */
@Composable
fun DialogContent(
    title: String,
    message: String,
    count: Int,
    totals: StatsOptions,
    style: ScreenStyle,
    compact: Boolean,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit
) {
    val shape = RoundedCornerShape(18.dp)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(style.panel)
            .border(1.dp, style.metalDark.copy(alpha = 0.32f), shape)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(if (compact) 8.dp else 10.dp)
    ) {
        MonoText(title, style.heading, if (compact) 14.sp else 16.sp, fontWeight = FontWeight.Bold)
        MonoText(message, style.soft, if (compact) 11.sp else 12.sp)
        MonoText("有记录 $count 天", style.ink, if (compact) 11.sp else 12.sp)
        FigureGrid(totals, style, compact)
        // Both buttons are packed to the right with 8 dp between them: close first, the month jump
        // last.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End)
        ) {
            RetroTextButton("关闭", style, compact, onDismiss)
            RetroTextButton("查看该月", style, compact, onConfirm)
        }
    }
}

/*
 * Checks the statistics tab against stored records. Two focus rows go straight into the DAO for
 * the 15th of last month, and today's comes from the service. The test then reads the month header
 * and day summaries, steps between months with ‹ and ›, picks a range start in the date picker
 * dialog and reads the range sums. The dialog has its own window, so dialogNodes finds the
 * semantics root under the latest dialog's decor view and flattens it, and clickInDialog climbs
 * from a matching node to a clickable one. shiftMonth is also checked on its own across the year
 * end.
 */
package com.quaralio.pomodoro

import android.app.Application
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import app.alert.PomodoroController
import app.data.DateUtils
import com.quaralio.pomodoro.data.AppDatabase
import com.quaralio.pomodoro.service.PomodoroService
import focus.FocusSession
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import timer.pomodoro.PomodoroConfig
import timer.pomodoro.TimerState
import ui.stats.shiftMonth

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StatsScreenTest {
    private val engine = PomodoroController.engine

    @Before
    fun idleEngine() {
        engine.config = PomodoroConfig.DEFAULT
        engine.completedFocusInSet = 0
        engine.state.value = TimerState()
    }

    /** The semantics nodes of the dialog shown last (the date picker, the range sums). */
    private fun dialogNodes(): List<SemanticsNode> {
        // Searches the dialog's views depth first for the first one that is a RootForTest; with
        // none, the !! below throws.
        fun root(v: View): RootForTest? = v as? RootForTest
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { root(g.getChildAt(it)) } }
        fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { all(it) }
        // The unmerged tree keeps each child's text and content description on its own node, so
        // the matchers below hit single entries.
        return all(root(ShadowDialog.getLatestDialog().window!!.decorView)!!.semanticsOwner.unmergedRootSemanticsNode)
    }

    /**
     * Joins every Text entry of the node; a node without text gives an empty string, so matchers
     * never see null.
     */
    private fun SemanticsNode.text() = config.getOrNull(SemanticsProperties.Text)?.joinToString("") { it.text }.orEmpty()

    private fun clickInDialog(ui: UiTree, match: (SemanticsNode) -> Boolean) {
        var node: SemanticsNode? = dialogNodes().first(match)
        // Climbs from the matched node to the first clickable ancestor; with none, node becomes
        // null and the !! throws.
        while (node!!.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent
        node.config[SemanticsActions.OnClick].action!!.invoke()
        ui.idle(500)
    }

    @Test
    fun showsStoredFiguresByMonthNavigatesSelectsADayAndSumsAPickedRange() {
        val app: Application = ApplicationProvider.getApplicationContext()
        val now = Calendar.getInstance()
        // Day 15 exists in every month, so moving back a month and then setting it never spills
        // into another month.
        val last = (now.clone() as Calendar).apply { add(Calendar.MONTH, -1); set(Calendar.DAY_OF_MONTH, 15) }
        val lastKey = DateUtils.DATE_FORMAT.format(last.time)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val ui = UiTree(activity)
        ui.idle(500)
        runBlocking {
            // Two completed 25-minute focus rows with one distraction each, so that day shows 2
            // pomodoros, 50m of focus and 2 distractions.
            repeat(2) { AppDatabase.get(app).statsDao().insertSession(FocusSession(0, 0, 1, 1, 25 * 60_000L, true, 1, lastKey, "FOCUS")) }
        }
        // Today's completed focus, recorded by the service.
        val service = Robolectric.buildService(PomodoroService::class.java).create()
        for (action in listOf(PomodoroService.ACTION_START, PomodoroService.ACTION_ALARM, PomodoroService.ACTION_STOP)) {
            // Each command finds the phase due: START begins a focus, ALARM ends it and records 25
            // completed minutes, and STOP returns the timer to idle.
            engine.phaseEndAt = engine.clock()
            service.withIntent(Intent(app, PomodoroService::class.java).setAction(action)).startCommand(0, 1)
        }
        service.destroy()
        ui.click("统计")
        ui.idle(1000)
        var texts = ui.texts()
        assertTrue(texts.toString(), texts.containsAll(listOf(
            "${now.get(Calendar.YEAR)}年${now.get(Calendar.MONTH) + 1}月", "1 个番茄 · 专注 25m", "×1", "今日 1 个番茄 · 连续 1 天")))

        ui.click("‹")
        ui.click("15")
        texts = ui.texts()
        assertTrue(texts.toString(), texts.containsAll(listOf(
            "${last.get(Calendar.YEAR)}年${last.get(Calendar.MONTH) + 1}月", "2 个番茄 · 专注 50m", "×2", lastKey)))
        assertEquals(listOf("2", "50m", "0m", "2"), listOf("番茄", "专注时长", "休息时长", "分心").map { texts[texts.lastIndexOf(it) + 1] })
        ui.click("›")
        assertTrue(ui.texts().toString(), ui.texts().containsAll(listOf("1 个番茄 · 专注 25m", "×1")))

        // The range from the 15th of last month, picked in the date picker, up to today.
        ui.click("开始日期")
        clickInDialog(ui) { "Change to previous month" in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }
        val day = SimpleDateFormat("MMMM d, yyyy", Locale.US).format(last.time)
        // The picker names its days in US English as month, day and year, so the formatted date
        // finds the node for the 15th.
        clickInDialog(ui) { day in it.text() }
        clickInDialog(ui) { it.text() == "确定" }
        assertTrue(ui.texts().toString(), lastKey in ui.texts())
        ui.click("查看区间")
        val sums = dialogNodes().map { it.text() }
        // The range runs from the 15th of last month to today: 2 days with records, 2 + 1 = 3
        // pomodoros and 50 + 25 = 75 minutes, shown as 1h 15m.
        assertTrue(sums.toString(), sums.containsAll(listOf("有记录 2 天", "3", "1h 15m")))
    }

    @Test
    fun monthsShiftAcrossTheYearEnd() {
        val year = mutableStateOf(2026)
        val month = mutableStateOf(12)
        shiftMonth(year, month, 1)
        // December plus one rolls into January of the next year; minus one and then minus eleven
        // land on January of the first year.
        assertEquals(2027 to 1, year.value to month.value)
        shiftMonth(year, month, -1)
        shiftMonth(year, month, -11)
        assertEquals(2026 to 1, year.value to month.value)
    }
}

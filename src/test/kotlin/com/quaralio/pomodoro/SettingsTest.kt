/*
 * Drives the settings tab of MainActivity through its semantics tree and checks that the controls
 * write the PomodoroConfig held by SettingsStore, that a new activity shows the stored values
 * back, and that the timer starts with them. A second test checks how the duration knobs clamp.
 * The UiTree extensions find knobs as horizontally scrolling nodes and read the number nearest
 * each knob's centre. They turn knobs with ScrollBy and move sliders with SetProgress. The
 * DataStore and the engine are shared by the whole process, so reset clears the one and restores
 * the other's defaults before each test.
 */
package com.quaralio.pomodoro

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.os.Vibrator
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import app.alert.AlertManager
import app.alert.PomodoroController
import app.data.SettingsStore
import app.data.dataStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer
import timer.pomodoro.PomodoroConfig
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val store = SettingsStore(context)
    private fun stored() = runBlocking { store.settingsFlow.first() }

    // The DataStore is one per process, so each test starts from an empty file, and the engine from the defaults.
    @Before
    fun reset() {
        runBlocking { context.dataStore.edit { it.clear() } }
        PomodoroController.engine.config = PomodoroConfig.DEFAULT
        // Every media source reports a 5000 ms duration with no prepare delay, so the preview
        // player can prepare whatever ringtone URI is set.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(5_000, 0) }
    }

    @After
    fun settle() = repeat(5) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle() }

    private fun UiTree.all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { all(it) }
    /**
     * A knob is any node with a horizontal scroll range; tree order gives the indexes 0 to 3 used
     * below: focus, short break, long break and long-break interval.
     */
    private fun UiTree.pickers() = nodes().filter { it.config.getOrNull(SemanticsProperties.HorizontalScrollAxisRange) != null }

    /** The number each duration knob shows in its centre. */
    private fun UiTree.knobs(): List<String> = pickers().map { row ->
        val centre = row.positionInRoot.x + row.size.width / 2f
        // The shown number is the text node in the row whose horizontal centre lies nearest the
        // row's centre: in a row from x 0 to 400, a number centred at 190 beats one at 290.
        all(row).filter { it.config.getOrNull(SemanticsProperties.Text) != null }
            .minBy { abs(it.positionInRoot.x + it.size.width / 2f - centre) }
            .config[SemanticsProperties.Text].joinToString("")
    }

    /** Scrolls knob [knob] by [items] numbers, as a swipe would, and lets it settle. */
    private fun UiTree.turn(knob: Int, items: Int) {
        val row = pickers()[knob]
        // Each number counts as a quarter of the row's width, so on a 400 px row turn(0, 5)
        // scrolls 500 px; a negative count scrolls back.
        row.config[SemanticsActions.ScrollBy].action!!(items * row.size.width / 4f, 0f)
        idle(600)
    }

    private fun UiTree.slide(slider: Int, value: Float) {
        // Sliders are counted in tree order among nodes with SetProgress, and the value goes in
        // unscaled: 30f on the first one stores a volume of 30.
        nodes().filter { it.config.getOrNull(SemanticsActions.SetProgress) != null }[slider]
            .config[SemanticsActions.SetProgress].action!!(value)
        idle()
    }

    private fun UiTree.clickNth(label: String, n: Int) {
        val node = nodes().filter { it.config.getOrNull(SemanticsProperties.Text)?.any { t -> t.text == label } == true }[n]
        // The label may sit inside a clickable row, so the click goes to the nearest ancestor, the
        // node itself included, that has OnClick.
        generateSequence(node) { it.parent }.first { it.config.getOrNull(SemanticsActions.OnClick) != null }
            .config[SemanticsActions.OnClick].action!!()
        idle()
    }

    private fun openSettings(): Pair<Activity, UiTree> {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val ui = UiTree(activity)
        ui.closePermissionDialog()
        ui.click("设置")
        ui.idle(300)
        return activity to ui
    }

    @Test
    fun settingsTabStoresEachControlShowsItBackAndTheTimerUsesIt() {
        var (activity, ui) = openSettings()
        assertEquals(listOf("25", "5", "15", "4"), ui.knobs())
        ui.turn(0, 5)                      // 番茄时长 25 -> 30
        ui.turn(1, -2)                     // 短休 5 -> 3
        ui.turn(2, 5)                      // 长休时长 15 -> 20
        ui.turn(3, 2)                      // 长休间隔 4 -> 6
        ui.click("提示音")                 // on -> off
        ui.slide(0, 30f)                   // 提示音音量
        ui.click("30s")
        ui.click("震动")                   // on -> off
        ui.slide(1, 55f)                   // 震动强度
        ui.click("分心提示")
        ui.click("专注时自动勿扰")         // no policy access yet: the system page opens
        // Each nextStartedActivity call takes the next started intent, so this check and the next
        // read the two system pages in click order.
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        ui.click("防后台杀")
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(activity).nextStartedActivity.action)

        // The ringtone picker's answer is stored.
        ui.click("提示音选择")
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, pick.intent.action)
        val tone = Uri.parse("content://media/internal/audio/media/7")
        // Answers the picker with RESULT_OK and the picked URI, which the store then keeps as
        // soundUri.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone))
        ui.idle()

        // The previews play the chosen volume and strength.
        ui.clickNth("试听", 1)
        // The stored volume 30 plays at 30 / 100 = 0.3 on the preview player.
        assertEquals(0.3f, shadowOf(AlertManager.player!!).leftVolume, 0.001f)
        ui.click("试震")
        assertEquals(300L, shadowOf(context.getSystemService(Vibrator::class.java)).milliseconds)

        // Fields left out keep their PomodoroConfig defaults; dndEnabled is true though policy
        // access was missing, so the click stored the switch as well as opening the system page.
        val want = PomodoroConfig(
            focusMinutes = 30, shortBreakMinutes = 3, longBreakMinutes = 20, longBreakEvery = 6, soundEnabled = false,
            soundVolume = 30, alertDurationSeconds = 30, vibrationEnabled = false, vibrationStrength = 55,
            distractionReminderEnabled = true, dndEnabled = true, soundUri = tone.toString(),
        )
        assertEquals(want, stored())
        ui.click("启用长休")
        assertEquals(want.copy(longBreakEnabled = false), stored())
        // The picker's silent entry (no URI) turns the sound off and keeps the chosen one.
        ui.click("提示音")
        ui.click("提示音选择")
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent())
        ui.idle()
        assertEquals(want.copy(longBreakEnabled = false), stored())

        // The permission center reopens the permission dialog.
        ui.click("权限中心")
        assertTrue("刷新状态" in ui.texts())

        // A new activity shows the stored values back, and the timer runs with them.
        activity.finish()
        // A second activity has only the store to go by, so its knobs must read 30, 3, 20 and 6.
        val (_, ui2) = openSettings()
        assertEquals(listOf("30", "3", "20", "6"), ui2.knobs())
        assertTrue(ui2.texts().containsAll(listOf("30分钟", "3分钟", "30s", "55", "已关闭 · 每次休息都用短休")))
        ui2.click("计时")
        assertTrue(ui2.drawnTexts().toString(), "30:00" in ui2.drawnTexts())
        ui2.click("开始")
        assertEquals(want.copy(longBreakEnabled = false), PomodoroController.engine.config)
    }

    @Test
    fun knobsClampToTheirRanges() {
        runBlocking { store.updateSettings(PomodoroConfig(focusMinutes = 90, shortBreakMinutes = 0)) }
        val (_, ui) = openSettings()
        // A stored value outside the range is shown at the nearest end and kept until the knob moves.
        assertEquals(listOf("60", "1", "15", "4"), ui.knobs())
        assertTrue(ui.texts().containsAll(listOf("60分钟", "1分钟")))
        assertEquals(90, stored().focusMinutes)
        // Turning far past either end stops there: focus drops to 5 and the interval rises to 8.
        // Only these two are written, so short break stays 0 in the store.
        ui.turn(0, -80)
        ui.turn(3, 80)
        assertEquals(listOf("5", "1", "15", "8"), ui.knobs())
        assertEquals(PomodoroConfig(focusMinutes = 5, shortBreakMinutes = 0, longBreakEvery = 8), stored())
    }
}

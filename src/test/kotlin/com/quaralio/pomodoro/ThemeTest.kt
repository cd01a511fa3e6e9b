package com.quaralio.pomodoro

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.graphics.toArgb
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import app.data.SettingsStore
import app.data.ThemeMode
import app.data.dataStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Before
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import theme.AppColors
import timer.pomodoro.PomodoroConfig

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ThemeTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun reset() = runBlocking<Unit> { context.dataStore.edit { it.clear() } }

    // The store outlives the test: let the last clicks' writes land before the next test clears it.
    @After
    fun settle() = repeat(5) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle() }

    /** The colour the root frame paints at the top of the window, as RGB. */
    private fun UiTree.topColour(activity: android.app.Activity): Int {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // Pixel (2, 1) lies at the window's top edge. Alpha is masked off so that only RGB is
        // compared.
        return bitmap.getPixel(2, 1) and 0xFFFFFF
    }

    /**
     * The expected colours come from the palettes, with alpha dropped the same way.
     */
    private val light = AppColors.LightColors.backgroundTop.toArgb() and 0xFFFFFF
    private val dark = AppColors.DarkColors.backgroundTop.toArgb() and 0xFFFFFF

    private fun pickModes(): List<Int> {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val ui = UiTree(activity)
        ui.closePermissionDialog()
        // The first entry is the colour before any choice, with the stored settings cleared.
        val seen = mutableListOf(ui.topColour(activity))
        ui.click("设置")
        ui.idle(300)
        // This order reaches each mode, including a switch from light back to dark.
        for (mode in listOf("黑暗模式", "日间模式", "黑暗模式", "跟随系统")) {
            ui.click(mode)
            ui.idle(300)
            seen += ui.topColour(activity)
        }
        return seen
    }

    @Test
    fun themeModeChoosesThePaletteAndSystemFollowsTheDevice() {
        // Compared as hex strings so a failure shows readable colours. System mode on a day device
        // starts and ends light.
        assertEquals(listOf(light, dark, light, dark, light).map(Integer::toHexString), pickModes().map(Integer::toHexString))
    }

    @Test
    @Config(qualifiers = "night")
    fun systemModeIsDarkOnANightDevice() {
        // With the night qualifier, system mode is dark both at the start and at the end.
        assertEquals(listOf(dark, dark, light, dark, dark).map(Integer::toHexString), pickModes().map(Integer::toHexString))
    }

    @Test
    fun missingKeysReadAsDefaultsAndAnUnknownThemeAsSystem() = runBlocking {
        val store = SettingsStore(context)
        // Only two keys are written. The theme string is not one the store reads as a mode, so it
        // falls back to SYSTEM.
        context.dataStore.edit {
            it[SettingsStore.Keys.focusMin] = 40
            it[SettingsStore.Keys.themeMode] = "dark"
        }
        assertEquals(PomodoroConfig.DEFAULT.copy(focusMinutes = 40), store.settingsFlow.first())
        assertEquals(ThemeMode.SYSTEM, store.themeFlow.first())
        // A theme written through setThemeMode reads back as that mode.
        store.setThemeMode(ThemeMode.DARK)
        assertEquals(ThemeMode.DARK, store.themeFlow.first())
    }
}

/**
 * Closes the permission dialog as a user would, once the first read of the store (slow at the start
 * of a run) has shown it: first run or missing permissions, its close button reads 稍后再说, 完成 or ✓ 开始使用.
 */
internal fun UiTree.closePermissionDialog() {
    val labels = listOf("稍后再说", "完成", "✓ 开始使用")
    // Idles up to 20 times while the store's first read has not yet shown the dialog.
    repeat(20) { if (texts().none { it in labels }) idle() }
    // Clicks up to three times, once for each step that still shows one of these labels; does
    // nothing once none shows.
    repeat(3) { texts().firstOrNull { it in labels }?.let { click(it); idle(300) } }
}

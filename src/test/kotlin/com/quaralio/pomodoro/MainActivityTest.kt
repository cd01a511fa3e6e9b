/*
 * Launches MainActivity under Robolectric and walks the three bottom tabs through UiTree. It
 * checks that the app opens on the idle timer showing 25:00, and that each tab shows only its own
 * screen.
 */
package com.quaralio.pomodoro

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    @Test
    fun startsOnTheTimerTabAndSwitchesTabsOnTap() {
        // setup() takes the activity through its start-up lifecycle; the 500 ms idle lets the
        // first frames compose before texts are read.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val ui = UiTree(activity)
        ui.idle(500)
        val texts = ui.texts()
        assertTrue(texts.toString(), texts.containsAll(listOf("计时", "统计", "设置")))
        assertTrue(texts.toString(), texts.containsAll(listOf("IDLE", "开始")))
        assertTrue("idle dial shows the default focus length", "25:00" in ui.drawnTexts())

        ui.click("设置")
        assertFalse("the timer is gone on the Settings tab", "开始" in ui.texts())
        assertTrue(ui.texts().toString(), "番茄时长" in ui.texts())
        ui.click("统计")
        assertFalse("番茄时长" in ui.texts())
        ui.click("计时")
        assertTrue("25:00" in ui.drawnTexts())
    }
}

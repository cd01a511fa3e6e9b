/*
 * Checks the permission dialog MainActivity shows: as a welcome with a step count on first run,
 * later only while a required permission is missing, and on demand from the settings tab. Each
 * test starts from an empty DataStore, so onboarding is not done. launch() builds a fresh activity
 * and idles 500 ms before the dialog's texts are read.
 */
package com.quaralio.pomodoro

import android.Manifest
import android.provider.Settings
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import app.data.SettingsStore
import app.data.dataStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlarmManager

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PermissionDialogTest {
    private val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()

    @Before
    fun freshStore() = runBlocking<Unit> { app.dataStore.edit { it.clear() } }

    private fun launch(): Pair<MainActivity, UiTree> {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        return activity to UiTree(activity).also { it.idle(500) }
    }

    @Test
    fun firstRunDialogRequestsRefreshesAndStoresOnboarding() {
        val (activity, ui) = launch()
        // Robolectric grants usage access; live updates do not exist below API 36 and count as on.
        assertTrue(ui.texts().toString(), ui.texts().containsAll(listOf("欢迎使用番茄钟", "2/4", "还有2项必需权限未开启", "稍后再说")))
        assertEquals("an optional card shows once", 1, ui.texts().count { it == "\u52ff\u6270\u6743\u9650" })

        ui.click("去开启") // the notification card: the runtime request
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
            shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        // Granting alone changes nothing on screen; the dialog re-reads status on 刷新状态, which
        // moves the count from 2/4 to 3/4.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ui.click("刷新状态")
        assertTrue(ui.texts().toString(), "3/4" in ui.texts())

        ui.click("去开启") // now the exact-alarm card: its system screen
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(activity).nextStartedActivity.action)
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        ui.click("刷新状态")
        assertTrue(ui.texts().toString(), ui.texts().containsAll(listOf("4/4", "必需权限已开启", "✓ 开始使用")))

        // Finishing closes the dialog and stores onboardingDone, which is read back straight from
        // the store.
        ui.click("✓ 开始使用")
        assertFalse("欢迎使用番茄钟" in ui.texts())
        assertTrue(runBlocking { SettingsStore(app).onboardingDone.first() })

        ui.click("设置")
        ui.click("权限中心") // Settings' permission center opens it again, not as the first run
        assertEquals("the entry and the dialog's title", 2, ui.texts().count { it == "权限中心" })
        assertFalse("欢迎使用番茄钟" in ui.texts())
        ui.click("✓ 开始使用")
        assertFalse("刷新状态" in ui.texts())
    }

    @Test
    fun afterOnboardingItShowsOnlyWhileACorePermissionIsMissing() {
        // After the first-run dialog is dismissed and both core permissions are granted, a new
        // launch shows no dialog. Revoking notifications brings it back as the permission center
        // with 3/4 and 完成.
        launch().second.click("稍后再说")
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        assertFalse("刷新状态" in launch().second.texts())

        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val texts = launch().second.texts()
        assertTrue(texts.toString(), texts.containsAll(listOf("权限中心", "3/4", "完成")))
    }
}

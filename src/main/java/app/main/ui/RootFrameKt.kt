/*
 * Builds the app's root screen: a gradient background, a content area that switches between the
 * timer, stats and settings screens by tab index, a bottom bar that changes that index, and a
 * permission dialog drawn on top when needed. Whether the dialog shows is worked out on each
 * recomposition from two session flags, the stored onboarding state and the current permission
 * statuses. Closing the dialog clears whichever flag opened it and, on first run, saves onboarding
 * as done through the state holder.
 */
package app.main.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.clock.TimerScreen
import app.settings.ui.SettingsScreen
import app.ui.components.RetroBottomBar
import app.alert.PermissionChecks
import app.alert.PermissionChecks.PermissionType
import permission.PermissionScreen
import ui.stats.StatsScreen
import theme.LocalAppColors
import prefs.AppStateHolder
import kotlinx.coroutines.launch

@Composable
fun RootFrame() {
    val context       = LocalContext.current
    val colors        = LocalAppColors.current
    val scope         = rememberCoroutineScope()
    // Remembered so one holder, and its onboarding flow, survives recomposition instead of being
    // rebuilt each time.
    val holder        = remember { AppStateHolder(context) }
    // Assumed done until the stored value arrives, so nothing flashes on start.
    val onboardingDone by holder.onboardingDone.collectAsStateWithLifecycle(initialValue = true)
    var selectedTab by remember { mutableIntStateOf(0) }
    var dialogDismissed by remember { mutableStateOf(false) } // dialog closed for this session
    var dialogReopened by remember { mutableStateOf(false) } // opened again from the settings page
    val firstRun = !onboardingDone

    // Checks run in priority order: a reopen from settings beats a session dismissal, which beats
    // the onboarding and permission checks. So once dismissed, missing permissions keep the dialog
    // hidden until settings sets dialogReopened.
    val showDialog = when {
        dialogReopened -> true
        dialogDismissed -> false
        !onboardingDone -> true
        else -> {
            // Statuses are read during composition, so a newly granted permission counts only on
            // the next recomposition. A missing entry for notification, usage access or exact
            // alarm counts as not granted.
            val statuses = PermissionChecks.getStatuses(context).associateBy { it.type }
            // Live updates only count as missing when explicitly denied.
            val allGranted = statuses[PermissionType.NOTIFICATION]?.granted == true &&
                statuses[PermissionType.USAGE_ACCESS]?.granted == true &&
                statuses[PermissionType.EXACT_ALARM]?.granted == true &&
                statuses[PermissionType.LIVE_UPDATES]?.granted != false
            !allGranted
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(colors.backgroundTop, colors.backgroundBottom)))
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .windowInsetsPadding(WindowInsets.statusBars)
            ) {
                // Any index other than 0, 1 or 2 leaves the content area empty.
                when (selectedTab) {
                    0 -> TimerScreen(Modifier.fillMaxSize())
                    1 -> StatsScreen(Modifier.fillMaxSize())
                    2 -> SettingsScreen(Modifier.fillMaxSize()) { dialogReopened = true }
                }
            }
            RetroBottomBar(selectedTab, { selectedTab = it }, colors)
        }
        if (showDialog) {
            // The first argument is true only during first-run onboarding, not when the dialog is
            // reopened from settings.
            PermissionScreen(!onboardingDone && !dialogReopened) {
                if (dialogReopened) {
                    dialogReopened = false
                } else {
                    dialogDismissed = true
                }
                if (firstRun) {
                    // Runs in the composition's scope, so the save is cancelled if RootFrame
                    // leaves composition first.
                    scope.launch { holder.markOnboardingDone() }
                }
            }
        }
    }
}

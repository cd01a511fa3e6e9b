/*
 * Renders the settings column inside a width-constrained box, switching to compact sizing below
 * 380dp and capping the width at 520dp. Rows display a settings snapshot read during composition.
 * Each change launches a coroutine on the supplied scope, copies the current config with one field
 * replaced and saves the whole object through SaveSettingsCoroutine. Theme mode is saved on its
 * own, and preview and picker actions hand the context and current config to helper functions.
 */
package app.settings.ui

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.alert.AppStateHolder
import app.alert.ThemeMode
import app.ui.theme.AppColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import timer.pomodoro.PomodoroConfig

// 设置页 BoxWithConstraints 的内容：宽度不足 380dp 时用紧凑布局，内容宽度最多 520dp
class SettingsContent(
    val colors: AppColors,
    val soundTitle: String,
    val onBack: () -> Unit,
    val themeModeState: State<ThemeMode>,
    val scope: CoroutineScope,
    val repository: AppStateHolder,
    val settingsState: State<PomodoroConfig>,
    val soundPickerLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    val context: Context,
) { @Composable operator fun invoke(constraintsScope: BoxWithConstraintsScope) {
    // Compares the raw dp number, so a 360dp-wide box is compact (16dp padding, 14dp spacing)
    // while a 400dp box gets 22dp padding and 18dp spacing.
    val compactLayout = constraintsScope.maxWidth.value < 380f
    // Reading the State value during composition subscribes this content to it, so a saved change
    // that updates the state recomposes the rows; the callbacks below reread settingsState.value
    // when they fire instead of using this snapshot.
    val settings = settingsState.value
    // Width is the smaller of the box width and 520dp: a 600dp box gives a 520dp column, a 400dp
    // box keeps 400dp; the column scrolls vertically when the rows overflow.
    Column(
        modifier = Modifier
            .width(if (constraintsScope.maxWidth < 520.dp) constraintsScope.maxWidth else 520.dp)
            .verticalScroll(rememberScrollState())
            .padding(if (compactLayout) 16.dp else 22.dp),
        verticalArrangement = Arrangement.spacedBy(if (compactLayout) 14.dp else 18.dp),
    ) {
    HeaderPlate(colors = colors, compact = compactLayout)

    // ========== 外观 ==========
    SectionHeader("外观", colors = colors, compact = compactLayout)
    // Theme mode is not part of PomodoroConfig, so it goes through its own repository call instead
    // of the copy-and-save path.
    ThemeModeSelector(
        mode = themeModeState.value,
        onModeSelected = { mode -> scope.launch { repository.saveThemeMode(mode) } },
        colors = colors,
        compact = compactLayout,
    )

    // ========== 番茄规则 ==========
    SectionHeader("番茄规则", colors = colors, compact = compactLayout)
    // Pattern used by most rows: launch on the scope, copy the current config with only this field
    // replaced, then save the full config; 5..60 is passed to the knob as its range.
    DurationKnobRow(
        label = "番茄时长",
        value = settings.focusMinutes,
        suffix = "分钟",
        range = 5..60,
        colors = colors,
        compact = compactLayout,
        onValueChange = { v -> scope.launch { SaveSettingsCoroutine(repository, settingsState.value.copy(focusMinutes = v)).invoke() } },
    )
    DurationKnobRow(
        label = "短休",
        value = settings.shortBreakMinutes,
        suffix = "分钟",
        range = 1..30,
        colors = colors,
        compact = compactLayout,
        onValueChange = { v -> scope.launch { SaveSettingsCoroutine(repository, settingsState.value.copy(shortBreakMinutes = v)).invoke() } },
    )
    // This flag is also passed as enabled to the two long-break rows that follow; turning it off
    // leaves their stored values unchanged.
    LongBreakSwitchRow(
        enabled = settings.longBreakEnabled,
        colors = colors,
        compact = compactLayout,
        onToggle = { checked -> scope.launch { SaveSettingsCoroutine(repository, settingsState.value.copy(longBreakEnabled = checked)).invoke() } },
    )
    // SettingsValueUpdater performs the same copy-and-save as the inline lambdas, replacing only
    // longBreakMinutes.
    DurationKnobRow(
        label = "长休时长",
        value = settings.longBreakMinutes,
        suffix = "分钟",
        range = 5..45,
        colors = colors,
        compact = compactLayout,
        enabled = settings.longBreakEnabled,
        onValueChange = SettingsValueUpdater(settingsState, scope, repository),
    )
    DurationKnobRow(
        label = "长休间隔",
        value = settings.longBreakEvery,
        suffix = "个番茄",
        range = 2..8,
        colors = colors,
        compact = compactLayout,
        enabled = settings.longBreakEnabled,
        onValueChange = { v -> scope.launch { SaveSettingsCoroutine(repository, settingsState.value.copy(longBreakEvery = v)).invoke() } },
    )

    // ========== 提醒 ==========
    SectionHeader("提醒", colors = colors, compact = compactLayout)
    // Kind 1 is not 0, so SettingsFlagToggle takes its else branch and saves soundEnabled.
    DipSwitchRow(
        label = "提示音",
        checked = settings.soundEnabled,
        colors = colors,
        compact = compactLayout,
        onChange = SettingsFlagToggle(settingsState, scope, repository, 1),
    )
    // soundTitle comes from the caller rather than from settings; both actions read
    // settingsState.value at click time.
    SoundPickerRow(
        soundName = soundTitle,
        colors = colors,
        compact = compactLayout,
        onPick = { launchSoundPicker(soundPickerLauncher, settingsState.value) },
        onPreview = { previewSound(context, settingsState.value) },
    )
    LevelSliderRow(
        title = "提示音音量",
        value = settings.soundVolume,
        buttonText = "试听",
        colors = colors,
        compact = compactLayout,
        onValueChange = { v -> scope.launch { SaveSettingsCoroutine(repository, settingsState.value.copy(soundVolume = v)).invoke() } },
        onButtonClick = { previewVolume(context, settingsState.value) },
    )
    AlertDurationRow(
        seconds = settings.alertDurationSeconds,
        colors = colors,
        compact = compactLayout,
        onSelect = { s -> scope.launch { SaveSettingsCoroutine(repository, settingsState.value.copy(alertDurationSeconds = s)).invoke() } },
    )
    DipSwitchRow(
        label = "震动",
        checked = settings.vibrationEnabled,
        colors = colors,
        compact = compactLayout,
        onChange = { checked -> scope.launch { SaveSettingsCoroutine(repository, settingsState.value.copy(vibrationEnabled = checked)).invoke() } },
    )
    LevelSliderRow(
        title = "震动强度",
        value = settings.vibrationStrength,
        buttonText = "试震",
        colors = colors,
        compact = compactLayout,
        onValueChange = { v -> scope.launch { SaveSettingsCoroutine(repository, settingsState.value.copy(vibrationStrength = v)).invoke() } },
        onButtonClick = { previewVibration(context, settingsState.value) },
    )

    // ========== 专注 ==========
    SectionHeader("专注", colors = colors, compact = compactLayout)
    // The save is launched first and does not wait for the permission step; the access check runs
    // only when switching on, so switching off just saves false.
    DipSwitchRow(
        label = "专注时自动勿扰",
        checked = settings.dndEnabled,
        colors = colors,
        compact = compactLayout,
        onChange = { checked ->
            scope.launch { SaveSettingsCoroutine(repository, settingsState.value.copy(dndEnabled = checked)).invoke() }
            // 开启时检测 NotificationPolicy 访问授权；未授权自动跳系统授权页
            if (checked) {
                val nm = context.getSystemService(android.content.Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
                // Without notification policy access the app cannot change Do Not Disturb, so the
                // system page for granting it is opened; the setting stays saved as on either way.
                if (!nm.isNotificationPolicyAccessGranted) {
                    // runCatching drops any exception from startActivity, such as no activity
                    // handling the intent, so the toggle finishes without crashing.
                    runCatching { context.startActivity(android.content.Intent(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS)) }
                }
            }
        },
    )
    // Kind 0 sends SettingsFlagToggle to distractionReminderEnabled.
    DipSwitchRow(
        label = "分心提示",
        checked = settings.distractionReminderEnabled,
        colors = colors,
        compact = compactLayout,
        sub = "专注时解锁分心会震动并在锁屏提示",
        onChange = SettingsFlagToggle(settingsState, scope, repository, 0),
    )

    // ========== 权限与后台 ==========
    SectionHeader("权限与后台", colors = colors, compact = compactLayout)
    PermissionCenterEntry(colors = colors, compact = compactLayout, onClick = onBack)
    BatteryOptimizationEntry(colors = colors, compact = compactLayout, onClick = { openBatteryOptimizationSettings(context) })

    // ========== 使用说明 ==========
    UsageGuideCard(colors = colors, compact = compactLayout)

    // ========== 关于 ==========
    AboutCard(colors = colors, compact = compactLayout)
    }
}
}

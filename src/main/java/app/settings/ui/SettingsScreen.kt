/*
 * Builds a Compose settings page for a pomodoro timer. SettingsScreen collects the stored
 * PomodoroConfig and theme Mode from an AppStateHolder as lifecycle-aware state. The config
 * controls hand back a copy of the current config with one field changed, and saveConfig writes
 * that copy through the holder on a coroutine. The system ringtone picker runs through an
 * activity-result launcher created in SettingsScreen, and its result is saved the same way. The
 * rows and switches keep no state of their own: they draw from their arguments, report taps
 * through callbacks, and shrink sizes and fonts when `compact` is set.
 */
package app.settings.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.provider.Settings
import android.view.HapticFeedbackConstants
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BatterySaver
import androidx.compose.material.icons.filled.Security
import androidx.compose.material3.Icon
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.alert.AlertManager
import com.quaralio.pomodoro.R
import data.AppStateHolder
import data.Mode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import knob.RotaryKnob
import theme.LocalAppColors
import theme.ThemeColors
import timer.pomodoro.PomodoroConfig
import kotlin.math.roundToInt

/**
 * Draws a two-position lever switch on a Canvas and lays OFF/ON labels over it. It has no click
 * handling, so a tap changes it only when the enclosing row calls back and the caller passes a new
 * `on`. All geometry is a fraction of the canvas size, so the compact and full sizes share one
 * drawing.
 */
@Composable
fun DipSwitch(on: Boolean, colors: ThemeColors, compact: Boolean) {
    Box(
        modifier = Modifier.width(if (compact) 74.dp else 84.dp).height(if (compact) 34.dp else 38.dp),
        contentAlignment = Alignment.Center
    ) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            // Corner radii follow the height, so the rounding keeps the same proportion at 34 dp
            // and at 38 dp tall.
            val corner = CornerRadius(size.height * 0.18f, size.height * 0.18f)
            val leverWidth = size.width * 0.4f
            // The lever sits on the right half when the switch is on.
            val leverX = size.width * (if (on) 0.54f else 0.06f)
            // Layers are painted in order: panel, outline, slot, lever, grip. Each later draw
            // covers the earlier ones, so moving the slot after the lever would hide the lever.
            drawRoundRect(colors.panel.copy(alpha = 0.9f), size = size, cornerRadius = corner)
            drawRoundRect(
                colors.metalDark.copy(alpha = 0.26f),
                size = size,
                cornerRadius = corner,
                style = Stroke(width = size.height * 0.035f)
            )
            // The slot takes the accent tint only in the on position, giving a second cue beyond
            // the lever's side.
            val slotColor = if (on) colors.accent.copy(alpha = 0.36f) else colors.metalLight.copy(alpha = 0.42f)
            drawRoundRect(
                slotColor,
                topLeft = Offset(size.width * 0.05f, size.height * 0.18f),
                size = Size(size.width * 0.9f, size.height * 0.64f),
                cornerRadius = CornerRadius(size.height * 0.12f, size.height * 0.12f)
            )
            // The lever is 40% of the width and starts at 6% or 54%. On a 100 px wide canvas it
            // spans 6..46 when off and 54..94 when on, leaving the same 6 px margin at either end.
            drawRoundRect(
                brush = Brush.verticalGradient(listOf(colors.metalDark, colors.metalMid, colors.metalLight)),
                topLeft = Offset(leverX, size.height * 0.12f),
                size = Size(leverWidth, size.height * 0.76f),
                cornerRadius = CornerRadius(size.height * 0.12f, size.height * 0.12f)
            )
            // The grip line sits 30% into the lever. On a 100 px canvas in the on position:
            // leverWidth 40, leverX 54, so gripX = 12 + 54 = 66.
            val gripX = leverWidth * 0.3f + leverX
            drawLine(
                colors.metalDark.copy(alpha = 0.48f),
                Offset(gripX, size.height * 0.22f),
                Offset(gripX, size.height * 0.78f),
                strokeWidth = size.height * 0.035f
            )
        }
        // The labels sit in a Row on top of the canvas. The label for the current position is
        // drawn in ink and the other is faded to half-alpha soft.
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            MonoText(
                "OFF",
                if (on) colors.soft.copy(alpha = 0.5f) else colors.ink,
                if (compact) 9.sp else 10.sp,
                fontWeight = FontWeight.Bold
            )
            MonoText(
                "ON",
                if (on) colors.ink else colors.soft.copy(alpha = 0.5f),
                if (compact) 9.sp else 10.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

/**
 * One segment of a choice row. A selected segment gets the accent gradient and accentText; the
 * others get a muted metal gradient. The caller supplies the modifier, for example weight(1f),
 * because weight only exists in the caller's Row scope.
 */
@Composable
fun DurationSegmentButton(
    label: String,
    selected: Boolean,
    colors: ThemeColors,
    compact: Boolean,
    modifier: Modifier,
    onClick: () -> Unit
) {
    val shape = RoundedCornerShape(12.dp)
    val gradient = if (selected) {
        listOf(colors.accentTop, colors.accentMid, colors.accentBottom)
    } else {
        listOf(colors.metalMid.copy(alpha = 0.72f), colors.metalLight.copy(alpha = 0.88f))
    }
    val borderColor = if (selected) colors.accentText.copy(alpha = 0.55f) else colors.metalDark.copy(alpha = 0.24f)
    // The clip comes before the background, border and clickable, so the gradient, the outline and
    // the press ripple all stay inside the rounded shape.
    Box(
        modifier = modifier
            .height(if (compact) 34.dp else 38.dp)
            .clip(shape)
            .background(Brush.verticalGradient(gradient))
            .border(1.dp, borderColor, shape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        MonoText(
            label,
            if (selected) colors.accentText else colors.ink,
            if (compact) 10.sp else 11.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * Lays out one line of the usage guide: a bold accent index and wrapping body text beside it.
 */
@Composable
fun GuideLine(index: String, text: String, colors: ThemeColors, compact: Boolean) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // An index longer than one character gets a 30 dp column instead of 14 dp, so the
        // single-digit steps line up with each other while the longer first label still has room.
        MonoText(
            index,
            colors.accent,
            if (compact) 11.sp else 12.sp,
            Modifier.width(if (index.length > 1) 30.dp else 14.dp),
            FontWeight.Bold
        )
        // Weight 1f gives the text all the width the index leaves, so long lines wrap instead of
        // pushing the row wider.
        Text(
            text = text,
            modifier = Modifier.weight(1f),
            color = colors.soft,
            fontSize = if (compact) 11.sp else 12.sp,
            lineHeight = if (compact) 16.sp else 18.sp
        )
    }
}

/**
 * Wraps Text with a monospace family and zero letter spacing for every label on this page. The
 * defaults are unlimited lines and Clip overflow, so a caller that needs truncation, such as
 * SoundPickerRow, must pass maxLines = 1 and Ellipsis itself.
 */
@Composable
fun MonoText(
    text: String,
    color: Color,
    fontSize: TextUnit,
    modifier: Modifier = Modifier,
    fontWeight: FontWeight = FontWeight.Normal,
    textAlign: TextAlign? = null,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip
) {
    Text(
        text = text,
        modifier = modifier,
        color = color,
        fontSize = fontSize,
        fontWeight = fontWeight,
        fontFamily = FontFamily.Monospace,
        letterSpacing = 0.sp,
        textAlign = textAlign,
        overflow = overflow,
        maxLines = maxLines
    )
}

/**
 * Pill-shaped text button. The minimum width keeps short labels from shrinking into a tiny tap
 * target.
 */
@Composable
fun RetroTextButton(text: String, colors: ThemeColors, compact: Boolean, onClick: () -> Unit) {
    // A 999 dp radius is larger than half of any height this button gets, so the shape rounds
    // fully into a pill whatever the font size.
    val shape = RoundedCornerShape(999.dp)
    // The padding comes after clickable, so the padded area is part of the tap target and the
    // whole pill responds.
    Box(
        modifier = Modifier
            .widthIn(min = if (compact) 52.dp else 58.dp)
            .clip(shape)
            .background(
                Brush.verticalGradient(
                    listOf(colors.metalMid.copy(alpha = 0.9f), colors.metalLight.copy(alpha = 0.96f))
                )
            )
            .border(1.dp, colors.ink.copy(alpha = 0.62f), shape)
            .clickable(onClick = onClick)
            .padding(
                horizontal = if (compact) 10.dp else 12.dp,
                vertical = if (compact) 7.dp else 8.dp
            ),
        contentAlignment = Alignment.Center
    ) {
        MonoText(text, colors.ink, if (compact) 10.sp else 11.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * Root of the settings page. It owns the AppStateHolder, the coroutine scope used for saves, the
 * collected settings and theme state, the resolved sound title and the ringtone-picker launcher,
 * and passes all of them to SettingsContent.
 */
@Composable
fun SettingsScreen(modifier: Modifier, onBack: () -> Unit) {
    val context = LocalContext.current
    val colors = LocalAppColors.current
    // remember keeps one holder across recompositions. If the screen leaves composition and comes
    // back, a new holder is created.
    val holder = remember { AppStateHolder(context) }
    // This scope is cancelled when the screen leaves composition, and every save below is launched
    // on it.
    val scope = rememberCoroutineScope()
    // Until the first value arrives from the holder, the screen shows PomodoroConfig.DEFAULT; a
    // save made from that state would write defaults for every field it does not change.
    val settingsState = holder.settings.collectAsStateWithLifecycle(initialValue = PomodoroConfig.DEFAULT)
    // Reading `state` through the delegate returns the State's current value at each use. The raw
    // settingsState is also passed down, so code below can read a newer value later.
    val state by settingsState
    // Until the holder emits, the theme selector shows SYSTEM as selected.
    val themeMode = holder.themeMode.collectAsStateWithLifecycle(initialValue = Mode.SYSTEM)
    // The lookup runs again only when context or soundUri changes, not on every recomposition. A
    // blank URI, an unparsable URI, a null ringtone, any exception from the lookup, or a blank
    // title all leave the fixed default title. For example, soundUri "" skips the lookup entirely.
    val currentSoundTitle = remember(context, state.soundUri) {
        val soundUri = state.soundUri
        var title = "\u7cfb\u7edf\u9ed8\u8ba4"
        if (!soundUri.isBlank()) {
            val uri = runCatching { Uri.parse(soundUri) }.getOrNull()
            if (uri != null) {
                val ringtoneTitle = runCatching {
                    // Both the ringtone lookup and the title read sit inside runCatching, so any
                    // exception is treated the same as having no title.
                    RingtoneManager.getRingtone(context, uri)?.getTitle(context)
                }.getOrNull() ?: ""
                if (!ringtoneTitle.isBlank()) {
                    title = ringtoneTitle
                }
            }
        }
        title
    }
    // The launcher is registered on every composition, which it must be before launchSoundPicker
    // can use it. Results other than RESULT_OK, such as the user backing out, leave the stored
    // config unchanged.
    val soundPicker = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // A null picked URI is the picker's silent entry: it turns the alert sound off, since
            // an empty URI would mean "use the default sound".
            val picked = result.data?.getParcelableExtra<Uri>(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)
            // The copy is taken from the state captured at the latest recomposition, so every
            // field except the picked one keeps its last collected value.
            saveConfig(scope, holder, picked?.let { state.copy(soundUri = it.toString()) } ?: state.copy(soundEnabled = false))
        }
    }

    // BoxWithConstraints exposes the measured maxHeight to the content lambda; SettingsColumn uses
    // it to choose the compact layout.
    BoxWithConstraints(
        modifier = modifier.fillMaxSize().padding(horizontal = 12.dp, vertical = 16.dp),
        contentAlignment = Alignment.TopCenter
    ) {
        // Receives all shared state, including settingsState itself rather than its current value,
        // and is invoked with this BoxWithConstraints scope as the receiver.
        SettingsContent(colors, currentSoundTitle, onBack, themeMode, scope, holder, settingsState, soundPicker, context)(this)
    }
}

// The settings page's own column, kept beside SettingsContent (the fuller body the screen shows): the
// timer rules, sound, alert length, theme and the system entries, with BACK calling onBack.
@Composable
private fun BoxWithConstraintsScope.SettingsColumn(
    colors: ThemeColors,
    state: PomodoroConfig,
    themeMode: Mode,
    currentSoundTitle: String,
    soundPicker: ManagedActivityResultLauncher<Intent, ActivityResult>,
    holder: AppStateHolder,
    scope: CoroutineScope,
    context: Context,
    onBack: () -> Unit,
) {
    // The layout is compact when less than 720 dp of height is available. A 700 dp box gives
    // compact = true, which selects the smaller fonts, paddings and control sizes in every row
    // below.
    val compact = maxHeight < 720.dp
    // The column scrolls, so rows past the available height can still be reached on short screens.
    Column(
        modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        RetroTextButton("BACK", colors, compact, onBack)
        HeaderPlate(colors, compact)
        SectionHeader(stringResource(R.string.timer_section), colors, compact)
        // Each knob callback copies the `state` passed into this call and saves it. The ranges
        // 1..60, 1..30 and 1..60 bound what each knob offers, and DurationKnobRow clamps the shown
        // value to them.
        DurationKnobRow(
            stringResource(R.string.pomodoro_duration), state.focusMinutes, "min", 1..60, colors, compact,
            { saveConfig(scope, holder, state.copy(focusMinutes = it)) }
        )
        DurationKnobRow(
            stringResource(R.string.short_break_duration), state.shortBreakMinutes, "min", 1..30, colors, compact,
            { saveConfig(scope, holder, state.copy(shortBreakMinutes = it)) }
        )
        LongBreakSwitchRow(state.longBreakEnabled, colors, compact) {
            saveConfig(scope, holder, state.copy(longBreakEnabled = it))
        }
        // The long-break knob receives longBreakEnabled as `enabled`, so it is dimmed while long
        // breaks are off. The stored minutes stay as they are and return when long breaks are
        // switched back on.
        DurationKnobRow(
            stringResource(R.string.long_break_duration), state.longBreakMinutes, "min", 1..60, colors, compact,
            { saveConfig(scope, holder, state.copy(longBreakMinutes = it)) },
            state.longBreakEnabled
        )
        SectionHeader(stringResource(R.string.alert_sound), colors, compact)
        // Tapping the row opens the picker on the current sound; the preview button plays the
        // stored sound without saving anything.
        SoundPickerRow(
            currentSoundTitle, colors, compact,
            onPick = { launchSoundPicker(soundPicker, state) },
            onPreview = { previewSound(context, state) }
        )
        SectionHeader(stringResource(R.string.alert_duration), colors, compact)
        AlertDurationRow(state.alertDurationSeconds, colors, compact) {
            saveConfig(scope, holder, state.copy(alertDurationSeconds = it))
        }
        SectionHeader(stringResource(R.string.theme_section), colors, compact)
        // The theme Mode is stored through setThemeMode, separately from PomodoroConfig, so
        // changing it never rewrites the timer settings.
        ThemeModeSelector(
            mode = themeMode,
            onModeSelected = { scope.launch { holder.setThemeMode(it) } },
            colors = colors,
            compact = compact
        )
        PermissionCenterEntry(colors, compact) {
            // runCatching keeps a device without this settings activity from crashing the screen.
            // The "package" URI built from packageName targets this app's own details page.
            runCatching {
                context.startActivity(
                    Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", context.packageName, null)
                    )
                )
            }
        }
        // Shows the battery entry; tapping it calls openBatteryOptimizationSettings.
        BatteryOptimizationEntry(colors, compact) { openBatteryOptimizationSettings(context) }
        UsageGuideCard(colors, compact)
        SectionHeader(stringResource(R.string.about_section), colors, compact)
        AboutCard(colors, compact)
    }
}

/**
 * Draws a pill-shaped on/off switch with a round knob. It has no click handling; the enclosing row
 * toggles it.
 */
@Composable
fun ToggleSwitch(on: Boolean, colors: ThemeColors, width: Dp, height: Dp) {
    Canvas(modifier = Modifier.width(width).height(height)) {
        val corner = CornerRadius(size.height / 2f, size.height / 2f)
        // The knob radius is 0.39 of the height, so it fits inside the track, which is 0.76 of the
        // height tall.
        val knobRadius = size.height * 0.39f
        // The knob rests at the right end when the switch is on.
        val knobCenter = Offset(
            if (on) size.width - size.height / 2f else size.height / 2f,
            size.height / 2f
        )
        drawRoundRect(colors.panel.copy(alpha = 0.88f), size = size, cornerRadius = corner)
        val trackColor = if (on) colors.accent.copy(alpha = 0.52f) else colors.metalLight.copy(alpha = 0.6f)
        drawRoundRect(
            trackColor,
            topLeft = Offset(size.width * 0.04f, size.height * 0.12f),
            size = Size(size.width * 0.92f, size.height * 0.76f),
            cornerRadius = corner
        )
        // The gradient centre is shifted up and left by 20% and 24% of the radius and spread over
        // 1.18× the radius. This moves the dark-to-light falloff off-centre instead of making
        // rings around the knob's middle.
        drawCircle(
            brush = Brush.radialGradient(
                0f to colors.metalDark,
                0.58f to colors.metalMid,
                1f to colors.metalLight,
                center = Offset(knobCenter.x - knobRadius * 0.2f, knobCenter.y - knobRadius * 0.24f),
                radius = knobRadius * 1.18f
            ),
            radius = knobRadius,
            center = knobCenter
        )
    }
}

/**
 * Shows three centred lines of fixed text at the foot of the page; it takes no input and has no
 * actions.
 */
@Composable
fun AboutCard(colors: ThemeColors, compact: Boolean) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 4.dp, bottom = 8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        MonoText(
            "\u5c0f\u756a\u8304\u949f",
            colors.soft,
            if (compact) 11.sp else 12.sp,
            fontWeight = FontWeight.Bold
        )
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            MonoText("\u53cd\u9988/\u66f4\u65b0:", colors.soft.copy(alpha = 0.8f), if (compact) 11.sp else 12.sp)
            MonoText(
                "pomodoro-feedback.example",
                colors.accent,
                if (compact) 11.sp else 12.sp,
                fontWeight = FontWeight.Bold
            )
        }
        MonoText(
            "\u8bf7\u52ff\u4f5c\u4e3a\u5546\u4e1a\u7528\u9014",
            colors.soft.copy(alpha = 0.8f),
            if (compact) 10.sp else 11.sp
        )
    }
}

/**
 * Offers fixed alert lengths of 5, 10, 30 and 60 seconds as segments. Selecting one passes that
 * number to onSelect.
 */
@Composable
fun AlertDurationRow(seconds: Int, colors: ThemeColors, compact: Boolean, onSelect: (Int) -> Unit) {
    val options = listOf(5, 10, 30, 60)
    val shape = RoundedCornerShape(18.dp)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(colors.paperWarm.copy(alpha = 0.58f))
            .border(1.dp, colors.ink.copy(alpha = 0.34f), shape)
            .padding(horizontal = if (compact) 12.dp else 14.dp, vertical = 11.dp),
        verticalArrangement = Arrangement.spacedBy(9.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            MonoText(
                "\u63d0\u9192\u65f6\u957f",
                colors.ink,
                if (compact) 12.sp else 13.sp,
                fontWeight = FontWeight.Bold
            )
            // The header shows the stored seconds clamped to 1..120, while a segment is
            // highlighted only on an exact match. A stored 45 shows "45s" with no segment
            // selected, and a stored 0 shows "1s".
            MonoText(
                "${seconds.coerceIn(1, 120)}s",
                colors.accentText,
                if (compact) 11.sp else 12.sp,
                fontWeight = FontWeight.Bold
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(if (compact) 6.dp else 8.dp)
        ) {
            // Each segment has weight 1f, so the four segments share the row width equally
            // whatever their label lengths.
            options.forEach { option ->
                DurationSegmentButton(
                    "${option}s",
                    seconds == option,
                    colors,
                    compact,
                    Modifier.weight(1f),
                    { onSelect(option) }
                )
            }
        }
        // Fixed help text under the segments; it does not change with the selected length.
        MonoText(
            "\u7ed3\u675f\u65f6\u6301\u7eed\u54cd\u94c3+\u9707\u52a8, \u53ef\u624b\u52a8\u505c\u6216\u5230\u65f6\u81ea\u505c",
            colors.soft,
            if (compact) 10.sp else 11.sp
        )
    }
}

/**
 * A full-width tappable card with an icon, two lines of text and an OPEN label. The OPEN label is
 * plain text; the whole row handles the click.
 */
@Composable
fun BatteryOptimizationEntry(colors: ThemeColors, compact: Boolean, onClick: () -> Unit) {
    val shape = RoundedCornerShape(18.dp)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(
                Brush.verticalGradient(
                    listOf(colors.metalMid.copy(alpha = 0.86f), colors.metalLight.copy(alpha = 0.92f))
                )
            )
            .border(1.dp, colors.metalDark.copy(alpha = 0.3f), shape)
            .clickable(onClick = onClick)
            .padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(if (compact) 42.dp else 48.dp)
                .clip(CircleShape)
                .background(colors.panel.copy(alpha = 0.76f)),
            contentAlignment = Alignment.Center
        ) {
            // contentDescription is null, so accessibility services read only the text beside the
            // icon.
            Icon(
                Icons.Filled.BatterySaver,
                contentDescription = null,
                modifier = Modifier.size(if (compact) 22.dp else 25.dp),
                tint = colors.ink
            )
        }
        Column(modifier = Modifier.weight(1f)) {
            MonoText(
                "\u9632\u540e\u53f0\u6740",
                colors.ink,
                if (compact) 13.sp else 14.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(3.dp))
            MonoText(
                "\u7535\u6c60\u4f18\u5316\u767d\u540d\u5355",
                colors.soft,
                if (compact) 10.sp else 11.sp
            )
        }
        MonoText("OPEN", colors.accentText, if (compact) 11.sp else 12.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * A labelled row with a DipSwitch and an optional sub-label shown only when `sub` is non-null.
 * Tapping anywhere on the row gives haptic feedback and requests the opposite of `checked`. The
 * row keeps no state, so the switch moves only after the caller passes the new value back.
 */
@Composable
fun DipSwitchRow(
    label: String,
    checked: Boolean,
    colors: ThemeColors,
    compact: Boolean,
    onChange: (Boolean) -> Unit,
    sub: String? = null
) {
    val view = LocalView.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(colors.paperWarm.copy(alpha = 0.46f))
            .clickable(onClick = {
                view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                onChange(!checked)
            })
            .padding(horizontal = 14.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f)) {
            MonoText(label, colors.heading, if (compact) 12.sp else 13.sp, fontWeight = FontWeight.Bold)
            if (sub != null) {
                Spacer(Modifier.height(3.dp))
                MonoText(sub, colors.soft, if (compact) 10.sp else 11.sp)
            }
        }
        DipSwitch(checked, colors, compact)
    }
}

/**
 * A labelled row with a RotaryKnob and a value line built from the number and suffix. When
 * disabled, the text drops to 0.42 alpha and the background and border fade, and `enabled` is
 * passed on to the knob.
 */
@Composable
fun DurationKnobRow(
    label: String,
    value: Int,
    suffix: String,
    range: IntRange,
    colors: ThemeColors,
    compact: Boolean,
    onValueChange: (Int) -> Unit,
    enabled: Boolean = true
) {
    val alpha = if (enabled) 1.0f else 0.42f
    // The stored value is clamped before it is displayed or passed to the knob. A stored 90 with
    // range 1..60 shows "60min", but the stored value changes only when the knob calls
    // onValueChange.
    val shownValue = value.coerceIn(range.first, range.last)
    val shape = RoundedCornerShape(18.dp)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(colors.paperWarm.copy(alpha = if (enabled) 0.58f else 0.22f))
            .border(1.dp, colors.paperEdge.copy(alpha = if (enabled) 0.45f else 0.18f), shape)
            .padding(horizontal = if (compact) 10.dp else 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(if (compact) 8.dp else 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f)) {
            MonoText(
                label,
                colors.heading.copy(alpha = alpha),
                if (compact) 13.sp else 14.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(4.dp))
            MonoText("$shownValue$suffix", colors.soft.copy(alpha = alpha), if (compact) 11.sp else 12.sp)
        }
        RotaryKnob(shownValue, range, onValueChange, colors, enabled)
    }
}

/**
 * A centred title plate for the top of the page. The title and subtitle have defaults, so callers
 * usually pass only colors and compact.
 */
@Composable
fun HeaderPlate(
    colors: ThemeColors,
    compact: Boolean,
    title: String = "PETRA TIMER RULES",
    subtitle: String = "\u756a\u8304\u949f\u89c4\u5219\u81ea\u5b9a\u4e49"
) {
    val shape = RoundedCornerShape(18.dp)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(colors.panel.copy(alpha = 0.82f))
            .border(1.dp, colors.metalDark.copy(alpha = 0.32f), shape)
            .padding(horizontal = 16.dp, vertical = if (compact) 12.dp else 14.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // fillMaxWidth together with TextAlign.Center keeps the text centred even when it wraps
        // onto several lines.
        MonoText(
            title,
            colors.ink,
            if (compact) 16.sp else 18.sp,
            Modifier.fillMaxWidth(),
            FontWeight.Bold,
            TextAlign.Center
        )
        Spacer(Modifier.height(4.dp))
        MonoText(
            subtitle,
            colors.soft,
            if (compact) 12.sp else 13.sp,
            Modifier.fillMaxWidth(),
            FontWeight.Medium,
            TextAlign.Center
        )
    }
}

/**
 * A titled card with a 0..100 slider, the number beside it, and a button. The incoming value is
 * clamped to 0..100 for both the slider and the number.
 */
@Composable
fun LevelSliderRow(
    title: String,
    value: Int,
    buttonText: String,
    colors: ThemeColors,
    compact: Boolean,
    onValueChange: (Int) -> Unit,
    onButtonClick: () -> Unit
) {
    val shape = RoundedCornerShape(18.dp)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(colors.paperWarm.copy(alpha = 0.5f))
            .border(1.dp, colors.paperEdge.copy(alpha = 0.38f), shape)
            .padding(horizontal = if (compact) 12.dp else 14.dp, vertical = 11.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            MonoText(
                title,
                colors.heading,
                if (compact) 12.sp else 13.sp,
                Modifier.weight(1f),
                FontWeight.Bold
            )
            RetroTextButton(buttonText, colors, compact, onButtonClick)
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The handler is remembered, keyed on value and onValueChange, so it is rebuilt when
            // either changes and always compares against the latest value.
            Slider(
                value = value.coerceIn(0, 100).toFloat(),
                onValueChange = remember(value, onValueChange) {
                    { newValue: Float ->
                        val level = newValue.roundToInt()
                        // The slider reports fractional positions; only a change of the rounded
                        // level is forwarded. From 40, a drag to 40.4 rounds to 40 and is dropped,
                        // while 40.6 rounds to 41 and is sent.
                        if (level != value) onValueChange(level)
                    }
                },
                modifier = Modifier.weight(1f),
                valueRange = 0f..100f,
                colors = SliderDefaults.colors(
                    thumbColor = colors.accentTop,
                    activeTrackColor = colors.accent,
                    activeTickColor = colors.ink,
                    inactiveTrackColor = colors.panel.copy(alpha = 0.44f),
                    inactiveTickColor = colors.soft.copy(alpha = 0.28f)
                )
            )
            // A fixed-width, end-aligned number keeps the slider from shifting sideways as the
            // value goes from one to three digits.
            MonoText(
                value.coerceIn(0, 100).toString(),
                colors.ink,
                if (compact) 12.sp else 13.sp,
                Modifier.width(if (compact) 32.dp else 36.dp),
                FontWeight.Bold,
                TextAlign.End
            )
        }
    }
}

/**
 * The whole row toggles long breaks, with haptic feedback, by requesting !enabled. The second line
 * swaps between two fixed texts depending on the current state, and ToggleSwitch only mirrors
 * `enabled`.
 */
@Composable
fun LongBreakSwitchRow(enabled: Boolean, colors: ThemeColors, compact: Boolean, onToggle: (Boolean) -> Unit) {
    val view = LocalView.current
    val shape = RoundedCornerShape(18.dp)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(colors.paperWarm.copy(alpha = 0.58f))
            .border(1.dp, colors.metalDark.copy(alpha = 0.3f), shape)
            .clickable(onClick = {
                view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                onToggle(!enabled)
            })
            .padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f)) {
            MonoText(
                "\u542f\u7528\u957f\u4f11",
                colors.ink,
                if (compact) 13.sp else 14.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(3.dp))
            MonoText(
                if (enabled) {
                    "\u756a\u8304\u5de5\u4f5c\u6cd5:\u5b8c\u6210\u82e5\u5e72\u4e2a\u756a\u8304\u540e,\u8fdb\u884c\u4e00\u6b21\u8f83\u957f\u7684\u4f11\u606f"
                } else {
                    "\u5df2\u5173\u95ed \u00b7 \u6bcf\u6b21\u4f11\u606f\u90fd\u7528\u77ed\u4f11"
                },
                colors.soft,
                if (compact) 10.sp else 11.sp
            )
        }
        // The switch is 58×30 dp when compact and 66×34 dp otherwise; ToggleSwitch scales its knob
        // and track from these sizes.
        ToggleSwitch(
            enabled,
            colors,
            if (compact) 58.dp else 66.dp,
            if (compact) 30.dp else 34.dp
        )
    }
}

/**
 * A full-width tappable card with a security icon and an OPEN label. What the tap opens is decided
 * by the caller's onClick.
 */
@Composable
fun PermissionCenterEntry(colors: ThemeColors, compact: Boolean, onClick: () -> Unit) {
    val shape = RoundedCornerShape(18.dp)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(
                Brush.verticalGradient(
                    listOf(colors.panel.copy(alpha = 0.86f), colors.metalLight.copy(alpha = 0.94f))
                )
            )
            .border(1.dp, colors.ink.copy(alpha = 0.4f), shape)
            .clickable(onClick = onClick)
            .padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(if (compact) 42.dp else 48.dp)
                .clip(CircleShape)
                .background(colors.highlight.copy(alpha = 0.2f)),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                Icons.Filled.Security,
                contentDescription = null,
                modifier = Modifier.size(if (compact) 22.dp else 25.dp),
                tint = colors.ink
            )
        }
        Column(modifier = Modifier.weight(1f)) {
            MonoText(
                "\u6743\u9650\u4e2d\u5fc3",
                colors.ink,
                if (compact) 13.sp else 14.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(3.dp))
            MonoText("\u68c0\u67e5\u6743\u9650", colors.soft, if (compact) 10.sp else 11.sp)
        }
        MonoText("OPEN", colors.accentText, if (compact) 11.sp else 12.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * A section title with a 3 dp accent bar before it, whose height follows the compact flag.
 */
@Composable
fun SectionHeader(title: String, colors: ThemeColors, compact: Boolean) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = 4.dp, top = 6.dp, bottom = 2.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .width(3.dp)
                .height(if (compact) 12.dp else 14.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(colors.accent)
        )
        Spacer(Modifier.width(7.dp))
        MonoText(title, colors.heading, if (compact) 12.sp else 13.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * Launches the save on the caller's scope and returns at once without waiting. It writes the whole
 * config it is given, so each caller builds it as a copy of the current state with one field
 * changed.
 */
fun saveConfig(scope: CoroutineScope, holder: AppStateHolder, config: PomodoroConfig) {
    scope.launch { holder.save(config) }
}

/** Opens the system ringtone picker on the stored sound; the launcher stores the pick. */
fun launchSoundPicker(soundPicker: ManagedActivityResultLauncher<Intent, ActivityResult>, state: PomodoroConfig) {
    val intent = Intent(RingtoneManager.ACTION_RINGTONE_PICKER).apply {
        // The type flags are OR-ed together, so notification, ringtone and alarm sounds all appear
        // in one list.
        putExtra(
            RingtoneManager.EXTRA_RINGTONE_TYPE,
            RingtoneManager.TYPE_NOTIFICATION or RingtoneManager.TYPE_RINGTONE or RingtoneManager.TYPE_ALARM
        )
        // Showing both the silent and the default entries lets the user turn the sound off or
        // return to the default from the picker.
        putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true)
        putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true)
        // Only a non-blank stored URI is handed to the picker as the current selection; a blank
        // one passes none.
        if (state.soundUri.isNotBlank()) {
            putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(state.soundUri))
        }
    }
    soundPicker.launch(intent)
}

/**
 * Plays the stored sound once. A blank soundUri falls back to the default notification sound, and
 * if getRingtone returns null nothing plays.
 */
fun previewSound(context: Context, state: PomodoroConfig) {
    val uri = if (state.soundUri.isNotBlank()) {
        Uri.parse(state.soundUri)
    } else {
        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
    }
    RingtoneManager.getRingtone(context, uri)?.play()
}

// The volume and vibration previews play the alert as the timer will, at the chosen level.
fun previewVolume(context: Context, state: PomodoroConfig) {
    AlertManager.playAlertSound(state.soundVolume, context, state.soundUri)
}

fun previewVibration(context: Context, state: PomodoroConfig) {
    AlertManager.vibrateOnce(context, state.vibrationStrength)
}

/**
 * Opens the system list of battery-optimization exemptions. runCatching swallows any failure to
 * start it, so the tap then simply does nothing.
 */
fun openBatteryOptimizationSettings(context: Context) {
    runCatching {
        context.startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
    }
}

/**
 * A tappable card that shows the current sound name and a preview button. The RetroTextButton
 * inside has its own clickable, so tapping it previews without opening the picker, while taps
 * elsewhere on the card call onPick.
 */
@Composable
fun SoundPickerRow(
    soundName: String,
    colors: ThemeColors,
    compact: Boolean,
    onPick: () -> Unit,
    onPreview: () -> Unit
) {
    val shape = RoundedCornerShape(18.dp)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(colors.paperWarm.copy(alpha = 0.5f))
            .border(1.dp, colors.paperEdge.copy(alpha = 0.38f), shape)
            .clickable(onClick = onPick)
            .padding(horizontal = if (compact) 12.dp else 14.dp, vertical = 11.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f)) {
                MonoText(
                    "\u63d0\u793a\u97f3\u9009\u62e9",
                    colors.heading,
                    if (compact) 12.sp else 13.sp,
                    fontWeight = FontWeight.Bold
                )
                Spacer(Modifier.height(4.dp))
                // The sound name is kept to one line with an ellipsis, so a long ringtone title
                // cannot push the preview button out of the row.
                MonoText(
                    soundName,
                    colors.soft,
                    if (compact) 10.sp else 11.sp,
                    Modifier.fillMaxWidth(),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            RetroTextButton("\u8bd5\u542c", colors, compact, onPreview)
        }
    }
}

/**
 * A three-way segmented control for LIGHT, DARK and SYSTEM, each segment with weight 1f.
 */
@Composable
fun ThemeModeSelector(
    mode: Mode,
    onModeSelected: (Mode) -> Unit,
    colors: ThemeColors,
    compact: Boolean
) {
    val view = LocalView.current
    val shape = RoundedCornerShape(if (compact) 12.dp else 14.dp)
    val options = listOf(
        Mode.LIGHT to "\u65e5\u95f4\u6a21\u5f0f",
        Mode.DARK to "\u9ed1\u6697\u6a21\u5f0f",
        Mode.SYSTEM to "\u8ddf\u968f\u7cfb\u7edf"
    )
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(colors.paperWarm.copy(alpha = 0.5f))
            .border(1.dp, colors.paperEdge.copy(alpha = 0.4f), shape)
            .padding(3.dp),
        horizontalArrangement = Arrangement.spacedBy(3.dp)
    ) {
        // Destructuring each pair gives the mode it selects and its label; list order fixes the
        // left-to-right order of the segments.
        options.forEach { (option, label) ->
            val selected = option == mode
            Box(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(if (compact) 10.dp else 12.dp))
                    .background(if (selected) colors.accent else Color.Transparent)
                    .clickable(onClick = {
                        if (!selected) {
                            // Tapping the segment that is already selected does nothing: no haptic
                            // feedback and no callback, so re-selecting never writes the mode
                            // again.
                            view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                            onModeSelected(option)
                        }
                    })
                    .padding(vertical = if (compact) 9.dp else 11.dp),
                contentAlignment = Alignment.Center
            ) {
                // A selected label is drawn in a fixed colour rather than a theme colour, so it
                // keeps the same contrast against the accent fill in every theme.
                MonoText(
                    label,
                    if (selected) Color(0xFFF7F1E6) else colors.soft,
                    if (compact) 11.sp else 12.sp,
                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                    maxLines = 1
                )
            }
        }
    }
}

/**
 * A fixed usage guide: a heading, then a GuideLine for the principle and one for each numbered
 * step.
 */
@Composable
fun UsageGuideCard(colors: ThemeColors, compact: Boolean) {
    val shape = RoundedCornerShape(if (compact) 16.dp else 18.dp)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(colors.paperWarm.copy(alpha = 0.55f))
            .border(1.dp, colors.paperEdge.copy(alpha = 0.4f), shape)
            .padding(if (compact) 14.dp else 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        MonoText(
            "\u756a\u8304\u5de5\u4f5c\u6cd5 \u00b7 \u600e\u4e48\u7528",
            colors.heading,
            if (compact) 13.sp else 14.sp,
            fontWeight = FontWeight.Bold
        )
        // This entry's index is longer than one character, so GuideLine gives it the 30 dp index
        // column; the numbered steps below use 14 dp.
        GuideLine(
            "\u539f\u7406",
            "\u4e13\u6ce8 25 \u5206\u949f + \u4f11\u606f 5 \u5206\u949f\u4e3a\u4e00\u8f6e;\u6bcf 4 \u8f6e\u540e\u957f\u4f11 15 \u5206\u949f\u3002\u7528\u77ed\u65f6\u4e13\u6ce8\u548c\u5f3a\u5236\u4f11\u606f,\u51cf\u5c11\u75b2\u52b3\u3001\u4fdd\u6301\u9ad8\u6548\u3002",
            colors, compact
        )
        GuideLine(
            "1",
            "\u5728\u8ba1\u65f6\u9875\u70b9\u7ea2\u8272\u6309\u94ae,\u5f00\u59cb\u4e00\u4e2a\u756a\u8304\u3002",
            colors, compact
        )
        GuideLine(
            "2",
            "\u4e13\u6ce8\u65f6\u5c3d\u91cf\u522b\u78b0\u624b\u673a\u2014\u2014App \u4f1a\u8bb0\u5f55\u4f60\u89e3\u9501\u4e86\u51e0\u6b21(\u5206\u5fc3),\u5e2e\u4f60\u770b\u6e05\u81ea\u5df1\u7684\u4e13\u6ce8\u8d28\u91cf\u3002",
            colors, compact
        )
        GuideLine(
            "3",
            "\u65f6\u95f4\u5230\u4f1a\u54cd\u94c3\u63d0\u9192\u5e76\u8fdb\u5165\u4f11\u606f,\u4f11\u606f\u5b8c\u518d\u5f00\u4e0b\u4e00\u4e2a\u3002",
            colors, compact
        )
        GuideLine(
            "4",
            "\u756a\u8304/\u4f11\u606f\u65f6\u957f\u3001\u63d0\u793a\u97f3\u3001\u4e13\u6ce8\u52ff\u6270\u90fd\u80fd\u5728\u4e0a\u9762\u81ea\u5b9a\u4e49\u3002",
            colors, compact
        )
        GuideLine(
            "5",
            "\u9501\u5c4f\u4e5f\u80fd\u770b\u5230\u5b9e\u51b5\u5012\u8ba1\u65f6\u3002",
            colors, compact
        )
    }
}

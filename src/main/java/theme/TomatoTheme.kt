package theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.data.SettingsStore
import app.data.ThemeMode

/**
 * The app theme: the retro palette for the screens through LocalAppColors, and the matching
 * Material scheme for the library widgets. Without an explicit flag it follows the stored mode.
 */
@Composable
fun TomatoTheme(darkTheme: Boolean = storedDarkTheme(), content: @Composable () -> Unit) {
    val colorScheme = if (darkTheme) darkColorScheme() else lightColorScheme()
    CompositionLocalProvider(LocalAppColors provides if (darkTheme) AppColors.DarkColors else AppColors.LightColors) {
        MaterialTheme(colorScheme = colorScheme, content = content)
    }
}

/**
 * Dark when the stored mode says DARK, or says SYSTEM and the system is dark. SYSTEM is assumed
 * until the stored value arrives.
 */
@Composable
private fun storedDarkTheme(): Boolean {
    val context = LocalContext.current
    val store = remember { SettingsStore(context) }
    val mode by store.themeFlow.collectAsStateWithLifecycle(initialValue = ThemeMode.SYSTEM)
    return when (mode) {
        ThemeMode.LIGHT -> false
        ThemeMode.DARK -> true
        ThemeMode.SYSTEM -> isSystemInDarkTheme()
    }
}

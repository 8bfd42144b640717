/*
 * Defines the app's navy-based light and dark Material 3 color schemes and the composable theme
 * that chooses between them from a stored dark-mode preference. GalveRexTheme collects that
 * preference as a flow, holds it in Compose state, recolors the activity's status and navigation
 * bars to match, and wraps content in MaterialTheme with the chosen scheme. galverexTopBarColors
 * reads from whichever scheme is active, so it only yields these colors when called inside
 * GalveRexTheme.
 */
package com.galverex.mobile.ui

import android.app.Activity
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TopAppBarColors
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat
import com.galverex.mobile.prefs.SessionStore

val NavyBlue = Color(0xFF001F54)
val NavyOnWhite = Color.White

/**
 * Fixed status colors outside both schemes, so they stay the same in light and dark mode.
 */
val StatusOnlineColor = Color(0xFF2E7D32)
val StatusOfflineColor = Color(0xFFC62828)

// Dark-mode accent used for primary content on the dark surfaces.
private val LightAccent = Color(0xFF8AB4F8)
/**
 * Serves as the dark background, the lowest dark surface container and, in dark mode, the color of
 * both system bars.
 */
private val DarkNavy = Color(0xFF0B1220)

/**
 * Primary, secondary and tertiary all map to NavyBlue, so every accent role renders the same navy
 * in light mode.
 */
private val GalveRexLightScheme = lightColorScheme(
    primary = NavyBlue,
    onPrimary = NavyOnWhite,
    primaryContainer = Color(0xFFE6EEF7),
    onPrimaryContainer = NavyBlue,
    secondary = NavyBlue,
    onSecondary = NavyOnWhite,
    secondaryContainer = Color(0xFFDCE6F5),
    onSecondaryContainer = NavyBlue,
    tertiary = NavyBlue,
    tertiaryContainer = Color(0xFFE6EEF7),
    onTertiaryContainer = NavyBlue,
    background = NavyOnWhite,
    onBackground = Color(0xFF1C1B1F),
    surface = NavyOnWhite,
    onSurface = Color(0xFF1C1B1F),
    surfaceVariant = Color(0xFFEEF2F7),
    onSurfaceVariant = Color(0xFF44474E),
    outline = Color(0xFFC3CAD6),
    outlineVariant = Color(0xFFDDE3EC),
    surfaceContainer = Color(0xFFF5F8FC),
    surfaceContainerHigh = Color(0xFFF1F5FA),
    surfaceContainerHighest = Color(0xFFEEF2F7),
    surfaceContainerLow = Color(0xFFF8FAFD),
    surfaceContainerLowest = NavyOnWhite,
)

// Dark scheme: navy-toned surfaces with the light accent as primary content.
private val GalveRexDarkScheme = darkColorScheme(
    primary = LightAccent,
    onPrimary = NavyBlue,
    primaryContainer = Color(0xFF16325C),
    onPrimaryContainer = Color(0xFFD6E3FF),
    secondary = LightAccent,
    onSecondary = NavyBlue,
    secondaryContainer = Color(0xFF16325C),
    onSecondaryContainer = Color(0xFFD6E3FF),
    tertiary = LightAccent,
    tertiaryContainer = Color(0xFF16325C),
    onTertiaryContainer = Color(0xFFD6E3FF),
    background = DarkNavy,
    onBackground = Color(0xFFE8EAED),
    surface = Color(0xFF121A28),
    onSurface = Color(0xFFE8EAED),
    surfaceVariant = Color(0xFF1C2740),
    onSurfaceVariant = Color(0xFFC4C7CE),
    outline = Color(0xFF3A465E),
    outlineVariant = Color(0xFF26324A),
    surfaceContainer = Color(0xFF121A28),
    surfaceContainerHigh = Color(0xFF18223A),
    surfaceContainerHighest = Color(0xFF1C2740),
    surfaceContainerLow = Color(0xFF101827),
    surfaceContainerLowest = DarkNavy,
)

@Composable
fun GalveRexTheme(content: @Composable () -> Unit) {
    val context = LocalContext.current
    // Remembered so the store, and the collector keyed on it below, survive recompositions instead
    // of being recreated and restarted each time.
    val store = remember { SessionStore(context) }
    // Defaults to light until the stored preference is first emitted.
    var dark by remember { mutableStateOf(false) }
    LaunchedEffect(store) {
        // Any emission other than true, including null, selects light.
        store.darkMode.collect { dark = it == true }
    }
    val view = LocalView.current
    // Keep the system bars in line with the current theme each time it flips.
    SideEffect {
        // SideEffect runs after every successful recomposition; when the view's context is not
        // directly an Activity, such as a wrapped context, the bars are left unchanged.
        val window = (view.context as? Activity)?.window ?: return@SideEffect
        // The status bar stays navy in both themes.
        window.statusBarColor = if (dark) DarkNavy.toArgb() else NavyBlue.toArgb()
        // Nav bar is white in light mode and dark navy in dark mode.
        window.navigationBarColor = if (dark) DarkNavy.toArgb() else Color.White.toArgb()
        val controller = WindowCompat.getInsetsController(window, view)
        // The navy status bar always takes light icons.
        controller.isAppearanceLightStatusBars = false
        // Dark icons on the white light-mode nav bar, light icons on the dark navy one.
        controller.isAppearanceLightNavigationBars = !dark
    }
    MaterialTheme(
        colorScheme = if (dark) GalveRexDarkScheme else GalveRexLightScheme,
        content = content,
    )
}

/**
 * App-wide top bar colors: surface-colored container with primary-colored
 * navigation icon, title and actions.
 */
@Composable
fun galverexTopBarColors(): TopAppBarColors {
    val container = MaterialTheme.colorScheme.surface
    val content = MaterialTheme.colorScheme.primary
    // The scrolled container reuses surface, so the bar keeps the same color when content scrolls
    // under it.
    return TopAppBarDefaults.topAppBarColors(
        containerColor = container,
        scrolledContainerColor = MaterialTheme.colorScheme.surface,
        navigationIconContentColor = content,
        titleContentColor = content,
        actionIconContentColor = content,
    )
}

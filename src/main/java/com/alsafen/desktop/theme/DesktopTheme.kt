/*
 * Builds the desktop app's color tokens and theme. AlsafenTheme resolves a DesktopThemeMode to
 * dark or light. It provides the matching glass tokens through composition locals, then wraps the
 * content in MaterialTheme with the matching color scheme and a scrollbar style taken from that
 * scheme. Getters such as GlassBorder, textMuted and glassPanelBrush read those locals, so they
 * follow the resolved mode only inside AlsafenTheme; outside it they fall back to the dark
 * defaults. The accent colors are plain constants and stay the same in both modes.
 */
package com.alsafen.desktop.theme

import androidx.compose.foundation.LocalScrollbarStyle
import androidx.compose.foundation.ScrollbarStyle
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Fixed accents shared by both modes; the income, expense and transfer helpers at the end return
 * these same values.
 */
val AccentGreen = Color(0xFF4CAF50)
val AccentRed = Color(0xFFF44336)
val AccentOrange = Color(0xFFFF9800)
val AccentBlue = Color(0xFF64B5F6)

private val DarkGlassSurface = Color(0xFF12141A)
private val DarkGlassPanel = Color(0xFF1C1F28)
private val DarkGlassPanelElevated = Color(0xFF262A36)
private val DarkGlassBorder = Color(0x33FFFFFF)
private val DarkTextMuted = Color(0xFF9AA0AE)

// Light mode variants
private val LightGlassSurface = Color(0xFFDCDCDC)
private val LightGlassPanel = Color(0xFFFFFFFF)
private val LightGlassPanelElevated = Color(0xFFF0F0F0)
private val LightGlassBorder = Color(0x33000000)
private val LightTextMuted = Color(0xFF5F6368)

/**
 * These public aliases always hold the dark values whatever the mode; mode-aware code reads
 * LocalGlassPanel or LocalGlassPanelElevated instead.
 */
val GlassSurface = DarkGlassSurface
val GlassPanel = DarkGlassPanel
val GlassPanelElevated = DarkGlassPanelElevated

/**
 * Defaults are the dark tokens, so composables outside AlsafenTheme render as dark mode.
 */
val LocalIsDarkTheme = compositionLocalOf { true }
/**
 * Each local is overwritten by AlsafenTheme with the dark or light variant, so reads inside the
 * theme follow the resolved mode.
 */
val LocalGlassPanel = compositionLocalOf { DarkGlassPanel }
val LocalGlassPanelElevated = compositionLocalOf { DarkGlassPanelElevated }
val LocalGlassBorder = compositionLocalOf { DarkGlassBorder }
val LocalTextMuted = compositionLocalOf { DarkTextMuted }

/**
 * Being a composable getter, it can only be read during composition, and it returns whatever the
 * nearest LocalGlassBorder provider supplied.
 */
val GlassBorder @Composable @ReadOnlyComposable get() = LocalGlassBorder.current
val TextMuted @Composable @ReadOnlyComposable get() = LocalTextMuted.current

// Lower-case names the screens use. The accents are plain values, so they also work outside composition.
@get:JvmName("accentGreenColor")
val accentGreen = AccentGreen
/**
 * On the JVM the getters of accentGreen and AccentGreen would both be named getAccentGreen, so
 * these JvmName overrides keep the signatures from clashing; glassBorder and textMuted need the
 * same treatment.
 */
@get:JvmName("accentRedColor")
val accentRed = AccentRed
@get:JvmName("accentOrangeColor")
val accentOrange = AccentOrange
val glassBorder @Composable @ReadOnlyComposable @JvmName("glassBorderColor") get() = LocalGlassBorder.current
val textMuted @Composable @ReadOnlyComposable @JvmName("textMutedColor") get() = LocalTextMuted.current
/**
 * Follows the active scheme's onSurface, which is 0xFFE8EAED in dark mode and 0xFF1C1C1E in light
 * mode.
 */
val textPrimary @Composable @ReadOnlyComposable get() = MaterialTheme.colorScheme.onSurface

/**
 * Maps the dark glass tokens onto Material roles, so Material components pick up the same panel,
 * border and muted-text colors as the locals.
 */
fun alsafenDarkColors() = darkColorScheme(
    primary = AccentGreen,
    onPrimary = Color.White,
    secondary = AccentBlue,
    background = DarkGlassSurface,
    onBackground = Color(0xFFE8EAED),
    surface = DarkGlassPanel,
    onSurface = Color(0xFFE8EAED),
    surfaceVariant = DarkGlassPanelElevated,
    onSurfaceVariant = DarkTextMuted,
    error = AccentRed,
    outline = DarkGlassBorder,
)

/**
 * The light scheme uses darker greens and red for primary, secondary and error rather than the
 * accent constants.
 */
fun alsafenLightColors() = lightColorScheme(
    primary = Color(0xFF1B5E20),
    onPrimary = Color.White,
    secondary = Color(0xFF2E7D32),
    background = LightGlassSurface,
    onBackground = Color(0xFF1C1C1E),
    surface = LightGlassPanel,
    onSurface = Color(0xFF1C1C1E),
    surfaceVariant = LightGlassPanelElevated,
    onSurfaceVariant = LightTextMuted,
    error = Color(0xFFB71C1C),
    outline = LightGlassBorder,
)

@Composable
fun AlsafenTheme(mode: DesktopThemeMode, content: @Composable () -> Unit) {
    // SYSTEM follows the OS setting as read during composition, while DARK and LIGHT ignore it.
    val isDark = when (mode) {
        DesktopThemeMode.SYSTEM -> isSystemInDarkTheme()
        DesktopThemeMode.DARK -> true
        DesktopThemeMode.LIGHT -> false
    }
    
    // Provide glass tokens matching the resolved theme
    CompositionLocalProvider(
        LocalIsDarkTheme provides isDark,
        LocalGlassPanel provides if (isDark) DarkGlassPanel else LightGlassPanel,
        LocalGlassPanelElevated provides if (isDark) DarkGlassPanelElevated else LightGlassPanelElevated,
        LocalGlassBorder provides if (isDark) DarkGlassBorder else LightGlassBorder,
        LocalTextMuted provides if (isDark) DarkTextMuted else LightTextMuted
    ) {
        // MaterialTheme sits inside the token provider, so the content sees both the locals and
        // the resolved color scheme.
        MaterialTheme(
            colorScheme = if (isDark) alsafenDarkColors() else alsafenLightColors(),
        ) {
            // This provider must sit inside MaterialTheme, because glassScrollbarStyle reads
            // MaterialTheme.colorScheme. Outside it, the scrollbar would take its color from
            // whatever scheme encloses AlsafenTheme.
            CompositionLocalProvider(
                LocalScrollbarStyle provides glassScrollbarStyle(),
                content = content,
            )
        }
    }
}

/**
 * Three-stop vertical gradient for glass panels. In dark mode the top stop is
 * white at [topAlpha], the middle stop (at [midPercent] of the height, clamped
 * to 5..95) is white at [midAlpha] and the bottom stop is black at [bottomAlpha].
 * Light mode uses fixed near-opaque white stops fading to a light grey.
 */
@Composable
fun glassPanelBrush(
    midPercent: Int = 45,
    topAlpha: Float = 0.10f,
    midAlpha: Float = 0.04f,
    bottomAlpha: Float = 0.20f,
): Brush {
    val isDark = LocalIsDarkTheme.current
    // For example, 45 gives 0.45, 0 clamps to 0.05 and 120 clamps to 0.95, so the middle stop
    // always stays strictly between the 0f and 1f stops.
    val mid = midPercent.coerceIn(5, 95) / 100f
    return if (isDark) {
        Brush.verticalGradient(
            0f to Color.White.copy(alpha = topAlpha),
            mid to Color.White.copy(alpha = midAlpha),
            1f to Color.Black.copy(alpha = bottomAlpha),
        )
    } else {
        // In light mode only midPercent has any effect; the three alpha parameters are ignored.
        Brush.verticalGradient(
            0f to Color.White.copy(alpha = 0.95f),
            mid to Color.White.copy(alpha = 0.88f),
            1f to Color(0xFFE8E8E8).copy(alpha = 0.92f),
        )
    }
}

/**
 * Glass scrollbar style derived from the current `onSurface` color, with a
 * brighter thumb while hovered.
 */
@Composable
fun glassScrollbarStyle(): ScrollbarStyle {
    // Because base is onSurface, the thumb is light on dark panels and dark on light ones: 30%
    // alpha at rest and 60% while hovered, with the change taking 300 ms.
    val base = MaterialTheme.colorScheme.onSurface
    return ScrollbarStyle(
        minimalHeight = 24.dp,
        thickness = 8.dp,
        shape = RoundedCornerShape(4.dp),
        hoverDurationMillis = 300,
        unhoverColor = base.copy(alpha = 0.30f),
        hoverColor = base.copy(alpha = 0.60f),
    )
}

/**
 * These are composable but return the fixed accents regardless of mode.
 */
@Composable
fun incomeColor(): Color = AccentGreen

@Composable
fun expenseColor(): Color = AccentRed

@Composable
fun transferColor(): Color = AccentBlue

/*
 * Renders a window's body and ties a window listener to that window's lifetime. It holds shared
 * Compose state and hands the same screen and locked-session objects to both the listener and the
 * main screen content, so writes from either side are seen by the other.
 */
package com.alsafen.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.FrameWindowScope
import com.alsafen.desktop.theme.DesktopThemeMode
import com.alsafen.desktop.theme.AlsafenTheme

/**
 * Compose [Window] body: attaches the AWT [java.awt.event.WindowListener] and applies [AlsafenTheme].
 */
internal class AppWindowContent(
    private val screenLatest: State<AppScreen>,
    private val lockedSession: MutableState<LedgerSession?>,
    private val screen: MutableState<AppScreen>,
    private val themeMode: MutableState<DesktopThemeMode>,
    private val publicKey: String,
    private val thisApplication: ApplicationScope,
    private val exitAfterUnlock: MutableState<Boolean>,
    private val exitRequestTick: MutableState<Int>,
    private val langTick: MutableState<Int>,
) {
    @Composable
    operator fun invoke(thisWindow: FrameWindowScope) {
        val window = thisWindow.window
        // Keyed on the window, so each window instance gets exactly one listener, and a new window
        // replaces the old registration.
        DisposableEffect(window) {
            val listener =
                PinGateWindowListener(
                    screenLatest,
                    lockedSession,
                    screen,
                )
            thisWindow.window.addWindowListener(listener)
            // Removing the listener on dispose stops it from outliving this composition.
            onDispose { thisWindow.window.removeWindowListener(listener) }
        }
        // Reading the theme mode value here makes the content recompose and re-theme whenever the
        // mode changes.
        AlsafenTheme(themeMode.value) {
            MainScreenContent(
                publicKey = publicKey,
                applicationScope = thisApplication,
                screenState = screen,
                lockedSessionState = lockedSession,
                exitAfterUnlockState = exitAfterUnlock,
                exitRequestTickState = exitRequestTick,
                langTickState = langTick,
                themeModeState = themeMode,
            ).Content()
        }
    }
}

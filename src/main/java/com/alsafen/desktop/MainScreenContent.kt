/*
 * Picks the top-level screen from shared mutable states, switching between the PIN gate,
 * onboarding and the main shell according to screenState. The callbacks passed to each screen only
 * write these states, so navigation happens through recomposition. Unlocking moves the parked
 * session out of lockedSessionState, and a deferred exit is replayed by bumping the tick handed to
 * MainShell as externalExitRequestTick. A language tick keys the shell subtree so that it is
 * rebuilt on each change.
 */
package com.alsafen.desktop

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.ApplicationScope
import com.alsafen.desktop.theme.DesktopThemeMode
import com.alsafen.desktop.ui.DesktopUiPrefs
import com.alsafen.desktop.ui.PinUnlockScreen

/**
 * Owns no state of its own; every holder is supplied by the caller and is only read or written
 * here.
 */
internal class MainScreenContent(
    private val publicKey: String,
    private val applicationScope: ApplicationScope,
    private val screenState: MutableState<AppScreen>,
    private val lockedSessionState: MutableState<LedgerSession?>,
    private val exitAfterUnlockState: MutableState<Boolean>,
    private val exitRequestTickState: MutableState<Int>,
    private val langTickState: MutableState<Int>,
    private val themeModeState: MutableState<DesktopThemeMode>,
) {
    @Composable
    fun Content() {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = MaterialTheme.colorScheme.background,
        ) {
            val state = screenState.value
            when (state) {
                AppScreen.PinGate -> {
                    // Remembered without keys. The lambda is created once and reads the states
                    // only when invoked, so it always sees their current values.
                    PinUnlockScreen(onUnlocked = remember {
                        {
                            val pending = lockedSessionState.value
                            // The parked session is cleared before navigating, so it is consumed
                            // exactly once. With nothing parked, the user is sent to onboarding.
                            lockedSessionState.value = null
                            screenState.value = if (pending != null) {
                                AppScreen.Main(pending)
                            } else {
                                AppScreen.Onboarding
                            }
                            // An exit requested while locked is replayed once the session is restored.
                            if (exitAfterUnlockState.value && pending != null) {
                                exitAfterUnlockState.value = false
                                // Only the change matters, for example from 3 to 4. MainShell
                                // receives the new value through exitTick below.
                                exitRequestTickState.value += 1
                            }
                        }
                    })
                }
                AppScreen.Onboarding -> {
                    OnboardingScreen(
                        publicKey = publicKey,
                        onSessionCreated = remember {
                            { session: LedgerSession ->
                                screenState.value = AppScreen.Main(session)
                            }
                        }
                    )
                }
                is AppScreen.Main -> {
                    // Reading the tick here subscribes this branch to language changes.
                    val langTick = langTickState.value
                    // Rebuild the shell whenever the language changes.
                    key(langTick) {
                        val session = state.session
                        // Read inside the key block, so an increment from the unlock path
                        // recomposes MainShell with the new tick.
                        val exitTick = exitRequestTickState.value
                        MainShell(
                            session = session,
                            publicKey = publicKey,
                            onSessionChanged = remember {
                                { updated: LedgerSession ->
                                    screenState.value = AppScreen.Main(updated)
                                }
                            },
                            onBackToOnboarding = remember(state) {
                                {
                                    // Remembered with state as its key because it captures
                                    // state.session. Without the key, it would keep saving the
                                    // first session after later updates.
                                    saveLocallyOnExit(state.session)
                                    screenState.value = AppScreen.Onboarding
                                }
                            },
                            themeMode = themeModeState.value,
                            onThemeChanged = remember {
                                { mode: DesktopThemeMode ->
                                    DesktopUiPrefs.setThemeMode(mode)
                                    // Writing the state after DesktopUiPrefs makes the new mode
                                    // reach MainShell on the next recomposition.
                                    themeModeState.value = mode
                                }
                            },
                            onLanguageChanged = remember { { langTickState.value += 1 } },
                            externalExitRequestTick = exitTick,
                            onExit = remember(applicationScope) { { applicationScope.exitApplication() } }
                        )
                    }
                }
            }
        }
    }
}

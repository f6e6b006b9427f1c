/*
 * Builds the single main window and decides what closing it does, based on the current screen. The
 * current screen, a session kept while PIN-locked, the theme, a language tick, an exit-request
 * counter and an exit-after-unlock flag are created once here and handed to AppWindowContent,
 * which reads and changes the same state objects. A LaunchedEffect keyed on the unlocked session's
 * pass runs watchPassHeartbeat with these states. The close handler saves locally, then exits,
 * signals the content to prompt, or shows a dialog when locked with unsynced edits.
 */
package com.alsafen.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.rememberWindowState
import com.alsafen.desktop.cloud.CloudPrefsStore
import com.alsafen.desktop.cloud.DesktopStartupSync
import com.alsafen.desktop.platform.DesktopPaths
import com.alsafen.desktop.ui.DesktopPinStore
import com.alsafen.desktop.ui.DesktopStrings
import com.alsafen.desktop.ui.DesktopUiPrefs
import javax.swing.JOptionPane

/**
 * Exiting calls exitApplication on the passed application, not on the receiver.
 */
@Composable
internal fun ApplicationScope.MainApplicationContent(application: ApplicationScope) {
    // Apply the persisted UI language before any composable body reads strings.
    DesktopStrings.applyLocale()
    // Loaded once and kept across recompositions; it is not read again.
    val publicKey: String = remember { loadDesktopPassPublicKey() }
    // Starts at PinGate when a PIN is enabled, otherwise at Onboarding; later changes come from
    // the code that receives this state.
    val maybeUnlocked = remember {
        mutableStateOf(startScreen())
    }
    // A non-null value means a session is held behind the PIN gate; null makes a close from any
    // non-Main screen exit at once.
    val pendingSession = remember { mutableStateOf<LedgerSession?>(null) }
    val themeMode = remember { mutableStateOf(DesktopUiPrefs.themeMode()) }
    // Bumped on a UI-language switch; handed to the window content so it recomposes.
    val langTick = remember { mutableStateOf(0) }
    // The close lambda reads screenState.value, so it sees the current screen and not the one from
    // the first composition.
    val screenState = rememberUpdatedState(maybeUnlocked.value)
    // This is a counter, not a flag: each blocked close increments it, so a repeated request still
    // shows as a new value.
    val exitRequest = remember { mutableStateOf(0) }
    // Set on the first close while locked, then passed as alreadyAsked to the next
    // lockedExitShouldWait call.
    val exitAfterUnlock = remember { mutableStateOf(false) }

    // Restarted whenever the pass of the unlocked session changes.
    val heartbeatPass = (maybeUnlocked.value as? AppScreen.Main)?.session?.pass
    // Leaving Main makes both keys null, and a new pass changes them; either case cancels the
    // running coroutine and starts a new one.
    LaunchedEffect(heartbeatPass?.phoneDeviceId, heartbeatPass?.issuedAtMs) {
        watchPassHeartbeat(
            heartbeatPass = heartbeatPass,
            screenLatest = screenState,
            lockedSession = pendingSession,
            screen = maybeUnlocked,
        )
    }

    Window(
        onCloseRequest = {
            val current = screenState.value
            val locked = pendingSession.value
            // Cloud configured + unsynced edits → always give a choice.
            if (current is AppScreen.Main) {
                // A session without cloud settings counts as not configured.
                val cloudOk = current.session.cloud?.let { CloudPrefsStore.isCloudConfigured(it) } ?: false
                // When this returns true, the window stays open and the prompt is left to the
                // content through exitRequest.
                if (DesktopStartupSync.exitNeedsPrompt(
                        cloudConfigured = cloudOk,
                        dirty = current.session.dirty,
                        localEditMillis = CloudPrefsStore.localEditMillis(),
                        lastSyncMillis = CloudPrefsStore.lastSyncMillis(),
                    )
                ) {
                    exitRequest.value += 1
                    return@Window
                }
            }
            if (current is AppScreen.Main) {
                // No unsynced changes (or no cloud) → exit without a prompt.
                saveLocallyOnExit(current.session)
                // The local save runs before exit, so the session is written even when nothing is
                // uploaded.
                application.exitApplication()
            } else if (locked != null) {
                // PIN-locked with a cached session.
                saveLocallyOnExit(locked)
                val cloudOk = locked.cloud?.let { CloudPrefsStore.isCloudConfigured(it) } ?: false
                // The locked session was already saved locally above, whatever this returns.
                val await = DesktopStartupSync.lockedExitShouldWait(
                    cloudConfigured = cloudOk,
                    dirty = locked.dirty,
                    localEditMillis = CloudPrefsStore.localEditMillis(),
                    lastSyncMillis = CloudPrefsStore.lastSyncMillis(),
                    alreadyAsked = exitAfterUnlock.value,
                )
                if (await) {
                    // First close while locked with unsynced edits: offer exit
                    // after unlock; the second click exits immediately.
                    exitAfterUnlock.value = true
                    // The modal dialog has no parent window, and the window stays open after it
                    // closes.
                    JOptionPane.showMessageDialog(
                        null,
                        tr(
                            "Есть невыгруженные правки (локальная копия сохранена).\nВведите PIN — предложим выгрузить в облако.\nПовторное закрытие — выход без выгрузки.",
                            "Edits not uploaded (local copy saved).\nEnter the PIN to upload to the cloud.\nClose again to exit without upload.",
                        ),
                        "Alsafen",
                        JOptionPane.INFORMATION_MESSAGE,
                    )
                } else {
                    application.exitApplication()
                }
            } else {
                // Nothing to lose (onboarding, or locked with no session) — just exit.
                application.exitApplication()
            }
               },
        state = rememberWindowState(width = 1180.dp, height = 820.dp),
        title = "Alsafen Desktop" + if (DesktopPaths.layout.portable) " (portable)" else if (DesktopPaths.layout.fallbackFromPortable) DesktopStrings.t(" — папка программы недоступна для записи, данные в профиле", " — app folder not writable, data in user profile") else "",
        icon = painterResource("alsafen.png"),
        onPreviewKeyEvent = escapeClosesReports,
    ) {
              // AppWindowContent returns a function, which is applied here to the window scope
              // with (this).
              AppWindowContent(
            screenLatest = screenState,
            lockedSession = pendingSession,
            screen = maybeUnlocked,
            themeMode = themeMode,
            publicKey = publicKey,
                  thisApplication = application,
                  exitAfterUnlock = exitAfterUnlock,
                  exitRequestTick = exitRequest,
                  langTick = langTick,
        )(this)
           }
}

/** With a PIN enabled, the app starts at the gate. */
internal fun startScreen(): AppScreen = if (DesktopPinStore.isEnabled()) AppScreen.PinGate else AppScreen.Onboarding

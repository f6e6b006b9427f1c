package com.alsafen.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.alsafen.desktop.ledger.DesktopHeartbeat
import com.alsafen.desktop.sync.HeartbeatAction
import com.alsafen.desktop.sync.PassRevocationPolicy
import com.alsafen.desktop.sync.PassRevocationStore
import com.alsafen.desktoppass.DesktopPass

import javax.swing.JOptionPane

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** Re-checks the Pro session pass against the server on a schedule. Once a
 *  heartbeat revokes it, the pass is marked revoked; if the open session still
 *  uses this exact pass (issuedAtMs match), it is saved locally, the app goes
 *  back to onboarding and a warning is shown once. A no-op without a pass.
 *  Heartbeats and store updates run off the EDT. */
internal suspend fun watchPassHeartbeat(
    heartbeatPass: DesktopPass?,
    screenLatest: State<AppScreen>,
    lockedSession: MutableState<LedgerSession?>,
    screen: MutableState<AppScreen>,
) {
    // A no-op without a pass: no heartbeat is sent and nothing is watched.
    heartbeatPass ?: return
    // Exits only on a REVOKE action; otherwise it runs until the coroutine is cancelled.
    while (true) {
        val hb = withContext(Dispatchers.IO) { DesktopHeartbeat.check(heartbeatPass.toJsonString()) }
        val store = PassRevocationStore.default
        if (PassRevocationPolicy.onHeartbeat(hb.status) == HeartbeatAction.REVOKE) {
            withContext(Dispatchers.IO) { store.markRevoked(heartbeatPass) }
            break
        }
        // Only an explicit "active" status calls clearIfOlder.
        if (hb.status == "active") withContext(Dispatchers.IO) { store.clearIfOlder(heartbeatPass) }
        delay(PassRevocationPolicy.nextDelayMs(hb.status))
    }
    // This is read after revocation, so it is the current screen, not the one at launch.
    val current = screenLatest.value
    // A newer pass may have replaced the session since this watcher started. Only a session with
    // the same issuedAtMs is ended.
    if (current is AppScreen.Main && current.session.pass.issuedAtMs == heartbeatPass.issuedAtMs) {
        // Saved before the session is dropped, so unsynced data survives the switch to onboarding.
        saveLocallyOnExit(current.session)
        // Leaves no locked copy of the revoked session.
        lockedSession.value = null
        screen.value = AppScreen.Onboarding
        JOptionPane.showMessageDialog(
            null,
            tr(
                "Pro на ПК отключён: ключ Pro перенесён на другое устройство или отозван.\n" +
                    "Локальная копия сохранена. Активируйте ключ на телефоне и синхронизируйте.",
                en = "Pro on the PC is off: the Pro key was moved to another device or revoked.\n" +
                    "A local copy was saved. Activate the key on the phone and sync.",
            ),
            "Alsafen",
            JOptionPane.WARNING_MESSAGE,
        )
    }
}

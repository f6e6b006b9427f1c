/*
 * Locks the open ledger session behind the PIN gate when the window is minimized, by keeping the
 * session and switching the screen; a disabled PIN or any screen other than Main leaves both
 * states unchanged.
 */
package com.alsafen.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.alsafen.desktop.ui.DesktopPinStore

import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent

class PinGateWindowListener internal constructor(
    private val screenLatest: State<AppScreen>,
    private val lockedSession: MutableState<LedgerSession?>,
    private val screen: MutableState<AppScreen>,
) : WindowAdapter() {
    /** Minimizing locks the open session behind the PIN gate if a PIN is enabled. */
    override fun windowIconified(e: WindowEvent?) {
        if (!DesktopPinStore.isEnabled()) return
        val s = screenLatest.value
        if (s is AppScreen.Main) {
            // The session is kept here because the screen switch below leaves Main, which held the
            // only reference to it.
            lockedSession.value = s.session
            screen.value = AppScreen.PinGate
        }
    }
}

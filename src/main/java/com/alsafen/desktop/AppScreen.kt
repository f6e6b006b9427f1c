/*
 * Three screens; only Main carries an open LedgerSession.
 */
package com.alsafen.desktop

internal sealed class AppScreen {
    data object PinGate : AppScreen()
    data object Onboarding : AppScreen()
    data class Main(val session: LedgerSession) : AppScreen()
}

/*
 * Binds a change callback and session into a function of one string that calls
 * MainShell.setStatus.
 */
package com.alsafen.desktop

/** `(line) -> MainShell.setStatus(onSessionChange, session, line)` */
internal class SetStatusRef(
    private val onSessionChange: (LedgerSession) -> Unit,
    private val session: LedgerSession,
) : (String) -> Unit {
    /**
     * Uses the session captured at construction.
     */
    override fun invoke(status: String) {
        MainShell.setStatus(onSessionChange, session, status)
    }
}

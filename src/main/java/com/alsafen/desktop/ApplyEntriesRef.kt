/*
 * Binds a session and change callback into a function value that forwards each call to
 * MainShell.applyEntries.
 */
package com.alsafen.desktop

/** `(entries, json, message) -> MainShell.applyEntries(session, onSessionChange, entries, json, message)` */
internal class ApplyEntriesRef(
    private val session: LedgerSession,
    private val onSessionChange: (LedgerSession) -> Unit,
) : (Map<String, ByteArray>, String, String) -> Unit {
    /**
     * Passes the session fixed at construction, so a newer session needs a new instance.
     */
    override fun invoke(entries: Map<String, ByteArray>, json: String, message: String) {
        MainShell.applyEntries(session, onSessionChange, entries, json, message)
    }
}

/*
 * Holds a session and change callback as a three-argument function value that calls
 * MainShell.applyEntries.
 */
package com.alsafen.desktop

/** `(entries, json, message) -> MainShell.applyEntries(session, onSessionChange, entries, json, message)` */
internal class ApplyEntriesRef2(
    private val session: LedgerSession,
    private val onSessionChange: (LedgerSession) -> Unit,
) : (Map<String, ByteArray>, String, String) -> Unit {
    /**
     * The session stays the one given at construction and is never refreshed here.
     */
    override fun invoke(entries: Map<String, ByteArray>, json: String, message: String) {
        MainShell.applyEntries(session, onSessionChange, entries, json, message)
    }
}

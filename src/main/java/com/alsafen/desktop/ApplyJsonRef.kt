/*
 * Binds a change callback and session into a two-argument function value that calls
 * MainShell.applyJson.
 */
package com.alsafen.desktop

/** `(json, message) -> MainShell.applyJson(onSessionChange, session, json, message)` */
internal class ApplyJsonRef(
    private val onSessionChange: (LedgerSession) -> Unit,
    private val session: LedgerSession,
) : (String, String) -> Unit {
    /**
     * The callback goes before the session here, unlike applyEntries.
     */
    override fun invoke(json: String, message: String) {
        MainShell.applyJson(onSessionChange, session, json, message)
    }
}

/*
 * Holds a change callback and session as a two-argument function value that forwards to
 * MainShell.applyJson.
 */
package com.alsafen.desktop

/** `(json, message) -> MainShell.applyJson(onSessionChange, session, json, message)` */
internal class ApplyJsonRef2(
    private val onSessionChange: (LedgerSession) -> Unit,
    private val session: LedgerSession,
) : (String, String) -> Unit {
    /**
     * Uses the session captured at construction, with the callback first.
     */
    override fun invoke(json: String, message: String) {
        MainShell.applyJson(onSessionChange, session, json, message)
    }
}

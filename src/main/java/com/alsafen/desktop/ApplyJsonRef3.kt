/*
 * Binds a change callback and session into a function value of json and message for
 * MainShell.applyJson.
 */
package com.alsafen.desktop

/** `(json, message) -> MainShell.applyJson(onSessionChange, session, json, message)` */
internal class ApplyJsonRef3(
    private val onSessionChange: (LedgerSession) -> Unit,
    private val session: LedgerSession,
) : (String, String) -> Unit {
    /**
     * Each call reuses the same captured session rather than a current one.
     */
    override fun invoke(json: String, message: String) {
        MainShell.applyJson(onSessionChange, session, json, message)
    }
}

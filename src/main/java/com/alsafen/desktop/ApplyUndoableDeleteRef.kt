/*
 * Binds a session, a change callback and four Compose state holders into a two-argument function
 * value; each call forwards them unchanged, in constructor order, to
 * MainShell.applyUndoableDelete.
 */
package com.alsafen.desktop

import androidx.compose.runtime.MutableState

/** `(json, message) -> MainShell.applyUndoableDelete(...)` */
internal class ApplyUndoableDeleteRef(
    private val session: LedgerSession,
    private val undoJson: MutableState<String?>,
    private val undoEntries: MutableState<Map<String, ByteArray>?>,
    private val undoMessage: MutableState<String?>,
    private val undoBannerId: MutableState<Long>,
    private val onSessionChange: (LedgerSession) -> Unit,
) : (String, String) -> Unit {
    override fun invoke(json: String, message: String) {
        // The holders are shared by reference with their creator, so any values MainShell writes
        // into them are seen there.
        MainShell.applyUndoableDelete(
            session,
            undoJson,
            undoEntries,
            undoMessage,
            undoBannerId,
            onSessionChange,
            json,
            message,
        )
    }
}

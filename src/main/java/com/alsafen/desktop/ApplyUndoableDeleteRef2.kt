/*
 * Holds a session, a change callback and four Compose state holders as a function of json and
 * message; every call hands all of them to MainShell.applyUndoableDelete.
 */
package com.alsafen.desktop

import androidx.compose.runtime.MutableState

/** `(json, message) -> MainShell.applyUndoableDelete(...)` */
internal class ApplyUndoableDeleteRef2(
    private val session: LedgerSession,
    private val undoJson: MutableState<String?>,
    private val undoEntries: MutableState<Map<String, ByteArray>?>,
    private val undoMessage: MutableState<String?>,
    private val undoBannerId: MutableState<Long>,
    private val onSessionChange: (LedgerSession) -> Unit,
) : (String, String) -> Unit {
    override fun invoke(json: String, message: String) {
        // The state holders are the caller's own objects, so writes MainShell makes into them are
        // visible to that caller.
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

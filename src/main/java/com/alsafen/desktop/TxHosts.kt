package com.alsafen.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.alsafen.desktop.ledger.DesktopAttachmentPaths
import com.alsafen.desktop.ui.DesktopStrings
import com.alsafen.desktop.ui.TxEditorDialog
import com.alsafen.desktop.ui.TxEditorState
import com.alsafen.desktop.ui.applyTo

/** The transaction editor for a host: saves through applyTo; a failure is thrown back to the dialog. */
@Composable
internal fun TxEditorHost(
    editor: MutableState<TxEditorState?>,
    session: LedgerSession,
    applyJson: (String, String) -> Unit,
    applyEntries: (Map<String, ByteArray>, String, String) -> Unit,
) {
    val state = editor.value ?: return
    TxEditorDialog(
        state = state,
        snapshot = session.snapshot,
        onDismiss = { editor.value = null },
        onSave = { next, closeAfter ->
            val json = next.applyTo(session.backupJson)
            // The files of attachments the save left unreferenced leave the archive with it.
            val lost = DesktopAttachmentPaths.pathsLostBetween(session.backupJson, json)
            if (lost.isEmpty()) applyJson(json, DesktopStrings.savedToast())
            else applyEntries(DesktopAttachmentPaths.pruneUnreferenced(json, session.bundle.otherEntries, lost), json, DesktopStrings.savedToast())
            if (closeAfter) editor.value = null
        },
        backupJson = session.backupJson,
        onApplyJson = applyJson,
        otherEntries = session.bundle.otherEntries,
        onApplyEntries = applyEntries,
    )
}

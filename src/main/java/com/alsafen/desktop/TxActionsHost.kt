/*
 * Shows the transaction actions for whatever target is stored in txContextMenu, and nothing when
 * that state is null. Dismissing clears the target, and Edit also clears it while it fills editor
 * with an edit state built from the snapshot's active accounts. The snapshot is read once per
 * composition and is shared by the host and the Edit callback.
 */
package com.alsafen.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.alsafen.desktop.ledger.DesktopAccount
import com.alsafen.desktop.ui.RefsSection
import com.alsafen.desktop.ui.TransactionActionsHost
import com.alsafen.desktop.ui.TxContextTarget
import com.alsafen.desktop.ui.TxEditorState

/** The right-click actions of a journal row (or its split group) for a host; Edit hands the row to [editor]. */
@Composable
internal fun TxActionsHost(
    txContextMenu: MutableState<TxContextTarget?>,
    session: LedgerSession,
    applyJson: (String, String) -> Unit,
    applyEntries: (Map<String, ByteArray>, String, String) -> Unit,
    onApplyDelete: (String, String) -> Unit,
    editor: MutableState<TxEditorState?>,
    onGoToAccount: (DesktopAccount, Long) -> Unit,
    onGoToHomeDate: (Long) -> Unit,
    onGoToReference: ((RefsSection, Long) -> Unit)? = null,
) {
    // With no target, nothing is emitted, so setting txContextMenu to null is what closes these
    // actions.
    val target = txContextMenu.value ?: return
    val snapshot = session.snapshot
    TransactionActionsHost(
        transaction = target.tx,
        snapshot = snapshot,
        backupJson = session.backupJson,
        onDismiss = { txContextMenu.value = null },
        onApplyJson = applyJson,
        onEdit = { tx -> txContextMenu.value = null; editor.value = TxEditorState.edit(tx, snapshot.activeAccounts, snapshot) },
        onApplyDelete = onApplyDelete,
        otherEntries = session.bundle.otherEntries,
        onApplyEntries = applyEntries,
        onGoToAccount = onGoToAccount,
        onGoToHomeDate = onGoToHomeDate,
        onGoToReference = onGoToReference,
        wholeSplitGroup = target.wholeSplitGroup,
    )
}

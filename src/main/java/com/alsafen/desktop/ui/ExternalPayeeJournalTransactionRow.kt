/*
 * Adapts the shared TransactionRow to a composable function type, so an instance can be passed
 * wherever a row taking a transaction, selection flags, a toggle callback and a running balance is
 * expected. Clicks go through the shared txEditor state and context clicks through txMenu.
 */
package com.alsafen.desktop.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.alsafen.desktop.TransactionRow
import com.alsafen.desktop.ledger.DesktopTransaction
import com.alsafen.desktop.ledger.LedgerSnapshot

/** Строка операции в журнале внешнего плательщика. */
internal class ExternalPayeeJournalTransactionRow(
    private val snapshot: LedgerSnapshot,
    private val txEditor: MutableState<TxEditorState?>,
    private val txMenu: MutableState<DesktopTransaction?>,
) : @Composable (DesktopTransaction, Boolean, Boolean, () -> Unit, Boolean, Double?) -> Unit {
    @Composable
    override fun invoke(
        tx: DesktopTransaction,
        inSel: Boolean,
        selected: Boolean,
        onToggle: () -> Unit,
        flag: Boolean,
        runningBalance: Double?,
    ) {
        // In selection mode a click only calls onToggle. Otherwise it opens TxEditorState.edit,
        // built from the snapshot's active accounts. A context click stores this transaction in
        // txMenu, and the external payee tag is always hidden.
        TransactionRow(
            tx = tx,
            snapshot = snapshot,
            onClick = { if (inSel) onToggle() else txEditor.value = TxEditorState.edit(tx, snapshot.activeAccounts, snapshot) },
            onContextMenu = { txMenu.value = tx },
            showExternalPayeeTag = false,
            selectionMode = inSel,
            selected = selected,
            onToggleSelected = { onToggle() },
            runningBalance = runningBalance,
        )
    }
}

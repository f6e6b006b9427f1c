/*
 * Wraps TransactionRow as a composable function so a list can render each transaction with
 * selection, editing and the context menu tied to shared state. A click either toggles selection
 * or opens the editor. A context-menu gesture stores the transaction in the shared menu state.
 */
package com.alsafen.desktop.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.alsafen.desktop.TransactionRow
import com.alsafen.desktop.ledger.DesktopTransaction
import com.alsafen.desktop.ledger.LedgerSnapshot

internal class DebtPayeeTransactionRow(
    private val snapshot: LedgerSnapshot,
    private val txEditor: MutableState<TxEditorState?>,
    private val txMenu: MutableState<DesktopTransaction?>,
) : @Composable (DesktopTransaction, Boolean, Boolean, () -> Unit, Boolean, Double?) -> Unit {
    /**
     * The selected argument drives the row highlight, while inSel is the row's bulk-selection
     * checkbox state. A null runningTotal is passed through unchanged as runningBalance.
     */
    @Composable
    override fun invoke(
        tx: DesktopTransaction,
        selTabOn: Boolean,
        inSel: Boolean,
        onToggleSel: () -> Unit,
        selected: Boolean,
        runningTotal: Double?,
    ) {
        TransactionRow(
            tx = tx,
            snapshot = snapshot,
            onClick = {
                if (selTabOn) {
                    // In selection mode a click only toggles membership, so the editor never opens
                    // while rows are being picked.
                    onToggleSel()
                } else {
                    txEditor.value = TxEditorState.edit(tx, snapshot.activeAccounts, snapshot)
                }
            },
            onContextMenu = { txMenu.value = tx },
            highlighted = selected,
            selectionMode = selTabOn,
            selected = inSel,
            onToggleSelected = { onToggleSel() },
            runningBalance = runningTotal,
        )
    }
}

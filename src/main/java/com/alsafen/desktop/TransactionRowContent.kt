package com.alsafen.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.alsafen.desktop.ledger.DesktopTransaction
import com.alsafen.desktop.ledger.LedgerSnapshot
import com.alsafen.desktop.ui.TxContextTarget
import com.alsafen.desktop.ui.TxEditorState

/**
 * Per-row content of the journal list. Builds the [TransactionRow] for one
 * transaction, threading the row's selection/checked state and wiring the
 * click/context handlers to the pending dialog, the editor and the context menu.
 *
 * The highlight state, ledger snapshot, symbol, other entries and the
 * mutable-state boxes are constructor-injected; per-row values arrive via [invoke].
 */
internal class TransactionRowContent(
    private val journalHighlight: JournalHighlight,
    private val snapshot: LedgerSnapshot,
    private val symbol: String,
    private val otherEntries: Map<String, ByteArray>,
    private val pendingDialogTx: MutableState<DesktopTransaction?>,
    private val txEditor: MutableState<TxEditorState?>,
    private val txContextMenu: MutableState<TxContextTarget?>,
) : @Composable (DesktopTransaction, Boolean, Boolean, () -> Unit, Boolean, Double?) -> Unit {
    @Composable
    override fun invoke(
        tx: DesktopTransaction,
        inSel: Boolean,
        selected: Boolean,
        onToggle: () -> Unit,
        flag: Boolean,
        bal: Double?,
    ) {
        // A row is highlighted if it is the highlighted transaction, links to it,
        // or belongs to the highlighted split group.
        val rowHighlightId = journalHighlight.highlightId
        // Each clause null-checks its highlight value first, so a null highlight cannot match
        // every row whose linked id or split group is also null.
        val highlighted = (rowHighlightId != null && rowHighlightId == tx.id)
            || (rowHighlightId != null && tx.linkedTransactionId == journalHighlight.highlightId)
            || (journalHighlight.highlightGroupId != null && tx.splitGroupId == journalHighlight.highlightGroupId)
        // In selection mode a click only toggles the check. Outside it, pending transactions open
        // the pending dialog instead of the editor. The context menu opens in either mode.
        TransactionRow(
            tx,
            snapshot,
            onClick = {
                if (inSel) onToggle() else if (tx.isPending) pendingDialogTx.value = tx
                else txEditor.value = TxEditorState.edit(tx, snapshot.activeAccounts, snapshot)
            },
            onContextMenu = { txContextMenu.value = TxContextTarget(tx) },
            highlighted = highlighted,
            selectionMode = inSel,
            selected = selected,
            onToggleSelected = { onToggle() },
            runningBalance = bal,
            balanceSymbol = symbol,
            otherEntries = otherEntries,
        )
    }
}

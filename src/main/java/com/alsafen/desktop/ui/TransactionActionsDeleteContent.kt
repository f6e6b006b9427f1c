/*
 * Renders the body of the delete step in a transaction action dialog. It works out which ids a
 * delete would remove, then shows either a summary of one transaction or a count of the split
 * group's parts. The actual delete is left to TransactionDeleteButton in the dialog footer. The
 * caller owns every MutableState passed in, so closing and deleting can reset the shared dialog
 * state.
 */
package com.alsafen.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp

import com.alsafen.desktop.ledger.DesktopTransaction
import com.alsafen.desktop.ledger.LedgerMutator
import com.alsafen.desktop.ledger.LedgerSnapshot
import com.alsafen.desktop.ledger.TxCardFormat
import com.alsafen.desktop.theme.textMuted

/**
 * backupJson and onApplyDelete are not used here and are handed unchanged to the delete button.
 */
@Composable
@Suppress("LongParameterList")
internal fun TransactionActionsDeleteContent(
    tx: DesktopTransaction,
    snapshot: LedgerSnapshot,
    stepState: MutableState<TxActionStep>,
    copyMoveTargetIdState: MutableState<Long?>,
    showTargetPickerState: MutableState<Boolean>,
    showDatePickerState: MutableState<Boolean>,
    onDismiss: () -> Unit,
    errorState: MutableState<String>,
    goToPickOptionsState: MutableState<List<GoToRefOption>>,
    backupJson: String,
    onApplyDelete: (String, String) -> Unit,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // This is recomputed only when the transaction id or the snapshot changes. The same list
        // decides the split case, gives the part count in the message and goes to the delete
        // button.
        val removeIds = remember(tx.id, snapshot) { LedgerMutator.idsRemovedByDelete(snapshot, tx.id) }
        // A split delete removes every part of the transaction's split group.
        val isSplitDelete = !tx.splitGroupId.isNullOrBlank() && removeIds.size > 1
        // A transaction that has a split group id but would remove only one id is shown as a plain
        // delete.
        if (!isSplitDelete) {
            Text(DesktopStrings.t("Удалить транзакцию?", "Delete transaction?"), style = MaterialTheme.typography.titleMedium)
            // The currency is matched case-insensitively. If nothing matches or the symbol is
            // blank, the raw code is shown, so a code of "EUR" with no entry reads as the amount
            // followed by EUR.
            val currency = snapshot.currencies.firstOrNull { it.currencyCode.equals(tx.currencyCode, ignoreCase = true) }
            val symbol = currency?.symbol?.takeIf { it.isNotBlank() } ?: tx.currencyCode
            // A blank note is replaced with a localized placeholder, so the sentence never shows
            // empty quotes.
            val noteLabel = if (tx.note.isBlank()) DesktopStrings.t("без описания", "no description") else tx.note
            val amountLabel = TxCardFormat.formatAmount(tx.amount) + " " + symbol
            Text(
                text =
                    DesktopStrings.t(
                        "Операция «$noteLabel» на сумму $amountLabel будет удалена.",
                        "Transaction «$noteLabel» for $amountLabel will be deleted.",
                    ),
                color = textMuted,
            )
        } else {
            Text(DesktopStrings.t("Удалить сплит?", "Delete split?"), style = MaterialTheme.typography.titleMedium)
            Text(
                text =
                    DesktopStrings.t(
                        "Вся группа из ${removeIds.size} частей будет удалена.",
                        "The whole group of ${removeIds.size} parts will be deleted.",
                    ),
                color = textMuted,
            )
        }
        // Dismissing from the footer runs closeAll, which calls onDismiss and also gets the step,
        // error, target, picker flags and go-to options.
        val onCloseAll =
            remember(stepState, copyMoveTargetIdState, showTargetPickerState, showDatePickerState, onDismiss) {
                {
                    closeAll(
                        onDismiss,
                        stepState,
                        errorState,
                        copyMoveTargetIdState,
                        showTargetPickerState,
                        showDatePickerState,
                        goToPickOptionsState,
                    )
                }
            }
        GlassDialogFooter(onDismiss = onCloseAll) {
            // The button gets the plain onDismiss rather than onCloseAll, along with every state
            // holder.
            TransactionDeleteButton(
                snapshot = snapshot,
                removeIds = removeIds,
                step = stepState,
                backupJson = backupJson,
                tx = tx,
                onApplyDelete = onApplyDelete,
                isSplitDelete = isSplitDelete,
                copyMoveTargetId = copyMoveTargetIdState,
                showTargetPicker = showTargetPickerState,
                showDatePicker = showDatePickerState,
                onDismiss = onDismiss,
                error = errorState,
                goToPickOptions = goToPickOptionsState,
            )
        }
    }
}

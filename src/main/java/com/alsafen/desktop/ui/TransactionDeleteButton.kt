/*
 * Renders an error-colored delete button for a transaction action. A click checks the overdraft
 * rule for every id in removeIds, asks LedgerMutator to delete tx.id from backupJson, then passes
 * the new JSON and a localized message to onApplyDelete and resets the dialog state through
 * closeAll. Any rejection writes a message into error and sets step to ERROR, so the dialog stays
 * open.
 */
package com.alsafen.desktop.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.alsafen.desktop.ledger.DesktopOverdraft
import com.alsafen.desktop.ledger.DesktopTransaction
import com.alsafen.desktop.ledger.LedgerMutator
import com.alsafen.desktop.ledger.LedgerSnapshot

@Composable
internal fun RowScope.TransactionDeleteButton(
    snapshot: LedgerSnapshot,
    removeIds: Set<Long>,
    step: MutableState<TxActionStep>,
    backupJson: String,
    tx: DesktopTransaction,
    onApplyDelete: (String, String) -> Unit,
    isSplitDelete: Boolean,
    copyMoveTargetId: MutableState<Long?>,
    showTargetPicker: MutableState<Boolean>,
    showDatePicker: MutableState<Boolean>,
    onDismiss: () -> Unit,
    error: MutableState<String>,
    goToPickOptions: MutableState<List<GoToRefOption>>,
) {
    Button(
        colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
        onClick = confirmDelete@{
            // Refuse the delete if it would push an account into overdraft
            val deleteViolation = DesktopOverdraft.forDelete(snapshot, removeIds)
            if (deleteViolation != null) {
                error.value = DesktopOverdraft.message(deleteViolation)
                step.value = TxActionStep.ERROR
                // Returning here skips the mutation entirely, so a violation never reaches
                // LedgerMutator or onApplyDelete.
                return@confirmDelete
            }
            // Any exception thrown by deleteTransaction lands in onFailure instead of escaping the
            // click handler.
            runCatching {
                LedgerMutator.deleteTransaction(backupJson, tx.id)
            }.onSuccess { json ->
                onApplyDelete(
                    json,
                    if (isSplitDelete) {
                        // A split delete reports the size of removeIds; for example, three ids
                        // give "Transactions deleted: 3".
                        DesktopStrings.t(
                            "Удалено операций: ${removeIds.size}",
                            "Transactions deleted: ${removeIds.size}",
                        )
                    } else {
                        DesktopStrings.t("Операция удалена", "Transaction deleted")
                    },
                )
                // closeAll runs only after onApplyDelete, so the new JSON is applied before the
                // dialog state is cleared.
                closeAll(onDismiss, step, error, copyMoveTargetId, showTargetPicker, showDatePicker, goToPickOptions)
            }.onFailure { err ->
                error.value = err.message ?: DesktopStrings.t("Ошибка удаления", "Delete failed")
                step.value = TxActionStep.ERROR
            }
        },
    ) { Text(DesktopStrings.t("Удалить", "Delete")) }
}

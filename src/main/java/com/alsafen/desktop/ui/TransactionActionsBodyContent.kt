/*
 * Renders the body of the dialog that copies or moves a transaction: a heading, a read-only target
 * account field, an optional note about debt marks, an error line and a footer. It holds no state
 * of its own and only reads and writes the MutableState holders the caller passes in. Clicking the
 * target field raises showTargetPicker. Dismissing goes through closeAll, which gets the callback
 * together with all six state holders.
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
import androidx.compose.ui.unit.sp

import com.alsafen.desktop.ledger.DesktopAccount
import com.alsafen.desktop.ledger.DesktopTransaction
import com.alsafen.desktop.ledger.LedgerMutator
import com.alsafen.desktop.ledger.LedgerSnapshot
import com.alsafen.desktop.theme.textMuted

@Composable
internal fun TransactionActionsBodyContent(
    isCopy: Boolean,
    wholeSplitGroup: Boolean,
    target: DesktopAccount?,
    showTargetPicker: MutableState<Boolean>,
    snapshot: LedgerSnapshot,
    tx: DesktopTransaction,
    step: MutableState<TxActionStep>,
    copyMoveTargetId: MutableState<Long?>,
    showDatePicker: MutableState<Boolean>,
    onDismiss: () -> Unit,
    error: MutableState<String>,
    goToPickOptions: MutableState<List<GoToRefOption>>,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = when {
                // The combined case must come first. For example, isCopy=true and
                // wholeSplitGroup=true gives "Copy group", but with the next branch first it would
                // show "Copy transaction".
                isCopy && wholeSplitGroup -> DesktopStrings.t("Копировать группу", "Copy group")
                isCopy -> DesktopStrings.t("Копировать операцию", "Copy transaction")
                wholeSplitGroup -> DesktopStrings.t("Переместить группу", "Move group")
                else -> DesktopStrings.t("Переместить операцию", "Move transaction")
            },
            style = MaterialTheme.typography.headlineSmall,
        )
        ReadOnlyPickerField(
            label = DesktopStrings.t("Целевой счёт", "Target account"),
            value = target?.name.orEmpty(),
            onClick = remember(showTargetPicker) {
                {
                    showTargetPicker.value = true
                }
            },
        )
        // Copying from a virtual account does not keep the debt mark
        if (isCopy && LedgerMutator.copyDropsDebt(snapshot, tx)) {
            Text(
                text = DesktopStrings.t(
                    "С виртуального счёта метка долга на копию не переносится",
                    "The debt mark from a virtual account is not carried to the copy",
                ),
                color = textMuted,
                fontSize = 13.sp,
            )
        }
        // An empty or whitespace-only message hides the error line entirely.
        if (error.value.isNotBlank()) {
            Text(error.value, color = MaterialTheme.colorScheme.error)
        }
        GlassDialogFooter(
            onDismiss = remember(step, copyMoveTargetId, showTargetPicker, showDatePicker, onDismiss) {
                {
                    closeAll(onDismiss, step, error, copyMoveTargetId, showTargetPicker, showDatePicker, goToPickOptions)
                }
            },
            content = { TransactionActionsFooterContent(showDatePicker = showDatePicker, target = target) },
        )
    }
}

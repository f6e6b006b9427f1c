/*
 * Supplies footer buttons for the transaction action dialogs as two overloads, picked by their
 * parameter lists. The longer overload wraps trySaveTemplate in a remembered lambda and passes on
 * every state holder it receives, so the save path can touch the step, error, target, picker flags
 * and go-to options. The shorter overload only raises the date-picker flag and leaves the picker
 * itself to whatever composable reads showDatePicker.
 */
package com.alsafen.desktop.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.alsafen.desktop.ledger.DesktopAccount
import com.alsafen.desktop.ledger.DesktopTransaction

// Footer of the "add to templates" dialog: the save button, enabled once a name is entered.
@Composable
internal fun RowScope.TransactionActionsFooterContent(
    name: String,
    backupJson: String,
    tx: DesktopTransaction,
    wholeSplitGroup: Boolean,
    onApplyJson: (String, String) -> Unit,
    step: MutableState<TxActionStep>,
    copyMoveTargetId: MutableState<Long?>,
    showTargetPicker: MutableState<Boolean>,
    showDatePicker: MutableState<Boolean>,
    onDismiss: () -> Unit,
    error: MutableState<String>,
    goToPickOptions: MutableState<List<GoToRefOption>>,
) {
    // The lambda is rebuilt only when one of these keys changes; error and goToPickOptions are not
    // keys, so it keeps the holders captured when it was last built.
    val save: () -> Unit = remember(
        name,
        backupJson,
        tx,
        wholeSplitGroup,
        onApplyJson,
        step,
        copyMoveTargetId,
        showTargetPicker,
        showDatePicker,
        onDismiss,
    ) {
        {
            trySaveTemplate(
                name,
                backupJson,
                tx,
                wholeSplitGroup,
                onApplyJson,
                onDismiss,
                step,
                error,
                copyMoveTargetId,
                showTargetPicker,
                showDatePicker,
                goToPickOptions,
            )
        }
    }
    // Because isNotBlank is used, a name such as "   " still leaves the button disabled.
    Button(onClick = save, enabled = name.isNotBlank()) {
        Text(DesktopStrings.t("Сохранить", "Save"))
    }
}

@Composable
internal fun RowScope.TransactionActionsFooterContent(
    showDatePicker: MutableState<Boolean>,
    target: DesktopAccount?,
) {
    // This button is disabled while target is null, so the flag cannot be raised here until a
    // target account is supplied.
    Button(
        onClick = remember(showDatePicker) {
            {
                // Only the flag changes here; the picker itself is shown by whatever code reads
                // showDatePicker.
                showDatePicker.value = true
            }
        },
        enabled = target != null,
    ) { Text(DesktopStrings.t("Выбрать дату", "Pick date")) }
}

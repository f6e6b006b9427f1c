/*
 * Lays out the add-to-templates form in a column and connects its name field and footer to one
 * save path and one close path. The field edits nameField, a TextFieldValue, but canSave and the
 * save lambda use the separate name string passed in by the caller. Pressing Enter in the field is
 * handed the same canSave flag and trySaveTemplate lambda that the footer's Save button uses. The
 * footer's close action calls closeAll with the same state holders, so both exits work on the
 * shared step, error, target, picker and go-to state.
 */
package com.alsafen.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.alsafen.desktop.ledger.DesktopTransaction

// Body of the "add to templates" dialog: title, name field, error text and footer.
@Composable
internal fun TransactionActionsFormContent(
    nameFocus: FocusRequester,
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
    nameField: MutableState<TextFieldValue>,
    error: MutableState<String>,
    goToPickOptions: MutableState<List<GoToRefOption>>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(
            DesktopStrings.t("Добавить в шаблоны", "Add to templates"),
            style = MaterialTheme.typography.titleMedium,
        )
        val value = nameField.value
        // nameFocus lets the caller move focus to the name field, for example when the dialog
        // opens.
        val modifier = Modifier.fillMaxWidth().focusRequester(nameFocus)
        // This is computed from the caller's name, not nameField.value, so it matches the enabled
        // rule of the footer's Save button.
        val canSave = name.isNotBlank()
        // The keys match the footer's save lambda; error and goToPickOptions are captured as
        // holders and are not keys.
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
        // Keyed on nameField so the same callback survives recomposition. It stores the whole
        // TextFieldValue, so cursor and selection are kept along with the text.
        val onNameChange: (TextFieldValue) -> Unit = remember(nameField) { { nameField.value = it } }
        OutlinedTextField(
            value = value,
            onValueChange = onNameChange,
            modifier = modifier.enterToConfirm(canSave, save),
            label = { Text(DesktopStrings.t("Название", "Name")) },
            singleLine = true,
        )
        // An error made only of whitespace, like a blank one, shows no text at all.
        if (error.value.isNotBlank()) {
            Text(error.value, color = MaterialTheme.colorScheme.error)
        }
        // The keys cover the holders closeAll needs except error and goToPickOptions, which stay
        // as captured.
        val close: () -> Unit = remember(step, copyMoveTargetId, showTargetPicker, showDatePicker, onDismiss) {
            {
                closeAll(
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
        GlassDialogFooter(close) {
            // The twelve-argument overload is the Save button variant, not the date-picker one, so
            // this footer always offers saving beside close.
            TransactionActionsFooterContent(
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
                error,
                goToPickOptions,
            )
        }
    }
}

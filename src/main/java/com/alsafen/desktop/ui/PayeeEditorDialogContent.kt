/*
 * Renders the body of the payee create/edit dialog, with a title picked by the creating flag, a
 * single-line name field bound to caller-owned state, and a footer with cancel and Save. Enter in
 * the field and the Save button both call trySavePayee with the same arguments. Dismissing sets
 * creating to false and editor to null.
 */
package com.alsafen.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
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

import com.alsafen.desktop.ledger.DesktopPayee

/** Payee editor dialog content: title, name field and footer with the save action. */
@Composable
internal fun PayeeEditorDialogContent(
    nameField: MutableState<TextFieldValue>,
    nameFocus: FocusRequester,
    name: String,
    backupJson: String,
    onApplyJson: (String, String) -> Unit,
    creating: MutableState<Boolean>,
    editor: MutableState<DesktopPayee?>,
) {
    run {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                if (creating.value) DesktopStrings.t("Новый контрагент", "New payee")
                else DesktopStrings.t("Изменить контрагента", "Edit payee"),
                style = MaterialTheme.typography.titleLarge,
            )
            // Keyed on nameField, so the same lambda is reused across recompositions until the
            // caller passes a different state holder.
            val onValueChange = remember(nameField) { { value: TextFieldValue -> nameField.value = value } }
            // Keyed on the plain values so Enter saves the current name and backup. creating and
            // editor are state holders, so their latest values are read when the lambda runs.
            val onSave = remember(name, backupJson, onApplyJson) {
                { trySavePayee(name, backupJson, creating, editor, onApplyJson) }
            }
            OutlinedTextField(
                value = nameField.value,
                onValueChange = onValueChange,
                singleLine = true,
                label = { Text(DesktopStrings.t("Название", "Name")) },
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(nameFocus)
                    .enterToConfirm(name.isNotBlank(), onSave),
            )
            // Has no keys, so the lambda built on first composition, with the holders it captured
            // then, is kept.
            val onDismiss = remember {
                {
                    creating.value = false
                    editor.value = null
                }
            }
            GlassDialogFooter(onDismiss) {
                // Saves the same way as Enter.
                Button(
                    onClick = { trySavePayee(name, backupJson, creating, editor, onApplyJson) },
                    enabled = name.isNotBlank(),
                ) {
                    Text(DesktopStrings.t("Сохранить", "Save"))
                }
            }
        }
    }
}

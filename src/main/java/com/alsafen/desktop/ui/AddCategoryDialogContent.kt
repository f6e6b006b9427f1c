/*
 * Renders the body of an add-category dialog: a title, a name field, an optional type picker, a
 * parent picker, a footer with Add, and an optional pair button. All state is hoisted into
 * caller-owned MutableStates. The picker fields only set showType or showParent, so the caller
 * must render the picker dialogs. Enter in the name field and the Add button both call onConfirm
 * with the trimmed name, the current type and the parent id. They read the separate name
 * parameter, not nameField, so they see edits only once the caller passes the new text back in.
 */
package com.alsafen.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.alsafen.desktop.theme.accentGreen

@Composable
internal fun AddCategoryDialogContent(
    unified: Boolean,
    name: String,
    nameField: MutableState<TextFieldValue>,
    type: MutableState<String>,
    parentId: MutableState<Long>,
    showType: MutableState<Boolean>,
    showParent: MutableState<Boolean>,
    typeLabel: String,
    parentLabel: String,
    parentCatLabel: String,
    nameFocus: FocusRequester,
    onConfirm: (name: String, type: String, parentId: Long) -> Unit,
    onCreatePair: ((String, String, Long) -> Unit)?,
    onDismiss: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(
            DesktopStrings.t("Новая категория", "New category"),
            style = MaterialTheme.typography.titleLarge,
        )
        OutlinedTextField(
            value = nameField.value,
            onValueChange = { nameField.value = it },
            label = { Text(DesktopStrings.name()) },
            singleLine = true,
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(nameFocus)
                .enterToConfirm(name.isNotBlank()) { onConfirm(name.trim(), type.value, parentId.value) },
        )
        // When unified, the type picker and pair button are hidden, but type.value is still passed
        // to onConfirm unchanged.
        if (!unified) {
            // Any type value other than "INCOME" is shown as expense.
            val typeText = if (type.value == "INCOME") DesktopStrings.income() else DesktopStrings.expense()
            ReadOnlyPickerField(typeLabel, typeText, onClick = { showType.value = true })
        }
        ReadOnlyPickerField(parentCatLabel, parentLabel, onClick = { showParent.value = true })
        GlassDialogFooter(onDismiss) {
            Button(
                onClick = { onConfirm(name.trim(), type.value, parentId.value) },
                enabled = name.isNotBlank(),
            ) {
                Text(DesktopStrings.add())
            }
        }
        // The pair callback receives the currently selected type, not the opposite one. For
        // example, with type "INCOME" the label reads "+ expense", but onCreatePair gets "INCOME".
        if (onCreatePair != null && !unified) {
            // The pair button is labelled with the type opposite to the selected one
            val oppositeText = if (type.value == "INCOME") DesktopStrings.expense() else DesktopStrings.income()
            Button(
                onClick = { onCreatePair(name.trim(), type.value, parentId.value) },
                enabled = name.isNotBlank(),
                colors = ButtonDefaults.buttonColors(containerColor = accentGreen.copy(alpha = 0.7f)),
                modifier = Modifier.fillMaxWidth(),
            ) {
                // Both language variants are the same text, so only oppositeText varies with the
                // language.
                Text(DesktopStrings.t("+ $oppositeText", "+ $oppositeText"), color = Color(0xFFE8E8E8))
            }
        }
    }
}

/*
 * Renders the add-classification dialog body: a title, a single-line name field, a read-only
 * parent picker and a footer with an Add button. Typing writes each new TextFieldValue into
 * nameField, and clicking the picker only sets showParent to true. Enter in the field and the Add
 * button both call onConfirm with the trimmed name and the current parentId value.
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp

/**
 * Keeps no state of its own. The MutableState fields are shared with the caller that builds the
 * dialog, which reads and writes them too.
 */
internal class AddClassificationDialogLambda(
    private val fieldLabel: String,
    private val nameFocus: FocusRequester,
    private val name: String,
    private val onConfirm: (String, Long) -> Unit,
    private val nameField: MutableState<TextFieldValue>,
    private val parentClassLabel: String,
    private val parentLabel: String,
    private val onDismiss: () -> Unit,
    private val parentId: MutableState<Long>,
    private val showParent: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        Column(
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) { 
            Text(
                text = DesktopStrings.t("Новая классификация", "New $fieldLabel"),
                style = MaterialTheme.typography.titleLarge
            )
            OutlinedTextField(
                value = nameField.value,
                onValueChange = remember(nameField) {
                    { newValue: TextFieldValue -> nameField.value = newValue }
                }, 
                modifier = Modifier.fillMaxWidth().focusRequester(nameFocus).enterToConfirm(name.isNotBlank()) {
                    onConfirm(
                        name.trim(), 
                        parentId.value
                    )
                },
                label = { Text(DesktopStrings.t("Полное название", "Full name")) },
                singleLine = true
            )
            ReadOnlyPickerField(
                parentClassLabel, 
                parentLabel, 
                remember {
                    { showParent.value = true }
                }
            )
            GlassDialogFooter(onDismiss) {
                Button(
                    onClick = { onConfirm(name.trim(), parentId.value) },
                    enabled = name.isNotBlank()
                ) {
                    Text(DesktopStrings.t("Добавить", "Add"))
                }
            }
        }
    }
}

/*
 * Renders the body of a new-project dialog: a title, a single-line name field, a read-only parent
 * picker and a footer with an add button. The caller owns all state. The name, passed apart from
 * nameField, decides whether confirming is allowed, and parentId supplies the chosen parent.
 * Pressing Enter and clicking the button both call onConfirm with the trimmed name and the current
 * parent id.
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import kotlin.text.trim

@Composable
private fun AddProjectDialogContent(
    parentProjLabel: String,
    parentLabel: String,
    nameField: MutableState<TextFieldValue>,
    name: String,
    parentId: MutableState<Long?>,
    showParent: MutableState<Boolean>,
    nameFocus: FocusRequester,
    onConfirm: (String, Long?) -> Unit,
    onDismiss: () -> Unit,
) {
    Column(
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(DesktopStrings.t("Новый проект", "New project"), style = MaterialTheme.typography.titleLarge)
        OutlinedTextField(
            value = nameField.value,
            onValueChange = { nameField.value = it },
            modifier = Modifier.fillMaxWidth().focusRequester(nameFocus).enterToConfirm(name.isNotBlank()) {
                onConfirm(name.trim(), parentId.value)
            },
            label = { Text(DesktopStrings.t("Название", "Name")) },
            singleLine = true,
        )
        // Clicking only sets showParent to true; this dialog never writes parentId itself.
        ReadOnlyPickerField(parentProjLabel, parentLabel, { showParent.value = true })
        GlassDialogFooter(onDismiss) {
            AccentButton(
                enabled = name.isNotBlank(),
                onClick = { onConfirm(name.trim(), parentId.value) },
            ) { Text(DesktopStrings.t("ДОБАВИТЬ", "ADD")) }
        }
    }
}

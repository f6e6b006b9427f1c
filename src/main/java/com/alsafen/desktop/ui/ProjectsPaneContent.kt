/*
 * Renders the project editor form as a vertical stack whose state is all held by the caller: it
 * writes nameField, showParent, creating and editor, reads parentId, and leaves the actual save to
 * onSave. The name argument alone gates both Enter-to-save and the Save button, so the caller must
 * keep it in step with nameField's text. The parent picker's label is built by pathLabel from
 * parentId, walking the projects in all through their ids, parent ids and names.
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.alsafen.desktop.ledger.DesktopProject

/**
 * Create / edit form of the projects pane: title, name field, parent project
 * picker and the dialog footer. Enter in the name field saves when the name
 * is not blank; dismissing the footer closes the editor.
 */
@Composable
internal fun ProjectsPaneContent(
    name: String,
    all: List<DesktopProject>,
    creating: MutableState<Boolean>,
    editor: MutableState<DesktopProject?>,
    showParent: MutableState<Boolean>,
    nameField: MutableState<TextFieldValue>,
    nameFocus: FocusRequester,
    parentId: MutableState<Long?>,
    onSave: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            if (creating.value) DesktopStrings.t("Новый проект", "New project")
            else DesktopStrings.t("Изменить проект", "Edit project"),
            style = MaterialTheme.typography.titleLarge,
        )
        // nameFocus is attached here, so the caller can move focus into the name field once this
        // form has been composed.
        OutlinedTextField(
            value = nameField.value,
            onValueChange = { nameField.value = it },
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(nameFocus)
                .enterToConfirm(name.isNotBlank()) { onSave() },
            label = { Text(DesktopStrings.t("Название", "Name")) },
            singleLine = true,
        )
        // Clicking the field only raises showParent; this form never writes parentId, it only
        // reads it for the label.
        ReadOnlyPickerField(
            DesktopStrings.t("Родительский проект", "Parent project"),
            pathLabel(parentId.value, all, { it.id }, { it.parentProjectId }, { it.name }),
            { showParent.value = true },
        )
        // Dismissing clears both create mode and the edited project, so neither editing state
        // survives a close.
        GlassDialogFooter({
            creating.value = false
            editor.value = null
        }) {
            // Blank names disable saving, the same rule that gates Enter in the name field.
            Button(onClick = onSave, enabled = name.isNotBlank()) {
                Text(DesktopStrings.t("Сохранить", "Save"))
            }
        }
    }
}

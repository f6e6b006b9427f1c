/*
 * Renders the create/edit dialog for one classification, built from state the caller owns.
 * Pressing Enter in the name field and clicking Save both call classificationsPaneTrySaveClass
 * with the same arguments, and both are allowed only while name is not blank. The dialog's mode
 * comes from the creating flag and the editor entry. Dismissing the dialog resets both, which
 * closes it in either mode.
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.alsafen.desktop.ledger.DesktopClassification

/** Body of the classification create/edit dialog: title, name field,
 *  parent picker and the dialog footer. */
@Composable
internal fun ClassificationsPaneContent(
    classLabel: String,
    nameField: MutableState<TextFieldValue>,
    nameFocus: FocusRequester,
    name: String,
    backupJson: String,
    parentId: MutableState<Long?>,
    onApplyJson: (String, String) -> Unit,
    all: List<DesktopClassification>,
    creating: MutableState<Boolean>,
    editor: MutableState<DesktopClassification?>,
    showParent: MutableState<Boolean>,
) {
    run {
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The title follows the creating flag: "New …" when creating, "Edit: …" otherwise.
            // DesktopStrings.t takes the Russian text first and the English text second.
            Text(
                if (creating.value) {
                    DesktopStrings.t("Новая $classLabel", "New $classLabel")
                } else {
                    DesktopStrings.t("Изменить: $classLabel", "Edit: $classLabel")
                },
                style = MaterialTheme.typography.titleLarge,
            )
            // The Enter guard and the save read the name parameter, not nameField's own text, so
            // they match the Save button only while the caller keeps name in step with the field.
            OutlinedTextField(
                value = nameField.value,
                onValueChange = { nameField.value = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(nameFocus)
                    .enterToConfirm(name.isNotBlank()) {
                        classificationsPaneTrySaveClass(
                            name,
                            backupJson,
                            creating,
                            editor,
                            parentId,
                            onApplyJson,
                        )
                    },
                label = { Text(DesktopStrings.t("Название", "Name")) },
                singleLine = true,
            )
            // A null parentId is passed straight to pathLabel. The accessor lambdas let it resolve
            // the chosen id through the all list by id, parentId and name.
            val parentCur = parentId.value
            // Clicking the field only sets showParent to true. The field never changes parentId
            // itself.
            ReadOnlyPickerField(
                DesktopStrings.t(
                    "Родительская $classLabel",
                    "Parent $classLabel",
                ),
                pathLabel(parentCur, all, idOf = { it.id }, parentOf = { it.parentId }, nameOf = { it.name }),
                { showParent.value = true },
            )
            // Dismissing clears creating and also sets editor to null, so whichever mode opened
            // the dialog is reset.
            GlassDialogFooter(onDismiss = {
                creating.value = false
                editor.value = null
            }) {
                classificationsPaneFooter(
                    name,
                    backupJson,
                    parentId,
                    onApplyJson,
                    creating,
                    editor,
                )
            }
        }
    }
}

// Save button of the classification editor; same save as Enter in the name field.
@Composable
private fun classificationsPaneFooter(
    name: String,
    backupJson: String,
    parentId: MutableState<Long?>,
    onApplyJson: (String, String) -> Unit,
    creating: MutableState<Boolean>,
    editor: MutableState<DesktopClassification?>,
) {
    // The button stays disabled while name is blank, which is the same condition that gates Enter
    // in the name field.
    Button(
        onClick = { classificationsPaneTrySaveClass(name, backupJson, creating, editor, parentId, onApplyJson) },
        enabled = name.isNotBlank(),
    ) { Text(DesktopStrings.save()) }
}

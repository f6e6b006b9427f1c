/*
 * Provides a Compose form for creating or renaming a single payee, and a reusable
 * delete-confirmation dialog. The form edits a name in caller-owned state and checks it against
 * the backup JSON for duplicates. It asks RefsMutator for the updated JSON and then hands that
 * JSON back through onApplyJson with a toast text. The creating and editor flags pick between add
 * and rename. The form is closed only through the two clear callbacks, which the caller is
 * expected to act on. The confirm dialog shows no state of its own and only reports cancel or
 * confirm.
 */
package com.alsafen.desktop.ui

import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.alsafen.desktop.ledger.DesktopPayee
import com.alsafen.desktop.ledger.RefsMutator
import com.alsafen.desktop.theme.textMuted
import com.alsafen.desktop.theme.textPrimary
import com.alsafen.desktop.ui.DesktopStrings.t

/**
 * Payee name editor. The text lives in nameField, while validity and the clear button's visibility
 * are judged on nameCurrent. When creating is true the name is added as a new payee, otherwise the
 * payee in editor is renamed.
 */
@Composable
private fun PayeesEditForm(
    nameField: MutableState<TextFieldValue>,
    nameFocusRequester: FocusRequester,
    nameCurrent: String,
    backupJson: String,
    onApplyJson: (String, String) -> Unit,
    creating: Boolean,
    editor: DesktopPayee?,
    onClearCreating: () -> Unit,
    onClearEditor: () -> Unit,
) {
    Column(Modifier.padding(16.dp)) {
        // Holds the message of the last failed save. It stays on screen until the form leaves
        // composition, since nothing shown resets it.
        var saveError by remember { mutableStateOf<String?>(null) }
        Text(t("Контрагент", "Payee"), color = textPrimary, style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(12.dp))
        // The field shows its error state whenever fieldsValid rejects the current name. This is
        // the same check that disables Save below.
        com.alsafen.desktop.ui.components.GlassField(
            value = nameField.value,
            onValueChange = { nameField.value = it },
            focusRequester = nameFocusRequester,
            placeholder = {
                Text(
                    t("Название", "Name"),
                    color = textMuted
                )
            },
            singleLine = true,
            keyboardOptions = androidx.compose.foundation.text.KeyboardOptions(capitalization = androidx.compose.ui.text.input.KeyboardCapitalization.Sentences),
            modifier = Modifier.fillMaxWidth(),
            error = !fieldsValid(nameCurrent),
            trailing = {
                com.alsafen.desktop.ui.components.ClearButton(
                    visible = nameCurrent.isNotEmpty(),
                    onClick = {
                        nameField.value = androidx.compose.ui.text.input.TextFieldValue("")
                        nameFocusRequester.requestFocus()
                    },
                )
            },
        )
        // Appears only after an add or rename has thrown.
        saveError?.let { Text(it, color = erroredAccent, style = MaterialTheme.typography.bodySmall) }
        Spacer(Modifier.height(12.dp))
        // Cancel clears both the creating and editor flags, so it closes the form in either mode.
        Row(Modifier.align(Alignment.End)) {
            Text(
                DesktopStrings.cancel(),
                color = textMuted,
                modifier = Modifier.clickable {
                    // Dismiss the name-taken alert before the dialog closes.
                    com.alsafen.desktop.ui.components.NameTakenAlert.dismiss(); onClearCreating(); onClearEditor()
                }.padding(10.dp)
            )
            Spacer(Modifier.width(12.dp))
            Text(
                DesktopStrings.save(),
                color = validIndigo(fieldsValid(nameCurrent)),
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.clickable(enabled = fieldsValid(nameCurrent)) {
                    // Surrounding spaces are trimmed before the duplicate check and the mutation,
                    // so "  Rent " is stored as "Rent".
                    val n = nameField.value.text.trim()
                    // When renaming, the payee's own id is passed as excludeId. When creating,
                    // null is passed because there is no existing payee to exclude.
                    if (RefsMutator.isDuplicatePayee(
                            backupJson,
                            n,
                            excludeId = if (creating) null else editor?.id
                        )
                    ) {
                        // Name already taken: show the alert and stay on the form so the user can
                        // change the name.
                        com.alsafen.desktop.ui.components.NameTakenAlert.alertIfTaken(
                            com.alsafen.desktop.ui.components.NameKind.PAYEE
                        )
                    } else {
                        // In rename mode a null editor makes editor!! throw here. That exception
                        // is caught and shown as saveError, falling back to the "Could not save"
                        // text when it has no message.
                        val result = runCatching {
                            if (creating) RefsMutator.addPayee(backupJson, n)
                            else RefsMutator.renamePayee(backupJson, editor!!.id, n)
                        }
                        // The new JSON is applied first, then the form is dismissed.
                        result.onSuccess { newJson ->
                            onApplyJson(newJson, DesktopStrings.savedToast())
                            // Close the form only after the mutation lands — a throw above must leave
                            // the edit form open with the user's typed name still on screen.
                            onClearCreating(); onClearEditor()
                        }
                        // A failure leaves the form open so the user can retry.
                        result.onFailure { saveError = it.message ?: t("Не удалось сохранить", "Could not save") }
                    }
                }.padding(10.dp)
            )
        }
    }

}

/**
 * Generic modal asking the user to confirm a delete, with caller-supplied title and description.
 * It never closes itself: the caller decides when to stop showing it.
 */
@Composable
fun RefDeleteConfirmDialog(title: String, description: String, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    // Clicking outside the dialog or pressing the platform dismiss key routes to onDismiss, just
    // like the Cancel text.
    Dialog(onDismissRequest = onDismiss) {
        // The card stays between 360 and 480 dp wide, however long the description is.
        GlassCard(modifier = Modifier.widthIn(min = 360.dp, max = 480.dp)) {
            Column(Modifier.padding(24.dp)) {
                Text(
                    title,
                    color = textPrimary,
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold
                )
                Spacer(Modifier.height(8.dp))
                Text(description, color = textMuted, style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.height(24.dp))
                Row(
                    Modifier.align(androidx.compose.ui.Alignment.End),
                    verticalAlignment = androidx.compose.ui.Alignment.CenterVertically
                ) {
                    Text(
                        t("Отмена", "Cancel"),
                        color = textMuted,
                        modifier = Modifier.clickable(onClick = onDismiss).padding(12.dp)
                    )
                    Spacer(Modifier.width(12.dp))
                    // Confirm only invokes onConfirm. Hiding the dialog afterwards is left to the
                    // caller.
                    GlassButton(
                        onClick = onConfirm,
                        contentColor = erroredAccent
                    ) {
                        Text(DesktopStrings.delete(), style = MaterialTheme.typography.labelLarge)
                    }
                }
            }
        }
    }
}


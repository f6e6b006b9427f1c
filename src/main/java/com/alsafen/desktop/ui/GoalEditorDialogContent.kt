/*
 * Lays out the body of the goal editor: a title, the name field, the target amount, a read-only
 * savings-account field and the footer with the save button. It keeps no state of its own. The
 * MutableStates it gets (nameField, amount, accountId, showAccPicker) belong to GoalEditorDialog,
 * and this body writes back into them. name, amountVal and canSave are values that
 * GoalEditorDialog worked out from those states in the same composition. Clicking the account
 * field only raises showAccPicker; GoalEditorDialog draws the picker itself.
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
import com.alsafen.desktop.ledger.LedgerSnapshot

/**
 * Dialog body for adding or editing a goal; creating only changes the title.
 */
internal class GoalEditorDialogContent(
    private val creating: Boolean,
    private val nameFocus: FocusRequester,
    private val canSave: Boolean,
    private val onSave: (String, Double, Long?) -> Unit,
    private val name: String,
    private val amountVal: Double,
    private val accountId: MutableState<Long?>,
    private val nameField: MutableState<TextFieldValue>,
    private val amount: MutableState<String>,
    private val snapshot: LedgerSnapshot,
    private val onDismiss: () -> Unit,
    private val showAccPicker: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
            // creating is true when GoalEditorDialog was opened without an initial goal.
            Text(
                if (creating) DesktopStrings.t("Новая цель", "New goal") else DesktopStrings.t("Изменить цель", "Edit goal"),
                style = MaterialTheme.typography.titleLarge,
            )
            // Enter passes the trimmed name, so "  Car " is saved as "Car". canSave tested the
            // untrimmed text with isNotBlank, so a name of only spaces can't get this far.
            OutlinedTextField(
                value = nameField.value, onValueChange = { nameField.value = it },
                modifier = Modifier.fillMaxWidth().focusRequester(nameFocus).enterToConfirm(enabled = canSave, onConfirm = { onSave(name.trim(), amountVal, accountId.value) }),
                label = { Text(DesktopStrings.t("Название", "Name")) }, singleLine = true,
            )
            // Raw typed text goes into amount; GoalEditorDialog parses it into amountVal on the
            // next composition.
            AmountField(amount.value, { amount.value = it }, DesktopStrings.t("Целевая сумма", "Target amount"))
            // A null accountId, or an id not found in snapshot.accounts, falls through to the "Not
            // linked" text.
            val linked = snapshot.accounts.firstOrNull { it.id == accountId.value }
            // Clicking only raises showAccPicker, and a choice made there comes back through
            // accountId.
            ReadOnlyPickerField(
                label = DesktopStrings.t("Счёт накопления", "Savings account"),
                value = linked?.name ?: DesktopStrings.t("Не привязан", "Not linked"),
                onClick = { showAccPicker.value = true },
            )
            // The footer gets the same save inputs and canSave, so the button and Enter always
            // save the same values.
            GlassDialogFooter(onDismiss = onDismiss) { GoalEditorSaveButton(onSave, name, amountVal, accountId, canSave)(this) }
        }
    }
}

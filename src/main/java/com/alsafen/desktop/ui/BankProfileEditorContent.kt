/*
 * Renders the body of a dialog for creating or editing a bank profile as a composable function
 * object; invoking it draws a title, a name field, a draft-account picker, package and sender
 * fields and a footer. Every edited value lives in a MutableState holder passed in by the caller,
 * so typing only writes into those holders. The account picker itself is not drawn here: clicking
 * the field only sets showAccountPickerState, which the caller must observe to open it.
 */
package com.alsafen.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.alsafen.desktop.ledger.DesktopBankProfileRef
import com.alsafen.desktop.ledger.LedgerSnapshot

internal class BankProfileEditorContent(
    private val initial: DesktopBankProfileRef?,
    private val builtIn: Boolean,
    private val nameFocus: FocusRequester,
    private val nameState: MutableState<TextFieldValue>,
    private val packagesState: MutableState<String>,
    private val sendersState: MutableState<String>,
    private val onDismiss: () -> Unit,
    private val accountIdState: MutableState<Long?>,
    private val snapshot: LedgerSnapshot,
    private val showAccountPickerState: MutableState<Boolean>,
    private val onSave: () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(
                if (initial == null) {
                    DesktopStrings.t("Новый банк", "New bank")
                } else {
                    DesktopStrings.t("Банк «${initial.displayName}»", "Bank «${initial.displayName}»")
                },
                style = MaterialTheme.typography.titleLarge,
            )
            // When builtIn is true the field is disabled and shows supporting text, but its value
            // still comes from nameState, so the caller must fill it with the profile's name.
            OutlinedTextField(
                value = nameState.value,
                onValueChange = { nameState.value = it },
                modifier = Modifier.fillMaxWidth().focusRequester(nameFocus),
                enabled = !builtIn,
                label = { Text(DesktopStrings.bankName()) },
                supportingText = if (builtIn) {
                    { Text(DesktopStrings.bankNameSupporting()) }
                } else {
                    null
                },
                singleLine = true,
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Looks up accountIdState in snapshot.accounts and shows that account's name; with
                // no id, or an id such as 7 that no account in the snapshot has, it shows the
                // not-selected label instead.
                ReadOnlyPickerField(
                    label = DesktopStrings.draftAccount(),
                    value = accountIdState.value?.let { id ->
                        snapshot.accounts.firstOrNull { it.id == id }?.name
                    } ?: DesktopStrings.notSelected(),
                    onClick = { showAccountPickerState.value = true },
                    modifier = Modifier.weight(1f),
                )
                // Reset appears only while an id is set; clearing it to null makes the picker fall
                // back to the not-selected label.
                if (accountIdState.value != null) {
                    TextButton(onClick = { accountIdState.value = null }) {
                        Text(DesktopStrings.t("Сбросить", "Reset"))
                    }
                }
            }
            // Packages and senders are held as raw text, and this content neither splits nor
            // checks them.
            OutlinedTextField(
                value = packagesState.value,
                onValueChange = { packagesState.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(DesktopStrings.bankPackages()) },
                supportingText = { Text(DesktopStrings.bankPackagesSupporting()) },
            )
            OutlinedTextField(
                value = sendersState.value,
                onValueChange = { sendersState.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(DesktopStrings.bankSenders()) },
            )
            GlassDialogFooter(
                onDismiss = onDismiss,
                actions = {
                    // Validates the form and reports a problem instead of closing the dialog.
                    TextButton(onClick = onSave) { BankProfileEditorSaveLabel(initial) }
                },
            )
        }
    }
}

/**
 * Shows Create when initial is null and Save when an existing profile is being edited.
 */
@Composable
private fun BankProfileEditorSaveLabel(initial: DesktopBankProfileRef?) {
    Text(if (initial == null) DesktopStrings.create() else DesktopStrings.save())
}

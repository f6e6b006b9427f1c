/*
 * Shows the bank profiles from a ledger snapshot in a dialog and lets the user create, edit or
 * delete custom ones. BankProfilesDialog holds all the state: the profile being edited, a create
 * flag, the profile whose context menu is open, the profile pending deletion, and a save error.
 * Each sub-dialog appears while its state is set and closes by clearing it. A save goes through
 * BankProfilesMutator.upsert and a delete through deleteCustom on backupJson. The resulting JSON
 * is passed, with a toast text, to onApplyJson. BankProfileEditorDialog validates its fields
 * before it calls onSave.
 */
package com.alsafen.desktop.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import com.alsafen.desktop.theme.textMuted
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

import com.alsafen.desktop.ledger.BankProfilesMutator
import com.alsafen.desktop.ledger.DesktopBankProfileRef
import com.alsafen.desktop.ledger.DesktopParseTemplatesJson
import com.alsafen.desktop.ledger.LedgerSnapshot

/**
 * Root dialog; the menu, delete, editor and error dialogs are layered over the list as siblings,
 * so the list stays composed underneath them.
 */
@Composable
fun BankProfilesDialog(
    snapshot: LedgerSnapshot,
    backupJson: String,
    onDismiss: () -> Unit,
    onApplyJson: (String, String) -> Unit,
) {
    // Rebuilt only when snapshot.bankProfiles changes; the same list supplies the ids that block
    // duplicate ids for new custom banks.
    val profiles = remember(snapshot.bankProfiles) { BankProfilesMutator.profilesOrBuiltIn(snapshot) }
    // A non-null value opens the editor for that profile.
    var editor by remember { mutableStateOf<DesktopBankProfileRef?>(null) }
    // True opens the editor with no initial profile, which creates a new custom bank.
    var creating by remember { mutableStateOf(false) }
    var menuProfile by remember { mutableStateOf<DesktopBankProfileRef?>(null) }
    var toDelete by remember { mutableStateOf<DesktopBankProfileRef?>(null) }
    // An empty or blank string means no error dialog is shown; dismissing that dialog resets it to
    // empty.
    var saveError by remember { mutableStateOf("") }

    Dialog(onDismissRequest = onDismiss) {
        GlassCard(
            modifier = Modifier
                .widthIn(min = 480.dp, max = 720.dp)
                .heightIn(max = 640.dp),
        ) {
            bankProfileListContent(
                onDismiss,
                profiles,
                { editor = it },
                { menuProfile = it },
                snapshot,
                { creating = true },
            )
        }
    }

    // The menu title falls back to the id when the display name is blank.
    menuProfile?.let { ref ->
        val title = if (ref.displayName.isBlank()) ref.id else ref.displayName
        GlassMenuDialog(
            title = title,
            items = buildList {
                add(
                    GlassMenuItem(
                        label = DesktopStrings.edit(),
                        icon = Icons.Default.Edit,
                        onClick = {
                            editor = ref
                            menuProfile = null
                        },
                    ),
                )
                // Built-in profiles get only Edit; deletion is offered for custom profiles alone.
                if (!ref.isBuiltIn) {
                    add(
                        GlassMenuItem(
                            label = DesktopStrings.delete(),
                            icon = Icons.Default.Delete,
                            color = MaterialTheme.colorScheme.error,
                            onClick = {
                                toDelete = ref
                                menuProfile = null
                            },
                        ),
                    )
                }
            },
            onDismiss = { menuProfile = null },
        )
    }

    toDelete?.let { ref ->
        Dialog(onDismissRequest = { toDelete = null }) {
            GlassCard(
                modifier = Modifier.widthIn(min = 360.dp, max = 480.dp),
            ) {
                bankProfileDeleteContent(
                    ref,
                    { toDelete = null },
                    backupJson,
                    onApplyJson,
                )
            }
        }
    }

    // If both flags are set, creating wins because initial becomes null.
    if (creating || editor != null) {
        BankProfileEditorDialog(
            initial = if (creating) null else editor,
            snapshot = snapshot,
            existingIds = profiles.map { it.id }.toSet(),
            onDismiss = {
                creating = false
                editor = null
            },
            onSave = { profile ->
                runCatching {
                    // Any exception from upsert is caught by runCatching and shown in the error
                    // dialog; the editor then stays open with its input intact.
                    BankProfilesMutator.upsert(backupJson, profile)
                }.onSuccess { json ->
                    onApplyJson(
                        json,
                        DesktopStrings.t(
                            "Банк «${profile.displayName}» сохранён",
                            "Bank «${profile.displayName}» saved",
                        ),
                    )
                    // The editor is closed only after a successful save.
                    creating = false
                    editor = null
                }.onFailure { e ->
                    saveError = e.message.orEmpty().ifBlank { DesktopStrings.error() }
                }
            },
        )
    }

    if (saveError.isNotBlank()) {
        Dialog(onDismissRequest = { saveError = "" }) {
            GlassCard(modifier = Modifier.widthIn(min = 320.dp, max = 440.dp)) {
                bankProfileErrorContent(saveError)
            }
        }
    }
}

/**
 * Editor for one profile. Fields start from initial, or empty for a new bank. Packages and SMS
 * senders are edited as one comma-separated string each and split back into lists on save.
 */
@Composable
private fun BankProfileEditorDialog(
    initial: DesktopBankProfileRef?,
    snapshot: LedgerSnapshot,
    existingIds: Set<String>,
    onDismiss: () -> Unit,
    onSave: (DesktopBankProfileRef) -> Unit,
) {
    // A new profile is never built-in.
    val builtIn = initial?.isBuiltIn ?: false
    // Keyed on initial, so opening a different profile resets every field instead of keeping the
    // previous text.
    val nameState = remember(initial) { mutableStateOf(selectedTextFieldValue(initial?.displayName.orEmpty())) }
    val name by nameState
    val packagesState = remember(initial) { mutableStateOf(initial?.packageNames?.joinToString(", ").orEmpty()) }
    val packages by packagesState
    val sendersState = remember(initial) { mutableStateOf(initial?.smsSenderHints?.joinToString(", ").orEmpty()) }
    val senders by sendersState
    val accountIdState = remember(initial) { mutableStateOf(initial?.accountId) }
    var accountId by accountIdState
    // Not keyed on initial, so the picker's open state survives a change of profile.
    val showAccountPickerState = remember { mutableStateOf(false) }
    var showAccountPicker by showAccountPickerState
    var error by remember { mutableStateOf("") }
    val nameFocus = remember { FocusRequester() }
    // Focus is requested only for custom profiles; runCatching ignores a failure to focus, such as
    // a requester not yet attached.
    LaunchedEffect(Unit) {
        if (!builtIn) {
            runCatching { nameFocus.requestFocus() }
        }
    }

    // The name is trimmed, so "  My Bank " is saved as "My Bank". A blank name is rejected first,
    // then a custom profile with neither package nor sender. An existing profile keeps its id; a
    // new one gets an id from newCustomId using the name and existingIds.
    fun trySave() {
        val pkgs = DesktopParseTemplatesJson.splitKeywords(packages)
        val sms = DesktopParseTemplatesJson.splitKeywords(senders)
        val displayName = name.text.trim()
        when {
            displayName.isBlank() -> error = DesktopStrings.t("Укажите название банка", "Enter bank name")
            // Built-in profiles need no package or SMS sender.
            !builtIn && pkgs.isEmpty() && sms.isEmpty() ->
                error = DesktopStrings.t(
                    "Укажите пакет приложения или отправителя SMS",
                    "Enter app package and/or SMS sender",
                )
            else -> onSave(
                DesktopBankProfileRef(
                    id = initial?.id ?: BankProfilesMutator.newCustomId(displayName, existingIds),
                    displayName = displayName,
                    packageNames = pkgs,
                    smsSenderHints = sms,
                    accountId = accountId,
                    isBuiltIn = builtIn,
                ),
            )
        }
    }

    // BankProfileEditorContent returns a composable lambda that is invoked at once; it receives
    // the state holders themselves, so edits there write straight into this dialog's state.
    Dialog(onDismissRequest = onDismiss) {
        GlassCard(modifier = Modifier.widthIn(min = 420.dp, max = 560.dp)) {
            BankProfileEditorContent(
                initial, builtIn, nameFocus, nameState, packagesState, sendersState, onDismiss,
                accountIdState, snapshot, showAccountPickerState, { trySave() },
            )()
        }
    }

    // Choosing an account stores its id and closes the picker; selectedId marks the current
    // choice.
    if (showAccountPicker) {
        GlassAccountPickerDialog(
            title = DesktopStrings.draftAccount(),
            accounts = snapshot.activeAccounts,
            onDismiss = { showAccountPicker = false },
            onSelect = { acc ->
                accountId = acc.id
                showAccountPicker = false
            },
            selectedId = accountId,
        )
    }

    // Shows validation errors from trySave; upsert failures are reported by the parent dialog
    // instead.
    if (error.isNotBlank()) {
        Dialog(onDismissRequest = { error = "" }) {
            GlassCard(modifier = Modifier.widthIn(min = 320.dp, max = 440.dp)) {
                bankProfileErrorContent(error)
            }
        }
    }
}

/**
 * Looks in all snapshot accounts, not only the active ones. It falls back to the "not selected"
 * text when id is null or no account has that id.
 */
internal fun accountName(snapshot: LedgerSnapshot, id: Long?): String =
    id?.let { aid -> snapshot.accounts.firstOrNull { it.id == aid }?.name }
        ?: DesktopStrings.notSelected()

/** The banks list: title, "+" to add a custom bank, one row per bank; a click edits, a right click opens the menu. */
@Composable
private fun ColumnScope.bankProfileListContent(
    onDismiss: () -> Unit,
    profiles: List<DesktopBankProfileRef>,
    onEdit: (DesktopBankProfileRef) -> Unit,
    onMenu: (DesktopBankProfileRef) -> Unit,
    snapshot: LedgerSnapshot,
    onCreate: () -> Unit,
) {
    // Header row: the title takes the remaining width and the add button sits at the end.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(DesktopStrings.banksTitle(), style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
        GlassAddButton(onCreate)
    }
    Text(DesktopStrings.banksDialogHint(), color = textMuted, style = MaterialTheme.typography.bodySmall)
    // weight with fill = false lets the list shrink to its content yet never push the footer out
    // of the card's height cap.
    ScrollableColumnWithBar(Modifier.weight(1f, fill = false).padding(vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        profiles.forEach { p ->
            Column(Modifier.fillMaxWidth().clickable { onEdit(p) }.onSecondaryPress(p.id) { onMenu(p) }.padding(8.dp)) {
                // For example, a custom bank with a blank name and id "x" shows as "x · " followed
                // by the custom tag.
                Text(p.displayName.ifBlank { p.id } + if (p.isBuiltIn) "" else " · " + DesktopStrings.customBankTag())
                // Packages come before senders; for packages [a.b], senders [BANK] and no account,
                // this reads "a.b, BANK · " plus the not-selected text.
                Text(
                    (p.packageNames + p.smsSenderHints).joinToString(", ") + " · " + accountName(snapshot, p.accountId),
                    color = textMuted, style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
    // The footer has only a close button, which dismisses the whole dialog.
    GlassDialogFooter(onDismiss = onDismiss, dismissLabel = DesktopStrings.close())
}

/** Confirms deleting a custom bank. */
@Composable
private fun bankProfileDeleteContent(
    ref: DesktopBankProfileRef,
    onClose: () -> Unit,
    backupJson: String,
    onApplyJson: (String, String) -> Unit,
) {
    // The question uses the display name even when it is blank.
    Text(DesktopStrings.t("Удалить банк «${ref.displayName}»?", "Delete bank «${ref.displayName}»?"))
    GlassDialogFooter(onDismiss = onClose) {
        // The JSON with the profile removed is applied first, then the confirmation closes.
        GlassButton(onClick = {
            onApplyJson(BankProfilesMutator.deleteCustom(backupJson, ref.id), DesktopStrings.deletedToast())
            onClose()
        }, variant = GlassButtonVariant.Danger) { Text(DesktopStrings.delete()) }
    }
}

/**
 * Shared by the save-error and validation-error dialogs: a heading, then the message.
 */
@Composable
private fun bankProfileErrorContent(error: String) {
    Text(DesktopStrings.error(), style = MaterialTheme.typography.titleMedium)
    Text(error)
}

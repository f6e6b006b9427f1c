/*
 * Shows the savings-goal list and drives its dialogs from four remembered states: editor,
 * creating, menuFor and toDelete. Each user action sets one of them, and each dialog after the
 * list appears while its state is non-null or true. Saving and deleting both run RefsMutator on
 * backupJson and hand the returned JSON to onApplyJson; the list itself only reads snapshot.
 * GoalEditorDialog resets its field state whenever the goal it edits changes. GoalEditorSaveButton
 * builds the save button from the same values that Enter uses.
 */
package com.alsafen.desktop.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.alsafen.desktop.ledger.DesktopGoal
import com.alsafen.desktop.ledger.LedgerSnapshot
import com.alsafen.desktop.ledger.RefsMutator
import com.alsafen.desktop.theme.accentGreen
import com.alsafen.desktop.theme.textMuted

/**
 * Savings goals: one row per goal (target, linked account and how far its balance has come), "+"
 * adds one, a click edits, the secondary press offers Edit / Delete.
 */
@Composable
fun GoalsBlock(snapshot: LedgerSnapshot, backupJson: String, onApplyJson: (String, String) -> Unit) {
    // Goal being edited. It is null both when no editor is open and while creating a new goal, so
    // creating is what tells those two apart.
    val editor = remember { mutableStateOf<DesktopGoal?>(null) }
    val creating = remember { mutableStateOf(false) }
    // Goal whose Edit / Delete menu is open, set by the secondary press on its row.
    val menuFor = remember { mutableStateOf<DesktopGoal?>(null) }
    // Goal shown in the delete confirmation; only its dismiss or a successful delete clears it.
    val toDelete = remember { mutableStateOf<DesktopGoal?>(null) }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(DesktopStrings.t("Цели накопления", "Savings goals"), style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
            // Clears editor first, so the dialog opens empty even if a goal was being edited.
            GlassAddButton(onClick = { editor.value = null; creating.value = true })
        }
        // Archived goals are hidden. sortedBy is stable, so goals with equal sortOrder keep their
        // snapshot order.
        val goals = snapshot.goals.filter { !it.isArchived }.sortedBy { it.sortOrder }
        if (goals.isEmpty()) Text(DesktopStrings.t("Целей пока нет", "No goals yet"), color = textMuted)
        goals.forEach { g ->
            val account = snapshot.accounts.firstOrNull { it.id == g.accountId }
            // A goal with no linked account, or whose account id isn't in snapshot.accounts,
            // counts as 0.0 saved.
            val saved = account?.balance ?: 0.0
            Column(
                Modifier.fillMaxWidth()
                    .clickable { creating.value = false; editor.value = g }
                    .onSecondaryPress(g.id) { menuFor.value = g }
                    .padding(vertical = 6.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text(g.name, style = MaterialTheme.typography.bodyLarge)
                Text(
                    "${"%.2f".format(saved)} / ${"%.2f".format(g.targetAmount)}" + (account?.let { " · ${it.name}" } ?: ""),
                    color = textMuted, style = MaterialTheme.typography.bodySmall,
                )
                LinearProgressIndicator(
                    progress = { if (g.targetAmount > 0) (saved / g.targetAmount).toFloat().coerceIn(0f, 1f) else 0f },
                    modifier = Modifier.fillMaxWidth(), color = accentGreen,
                )
            }
        }
    }
    // Edit clears creating and sets editor, just as a row click does. Delete only passes the goal
    // on to the confirmation dialog below.
    menuFor.value?.let { g ->
        GlassMenuDialog(
            title = g.name,
            items = listOf(
                GlassMenuItem(DesktopStrings.editVerb(), Icons.Default.Edit) { creating.value = false; editor.value = g },
                GlassMenuItem(DesktopStrings.delete(), Icons.Default.Delete, MaterialTheme.colorScheme.error) { toDelete.value = g },
            ),
            onDismiss = { menuFor.value = null },
        )
    }
    toDelete.value?.let { g ->
        Dialog(onDismissRequest = { toDelete.value = null }) {
            GlassCard(Modifier.widthIn(min = 340.dp, max = 460.dp)) {
                Text(DesktopStrings.t("Удалить цель «${g.name}»?", "Delete goal «${g.name}»?"), style = MaterialTheme.typography.titleMedium)
                // The button gets this dialog's goal and toDelete, so it can close the dialog
                // after the delete succeeds.
                GlassDialogFooter(onDismiss = { toDelete.value = null }) { GoalDeleteButton(backupJson, g, onApplyJson, toDelete)(this) }
            }
        }
    }
    // The editor stays open while either flag is set; dismissing and a successful save clear both
    // together.
    if (creating.value || editor.value != null) {
        val g = editor.value
        GoalEditorDialog(snapshot, g, onDismiss = { creating.value = false; editor.value = null }) { name, target, accountId ->
            runCatching { RefsMutator.upsertGoal(backupJson, g?.id, name, target, accountId, g?.isArchived ?: false) }
                .onSuccess {
                    onApplyJson(it, DesktopStrings.t("Цель сохранена", "Goal saved"))
                    creating.value = false
                    editor.value = null
                }
        }
    }
}

/** Name, target amount and the linked savings account of one goal. */
@Composable
fun GoalEditorDialog(
    snapshot: LedgerSnapshot,
    initial: DesktopGoal?,
    onDismiss: () -> Unit,
    onSave: (String, Double, Long?) -> Unit,
) {
    // Keyed on initial, so opening another goal (or none) resets the field. An existing name goes
    // through selectedTextFieldValue, while a new goal starts empty.
    val nameField = remember(initial) { mutableStateOf(initial?.name?.let { selectedTextFieldValue(it) } ?: TextFieldValue("")) }
    // Prefills two decimals, so 5000.0 becomes "5000.00", or "5000,00" in a comma locale; the
    // parse below accepts both.
    val amount = remember(initial) { mutableStateOf(initial?.targetAmount?.let { "%.2f".format(it) } ?: "") }
    val accountId = remember(initial) { mutableStateOf(initial?.accountId) }
    val showAccPicker = remember { mutableStateOf(false) }
    val nameFocus = remember { FocusRequester() }
    // Runs once when the dialog enters composition; a failing requestFocus is ignored.
    LaunchedEffect(Unit) { runCatching { nameFocus.requestFocus() } }
    val name = nameField.value.text
    // Accepts a comma as the decimal point and drops spaces, so "1 250,5" parses to 1250.5. Text
    // that can't be parsed becomes 0.0.
    val amountVal = amount.value.replace(',', '.').replace(" ", "").toDoubleOrNull() ?: 0.0
    // Saving needs a non-blank name and an amount above zero, so 0, a negative number or
    // unparsable text keeps canSave false.
    val canSave = name.isNotBlank() && amountVal > 0
    Dialog(onDismissRequest = onDismiss) {
        GlassCard(Modifier.widthIn(min = 380.dp, max = 520.dp)) {
            // Arguments are positional and several share a type (two Booleans, several
            // MutableStates), so their order must match GoalEditorDialogContent's constructor.
            // initial == null is the creating flag.
            GoalEditorDialogContent(initial == null, nameFocus, canSave, onSave, name, amountVal, accountId, nameField, amount, snapshot, onDismiss, showAccPicker)()
        }
    }
    if (showAccPicker.value) {
        // Shown beside the editor's Dialog, not inside it. It offers only active accounts, and
        // clearing sets accountId to null so the goal is unlinked.
        GlassAccountPickerDialog(
            title = DesktopStrings.t("Счёт накопления", "Savings account"),
            accounts = snapshot.activeAccounts,
            onDismiss = { showAccPicker.value = false },
            onSelect = { accountId.value = it.id; showAccPicker.value = false },
            selectedId = accountId.value,
            allowClear = true,
            onClear = { accountId.value = null; showAccPicker.value = false },
        )
    }
}

// Save button of the goal editor; the same values as Enter in the name field.
internal fun GoalEditorSaveButton(
    onSave: (String, Double, Long?) -> Unit,
    name: String,
    amountVal: Double,
    accountId: MutableState<Long?>,
    canSave: Boolean,
): @Composable RowScope.() -> Unit = {
    Button(onClick = { onSave(name.trim(), amountVal, accountId.value) }, enabled = canSave) { Text(DesktopStrings.save()) }
}

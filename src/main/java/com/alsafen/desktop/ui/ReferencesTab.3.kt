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
 * Shows the payee list with an "Active only" filter, an optional pinned "No payee" row, and the
 * long-press menu, delete confirmation and create/edit dialogs. Every change goes through
 * RefsMutator on backupJson and is handed back through onApplyJson or onApplyDelete along with a
 * toast text.
 */
@Composable
private fun PayeesPane(
    addRequest: Int = 0, onAddConsumed: () -> Unit = {},
    items: List<DesktopPayee>,
    activeIds: Set<Long>,
    backupJson: String,
    onApplyJson: (String, String) -> Unit,
    onApplyDelete: (String, String) -> Unit = onApplyJson,
    highlightId: Long? = null,
    showNoPayeeRow: Boolean = true,
    isSearching: Boolean = false,
    onShowTxs: (Long, String) -> Unit,
    onShowNoPayee: () -> Unit = {},
) {
    var editor by remember { mutableStateOf<DesktopPayee?>(null) }
    var creating by remember { mutableStateOf(false) }
    // addRequest works as a counter, so each increment reopens the create form even if it was
    // already open. Zero is the idle value and never opens it. Clearing editor keeps create and
    // edit mode from being active together, and onAddConsumed lets the caller reset the counter.
    LaunchedEffect(addRequest) {
        if (addRequest > 0) {
            creating = true; editor = null; onAddConsumed()
        }
    }
    var onlyActive by remember { mutableStateOf(false) }
    var menuFor by remember { mutableStateOf<DesktopPayee?>(null) }
    var deleteFor by remember { mutableStateOf<DesktopPayee?>(null) }

    // Re-filter only when the source inputs (items / activeIds / onlyActive flag) change.
    val visible = remember(items, activeIds, onlyActive) {
        // With the filter off, the source list is used unchanged.
        if (onlyActive) items.filter { it.id in activeIds } else items
    }
    val listState = rememberLazyListState()
    // Scroll the highlighted payee into view; the index accounts for the optional "No payee" row.
    LaunchedEffect(highlightId, visible) {
        // With no highlight there is nothing to scroll to.
        val hid = highlightId ?: return@LaunchedEffect
        // A target hidden by the "Active only" filter turns the filter off; the effect then reruns
        // with the full list.
        if (onlyActive && (items.none { it.id == hid && it.id in activeIds }) &&
            items.any { it.id == hid }
        ) {
            // Turning the filter off changes visible, which is a key of this effect, so it runs
            // again with the full list. Returning here avoids scrolling to an index computed from
            // the filtered list. If the id is in neither list, the filter stays on.
            onlyActive = false
            return@LaunchedEffect
        }
        val idx = ScrollTargets.payeeListIndex(showNoPayeeRow, visible.map { it.id }, hid)
        listState.scrollIntoViewCentered(idx)
    }
    GlassCard(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Spacer(Modifier.width(1.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = onlyActive, onCheckedChange = { onlyActive = it })
                    Text(
                        t("Только активные", "Active only"),
                        color = textMuted,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
            Text(
                t("${visible.size} контрагентов", "${visible.size} payees") +
                        (if (onlyActive) t(" · скрыто ", " · hidden ") + (items.size - visible.size) else ""),
                color = textMuted,
                style = MaterialTheme.typography.bodySmall
            )
            Spacer(Modifier.height(8.dp))
            Box(Modifier.fillMaxWidth().weight(1f)) {
                LazyColumn(
                    Modifier.fillMaxSize().padding(end = 12.dp),
                    state = listState,
                ) {
                    // "No payee" pinned at top.
                    if (showNoPayeeRow) {
                        item(key = "no-payee") {
                            NoPayeeRow(onClick = onShowNoPayee)
                        }
                    }
                    // Rows are keyed by payee id, so ids must be unique within visible. LazyColumn
                    // rejects duplicate keys. A Long id can never equal the "no-payee" String key.
                    items(visible, key = { it.id }) { p ->
                        Column {
                            ReferenceRow(
                                name = p.name,
                                inUse = p.id in activeIds,
                                highlighted = highlightId == p.id,
                                countHint = t("нажмите, чтобы увидеть транзакции", "tap to see transactions"),
                                onClick = { onShowTxs(p.id, p.name) },
                                onLongClick = { menuFor = p },
                            )
                            // The divider is left off under the last row. The check compares ids,
                            // so it also relies on unique ids. visible.last() cannot fail here
                            // because this block only runs for a non-empty list.
                            if (p.id != visible.last().id) {
                                Divider(
                                    Modifier.padding(horizontal = 18.dp),
                                    color = Color.White.copy(alpha = 0.07f)
                                )
                            }
                        }
                    }
                    // The empty-state text only mentions active items when a search is running
                    // with the filter on. Otherwise it invites adding a payee.
                    if (visible.isEmpty()) {
                        item {
                            Text(
                                if (isSearching && onlyActive) t(
                                    "Нет совпадений среди активных контрагентов.",
                                    "No matching payees among active items."
                                )
                                else t(
                                    "Нет контрагентов. Добавьте через «+».",
                                    "No payees yet. Add via «+»."
                                ),
                                color = textMuted,
                                modifier = Modifier.padding(20.dp)
                            )
                        }
                    }
                }
                VerticalScrollbar(
                    rememberScrollbarAdapter(listState),
                    modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight().padding(vertical = 4.dp),
                )
            }
        }
    }

    // Each action closes the menu first. Edit clears creating so the form opens in rename mode for
    // this payee.
    menuFor?.let { p ->
        val actions = listOf(
            GlassMenuItem(
                DesktopStrings.editVerb(),
                Icons.Default.Edit
            ) { menuFor = null; creating = false; editor = p },
            GlassMenuItem(
                DesktopStrings.delete(),
                Icons.Default.Delete,
                MaterialTheme.colorScheme.error
            ) { menuFor = null; deleteFor = p },
        )
        GlassMenuDialog(p.name, actions) { menuFor = null }
    }

    // Delete confirmation: the mutation runs only on confirm.
    deleteFor?.let { p ->
        RefDeleteConfirmDialog(
            title = t("Удалить контрагента?", "Delete payee?"),
            description = t(
                "Контрагент «${p.name}» будет удалён. В существующих операциях сохранится его имя.",
                "Payee «${p.name}» will be deleted. Existing transactions keep its name."
            ),
            onDismiss = { deleteFor = null },
            onConfirm = {
                runCatching { RefsMutator.deletePayee(backupJson, p.id) }
                    .onSuccess { newJson ->
                        onApplyDelete(newJson, DesktopStrings.deletedToast())
                        // Drop an editor that still points at the deleted payee.
                        if (editor?.id == p.id) editor = null
                        // Close the dialog only after the mutation lands; a failure leaves it open.
                        deleteFor = null
                    }
            },
        )
    }

    // One dialog serves both create (creating) and rename (editor set). Dismissing it clears both
    // flags.
    if (creating || editor != null) {
        val existing = editor
        // The field state is rebuilt whenever the edited payee changes. An existing name starts
        // fully selected so typing replaces it, and create mode starts empty.
        val nameField = remember(existing) {
            val initial = existing?.name ?: ""
            mutableStateOf(
                if (initial.isEmpty()) TextFieldValue("") else selectedTextFieldValue(initial)
            )
        }
        val focus = remember { FocusRequester() }
        // This runs once each time the form enters composition. runCatching absorbs the throw from
        // requestFocus when the requester is not yet attached to the field.
        LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
        Dialog(onDismissRequest = {
            creating = false; editor = null
        }) {
            RefNameTakenAlertHost()
            GlassCard(Modifier.widthIn(360.dp, 480.dp)) {
                PayeesEditForm(
                    nameField = nameField,
                    nameFocusRequester = focus,
                    nameCurrent = nameField.value.text,
                    backupJson = backupJson, onApplyJson = onApplyJson,
                    creating = creating,
                    editor = editor,
                    onClearCreating = { creating = false },
                    onClearEditor = { editor = null },
                )
            }
        }
    }
}

@Composable
internal fun NoPayeeRow(onClick: () -> Unit) {
    // The interaction source is remembered so it survives recomposition. indication = null means
    // the row shows no press effect.
    val interaction = remember { MutableInteractionSource() }
    Row(
        Modifier.fillMaxWidth()
            .clickable(interactionSource = interaction, indication = null, onClick = onClick)
            .padding(horizontal = 18.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            DesktopStrings.noPayee(),
            color = textMuted,
            style = MaterialTheme.typography.bodyLarge,
            fontStyle = androidx.compose.ui.text.font.FontStyle.Italic,
            fontWeight = FontWeight.Medium,
            modifier = Modifier.weight(1f)
        )
        Icon(
            Icons.AutoMirrored.Filled.Send,
            null,
            modifier = Modifier.size(14.dp),
            tint = textMuted
        )
    }
}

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
        Text(t("Контрагент", "Payee"), color = textPrimary, style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(12.dp))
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
        Spacer(Modifier.height(12.dp))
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
                    // The duplicate check and the save both use the trimmed name, so "Shop " and
                    // "Shop" count as the same name.
                    val n = nameField.value.text.trim()
                    // When renaming, the payee's own id is excluded, so saving an unchanged name
                    // is not reported as taken.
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
                        val result = runCatching {
                            // The !! holds in edit mode because the form is only composed when
                            // creating is true or editor is non-null.
                            if (creating) RefsMutator.addPayee(backupJson, n)
                            else RefsMutator.renamePayee(backupJson, editor!!.id, n)
                        }
                        result.onSuccess { newJson ->
                            onApplyJson(newJson, DesktopStrings.savedToast())
                            // Close the form only after the mutation lands — a throw above must leave
                            // the edit form open with the user's typed name still on screen.
                            onClearCreating(); onClearEditor()
                        }
                        // A failure leaves the form open so the user can retry.
                    }
                }.padding(10.dp)
            )
        }
    }

}

@Composable
fun RefDeleteConfirmDialog(title: String, description: String, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    Dialog(onDismissRequest = onDismiss) {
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
                    // The dialog stays open after a confirm until the caller clears the state that
                    // shows it.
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

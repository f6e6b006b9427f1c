/*
 * Three Compose panes list reference data (payees, projects and classifications) as cards, each
 * row with a menu for edit and delete. Each pane keeps local state: the item being edited, a
 * create flag, the row whose menu is open, and the item awaiting delete confirmation. The editor
 * dialog shows while creating is true or editor is non-null. Payee and project saves run
 * RefsMutator on backupJson and pass the returned JSON to onApplyJson with a status message.
 * Classification changes call ledger methods and pass their result the same way.
 */
package com.alsafen.desktop.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alsafen.desktop.ledger.DesktopClassification
import com.alsafen.desktop.ledger.DesktopLedger
import com.alsafen.desktop.ledger.DesktopPayee
import com.alsafen.desktop.ledger.DesktopProject
import com.alsafen.desktop.ledger.RefsMutator

/**
 * Lists payees, filtered by activeIds unless the user turns the filter off; tapping a row reports
 * its id and name through onShowTxs.
 */
@Composable
private fun PayeesPane(
    addRequest: Int,
    onAddConsumed: () -> Unit,
    items: List<DesktopPayee>,
    activeIds: Set<Long>,
    backupJson: String,
    onApplyJson: (String, String) -> Unit,
    onApplyDelete: (Long, String) -> Unit,
    highlightId: Long? = null,
    showNoPayeeRow: Boolean = false,
    isSearching: Boolean = false,
    onShowTxs: (Long, String) -> Unit = { _, _ -> },
    onShowNoPayee: () -> Unit = {},
) {
    // The payee being edited; it is set to null whenever creating starts, so only one of the two
    // modes drives the dialog.
    var editor by remember { mutableStateOf<DesktopPayee?>(null) }
    var creating by remember { mutableStateOf(false) }
    // A single value shared by all rows, so at most one row is marked as having its menu open.
    var menuFor by remember { mutableStateOf<DesktopPayee?>(null) }
    var deleteFor by remember { mutableStateOf<DesktopPayee?>(null) }
    // Starts true, so only payees whose id is in activeIds show at first.
    var onlyActive by remember { mutableStateOf(true) }
    // Внешний запрос «добавить» открывает редактор создания.
    LaunchedEffect(addRequest) {
        // The effect re-runs only when addRequest changes, and the > 0 check skips the initial 0.
        // Going from 0 to 1 opens a blank create dialog, and onAddConsumed acknowledges the
        // request.
        if (addRequest > 0) { creating = true; editor = null; onAddConsumed() }
    }
    // For example, with items of ids 1, 2 and 3 and activeIds {2}, one row shows and the header
    // count is 1.
    val filtered = if (onlyActive) items.filter { it.id in activeIds } else items
    RefsHeader(count = filtered.size, onCreate = { creating = true; editor = null })
    RefsFilterRow(DesktopStrings.t("Только активные", "Active only"), onlyActive, { onlyActive = it })
    // This row is drawn before the empty check, so it still appears when no payee passes the
    // filter.
    if (showNoPayeeRow) {
        Card(modifier = Modifier.fillMaxWidth().clickable { onShowNoPayee() }, colors = CardDefaults.cardColors(containerColor = SurfaceHigh)) {
            Text(DesktopStrings.t("Без контрагента", "No payee"), fontWeight = FontWeight.Medium, modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp))
        }
    }
    // Returning here also skips the editor dialog and delete alert below, so they render only
    // while at least one row is visible.
    if (filtered.isEmpty()) {
        EmptyNote(if (isSearching) DesktopStrings.t("Ничего не найдено.", "Nothing found.") else DesktopStrings.t("Контрагентов пока нет.", "No payees yet."))
        return
    }
    filtered.forEach { p ->
        Card(modifier = Modifier.fillMaxWidth().clickable { onShowTxs(p.id, p.name) }, colors = CardDefaults.cardColors(containerColor = SurfaceHigh)) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                // Contractors get a bullet, and their name is pushed 8dp right to clear it.
                if (p.isContractor) ProjectBullet()
                Text(p.name, fontWeight = FontWeight.Medium, modifier = Modifier.weight(1f).padding(start = if (p.isContractor) 8.dp else 0.dp))
                Text("${p.usageCount}", fontSize = 13.sp, color = Ok, modifier = Modifier.padding(end = 6.dp))
                p.taxId?.let { Text(it, fontSize = 12.sp, color = InkDim, modifier = Modifier.padding(end = 6.dp)) }
                // The edit callback switches to edit mode for this payee; both callbacks close the
                // menu.
                RefRowMenu(menuFor, p, { menuFor = it }, { creating = false; editor = p; menuFor = null }) { deleteFor = p; menuFor = null }
            }
        }
    }
    if (creating || editor != null) {
        // Keyed on editor and creating, so the field resets when the mode or the edited item
        // changes: blank for a new payee, the current name otherwise.
        var nameField by remember(editor, creating) { mutableStateOf(TextFieldValue(if (creating) "" else editor?.name.orEmpty())) }
        // Сохранение через RefsMutator; ошибки (например, занятое имя) показывает RefNameTakenAlert.
        fun trySavePayee(name: String) {
            // Blank names are ignored, and the dialog stays open.
            if (name.isBlank()) return
            runCatching {
                // Passes a null id when creating and the edited payee's id otherwise.
                RefsMutator.upsertPayee(backupJson, if (creating) null else editor?.id, name)
            }.onFailure { RefNameTakenAlert.onError(it) }
             .onSuccess { json ->
                 onApplyJson(json, DesktopStrings.t("Контрагент сохранён", "Payee saved"))
                 // The dialog closes only on success; after a failure it stays open with the typed
                 // name.
                 creating = false
                 editor = null
             }
        }
        RefsDialog(
            title = if (creating) DesktopStrings.t("Новый контрагент", "New payee") else DesktopStrings.t("Контрагент", "Payee"),
            nameField = nameField,
            onNameChange = { nameField = it },
            onSave = { trySavePayee(nameField.text) },
            onClose = { creating = false; editor = null },
        )
    }
    // Confirming hands the id to onApplyDelete; both buttons clear deleteFor to close the alert.
    deleteFor?.let { p ->
        DeleteRefAlert(noun = DesktopStrings.t("контрагента", "payee"), name = p.name,
            onConfirm = { onApplyDelete(p.id, DesktopStrings.t("Контрагент удалён", "Payee deleted")); deleteFor = null },
            onDismiss = { deleteFor = null })
    }
}
/**
 * Shows projects as an indented tree, filtered by query, with a dialog that also picks a parent
 * project.
 */
@Composable
private fun ProjectsPane(
    addRequest: Int,
    onAddConsumed: () -> Unit,
    all: List<DesktopProject>,
    query: String,
    backupJson: String,
    onApplyJson: (String, String) -> Unit,
    onApplyDelete: (Long, String) -> Unit,
    highlightId: Long? = null,
    onShowTxs: (Long, String) -> Unit = { _, _ -> },
) {
    var editor by remember { mutableStateOf<DesktopProject?>(null) }
    var creating by remember { mutableStateOf(false) }
    var menuFor by remember { mutableStateOf<DesktopProject?>(null) }
    var deleteFor by remember { mutableStateOf<DesktopProject?>(null) }
    // Внешний запрос «добавить» открывает редактор создания.
    LaunchedEffect(addRequest) {
        if (addRequest > 0) { creating = true; editor = null; onAddConsumed() }
    }
    // Проекты показываются деревом: родитель, затем его подпроекты с отступом.
    val ordered = treeOrder(all, { it.id }, { it.parentProjectId }, { it.name })
    // Depth per project id; it drives the indent of each row.
    val depths = treeDepths(all, { it.id }, { it.parentProjectId })
    // Filtering keeps tree order, but a match may show without its parent while keeping its depth
    // indent.
    val visible = if (query.isBlank()) ordered else ordered.filter { it.name.contains(query, ignoreCase = true) }
    RefsHeader(count = visible.size, onCreate = { creating = true; editor = null })
    if (visible.isEmpty()) { EmptyNote(if (query.isNotBlank()) DesktopStrings.t("Ничего не найдено.", "Nothing found.") else DesktopStrings.t("Проектов пока нет.", "No projects yet.")); return }
    visible.forEach { p ->
        Card(modifier = Modifier.fillMaxWidth().clickable { onShowTxs(p.id, p.name) }, colors = CardDefaults.cardColors(containerColor = SurfaceHigh)) {
            // Start padding is 12dp plus 16dp per depth level; depth 2 gives 44dp, and an id
            // missing from depths gets 12dp.
            Row(Modifier.fillMaxWidth().padding(start = 12.dp + (depths[p.id] ?: 0) * 16.dp, end = 12.dp, top = 10.dp, bottom = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                // Active projects get a bullet, and their name shifts 8dp.
                if (p.isActive) ProjectBullet()
                Text(p.name, fontWeight = FontWeight.Medium, modifier = Modifier.weight(1f).padding(start = if (p.isActive) 8.dp else 0.dp))
                RefRowMenu(menuFor, p, { menuFor = it }, { creating = false; editor = p; menuFor = null }) { deleteFor = p; menuFor = null }
            }
        }
    }
    if (creating || editor != null) {
        var nameField by remember(editor, creating) { mutableStateOf(TextFieldValue(if (creating) "" else editor?.name.orEmpty())) }
        // A new project starts with no parent; an edited one starts with its current parent.
        var parentId by remember(editor, creating) { mutableStateOf(if (creating) null else editor?.parentProjectId) }
        // Not keyed, so it keeps its value across changes of editor or mode.
        var showParent by remember { mutableStateOf(false) }
        // Сохранение через RefsMutator вместе с выбранным родителем.
        fun trySaveProject(name: String) {
            // Blank names are ignored, and the dialog stays open.
            if (name.isBlank()) return
            runCatching {
                // The parentId chosen in the picker is sent along with the name; a null id means
                // creating.
                RefsMutator.upsertProject(backupJson, if (creating) null else editor?.id, name, parentId)
            }.onFailure { RefNameTakenAlert.onError(it) }
             .onSuccess { json ->
                 onApplyJson(json, DesktopStrings.t("Проект сохранён", "Project saved"))
                 creating = false
                 editor = null
             }
        }
        // Built from every project, not just the visible ones, so any project can be picked as
        // parent.
        val pickerItems = treePickerItems(all, { it.id }, { it.parentProjectId }, { it.name })
        ProjectDialog(
            isCreate = creating,
            nameField = nameField,
            onNameChange = { nameField = it },
            parentName = all.firstOrNull { it.id == parentId }?.name,
            onPickParent = { showParent = true },
            onSave = { trySaveProject(nameField.text) },
            onClose = { creating = false; editor = null },
        )
        if (showParent) {
            TreePickerDialog(
                items = pickerItems,
                selectedId = parentId,
                onPick = { parentId = it.id },
                onDismiss = { showParent = false },
            )
        }
    }
    deleteFor?.let { p ->
        DeleteRefAlert(noun = DesktopStrings.t("проекта", "project"), name = p.name,
            onConfirm = { onApplyDelete(p.id, DesktopStrings.t("Проект удалён", "Project deleted")); deleteFor = null },
            onDismiss = { deleteFor = null })
    }
}
/**
 * Lists the ledger's classifications without search or an external add request; rows are not
 * clickable.
 */
@Composable
private fun ClassificationsPane(ledger: DesktopLedger, onApplyJson: (String, String) -> Unit) {
    // The classification being edited or renamed; null while none is.
    var editor by remember { mutableStateOf<DesktopClassification?>(null) }   // редактируемая/переименуемая
    var creating by remember { mutableStateOf(false) }
    var deleteFor by remember { mutableStateOf<DesktopClassification?>(null) }
    var menuFor by remember { mutableStateOf<DesktopClassification?>(null) }
    RefsHeader(count = ledger.classifications.size, onCreate = { creating = true; editor = null })
    // Returning here also skips the dialog and delete alert, so they render only when at least one
    // classification exists.
    if (ledger.classifications.isEmpty()) { EmptyNote(DesktopStrings.t("Классификаций пока нет.", "No classifications yet.")); return }
    ledger.classifications.forEach { t ->
        Card(modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = SurfaceHigh)) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(t.name, fontWeight = FontWeight.Medium, modifier = Modifier.weight(1f))
                // The transaction type is shown dimmed next to the name.
                Text(t.transactionType, fontSize = 12.sp, color = InkDim, modifier = Modifier.padding(end = 6.dp))
                RefRowMenu(menuFor, t, { menuFor = it }, { editor = t; creating = false; menuFor = null }) { deleteFor = t; menuFor = null }
            }
        }
    }
    if (creating || editor != null) {
        // In create mode the ledger builds the new entry from the name and type; otherwise it
        // renames by id and the type is not passed. onApplied is called after either branch. The
        // pane itself resets creating and editor only in onClose.
        ClassificationDialog(
            isCreate = creating, classification = editor,
            onSave = { name, transactionType, onApplied ->
                if (creating) onApplyJson(ledger.createClassification(name, transactionType), DesktopStrings.t("Классификация создана", "Classification created"))
                else editor?.let { onApplyJson(ledger.renameClassification(it.id, name), DesktopStrings.t("Классификация переименована", "Classification renamed")) }
                onApplied()
            },
            onClose = { creating = false; editor = null },
        )
    }
    // Deletion goes through the ledger; its returned value goes to onApplyJson with a status
    // message, then the alert closes.
    deleteFor?.let { t ->
        DeleteRefAlert(noun = DesktopStrings.t("классификацию", "classification"), name = t.name,
            onConfirm = { onApplyJson(ledger.deleteClassification(t.id), DesktopStrings.t("Классификация удалена", "Classification deleted")); deleteFor = null },
            onDismiss = { deleteFor = null })
    }
}

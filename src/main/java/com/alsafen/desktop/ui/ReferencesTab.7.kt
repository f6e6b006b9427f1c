package com.alsafen.desktop.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import com.alsafen.desktop.ledger.DesktopClassification
import com.alsafen.desktop.ledger.DesktopTransaction
import com.alsafen.desktop.ledger.LedgerSnapshot
import com.alsafen.desktop.ledger.RefsMutator

/** State accessors for the classifications pane's `creating`/`menuFor`/`deleteFor`. */
private fun readCreating(creating: MutableState<Boolean>): Boolean = creating.value
private fun writeCreating(creating: MutableState<Boolean>, value: Boolean) { creating.value = value }
private fun readMenuFor(menuFor: MutableState<DesktopClassification?>): DesktopClassification? =
    menuFor.value
private fun writeMenuFor(menuFor: MutableState<DesktopClassification?>, classification: DesktopClassification?) {
    menuFor.value = classification
}
private fun readDeleteFor(deleteFor: MutableState<DesktopClassification?>): DesktopClassification? =
    deleteFor.value
private fun writeDeleteFor(deleteFor: MutableState<DesktopClassification?>, classification: DesktopClassification?) {
    deleteFor.value = classification
}

/** Key selectors for [DesktopClassification] items: id, parent id and name. */
private fun classificationId(it: DesktopClassification): Long = it.id
private fun classificationParentId(it: DesktopClassification): Long? = it.parentId
private fun classificationName(it: DesktopClassification): String = it.name

private fun dismissCreating(
    c: DesktopClassification,
    creating: MutableState<Boolean>,
    editor: MutableState<DesktopClassification?>,
    menuFor: MutableState<DesktopClassification?>,
) {
    // Turns off creating, opens the editor on c and closes the context menu in one step.
    writeCreating(creating, false); writeClassificationEditor(editor, c); writeMenuFor(menuFor, null)
}

private fun dismissDelete(
    c: DesktopClassification,
    deleteFor: MutableState<DesktopClassification?>,
    menuFor: MutableState<DesktopClassification?>,
) {
    // Marks c for deletion and closes its context menu, so only the delete prompt stays visible.
    writeDeleteFor(deleteFor, c); writeMenuFor(menuFor, null)
}

/** The editor dialog's state (name field / parent / parent picker visibility). */
private fun readNameField(nameField: MutableState<TextFieldValue>): TextFieldValue = nameField.value
private fun writeNameField(nameField: MutableState<TextFieldValue>, value: TextFieldValue) { nameField.value = value }
private fun readParentId(parentId: MutableState<Long?>): Long? = parentId.value
private fun writeParentId(parentId: MutableState<Long?>, value: Long?) { parentId.value = value }
private fun readShowParent(showParent: MutableState<Boolean>): Boolean = showParent.value
private fun writeShowParent(showParent: MutableState<Boolean>, value: Boolean) { showParent.value = value }

/** Creates or updates a classification and applies the resulting backup JSON. */
private fun trySaveClass(
    name: String,
    backupJson: String,
    creating: MutableState<Boolean>,
    editor: MutableState<DesktopClassification?>,
    parentId: MutableState<Long?>,
    onApplyJson: (String, String) -> Unit,
) {
    // A blank name saves nothing and leaves every dialog state as it is, so the editor stays open.
    if (name.isBlank()) return
    val result = runCatching {
        // The create flag is checked first, so a leftover editor value is ignored while creating.
        // A null id makes the upsert insert a new classification, and any other id updates that
        // one.
        val id = if (readCreating(creating)) null else readClassificationEditor(editor)?.id
        RefsMutator.upsertClassification(backupJson, id, name, readParentId(parentId))
    }
    // Any failure, not only a name clash, goes to RefNameTakenAlert. The create and editor state
    // is not cleared, so the user can correct the input.
    result.exceptionOrNull()?.let(RefNameTakenAlert::onError)
    if (result.isSuccess) {
        onApplyJson(result.getOrThrow(), DesktopStrings.t("Классификация сохранена", "Classification saved"))
        // State is cleared only after the new JSON has been applied, which closes both the create
        // and edit paths.
        writeCreating(creating, false)
        writeClassificationEditor(editor, null)
    }
}

/** Parent picker selection: keeps the picked item's id as the parent. */
private fun pickParent(parentId: MutableState<Long?>, it: TreePickerItem) { writeParentId(parentId, it.id) }

/** State accessors for the entity dialog's `editor`/`txMenu`/selection/`bulkPicker`/search. */
private fun readEntityEditor(editor: MutableState<TxEditorState?>): TxEditorState? = editor.value
private fun writeEntityEditor(editor: MutableState<TxEditorState?>, state: TxEditorState?) {
    editor.value = state
}
private fun readTxMenu(txMenu: MutableState<DesktopTransaction?>): DesktopTransaction? = txMenu.value
private fun writeTxMenu(txMenu: MutableState<DesktopTransaction?>, transaction: DesktopTransaction?) {
    txMenu.value = transaction
}
private fun readSelectionMode(selectionMode: MutableState<Boolean>): Boolean = selectionMode.value
private fun writeSelectionMode(selectionMode: MutableState<Boolean>, value: Boolean) { selectionMode.value = value }
private fun readSelectedIds(selectedIds: MutableState<Set<Long>>): Set<Long> = selectedIds.value
private fun writeSelectedIds(selectedIds: MutableState<Set<Long>>, set: Set<Long>) { selectedIds.value = set }
private fun readBulkPicker(bulkPicker: MutableState<String?>): String? = bulkPicker.value
private fun writeBulkPicker(bulkPicker: MutableState<String?>, s: String?) { bulkPicker.value = s }
private fun readSearchOpen(searchOpen: MutableState<Boolean>): Boolean = searchOpen.value
private fun writeSearchOpen(searchOpen: MutableState<Boolean>, value: Boolean) { searchOpen.value = value }
private fun readSearch(search: MutableState<String>): String = search.value
private fun writeSearch(search: MutableState<String>, s: String) { search.value = s }

/** Back: leave selection mode, else close and clear the search, else dismiss. */
private fun onBackPressed(
    onDismiss: () -> Unit,
    selectionMode: MutableState<Boolean>,
    selectedIds: MutableState<Set<Long>>,
    searchOpen: MutableState<Boolean>,
    search: MutableState<String>,
) {
    // Selection mode is handled before search, so one back press clears one layer at a time. Only
    // when neither is active does the dialog close.
    when {
        // The selected ids are emptied with the mode, so they do not come back the next time
        // selection starts.
        readSelectionMode(selectionMode) -> { writeSelectionMode(selectionMode, false); writeSelectedIds(selectedIds, emptySet()) }
        readSearchOpen(searchOpen) -> { writeSearchOpen(searchOpen, false); writeSearch(search, "") }
        else -> onDismiss()
    }
}

private fun pickBulk(bulkPicker: MutableState<String?>, it: String) { writeBulkPicker(bulkPicker, it) }

/** Opens a transaction in the editor. */
private fun editTx(snapshot: LedgerSnapshot, editor: MutableState<TxEditorState?>, tx: DesktopTransaction) {
    // The editor gets only the snapshot's active accounts as choices.
    writeEntityEditor(editor, TxEditorState.edit(tx, snapshot.activeAccounts, snapshot))
}

private fun applyEdit(
    backupJson: String,
    onApplyJson: (String, String) -> Unit,
    editor: MutableState<TxEditorState?>,
    next: TxEditorState,
    closeAfter: Boolean,
) {
    // A failed apply is dropped without a toast, and the editor keeps its state.
    val result = runCatching { next.applyTo(backupJson) }
    if (result.isSuccess) {
        onApplyJson(result.getOrThrow(), DesktopStrings.savedToast())
        // With closeAfter false, the editor stays open after a successful save.
        if (closeAfter) writeEntityEditor(editor, null)
    }
}

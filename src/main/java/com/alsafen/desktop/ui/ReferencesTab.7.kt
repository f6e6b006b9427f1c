package com.alsafen.desktop.ui

import androidx.compose.runtime.MutableState
import com.alsafen.desktop.ledger.DesktopTransaction
import com.alsafen.desktop.ledger.LedgerSnapshot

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

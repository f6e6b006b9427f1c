package com.alsafen.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.input.TextFieldValue
import com.alsafen.desktop.ledger.DesktopCategory
import com.alsafen.desktop.ledger.DesktopCategoryScope
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.alsafen.desktop.ledger.DesktopTransaction
import com.alsafen.desktop.ledger.LedgerSnapshot
import com.alsafen.desktop.ledger.TxCardFormat
import com.alsafen.desktop.ledger.buildJournalItems
import com.alsafen.refsearch.ReferenceSearch

// Lists, searches, bulk-selects and edits the transactions matching [predicate].
@Composable
internal fun EntityOpsDialog(
    title: String,
    snapshot: LedgerSnapshot,
    backupJson: String,
    onApplyJson: (String, String) -> Unit,
    onApplyDelete: (String, String) -> Unit = onApplyJson,
    predicate: (DesktopTransaction) -> Boolean,
    onDismiss: () -> Unit,
    onGoToHomeDate: ((Long) -> Unit)? = null
) {
    var editor by remember { mutableStateOf<TxEditorState?>(null) }
    // When set, the action menu for that transaction is open. In selection mode clicks toggle
    // selection instead.
    var txMenu by remember { mutableStateOf<DesktopTransaction?>(null) }
    // Bulk selection: mode flag, selected ids and the open bulk picker.
    var selectionMode by remember { mutableStateOf(false) }
    var selectedIds by remember { mutableStateOf<Set<String>>(emptySet()) }
    var bulkPicker by remember { mutableStateOf<String?>(null) }
    var searchOpen by remember { mutableStateOf(false) }
    var search by remember { mutableStateOf("") }
    val searchFocus = remember { FocusRequester() }
    // requestFocus throws if the search field is not yet attached, so a failure is swallowed
    // rather than crashing the dialog.
    LaunchedEffect(searchOpen) { if (searchOpen) runCatching { searchFocus.requestFocus() } }
    val listState = rememberLazyListState()
    // Journal entries: newest first, pending and archived ones excluded.
    val txs = remember(snapshot.transactions, predicate) {
        // Recomputed whenever the snapshot's transaction list or the predicate instance changes.
        snapshot.transactions.filter { predicate(it) && !it.isPending && !it.isArchived }
            .sortedByDescending { it.dateMs }
    }
    val filtered = remember(txs, search) {
        txs.filter { TxCardFormat.matchesJournalSearch(it, search, snapshot) }
    }
    val journalItems = remember(filtered) { buildJournalItems(filtered) }
    // Dismissal goes through dismissBulkSelection with setters for the selection and search state
    // instead of calling onDismiss directly.
    Dialog(onDismissRequest = {
        dismissBulkSelection(onDismiss, selectionMode = { selectionMode = it },
            selectedIds = { selectedIds = it }, searchOpen = { searchOpen = it }, search = { search = it })
    }) {
        // Width is limited to 520–780 dp, and height takes 85% of what is available.
        GlassCard(modifier = Modifier.widthIn(min = 520.dp, max = 780.dp).fillMaxHeight(0.85f)) {
            Column(
                modifier = Modifier.fillMaxSize().padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                // The select-all callback clears the selection when its size equals the visible
                // count. Otherwise it selects every visible id, for example 3 of 5 selected
                // becomes all 5.
                BulkSelectionHeader(
                    selectionMode, selectedIds, filtered.size, search, filtered.size, searchOpen,
                    { searchOpen = it }, searchFocus, { search = it }, onDismiss, title,
                    { selectedIds = if (selectedIds.size == filtered.size) emptySet() else filtered.map { it.id }.toSet() },
                    { selectionMode = false; selectedIds = emptySet() }
                )
                // The placeholder also shows when a search hides every transaction, not only when
                // none match the predicate.
                if (filtered.isEmpty()) {
                    Column(
                        modifier = Modifier.weight(1f).fillMaxWidth(),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) { Text("Nothing here yet.", fontSize = 13.sp, color = TextColors.Secondary) }
                } else {
                    Column(modifier = Modifier.weight(1f).fillMaxWidth()) {
                    TransactionJournalRows(
                        items = journalItems, snapshot = snapshot, chronological = false, listState = listState,
                        onTap = { selectionMode }, onLongClick = { selectionMode = it },
                        onClick = { tx ->
                            if (selectionMode) {
                                // A new Set is assigned on each toggle. Only a changed reference
                                // makes the state notify, so the set is never mutated in place.
                                selectedIds = if (tx.id in selectedIds) selectedIds - tx.id else selectedIds + tx.id
                            } else txMenu = tx
                        },
                        isSelected = { selectedIds.contains(it) }
                    )
                    }
                }
            }
        }
    }
    // Its last callback leaves selection mode and clears the selected ids.
    BulkActionsHost(
        snapshot, backupJson, selectedIds, bulkPicker,
        { bulkPicker = it }, onApplyJson, onApplyDelete,
        { selectionMode = false; selectedIds = emptySet() }
    )
    // Shared transaction menu and editor
    TransactionActionsHost(
        cardTx = txMenu, snapshot = snapshot, backupJson = backupJson,
        dismiss = { txMenu = null }, onApplyJson = onApplyJson,
        onEdit = { tx -> onTxEdit(snapshot, { editor = it }, tx) },
        onApplyDelete = onApplyDelete,
        onGoToHomeDate = onGoToHomeDate
    )
    // onTxEdit sets the editor and dismissal resets it to null, which closes it.
    editor?.let { st ->
        TxEditorDialog(
            state = st, snapshot = snapshot, dismiss = { editor = null },
            onSave = { edited, option -> onEditorSave(backupJson, onApplyJson, { editor = it }, edited, option) },
            backupJson = backupJson, onApplyJson = onApplyJson
        )
    }
}

/*
 * Renders the body of a dialog that lists one entity's transactions, with a header that switches
 * between a title row and a search field, an optional bulk-selection bar, a grouped journal list
 * and a footer. All mutable state comes in as Compose MutableState holders owned by the caller,
 * and this code reads and writes them through small private accessors. Actions here only write
 * values into those holders, such as a picker key, a transaction for the menu or a new editor
 * state. They do not carry out the action themselves.
 */
package com.alsafen.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.alsafen.desktop.ledger.DesktopTransaction
import com.alsafen.desktop.ledger.JournalItem
import com.alsafen.desktop.ledger.LedgerSnapshot
import com.alsafen.desktop.theme.textMuted

/**
 * The count line and select-all work on filtered, while the list draws journalItems, so a caller
 * changing one should keep the other in step.
 */
internal class EntityOpsDialogContent(
    private val filtered: List<DesktopTransaction>,
    private val onDismiss: () -> Unit,
    private val searchOpen: MutableState<Boolean>,
    private val searchFocus: FocusRequester,
    private val search: MutableState<String>,
    private val title: String,
    private val selectionMode: MutableState<Boolean>,
    private val selectedIds: MutableState<Set<Long>>,
    private val bulkPicker: MutableState<String?>,
    private val snapshot: LedgerSnapshot,
    private val journalItems: List<JournalItem>,
    private val listState: LazyListState,
    private val editor: MutableState<TxEditorState?>,
    private val txMenu: MutableState<DesktopTransaction?>,
) {
    /**
     * As an operator invoke, an instance is called like a composable function, for example
     * EntityOpsDialogContent(...)().
     */
    @Composable
    operator fun invoke() {
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // While search is open, the search row takes the place of the title row.
            if (entityOpsDialogSearchOpen(searchOpen)) {
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The back arrow both closes and clears the field, so a hidden search leaves
                    // no text behind and reopening starts empty.
                    IconButton(onClick = { entityOpsDialogSetSearchOpen(searchOpen, false); entityOpsDialogSetSearch(search, "") }) {
                        Icon(imageVector = Icons.Outlined.ArrowBack, contentDescription = null)
                    }
                    // The focusRequester is attached so focus can be moved into this field through
                    // the passed searchFocus.
                    OutlinedTextField(
                        value = entityOpsDialogSearch(search),
                        onValueChange = { entityOpsDialogSetSearch(search, it) },
                        modifier = Modifier.weight(1f).focusRequester(searchFocus).onPreviewKeyEvent { ke ->
                            // Escape closes and clears the search field
                            if (ke.type == KeyEventType.KeyDown && ke.key == Key.Escape) {
                                entityOpsDialogSetSearchOpen(searchOpen, false)
                                entityOpsDialogSetSearch(search, "")
                                // Returning true consumes the Escape key press in the preview
                                // pass, so it goes no further in the dispatch.
                                true
                            } else {
                                // Every other key passes through to the text field unchanged.
                                false
                            }
                        },
                        singleLine = true,
                        label = { Text(DesktopStrings.t("Поиск", "Search")) },
                        trailingIcon = if (entityOpsDialogSearch(search).isNotEmpty()) {
                            {
                                // This clears the text but keeps the field open, unlike the back
                                // arrow and Escape.
                                IconButton(onClick = { entityOpsDialogSetSearch(search, "") }) {
                                    Icon(imageVector = Icons.Outlined.Close, contentDescription = null)
                                }
                            }
                        } else null,
                    )
                }
            } else Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Text(title, modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold)
                IconButton(onClick = { entityOpsDialogSetSearchOpen(searchOpen, true) }) { Icon(imageVector = Icons.Outlined.Search, contentDescription = null) }
                // The mode is flipped and then read back, and the selection is emptied only when
                // the new mode is off. For example, mode on with {3, 7} becomes mode off with an
                // empty set.
                IconButton(onClick = { entityOpsDialogSetSelectionMode(selectionMode, !entityOpsDialogSelectionMode(selectionMode)); if (!entityOpsDialogSelectionMode(selectionMode)) entityOpsDialogSetSelectedIds(selectedIds, emptySet()) }) {
                    // The icon shows Close while selecting and CheckCircle otherwise.
                    Icon(imageVector = if (entityOpsDialogSelectionMode(selectionMode)) Icons.Outlined.Close else Icons.Outlined.CheckCircle, contentDescription = null)
                }
            }
            Text(text = DesktopStrings.transactionHistory(), style = MaterialTheme.typography.labelMedium, color = textMuted)
            // The count is filtered.size, so 12 matches give "12 transactions".
            Text(DesktopStrings.t("${filtered.size} операций", "${filtered.size} transactions"), style = MaterialTheme.typography.bodySmall, color = textMuted)
            if (entityOpsDialogSelectionMode(selectionMode)) {
                val selectedCards = entityOpsDialogSelectedIds(selectedIds).size
                // The isNotEmpty guard is needed because all() on an empty list is true, which
                // would otherwise report an empty list as fully selected.
                val allVisibleSelected = filtered.isNotEmpty() && filtered.all { tx ->
                    tx.id in entityOpsDialogSelectedIds(selectedIds)
                }
                val classificationLabel = DesktopUiPrefs.classificationLabel()
                // remember(filtered) keeps the lambda until filtered changes, and the lambda reads
                // selectedIds at call time, so it never acts on a stale selection. With filtered
                // ids {1, 2} and current {1, 2, 5}, every visible id is present, so the result is
                // empty, dropping 5 as well. With current {1}, the result is exactly {1, 2}.
                val onSelectAll = remember(filtered) {
                    {
                        // Toggles between selecting every visible transaction and none
                        val current = entityOpsDialogSelectedIds(selectedIds)
                        entityOpsDialogSetSelectedIds(
                            selectedIds,
                            if (filtered.all { it.id in current }) emptySet() else filtered.map { it.id }.toSet(),
                        )
                    }
                }
                // Each bulk action only records a string key in bulkPicker, and nothing else
                // happens here.
                val onPayee = { entityOpsDialogSetBulkPicker(bulkPicker, "payee") }
                val onCategory = { entityOpsDialogSetBulkPicker(bulkPicker, "category") }
                val onProject = { entityOpsDialogSetBulkPicker(bulkPicker, "project") }
                val onClass = { entityOpsDialogSetBulkPicker(bulkPicker, "class") }
                val onNote = { entityOpsDialogSetBulkPicker(bulkPicker, "note") }
                val onDelete = { entityOpsDialogSetBulkPicker(bulkPicker, "delete") }
                BulkSelectionBar(selectedCards, allVisibleSelected, classificationLabel, onSelectAll, onPayee, onCategory, onProject, onClass, onNote, onDelete)
            }
            // weight(1f) gives the list all the height left between the header and the footer.
            Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                // This maps account id to colour and is rebuilt on each recomposition of this box.
                val accountColorById = snapshot.accounts.associate { acc -> Pair(acc.id, acc.color) }
                // A blank search means the list is truly empty, so it shows the no-transactions
                // text. Otherwise it shows the nothing-found text.
                val emptyLabel = if (entityOpsDialogSearch(search).isBlank()) DesktopStrings.noTransactions() else DesktopStrings.nothingFound()
                GroupedJournalList(
                    journalItems,
                    listState,
                    entityOpsDialogSelectionMode(selectionMode),
                    entityOpsDialogSelectedIds(selectedIds),
                    { ids ->
                        // Deselects the group when all of it is selected, otherwise selects it
                        val current = entityOpsDialogSelectedIds(selectedIds)
                        // With current {1} and a group [1, 2], not all are present, so the result
                        // is {1, 2}. Toggling the same group again removes both and gives {}.
                        entityOpsDialogSetSelectedIds(
                            selectedIds,
                            if (ids.all { it in current }) current - ids.toSet() else current + ids,
                        )
                    },
                    accountColors = accountColorById,
                    emptyText = emptyLabel,
                    // Click edits (or toggles in selection mode), right click opens the actions menu.
                    row = { tx, a, b, c, d, e -> DebtPayeeTransactionRow(snapshot, editor, txMenu)(tx, a, b, c, d, e) },
                ) { rep -> entityOpsDialogSetTxMenu(txMenu, rep.first) }
            }
            // The footer's back button calls onDismiss, and the extra Add button sits beside it.
            GlassDialogFooter(onDismiss, DesktopStrings.back()) {
                // Add only sets editor to a new expense state built from the snapshot's active
                // accounts.
                TextButton(onClick = { editor.value = TxEditorState.newExpense(snapshot.activeAccounts) }) {
                    Text(DesktopStrings.t("Добавить", "Add"))
                }
            }
        }
    }
}

/**
 * These accessors plainly read or assign the holder's value. A write makes Compose recompose
 * whatever read that value.
 */
private fun entityOpsDialogSearchOpen(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun entityOpsDialogSetSearchOpen(state: MutableState<Boolean>, value: Boolean): Unit {
    state.value = value
}

private fun entityOpsDialogSearch(state: MutableState<String>): String {
    return state.value
}

private fun entityOpsDialogSetSearch(state: MutableState<String>, value: String): Unit {
    state.value = value
}

private fun entityOpsDialogSelectionMode(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun entityOpsDialogSetSelectionMode(state: MutableState<Boolean>, value: Boolean): Unit {
    state.value = value
}

/**
 * The selected ids are stored as an immutable Set that is replaced whole on each change rather
 * than changed in place.
 */
private fun entityOpsDialogSelectedIds(state: MutableState<Set<Long>>): Set<Long> {
    return state.value
}

private fun entityOpsDialogSetSelectedIds(state: MutableState<Set<Long>>, value: Set<Long>): Unit {
    state.value = value
}

/**
 * Only non-null keys are written here, so nothing in this code resets bulkPicker or txMenu to
 * null.
 */
private fun entityOpsDialogSetBulkPicker(state: MutableState<String?>, value: String): Unit {
    state.value = value
}

private fun entityOpsDialogSetTxMenu(state: MutableState<DesktopTransaction?>, value: DesktopTransaction): Unit {
    state.value = value
}

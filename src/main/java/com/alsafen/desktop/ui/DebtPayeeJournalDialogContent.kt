/*
 * Renders the body of a dialog that shows one payee's debt journal. It has a header that switches
 * between a title row and a search field, an optional bulk-selection bar, a height-bounded journal
 * list and a close footer. The caller creates all mutable state and passes it to the constructor
 * as MutableState objects, and this class only reads and writes those objects. The search text is
 * only written here, while filtered and items arrive already prepared. Selected ids are
 * transaction ids shared by the bulk bar and the list's toggle callback, and bulk actions only
 * store a picker key in bulkPicker.
 */
package com.alsafen.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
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
import androidx.compose.ui.unit.sp
import com.alsafen.desktop.ledger.DesktopDebts
import com.alsafen.desktop.ledger.DesktopTransaction
import com.alsafen.desktop.ledger.JournalItem
import com.alsafen.desktop.ledger.LedgerSnapshot
import com.alsafen.desktop.theme.textMuted

/**
 * Holds one payee's debt row, its filtered transactions and their grouped journal items, plus the
 * caller-owned state that the UI mutates. Because the state lives outside this class, a new
 * instance built on each recomposition still keeps search, selection and scroll position.
 */
internal class DebtPayeeJournalDialogContent(
    private val row: DesktopDebts.PayeeDebt,
    private val filtered: List<DesktopTransaction>,
    private val items: List<JournalItem>,
    private val snapshot: LedgerSnapshot,
    private val search: MutableState<String>,
    private val searchOpen: MutableState<Boolean>,
    private val searchFocus: FocusRequester,
    private val selectionMode: MutableState<Boolean>,
    private val selectedIds: MutableState<Set<Long>>,
    private val listState: LazyListState,
    private val bulkPicker: MutableState<String?>,
    private val txEditor: MutableState<TxEditorState?>,
    private val txMenu: MutableState<DesktopTransaction?>,
    private val onDismiss: () -> Unit,
) {
    /**
     * Being an invoke operator, an instance is called like a composable function. Reading each
     * state's value here subscribes this content to recomposition when that state changes.
     */
    @Composable
    operator fun invoke() {
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (searchOpen.value) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Closing also clears the text, so reopening search always starts empty.
                    IconButton(
                        onClick = {
                            searchOpen.value = false
                            search.value = ""
                        },
                    ) {
                        Icon(Icons.Filled.KeyboardArrowLeft, contentDescription = null)
                    }
                    OutlinedTextField(
                        value = search.value,
                        onValueChange = { search.value = it },
                        modifier = Modifier
                            .weight(1f)
                            .focusRequester(searchFocus)
                            .onPreviewKeyEvent { event ->
                                // Escape closes and clears the search field
                                if (event.type == KeyEventType.KeyDown && event.key == Key.Escape) {
                                    searchOpen.value = false
                                    search.value = ""
                                    // Returning true consumes the Escape key, so it is not handled
                                    // further up.
                                    true
                                } else {
                                    false
                                }
                            },
                        label = { Text(DesktopStrings.search()) },
                        singleLine = true,
                        trailingIcon = if (search.value.isNotEmpty()) {
                            {
                                IconButton(onClick = { search.value = "" }) {
                                    Icon(Icons.Filled.Close, contentDescription = null)
                                }
                            }
                        } else {
                            null
                        },
                    )
                }
            } else {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(row.payeeName, fontWeight = FontWeight.Bold, fontSize = 20.sp)
                        Text(
                            DesktopStrings.t("Долги", "Debts"),
                            color = textMuted,
                            fontSize = 14.sp,
                        )
                    }
                    IconButton(onClick = { searchOpen.value = true }) {
                        Icon(Icons.Filled.Search, contentDescription = null)
                    }
                    // The same button enters and leaves selection mode. Leaving clears
                    // selectedIds, so re-entering never shows stale checks.
                    IconButton(
                        onClick = {
                            if (selectionMode.value) {
                                selectionMode.value = false
                                selectedIds.value = emptySet()
                            } else {
                                selectionMode.value = true
                            }
                        },
                    ) {
                        Icon(
                            if (selectionMode.value) Icons.Filled.Close else Icons.Filled.List,
                            contentDescription = null,
                        )
                    }
                }
            }
            if (selectionMode.value) {
                // This requires a non-empty list, because all() is true on an empty list and would
                // otherwise show "all selected" with nothing to select.
                val bulkAllSelected = filtered.isNotEmpty() && filtered.all { it.id in selectedIds.value }
                // Select-all toggles against the filtered list. For example, with filtered ids
                // {1,2,3} and selection {1,2}, one press selects {1,2,3} and a second press clears
                // it. Clearing empties the whole set, including ids chosen outside the current
                // filter. With an empty filtered list, all() is true, so the press yields an empty
                // set.
                BulkSelectionBar(
                    selectedCount = selectedIds.value.size,
                    allSelected = bulkAllSelected,
                    classificationLabel = DesktopUiPrefs.classificationLabel(),
                    onToggleSelectAll = {
                        selectedIds.value =
                            if (filtered.all { it.id in selectedIds.value }) emptySet() else filtered.map { it.id }.toSet()
                    },
                    onChangePayee = { bulkPicker.value = "payee" },
                    onChangeCategory = { bulkPicker.value = "category" },
                    onChangeProject = { bulkPicker.value = "project" },
                    onChangeClassification = { bulkPicker.value = "class" },
                    onEditNote = { bulkPicker.value = "note" },
                    onDelete = { bulkPicker.value = "delete" },
                )
            }
            Text(
                DesktopStrings.transactionHistory(),
                fontWeight = FontWeight.SemiBold,
            )
            // weight(1f) lets the list take the column's spare space, and heightIn keeps it
            // between 200 and 420 dp.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 200.dp, max = 420.dp),
            ) {
                GroupedJournalList(
                    items = items,
                    listState = listState,
                    selectionMode = selectionMode.value,
                    selectedIds = selectedIds.value,
                    // Deselects the ids if all of them are selected, otherwise selects them all
                    onToggleIds = { ids ->
                        selectedIds.value =
                            if (ids.all { id -> id in selectedIds.value }) {
                                selectedIds.value - ids.toSet()
                            } else {
                                selectedIds.value + ids
                            }
                    },
                    accountColors = snapshot.accounts.associate { it.id to it.color },
                    emptyText = if (search.value.isNotBlank()) {
                        DesktopStrings.nothingFound()
                    } else {
                        DesktopStrings.t(
                            "Нет долговых операций",
                            "No debt transactions",
                        )
                    },
                    row = { tx, a, b, c, d, e -> DebtPayeeTransactionRow(snapshot, txEditor, txMenu)(tx, a, b, c, d, e) },
                    onSecondarySplitGroup = { group -> txMenu.value = group.first },
                )
            }
            // The footer offers only dismissal, wired straight to the caller's onDismiss.
            GlassDialogFooter(
                onDismiss = onDismiss,
                dismissLabel = DesktopStrings.close(),
            )
        }
    }
}

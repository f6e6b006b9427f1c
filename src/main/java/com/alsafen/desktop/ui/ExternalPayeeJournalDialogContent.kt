/*
 * Renders the body of a dialog that lists the transactions of one external payee. A header
 * switches between the payee title and a search field, an optional selection toolbar and bulk bar
 * sit below it, and a grouped journal list and a footer follow. All interactive state lives in
 * MutableState objects supplied by the caller; this code only reads and writes them, so the caller
 * decides what the search text, selection set, bulk picker key, confirmation flag, editor target
 * and menu target lead to. Select-all logic works on `filtered`, while the list shows `items`, so
 * the two lists are expected to describe the same rows.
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
import androidx.compose.material.icons.outlined.Clear
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.SelectAll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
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

internal class ExternalPayeeJournalDialogContent(
    private val filtered: List<DesktopTransaction>,
    private val onDismiss: () -> Unit,
    private val searchOpen: MutableState<Boolean>,
    private val searchFocus: FocusRequester,
    private val search: MutableState<String>,
    private val row: DesktopDebts.PayeeExternal,
    private val selectionMode: MutableState<Boolean>,
    private val selectedIds: MutableState<Set<Long>>,
    private val orange: Color,
    private val showClearConfirm: MutableState<Boolean>,
    private val bulkPicker: MutableState<String?>,
    private val snapshot: LedgerSnapshot,
    private val items: List<JournalItem>,
    private val listState: LazyListState,
    private val txEditor: MutableState<TxEditorState?>,
    private val txMenu: MutableState<DesktopTransaction?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // These locals hold the same references as the properties, so every write below still
        // reaches the caller's MutableState objects.
        val onDismiss = onDismiss
        val searchOpen = searchOpen
        val searchFocus = searchFocus
        val search = search
        val row = row
        val selectionMode = selectionMode
        val selectedIds = selectedIds
        val orange = orange
        val showClearConfirm = showClearConfirm
        val bulkPicker = bulkPicker
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // In search mode the search row replaces the whole title row, but the selection
            // toolbar and list below still render.
            if (searchOpen.value) {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Closing search also empties the text, so a later reopening starts blank and
                    // the empty-list message falls back to the no-transactions text.
                    IconButton(onClick = {
                        searchOpen.value = false
                        search.value = ""
                    }) {
                        Icon(imageVector = Icons.Outlined.Search, contentDescription = DesktopStrings.close())
                    }
                    OutlinedTextField(
                        value = search.value,
                        onValueChange = { search.value = it },
                        modifier = Modifier
                            .weight(1f)
                            .focusRequester(searchFocus)
                            .onPreviewKeyEvent { event ->
                                // Escape closes the search field
                                if (event.type == KeyEventType.KeyDown && event.key == Key.Escape) {
                                    searchOpen.value = false
                                    search.value = ""
                                    // Returning true consumes the key-down so ancestor key
                                    // handlers do not also see this Escape; any other key returns
                                    // false and reaches the text field normally.
                                    true
                                } else {
                                    false
                                }
                            },
                        label = { Text(DesktopStrings.searchMockup()) },
                        trailingIcon = if (search.value.isNotEmpty()) ({
                            // The clear button appears only while the text is non-empty, and it
                            // clears the text without closing the search row.
                            IconButton(onClick = { search.value = "" }) {
                                Icon(Icons.Outlined.Clear, DesktopStrings.clearSearch())
                            }
                        }) else null,
                        singleLine = true,
                    )
                }
            } else {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                        Text(row.payeeName, fontWeight = FontWeight.Bold, fontSize = 20.sp)
                        Text(
                            DesktopStrings.t(
                                "Чужие в обороте",
                                "Others' money in use",
                            ),
                            color = textMuted,
                            fontSize = 14.sp,
                        )
                    }
                    IconButton(onClick = { searchOpen.value = true }) {
                        Icon(imageVector = Icons.Outlined.Search, contentDescription = DesktopStrings.searchMockup())
                    }
                    // Leaving selection mode also empties `selectedIds`, so entering it again
                    // starts with no rows selected.
                    IconButton(onClick = {
                        if (selectionMode.value) {
                            selectionMode.value = false
                            selectedIds.value = emptySet()
                        } else {
                            selectionMode.value = true
                        }
                    }) {
                        Icon(
                            if (selectionMode.value) Icons.Outlined.Close else Icons.Outlined.SelectAll,
                            contentDescription =
                                if (selectionMode.value) DesktopStrings.cancelSelection() else DesktopStrings.selectMany(),
                        )
                    }
                }
            }
            if (selectionMode.value) {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // If every shown transaction is already selected, this clears the whole set,
                    // including ids hidden by the current search. Otherwise it replaces the set
                    // with exactly the shown ids. For example, with filtered ids {1,2} and
                    // selection {2,5}, the click yields {1,2}. With an empty `filtered`, `all` is
                    // true, so the label offers clearing.
                    TextButton(
                        onClick = {
                            if (filtered.all { it.id in selectedIds.value }) {
                                selectedIds.value = emptySet()
                            } else {
                                selectedIds.value = filtered.map { it.id }.toSet()
                            }
                        },
                    ) {
                        Text(
                            if (filtered.all { it.id in selectedIds.value }) {
                                "\u2B1C " + DesktopStrings.clearAllSelection()
                            } else {
                                "\u2611 " + DesktopStrings.selectAllShown()
                            },
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                    // This button only raises the confirmation flag; the actual change happens
                    // wherever `showClearConfirm` is handled. It is disabled while nothing is
                    // selected.
                    Button(
                        onClick = { showClearConfirm.value = true },
                        enabled = selectedIds.value.isNotEmpty(),
                        colors = ButtonDefaults.buttonColors(containerColor = orange),
                    ) {
                        MakeMineLabel(selectedIds).run { invoke() }
                    }
                }
                // Unlike the text button above, `allSelected` is false when `filtered` is empty.
                // Each bulk action stores a fixed key string in `bulkPicker`, and the code reading
                // that state must use the same keys.
                BulkSelectionBar(
                    selectedCount = selectedIds.value.size,
                    allSelected = filtered.isNotEmpty() && filtered.all { it.id in selectedIds.value },
                    classificationLabel =
                        DesktopUiPrefs.classificationLabel(),
                    onToggleSelectAll = {
                        if (filtered.all { it.id in selectedIds.value }) {
                            selectedIds.value = emptySet()
                        } else {
                            selectedIds.value = filtered.map { it.id }.toSet()
                        }
                    },
                    onChangePayee = { bulkPicker.value = "payee" },
                    onChangeCategory = { bulkPicker.value = "category" },
                    onChangeProject = { bulkPicker.value = "project" },
                    onChangeClassification = { bulkPicker.value = "class" },
                    onEditNote = { bulkPicker.value = "note" },
                    onDelete = { bulkPicker.value = "delete" },
                )
            }
            Text(DesktopStrings.transactionHistory(), fontWeight = FontWeight.SemiBold)
            // The list area takes the remaining column space, kept between 200 and 400 dp high.
            Box(
                Modifier
                    .weight(1f)
                    .heightIn(min = 200.dp, max = 400.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // `onToggleIds` toggles a group of ids as a unit. If all of them are selected,
                // they are removed; otherwise all are added. For example, with selection {1},
                // toggling [1,2] gives {1,2}, and toggling it again gives {}.
                GroupedJournalList(
                    items = items,
                    listState = listState,
                    selectionMode = selectionMode.value,
                    selectedIds = selectedIds.value,
                    onToggleIds = { ids ->
                        selectedIds.value =
                            if (ids.all { it in selectedIds.value }) {
                                selectedIds.value - ids.toSet()
                            } else {
                                selectedIds.value + ids
                            }
                    },
                    accountColors = snapshot.accounts.associate { it.id to it.color },
                    emptyText =
                        if (search.value.isNotBlank()) {
                            DesktopStrings.nothingFound()
                        } else {
                            DesktopStrings.t(
                                "Нет операций с меткой «Чужие»",
                                "No transactions marked «Others'»",
                            )
                        },
                    row = { tx, a, b, c, d, e ->
                        ExternalPayeeJournalTransactionRow(
                            snapshot = snapshot,
                            txEditor = txEditor,
                            txMenu = txMenu,
                        )(tx, a, b, c, d, e)
                    },
                )
            }
            // The footer has only the close button; its extra content slot is empty.
            GlassDialogFooter(onDismiss = onDismiss, closeText = DesktopStrings.close()) {
            }
        }
    }
}

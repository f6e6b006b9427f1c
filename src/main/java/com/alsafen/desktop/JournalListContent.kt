/*
 * Feeds the ledger journal into GroupedJournalList, wiring selection, highlighting, running
 * balances and row rendering to the caller's shared state. It reads the selection mode and
 * selected ids and builds colour and currency-symbol lookups from the snapshot. It then passes
 * these, with the per-transaction and per-group balance maps, to the list. TransactionRowContent
 * returns a function object that draws each row. A secondary action on a split group opens the
 * transaction context menu for that group.
 */
package com.alsafen.desktop

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.alsafen.desktop.ledger.DesktopTransaction
import com.alsafen.desktop.ledger.JournalItem
import com.alsafen.desktop.ledger.LedgerSnapshot
import com.alsafen.desktop.ui.GroupedJournalList
import com.alsafen.desktop.ui.TxContextTarget
import com.alsafen.desktop.ui.TxEditorState

@Composable
internal fun JournalListContent(
    journalHighlight: JournalHighlight,
    snapshot: LedgerSnapshot,
    journalItems: List<JournalItem>,
    journalListState: LazyListState,
    balByTx: Map<Long, Double>,
    balByGroup: Map<String, Double>,
    symbol: String,
    journalSelectionMode: MutableState<Boolean>,
    journalSelectedIds: MutableState<Set<Long>>,
    journalSearch: MutableState<String>,
    otherEntries: Map<String, ByteArray>,
    pendingDialogTx: MutableState<DesktopTransaction?>,
    txEditor: MutableState<TxEditorState?>,
    txContextMenu: MutableState<TxContextTarget?>,
) {
            // Reading the state values here makes this composable recompose whenever the selection
            // mode or the selected set changes.
            val selectionMode = journalSelectionMode.value
            val selectedIds = journalSelectedIds.value
            val jh = journalHighlight
            val highlightId = jh.highlightId
            val highlightGroupId = jh.highlightGroupId
            // Both lookups are rebuilt on every recomposition. If ids or currency codes repeat,
            // associate keeps the last entry.
            val accountColors = snapshot.accounts.associate { it.id to it.color }
            // A blank symbol falls back to the currency code, so every currency shows some label.
            val currencySymbols = snapshot.currencies.associate { it.currencyCode to it.symbol.ifBlank { it.currencyCode } }
            // The empty text is "Nothing found" while the search box is non-blank and "No
            // transactions" otherwise. Splits are not expanded on selection, and a split group's
            // secondary action passes group.first and true to TxContextTarget.
            GroupedJournalList(
                items = journalItems,
                listState = journalListState,
                selectionMode = selectionMode,
                selectedIds = selectedIds,
                // Toggles the given ids: removes them all if every one is already selected, adds them otherwise
                onToggleIds = { ids ->
                    val cur = journalSelectedIds.value
                    journalSelectedIds.value = if (ids.all { it in cur }) cur - ids.toSet() else cur + ids
                },
                highlightedId = highlightId,
                highlightedGroupId = highlightGroupId,
                accountColors = accountColors,
                emptyText = if (journalSearch.value.isNotBlank()) tr("Ничего не найдено", "Nothing found")
                else tr("Нет операций", "No transactions"),
                runningBalanceByTxId = balByTx,
                runningBalanceByGroupId = balByGroup,
                balanceSymbol = symbol,
                currencySymbols = currencySymbols,
                selectionExpandsSplits = false,
                row = { tx, inSel, selected, onToggle, flag, bal ->
                    TransactionRowContent(
                        journalHighlight = journalHighlight,
                        snapshot = snapshot,
                        symbol = symbol,
                        otherEntries = otherEntries,
                        pendingDialogTx = pendingDialogTx,
                        txEditor = txEditor,
                        txContextMenu = txContextMenu,
                    )(tx, inSel, selected, onToggle, flag, bal)
                },
                onSecondarySplitGroup = { group ->
                    txContextMenu.value = TxContextTarget(group.first, true)
                },
            )
        
    }

/*
 * Renders one account's journal screen as a composable function object: a header that switches
 * between an account summary and a search field, an optional bulk-selection bar, the transaction
 * history list, and a footer. It keeps no state of its own. Every flag, query and selection lives
 * in MutableState holders owned by the caller, so a write made by a button here is read back by
 * the caller and by JournalListContent on the next recomposition. Rows in the list get a
 * swipe-navigate action through LocalTxSwipeActions, which can move the journal to another account
 * and mark a transaction for highlighting.
 */
package com.alsafen.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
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

import com.alsafen.desktop.ledger.DesktopAccount
import com.alsafen.desktop.ledger.DesktopTransaction
import com.alsafen.desktop.ledger.JournalItem
import com.alsafen.desktop.ledger.LedgerSnapshot
import com.alsafen.desktop.ledger.TxCardFormat
import com.alsafen.desktop.theme.accentGreen
import com.alsafen.desktop.theme.textMuted
import com.alsafen.desktop.ui.BulkSelectionBar
import com.alsafen.desktop.ui.DesktopStrings
import com.alsafen.desktop.ui.DesktopUiPrefs
import com.alsafen.desktop.ui.GlassDialogFooter
import com.alsafen.desktop.ui.TxContextTarget
import com.alsafen.desktop.ui.TxEditorState
import com.alsafen.desktop.ui.TxSwipeActions
import com.alsafen.desktop.ui.accountTypeLabel
import com.alsafen.desktop.ui.LocalTxSwipeActions

@Suppress("LongParameterList")
internal class AccountsTabContent(
    private val allVisibleSelected: Boolean,
    private val filteredJournalTxs: List<DesktopTransaction>,
    private val journalSearchOpen: MutableState<Boolean>,
    private val journalSearchFocus: FocusRequester,
    private val journalSearch: MutableState<String>,
    private val account: DesktopAccount,
    private val symbol: String,
    private val displayBal: Double,
    private val journalSelectionMode: MutableState<Boolean>,
    private val journalSelectedIds: MutableState<Set<Long>>,
    private val journalBulkPicker: MutableState<String?>,
    private val snapshot: LedgerSnapshot,
    private val journalAccount: MutableState<DesktopAccount?>,
    private val pendingHighlightId: MutableState<Long?>,
    private val journalHighlight: JournalHighlight,
    private val journalItems: List<JournalItem>,
    private val journalListState: LazyListState,
    private val balByTx: Map<Long, Double>,
    private val balByGroup: Map<String, Double>,
    private val otherEntries: Map<String, ByteArray>,
    private val pendingDialogTx: MutableState<DesktopTransaction?>,
    private val txEditor: MutableState<TxEditorState?>,
    private val txContextMenu: MutableState<TxContextTarget?>,
    private val creating: MutableState<Boolean>,
    private val editor: MutableState<DesktopAccount?>,
) : @Composable () -> Unit {
    /**
     * Reads the state holders on each recomposition and does not cache them, so the header, bar
     * and list always match the current holder values.
     */
    @Suppress("LongMethod")
    @Composable
    override fun invoke() {
        // The history Box takes weight(1f), so it fills the height left over after the header and
        // bar, and the footer stays at the bottom.
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // While search is open, the search row replaces the whole summary header, including
            // the select button.
            if (journalSearchOpen.value) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Closing also empties the query, so reopening starts blank and
                    // JournalListContent next gets an empty search value.
                    IconButton(onClick = {
                        journalSearchOpen.value = false
                        journalSearch.value = ""
                    }, content = { Icon(Icons.Default.Close, tr("Закрыть", "Close")) })
                    // journalSearchFocus lets code outside this block move focus into the field.
                    // The trailing clear icon shows only while there is text, and it clears the
                    // text without closing search.
                    OutlinedTextField(
                        value = journalSearch.value,
                        onValueChange = {
                            journalSearch.value = it
                        },
                        modifier = Modifier.weight(1f).focusRequester(journalSearchFocus).onPreviewKeyEvent { ev ->
                            if (ev.type == KeyEventType.KeyDown && ev.key == Key.Escape) {
                                // Escape on key-down does the same as the close button. Key-up
                                // events and other keys return false and pass through.
                                journalSearch.value = ""
                                journalSearchOpen.value = false
                                // Returning true consumes the Escape press, so handlers further
                                // out do not also react to it.
                                true
                            } else false
                        },
                        label = { Text(tr("Поиск", "Search")) },
                        trailingIcon = if (journalSearch.value.isNotEmpty()) {
                            { IconButton(onClick = { journalSearch.value = "" }, content = { Icon(Icons.Default.Close, tr("Очистить", "Clear")) }) }
                        } else null,
                        singleLine = true,
                    )
                }
            } else {
                // The summary header shows the account name, a type label and the display balance.
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(account.name, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                        Text(accountTypeLabel(account.type), color = textMuted, fontSize = 14.sp)
                        // displayBal is formatted by TxCardFormat and prefixed with the symbol and
                        // a space.
                        Text(
                            "$symbol ${TxCardFormat.formatAmount(displayBal)}",
                            color = accentGreen,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                    // Opening search only sets the flag. The field keeps whatever query it held
                    // before, which is empty after any close path above.
                    IconButton(onClick = { journalSearchOpen.value = true }, content = { Icon(Icons.Default.Search, tr("Поиск", "Search")) })
                    // Leaving selection mode goes through exitJournalSelection, which is given the
                    // mode flag, the selected ids and the bulk picker. Entering only sets the
                    // flag. The icon and its label follow the same flag.
                    IconButton(onClick = {
                        if (journalSelectionMode.value) exitJournalSelection(journalSelectionMode, journalSelectedIds, journalBulkPicker)
                        else journalSelectionMode.value = true
                    }, content = {
                        Icon(
                            if (journalSelectionMode.value) Icons.Default.Check else Icons.Outlined.CheckCircle,
                            if (journalSelectionMode.value) tr("Готово", "Done") else tr("Выбрать", "Select"),
                        )
                    })
                }
            }
            if (journalSelectionMode.value) {
                // Selected ids are read once here, and the count shown is the size of this set.
                val journalBulkIds = journalSelectedIds.value
                // Select-all replaces the set and does not merge into it. If filtered ids are [3,
                // 5] and {7} is selected, the set becomes {3, 5}. When all visible rows are
                // already selected, it becomes empty. Each bulk action only stores a key string in
                // journalBulkPicker, and whatever reads that holder performs the action.
                BulkSelectionBar(
                    selectedCount = journalBulkIds.size,
                    allSelected = allVisibleSelected,
                    classificationLabel = DesktopUiPrefs.classificationLabel(),
                    onToggleSelectAll = {
                        journalSelectedIds.value = if (allVisibleSelected) emptySet()
                        else filteredJournalTxs.map { it.id }.toSet()
                    },
                    onChangePayee = { journalBulkPicker.value = "payee" },
                    onChangeCategory = { journalBulkPicker.value = "category" },
                    onChangeProject = { journalBulkPicker.value = "project" },
                    onChangeClassification = { journalBulkPicker.value = "class" },
                    onEditNote = { journalBulkPicker.value = "note" },
                    onDelete = { journalBulkPicker.value = "delete" },
                )
            }
            // The history section has a fixed heading.
            Text(tr("История операций", "Transaction history"), fontWeight = FontWeight.SemiBold)
            Box(Modifier.weight(1f)) {
                // The swipe actions are provided only to content inside this block, so only the
                // journal list below sees this navigate handler.
                CompositionLocalProvider(
                    LocalTxSwipeActions provides TxSwipeActions(
                        onNavigate = { t ->
                            // Switch the journal to the transaction's account before highlighting it
                            val current = journalAccount.value
                            if (current == null || t.accountId != current.id) {
                                // If no account in the snapshot has the transaction's accountId,
                                // journalAccount stays as it is, but the highlight id is still set
                                // on the next line.
                                snapshot.accounts.firstOrNull { it.id == t.accountId }
                                    ?.let { journalAccount.value = it }
                            }
                            pendingHighlightId.value = t.id
                        },
                    ),
                ) {
                    // The list gets the same holders used above, so selection, search text and
                    // editor or context-menu requests are shared between the header, the bar and
                    // the rows.
                    JournalListContent(
                        journalHighlight = journalHighlight,
                        snapshot = snapshot,
                        journalItems = journalItems,
                        journalListState = journalListState,
                        balByTx = balByTx,
                        balByGroup = balByGroup,
                        symbol = symbol,
                        journalSelectionMode = journalSelectionMode,
                        journalSelectedIds = journalSelectedIds,
                        journalSearch = journalSearch,
                        otherEntries = otherEntries,
                        pendingDialogTx = pendingDialogTx,
                        txEditor = txEditor,
                        txContextMenu = txContextMenu,
                    )
                }
            }
            // Closing the footer clears journalAccount. The footer buttons get the account and the
            // creating, editor and txEditor holders so they can start account or transaction
            // editing.
            GlassDialogFooter(onClose = { journalAccount.value = null }, closeLabel = DesktopStrings.close()) {
                AccountsFooterButtons(
                    acc = account,
                    snapshot = snapshot,
                    creating = creating,
                    editor = editor,
                    txEditor = txEditor,
                )
            }
        }
    }
}

/*
 * Shows two Home dialogs that list payees and open one payee's journal. The Debts dialog lists
 * receivable and payable amounts, and the Others' money dialog lists EXTERNAL totals. Each keeps
 * the chosen payee in a remembered state: null draws the list, and a value draws the journal
 * through PayeeJournalHost. PayeeJournalHost owns the search, selection, picker, editor and menu
 * state. It passes that state to the journal body as one PayeeJournalState.
 */
package com.alsafen.desktop.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.alsafen.desktop.ledger.BulkMutator
import com.alsafen.desktop.ledger.DesktopCapital
import com.alsafen.desktop.ledger.DesktopDebts
import com.alsafen.desktop.ledger.DesktopTransaction
import com.alsafen.desktop.ledger.LedgerSnapshot
import com.alsafen.desktop.ledger.TxCardFormat
import com.alsafen.desktop.ledger.buildJournalItems
import com.alsafen.desktop.theme.accentOrange
import com.alsafen.desktop.theme.accentRed
import com.alsafen.desktop.theme.glassBorder
import com.alsafen.desktop.theme.textMuted

/** Home → Debts: payees with receivable/payable (DesktopDebts.computePayeeDebts); a click opens the payee's journal. */
@Composable
internal fun DebtPayeesDialog(
    snapshot: LedgerSnapshot,
    backupJson: String,
    onApplyJson: (String, String) -> Unit,
    onApplyDelete: (String, String) -> Unit,
    onEdit: (TxEditorState) -> Unit,
    onContextMenu: (TxContextTarget) -> Unit,
    onDismiss: () -> Unit,
) {
    // Recomputed only when the snapshot instance changes, not on each recomposition.
    val rows = remember(snapshot) { DesktopDebts.computePayeeDebts(snapshot) }
    val open = remember { mutableStateOf<DesktopDebts.PayeeDebt?>(null) }
    val symbol = DesktopCapital.symbolFor(snapshot.baseCurrencyCode, snapshot)
    val current = open.value
    if (current == null) {
        PayeeListDialog(DesktopStrings.t("Долги", "Debts"), DesktopStrings.t("Долгов нет", "No debts"), onDismiss) {
            rows.forEach { row ->
                PayeeListRow(row.payeeName, { open.value = row }) {
                    // The 0.005 threshold hides amounts that would print as 0.00. A receivable of
                    // 0.004 shows nothing, while 0.006 shows.
                    if (row.receivable > 0.005) Text("+$symbol ${TxCardFormat.formatAmount(row.receivable)}", color = Color(0xFF2196F3))
                    if (row.payable > 0.005) Text("−$symbol ${TxCardFormat.formatAmount(row.payable)}", color = accentRed)
                }
            }
            // The lambda's last value reports whether there were no rows. PayeeListDialog then
            // shows the empty text in their place.
            rows.isEmpty()
        }
        // Ends this composition pass at the list. Clicking a row sets open, and the recomposition
        // takes the journal path below instead.
        return
    }
    // Not remembered, so the payee's transactions are rebuilt from the snapshot on every
    // recomposition.
    val txs = DesktopDebts.transactionsForPayee(snapshot, current.payeeId, current.payeeName)
    // The content call returns a composable that is invoked right away. Its onDismiss resets open
    // to null, which goes back to the payee list rather than closing everything.
    PayeeJournalHost(txs, snapshot, backupJson, onApplyJson, onApplyDelete, onEdit, onContextMenu) { s ->
        DebtPayeeJournalDialogContent(
            current, s.filtered, s.items, snapshot, s.search, s.searchOpen, s.searchFocus, s.selectionMode, s.selectedIds,
            s.listState, s.bulkPicker, s.txEditor, s.txMenu, onDismiss = { open.value = null },
        )()
    }
}

/** Home → Others' money: payees with EXTERNAL transactions; the journal offers "Make mine". */
@Composable
internal fun ExternalPayeesDialog(
    snapshot: LedgerSnapshot,
    backupJson: String,
    onApplyJson: (String, String) -> Unit,
    onApplyDelete: (String, String) -> Unit,
    onEdit: (TxEditorState) -> Unit,
    onContextMenu: (TxContextTarget) -> Unit,
    onDismiss: () -> Unit,
) {
    val rows = remember(snapshot) { DesktopDebts.computePayeeExternals(snapshot) }
    val open = remember { mutableStateOf<DesktopDebts.PayeeExternal?>(null) }
    val symbol = DesktopCapital.symbolFor(snapshot.baseCurrencyCode, snapshot)
    val current = open.value
    if (current == null) {
        PayeeListDialog(
            DesktopStrings.t("Чужие в обороте", "Others' money in use"),
            DesktopStrings.t("Нет операций с меткой «Чужие»", "No transactions marked «Others'»"),
            onDismiss,
        ) {
            rows.forEach { row ->
                PayeeListRow(row.payeeName, { open.value = row }) {
                    Text("$symbol ${TxCardFormat.formatAmount(row.amount)}", color = accentOrange)
                }
            }
            rows.isEmpty()
        }
        return
    }
    val txs = DesktopDebts.externalTransactionsForPayee(snapshot, current.payeeId, current.payeeName)
    // The journal body receives this flag and can raise it. The confirmation below is drawn only
    // while it is true.
    val showClearConfirm = remember { mutableStateOf(false) }
    PayeeJournalHost(txs, snapshot, backupJson, onApplyJson, onApplyDelete, onEdit, onContextMenu) { s ->
        ExternalPayeeJournalDialogContent(
            s.filtered, { open.value = null }, s.searchOpen, s.searchFocus, s.search, current, s.selectionMode, s.selectedIds,
            accentOrange, showClearConfirm, s.bulkPicker, snapshot, s.items, s.listState, s.txEditor, s.txMenu,
        )()
        if (showClearConfirm.value) {
            // The ids are read when the confirmation composes, so it acts on the selection as it
            // stood when the dialog opened.
            val ids = s.selectedIds.value
            Dialog(onDismissRequest = { showClearConfirm.value = false }) {
                GlassCard(Modifier.widthIn(min = 320.dp, max = 460.dp)) {
                    Text(
                        DesktopStrings.t(
                            "Снять метку «Чужие» с выбранных операций (${ids.size})?",
                            "Remove the «Others'» mark from the selected transactions (${ids.size})?",
                        ),
                        modifier = Modifier.padding(bottom = 12.dp),
                    )
                    GlassDialogFooter(onDismiss = { showClearConfirm.value = false }) {
                        Button(onClick = {
                            runCatching { BulkMutator.clearExternalCapitalLabel(backupJson, ids) }.onSuccess {
                                onApplyJson(it, DesktopStrings.savedToast())
                                s.selectedIds.value = emptySet()
                                s.selectionMode.value = false
                            }
                            showClearConfirm.value = false
                        }) { MakeMineLabel(s.selectedIds).run { invoke() } }
                    }
                }
            }
        }
    }
}

/** The state a per-payee journal body reads and writes. */
internal class PayeeJournalState(
    val filtered: List<DesktopTransaction>,
    val items: List<com.alsafen.desktop.ledger.JournalItem>,
    val search: MutableState<String>,
    val searchOpen: MutableState<Boolean>,
    val searchFocus: FocusRequester,
    val selectionMode: MutableState<Boolean>,
    val selectedIds: MutableState<Set<Long>>,
    val listState: androidx.compose.foundation.lazy.LazyListState,
    val bulkPicker: MutableState<String?>,
    val txEditor: MutableState<TxEditorState?>,
    val txMenu: MutableState<DesktopTransaction?>,
)

/**
 * Remembers the per-payee journal state across recompositions and filters the transactions by the
 * search text. It builds the journal items and sends editor and context-menu requests out to the
 * Home tab. It then draws one dialog holding the body, plus the bulk actions while in selection
 * mode.
 */
@Composable
private fun PayeeJournalHost(
    txs: List<DesktopTransaction>,
    snapshot: LedgerSnapshot,
    backupJson: String,
    onApplyJson: (String, String) -> Unit,
    onApplyDelete: (String, String) -> Unit,
    onEdit: (TxEditorState) -> Unit,
    onContextMenu: (TxContextTarget) -> Unit,
    body: @Composable (PayeeJournalState) -> Unit,
) {
    val search = remember { mutableStateOf("") }
    val searchOpen = remember { mutableStateOf(false) }
    val searchFocus = remember { FocusRequester() }
    val selectionMode = remember { mutableStateOf(false) }
    val selectedIds = remember { mutableStateOf<Set<Long>>(emptySet()) }
    val bulkPicker = remember { mutableStateOf<String?>(null) }
    val txEditor = remember { mutableStateOf<TxEditorState?>(null) }
    val txMenu = remember { mutableStateOf<DesktopTransaction?>(null) }
    val listState = rememberLazyListState()
    /**
     * A blank search keeps every transaction. Any other text re-runs the match over the whole list
     * on each recomposition.
     */
    val filtered = if (search.value.isBlank()) txs else txs.filter { TxCardFormat.matchesJournalSearch(it, search.value, snapshot) }
    val state = PayeeJournalState(
        filtered, buildJournalItems(filtered), search, searchOpen, searchFocus, selectionMode, selectedIds, listState,
        bulkPicker, txEditor, txMenu,
    )
    /**
     * Focus is requested only when search opens. runCatching absorbs the throw requestFocus gives
     * if the field is not attached yet.
     */
    LaunchedEffect(searchOpen.value) { if (searchOpen.value) runCatching { searchFocus.requestFocus() } }
    // The editor and the context menu are the Home tab's own: hand them over.
    LaunchedEffect(txEditor.value) { txEditor.value?.let { onEdit(it); txEditor.value = null } }
    /**
     * Resetting to null makes picking the same transaction again a new key, so the effect launches
     * again.
     */
    LaunchedEffect(txMenu.value) { txMenu.value?.let { onContextMenu(TxContextTarget(it)); txMenu.value = null } }
    /**
     * The empty handler means a click outside or Escape does not close the journal. Only the
     * body's own dismiss leaves it.
     */
    Dialog(onDismissRequest = {}) {
        GlassCard(Modifier.widthIn(min = 520.dp, max = 820.dp).heightIn(max = 760.dp)) {
            body(state)
            // onDone resets the selection mode, the selected ids and the picker together, so a
            // later selection starts clean.
            if (selectionMode.value) {
                BulkActionsHost(
                    snapshot = snapshot,
                    backupJson = backupJson,
                    selectedIds = selectedIds.value,
                    picker = bulkPicker.value,
                    onPickerChange = { bulkPicker.value = it },
                    onApplyJson = onApplyJson,
                    onApplyDelete = onApplyDelete,
                    onDone = { selectionMode.value = false; selectedIds.value = emptySet(); bulkPicker.value = null },
                )
            }
        }
    }
}

/**
 * rows draws the entries and returns true when there were none, which switches on the empty text.
 */
@Composable
private fun PayeeListDialog(title: String, emptyText: String, onDismiss: () -> Unit, rows: @Composable () -> Boolean) {
    Dialog(onDismissRequest = onDismiss) {
        GlassCard(Modifier.widthIn(min = 380.dp, max = 560.dp).heightIn(max = 680.dp)) {
            Text(title, style = MaterialTheme.typography.titleLarge, modifier = Modifier.padding(bottom = 8.dp))
            // weight(1f, fill = false) lets the list shrink to its content. It also scrolls inside
            // the 680 dp cap, so the Close row stays visible.
            ScrollableColumnWithBar(Modifier.weight(1f, fill = false), Arrangement.spacedBy(4.dp)) {
                if (rows()) Text(emptyText, color = textMuted, modifier = Modifier.padding(16.dp))
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                TextButton(onClick = onDismiss) { Text(DesktopStrings.close()) }
            }
        }
    }
}

@Composable
private fun PayeeListRow(name: String, onClick: () -> Unit, amounts: @Composable () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 10.dp, horizontal = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(name, modifier = Modifier.weight(1f))
        amounts()
    }
    // The divider follows every row, including the last one.
    androidx.compose.material3.HorizontalDivider(color = glassBorder)
}

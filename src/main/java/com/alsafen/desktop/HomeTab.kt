/*
 * Shows the Home tab: a finance header over the journal of all accounts grouped by day, or the
 * search screen when nav is SEARCH. The same nav state picks which Home dialog HomeNavScreens
 * shows, while overdue and bulk use their own flags. A row reached from elsewhere comes in as an
 * id in homeHighlightFromNav, where 0 means none; an effect highlights it, scrolls to it and
 * resets it. The file also holds journalIndexOf, which turns a transaction id into a list index,
 * the Undo banner that expires after eight seconds, and the host for the pending transaction
 * dialog.
 */
package com.alsafen.desktop

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.alsafen.desktop.ledger.DesktopAccount
import com.alsafen.desktop.ledger.DesktopTransaction
import com.alsafen.desktop.ledger.JournalItem
import com.alsafen.desktop.ledger.LedgerMutator
import com.alsafen.desktop.ledger.buildJournalItems
import com.alsafen.desktop.ledger.groupJournalByDay
import com.alsafen.desktop.ledger.homeJournalTransactions
import com.alsafen.desktop.theme.accentGreen
import com.alsafen.desktop.ui.BudgetsPane
import com.alsafen.desktop.ui.EntityOpsDialog
import com.alsafen.desktop.ui.EntityTxFilter
import com.alsafen.desktop.ui.showBudgetTxs
import com.alsafen.desktop.ui.BulkActionsHost
import com.alsafen.desktop.ui.BulkSelectionBar
import com.alsafen.desktop.ui.DebtPayeesDialog
import com.alsafen.desktop.ui.DesktopStrings
import com.alsafen.desktop.ui.DesktopUiPrefs
import com.alsafen.desktop.ui.ExternalPayeesDialog
import com.alsafen.desktop.ui.FollowUpsDialog
import com.alsafen.desktop.ui.GlassCard
import com.alsafen.desktop.ui.GlassDialogFooter
import com.alsafen.desktop.ui.GoalsBlock
import com.alsafen.desktop.ui.QuickTemplatesDialog
import com.alsafen.desktop.ui.ScheduledListDialog
import com.alsafen.desktop.ui.GroupedJournalList
import com.alsafen.desktop.ui.HomeFinanceHeader
import com.alsafen.desktop.ui.HomeNav
import com.alsafen.desktop.ui.HomeSearchScreen
import com.alsafen.desktop.ui.PendingTransactionDialog
import com.alsafen.desktop.ui.ScrollableColumnWithBar
import com.alsafen.desktop.ui.TxContextTarget
import com.alsafen.desktop.ui.TxEditorState
import com.alsafen.desktop.ui.LocalTxSwipeActions
import com.alsafen.desktop.ui.TxSwipeActions
import com.alsafen.desktop.ui.RefsSection
import com.alsafen.desktop.ui.adaptHomeSearchRow
import com.alsafen.desktop.ui.scrollIntoViewCentered

/**
 * The Home tab: finance header, the journal of all accounts grouped by day, the search screen and
 * the Home screens the header leads to. Every change goes through the shell's applyJson helpers.
 */
@Composable
internal fun HomeTab(
    session: LedgerSession,
    onSessionChange: (LedgerSession) -> Unit,
    onApplyDelete: (String, String) -> Unit,
    homeHighlightFromNav: MutableState<Long>,
    onGoToReference: ((RefsSection, Long) -> Unit)? = null,
    // Going to an account opens its journal on the Accounts tab, the row highlighted.
    onGoToAccount: (DesktopAccount, Long) -> Unit,
) {
    val snapshot = session.snapshot
    val applyJson = ApplyJsonRef(onSessionChange, session)
    val applyEntries = ApplyEntriesRef(session, onSessionChange)
    val highlight = remember { JournalHighlight() }
    // Null means the main journal is shown and no Home dialog is open.
    val nav = remember { mutableStateOf<HomeNav?>(null) }
    val showOverdueScreen = remember { mutableStateOf(false) }
    val overduePendingDialog = remember { mutableStateOf<DesktopTransaction?>(null) }
    val editor = remember { mutableStateOf<TxEditorState?>(null) }
    val txContextMenu = remember { mutableStateOf<TxContextTarget?>(null) }
    val selectionMode = remember { mutableStateOf(false) }
    val selectedIds = remember { mutableStateOf<Set<Long>>(emptySet()) }
    val bulkPicker = remember { mutableStateOf<String?>(null) }
    val listState = rememberLazyListState()

    // Recomputed only when the snapshot instance changes; items then follows homeTxs.
    val homeTxs = remember(snapshot) { snapshot.homeJournalTransactions() }
    val items = remember(homeTxs) { buildJournalItems(homeTxs) }

    // A transaction reached from another tab: highlight it (and its split group) and scroll to it.
    LaunchedEffect(homeHighlightFromNav.value, items) {
        // The value 0 or below means no request.
        val id = homeHighlightFromNav.value
        if (id <= 0L) return@LaunchedEffect
        // Returns early without resetting, so an id not yet in the journal is tried again when
        // items changes.
        val tx = homeTxs.firstOrNull { it.id == id } ?: return@LaunchedEffect
        highlight.highlightId = id
        highlight.highlightGroupId = tx.splitGroupId
        val index = journalIndexOf(items, id)
        // Reset before scrolling; the scroll is skipped when the index is -1.
        homeHighlightFromNav.value = 0L
        if (index >= 0) listState.scrollIntoViewCentered(index)
    }

    // The journal's keys (Escape, Ctrl+F, Del) as in an account's journal; Ctrl+F opens the search screen, which
    // handles its own keys. Home takes the keyboard focus whenever its journal shows again, so the keys work before
    // anything was clicked.
    val searchOpen = remember { mutableStateOf(false) }
    // Home has no inline search, so the journal key handler's "open search" flag is turned at once
    // into the search screen and cleared for next time.
    LaunchedEffect(searchOpen.value) { if (searchOpen.value) { searchOpen.value = false; nav.value = HomeNav.SEARCH } }
    // The handler needs a search text state; Home passes a throwaway one it never reads.
    val keys = JournalKeyHandler(selectionMode, selectedIds, bulkPicker, remember { mutableStateOf("") }, searchOpen)
    val homeFocus = remember { FocusRequester() }
    // Focus returns to the journal whenever nav goes back to null; requestFocus throws if the node
    // is not attached, hence the wrap.
    LaunchedEffect(nav.value) { if (nav.value == null) runCatching { homeFocus.requestFocus() } }
    val rowContent = HomeTabTransactionRowContent(session, highlight, overduePendingDialog, editor, txContextMenu)
    // On the search screen the preview handler returns false, so that screen gets its own keys.
    Column(
        Modifier.fillMaxSize().padding(12.dp).focusRequester(homeFocus).focusable()
            .onPreviewKeyEvent { nav.value != HomeNav.SEARCH && keys(it) },
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        if (nav.value == HomeNav.SEARCH) {
            // Search rows use the same row content with no highlight and no running balance.
            HomeSearchScreen(
                snapshot = snapshot,
                backupJson = session.backupJson,
                initialQuery = "",
                onBack = { nav.value = null },
                onApplyJson = applyJson,
                onApplyDelete = onApplyDelete,
                row = { tx, inSel, selected, onToggle -> rowContent(tx, inSel, selected, onToggle, false, null) },
            )
        } else {
            HomeFinanceHeader(
                snapshot = snapshot,
                selectionMode = selectionMode.value,
                onToggleSelectionMode = {
                    if (selectionMode.value) exitJournalSelection(selectionMode, selectedIds, bulkPicker)
                    else selectionMode.value = true
                },
                onNavigate = { target ->
                    when (target) {
                        // Overdue and bulk are not screens of their own: they set the overdue flag
                        // or selection mode, and the other targets go to nav.
                        HomeNav.OVERDUE -> showOverdueScreen.value = true
                        HomeNav.BULK -> selectionMode.value = true
                        else -> nav.value = target
                    }
                },
            )
            if (selectionMode.value) {
                // False for an empty journal, so "select all" does not show as on with nothing to
                // select.
                val allSelected = homeTxs.isNotEmpty() && selectedIds.value.containsAll(homeTxs.map { it.id })
                BulkSelectionBar(
                    selectedCount = selectedIds.value.size,
                    allSelected = allSelected,
                    classificationLabel = DesktopUiPrefs.classificationLabel(),
                    onToggleSelectAll = {
                        selectedIds.value = if (allSelected) emptySet() else homeTxs.map { it.id }.toSet()
                    },
                    onChangePayee = { bulkPicker.value = "payee" },
                    onChangeCategory = { bulkPicker.value = "category" },
                    onChangeProject = { bulkPicker.value = "project" },
                    onChangeClassification = { bulkPicker.value = "class" },
                    onEditNote = { bulkPicker.value = "note" },
                    onDelete = { bulkPicker.value = "delete" },
                )
                // Shown under the selection bar, which only sets which picker is open; the host
                // does the change.
                BulkActionsHost(
                    snapshot = snapshot,
                    backupJson = session.backupJson,
                    selectedIds = selectedIds.value,
                    picker = bulkPicker.value,
                    onPickerChange = { bulkPicker.value = it },
                    onApplyJson = applyJson,
                    onApplyDelete = onApplyDelete,
                    onDone = { exitJournalSelection(selectionMode, selectedIds, bulkPicker) },
                )
            }
            Box(Modifier.weight(1f).fillMaxWidth()) {
                // A swipe goes to the row's account with the transaction id; if the account is not
                // in the snapshot, nothing happens.
                CompositionLocalProvider(
                    LocalTxSwipeActions provides TxSwipeActions { t ->
                        snapshot.accounts.firstOrNull { it.id == t.accountId }?.let { onGoToAccount(it, t.id) }
                    },
                ) {
                // onToggleIds treats a group as one: if every id is selected all are removed, else
                // all are added. With {1, 2} selected, [2, 3] gives {1, 2, 3} and [1, 2] gives an
                // empty set.
                GroupedJournalList(
                    items = items,
                    listState = listState,
                    selectionMode = selectionMode.value,
                    selectedIds = selectedIds.value,
                    onToggleIds = { ids ->
                        val cur = selectedIds.value
                        selectedIds.value = if (ids.all { it in cur }) cur - ids.toSet() else cur + ids
                    },
                    highlightedId = highlight.highlightId,
                    highlightedGroupId = highlight.highlightGroupId,
                    accountColors = snapshot.accounts.associate { it.id to it.color },
                    currencySymbols = snapshot.currencies.associate { it.currencyCode to it.symbol.ifBlank { it.currencyCode } },
                    row = { tx, inSel, selected, onToggle, hl, bal -> rowContent(tx, inSel, selected, onToggle, hl, bal) },
                    onSecondarySplitGroup = { group -> txContextMenu.value = TxContextTarget(group.first, true) },
                )
                }
            }
        }
    }

    // A budget drill-down "go to date" comes back here as a highlight request.
    HomeNavScreens(nav, session, applyJson, applyEntries, onApplyDelete, editor, txContextMenu, onGoToAccount, onGoToReference) { id -> homeHighlightFromNav.value = id }

    if (showOverdueScreen.value) {
        // Read on each composition while the dialog is open, so the list updates as time passes
        // and rows are recorded.
        val now = System.currentTimeMillis()
        // Pending rows dated from 1 ms up to one ms before now, oldest first; a date of 0 or below
        // is never counted overdue.
        val overdue = snapshot.transactions.filter { it.isPending && it.dateMs in 1L..(now - 1) }.sortedBy { it.dateMs }
        Dialog(onDismissRequest = { showOverdueScreen.value = false }) {
            GlassCard(Modifier.widthIn(min = 420.dp, max = 560.dp).heightIn(max = 640.dp)) {
                HomeTabOverdueContent(overdue, overduePendingDialog, showOverdueScreen)
            }
        }
    }

    // Edit template closes the pending dialog and opens the scheduled list screen.
    PendingTxHost(overduePendingDialog, session, applyJson, editor, SetStatusRef(onSessionChange, session)) {
        nav.value = HomeNav.SCHEDULED
    }

    TxEditorHost(editor, session, applyJson, applyEntries)

    // Going home from a row menu sets the highlight request, which the effect above then handles.
    TxActionsHost(txContextMenu, session, applyJson, applyEntries, onApplyDelete, editor, onGoToAccount, { id -> homeHighlightFromNav.value = id }, onGoToReference)
}

/** Index of [txId] in [GroupedJournalList]'s flat list: one sticky header per day, then the day's items. */
internal fun journalIndexOf(items: List<JournalItem>, txId: Long): Int {
    // Each day adds one header row before its items. With day one holding 2 items and the id the
    // second item of day two: 1 + 2 = 3, then 3 + 1 = 4, then 4 + 1 = 5.
    var idx = 0
    for ((_, dayItems) in groupJournalByDay(items)) {
        idx += 1
        // allIds covers each id in an item, so any member of a split group finds that group's row.
        val at = dayItems.indexOfFirst { txId in it.allIds }
        if (at >= 0) return idx + at
        idx += dayItems.size
    }
    // -1 when the id is in no day; callers check for it before scrolling.
    return -1
}

@Composable
private fun HomeNavScreens(
    nav: MutableState<HomeNav?>,
    session: LedgerSession,
    applyJson: (String, String) -> Unit,
    applyEntries: (Map<String, ByteArray>, String, String) -> Unit,
    onApplyDelete: (String, String) -> Unit,
    editor: MutableState<TxEditorState?>,
    txContextMenu: MutableState<TxContextTarget?>,
    onGoToAccount: (DesktopAccount, Long) -> Unit,
    onGoToReference: ((RefsSection, Long) -> Unit)?,
    onGoHomeDate: (Long) -> Unit,
) {
    // Covers every value of the nullable enum, so a new HomeNav value has to be placed here.
    when (nav.value) {
        HomeNav.DEBTS -> DebtPayeesDialog(
            snapshot = session.snapshot,
            backupJson = session.backupJson,
            onApplyJson = applyJson,
            onApplyDelete = onApplyDelete,
            onEdit = { editor.value = it },
            onContextMenu = { txContextMenu.value = it },
            onDismiss = { nav.value = null },
        )
        HomeNav.EXTERNAL -> ExternalPayeesDialog(
            snapshot = session.snapshot,
            backupJson = session.backupJson,
            onApplyJson = applyJson,
            onApplyDelete = onApplyDelete,
            onEdit = { editor.value = it },
            onContextMenu = { txContextMenu.value = it },
            onDismiss = { nav.value = null },
        )
        HomeNav.SCHEDULED -> ScheduledListDialog(session.snapshot, session.backupJson, { nav.value = null }, applyJson)
        HomeNav.TEMPLATES -> QuickTemplatesDialog(session.snapshot, session.backupJson, { nav.value = null }, applyJson)
        HomeNav.GOALS -> Dialog(onDismissRequest = { nav.value = null }) {
            GlassCard(Modifier.widthIn(min = 420.dp, max = 560.dp)) {
                GoalsBlock(session.snapshot, session.backupJson, applyJson)
                GlassDialogFooter(onDismiss = { nav.value = null }, dismissLabel = DesktopStrings.close())
            }
        }
        // budgetTxs is remembered inside this branch, so an open drill-down is dropped when the
        // budget screen closes.
        HomeNav.BUDGET -> {
            // A budget row opens the transactions behind it (the References tab's dialog).
            val budgetTxs = remember { mutableStateOf<EntityTxFilter?>(null) }
            Dialog(onDismissRequest = { nav.value = null }) {
                GlassCard(Modifier.widthIn(min = 520.dp, max = 720.dp).heightIn(max = 760.dp)) {
                    // fill = false lets the pane shrink to its content while the footer stays in
                    // view.
                    ScrollableColumnWithBar(Modifier.weight(1f, fill = false)) {
                        BudgetsPane(session.snapshot, session.backupJson, applyJson, embedded = true,
                            onShowBudgetTxs = { row, from, to -> showBudgetTxs(session.snapshot, budgetTxs, row, from, to) })
                    }
                    GlassDialogFooter(onDismiss = { nav.value = null }, dismissLabel = DesktopStrings.close())
                }
            }
            // Going to a date closes the drill-down and the budget screen before handing the id to
            // Home.
            budgetTxs.value?.let { f ->
                EntityOpsDialog(f.title, session.snapshot, session.backupJson, applyJson, onApplyDelete, f.predicate, { budgetTxs.value = null },
                    onGoToHomeDate = { id ->
                        budgetTxs.value = null
                        nav.value = null
                        onGoHomeDate(id)
                    },
                    otherEntries = session.bundle.otherEntries,
                    onApplyEntries = applyEntries,
                    onGoToAccount = onGoToAccount,
                    onGoToReference = onGoToReference,
                )
            }
        }
        HomeNav.FOLLOW_UPS -> FollowUpsDialog(
            snapshot = session.snapshot,
            backupJson = session.backupJson,
            onApplyJson = applyJson,
            onEdit = { editor.value = it },
            onContextMenu = { txContextMenu.value = it },
            onDismiss = { nav.value = null },
        )
        // These values are handled in HomeTab itself, so they show nothing here.
        null, HomeNav.SEARCH, HomeNav.OVERDUE, HomeNav.BULK -> {}
    }
}

/** The Undo banner after a delete: restores the book and its entries as they were before it. */
@Composable
internal fun UndoBanner(
    session: LedgerSession,
    onSessionChange: (LedgerSession) -> Unit,
    undoJson: MutableState<String?>,
    undoEntries: MutableState<Map<String, ByteArray>?>,
    undoMessage: MutableState<String?>,
    undoBannerId: MutableState<Long>,
) {
    // Nothing is shown when there is no undo JSON.
    val json = undoJson.value ?: return
    val bannerId = undoBannerId.value
    // Each delete gives a new banner id and restarts the timer; after 8 seconds the state is
    // cleared only if that banner is still current, so an older timer never clears a newer undo.
    LaunchedEffect(bannerId) {
        kotlinx.coroutines.delay(8_000)
        if (undoBannerId.value == bannerId) {
            undoJson.value = null
            undoEntries.value = null
            undoMessage.value = null
        }
    }
    Box(Modifier.fillMaxSize().padding(16.dp), contentAlignment = Alignment.BottomCenter) {
    GlassCard(Modifier.widthIn(max = 560.dp)) {
    Row(
        Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(undoMessage.value.orEmpty(), modifier = Modifier.weight(1f))
        // Saved entries fall back to the session's current ones; the undo state is cleared before
        // applying, so the banner goes at once.
        TextButton(onClick = {
            val entries = undoEntries.value ?: session.bundle.otherEntries
            undoJson.value = null
            undoEntries.value = null
            undoMessage.value = null
            MainShell.applyEntries(session, onSessionChange, entries, json, tr("Удаление отменено", "Delete undone"))
        }) { Text(tr("Отменить", "Undo"), color = accentGreen) }
    }
    }
    }
}

/** The pending (scheduled) row's dialog: record now or in part through the ledger, or edit first. */
@Composable
internal fun PendingTxHost(
    pendingTx: MutableState<DesktopTransaction?>,
    session: LedgerSession,
    applyJson: (String, String) -> Unit,
    editor: MutableState<TxEditorState?>,
    setStatus: (String) -> Unit,
    onEditTemplate: () -> Unit,
) {
    // Shows nothing while no pending transaction is set.
    val pending = pendingTx.value ?: return
    val snapshot = session.snapshot
    // On success the new JSON is applied and the dialog closes; on failure the message goes to
    // status and the dialog stays open.
    fun record(block: () -> String, message: String) {
        runCatching(block)
            .onSuccess { applyJson(it, message); pendingTx.value = null }
            .onFailure { setStatus(it.message ?: it.toString()) }
    }
    // Edit then record closes this dialog and opens the editor on the pending row; with "today"
    // chosen the date becomes now, and pendingConfirmUseToday carries the choice into the editor.
    PendingTransactionDialog(
        pendingTx = pending,
        snapshot = snapshot,
        onDismiss = { pendingTx.value = null },
        onRecordNow = { useToday ->
            record({ LedgerMutator.confirmPendingFull(session.backupJson, pending.id, useToday) }, tr("Записано", "Recorded"))
        },
        onEditThenRecord = { useToday ->
            pendingTx.value = null
            val base = TxEditorState.edit(pending, snapshot.activeAccounts, snapshot)
            editor.value = (if (useToday) base.copy(dateMs = System.currentTimeMillis()) else base).copy(pendingConfirmUseToday = useToday)
        },
        onRecordPartial = { useToday, amount ->
            record(
                { LedgerMutator.confirmPendingPartial(session.backupJson, pending.id, amount, useToday) },
                tr("Записано частично", "Recorded in part"),
            )
        },
        onEditTemplate = { pendingTx.value = null; onEditTemplate() },
    )
}

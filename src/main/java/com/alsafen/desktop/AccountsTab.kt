/*
 * Shows the book's accounts grouped by type and layers the account dialogs over the list, each
 * driven by its own remembered state: the journal, the context menu, the editor, the delete
 * confirmation, CSV export, the group order and the transaction editor. A dialog is open while its
 * state is non-null or true, and closing it resets that state. Every write goes through the
 * applyJson or applyEntries callbacks built from the session and onSessionChange, or through
 * onApplyDelete. A navigation request left in TxSwipeRequests opens one account's journal and
 * hands the transaction id to the journal through pendingHighlightId.
 */
package com.alsafen.desktop

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Archive
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.FileDownload
import androidx.compose.material.icons.filled.Functions
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.alsafen.desktop.ledger.AccountMenuActions
import com.alsafen.desktop.ledger.AccountRunningBalance
import com.alsafen.desktop.ledger.CustomPalette
import com.alsafen.desktop.ledger.DesktopAccount
import com.alsafen.desktop.ledger.DesktopCapital
import com.alsafen.desktop.ledger.DesktopTransaction
import com.alsafen.desktop.ledger.LedgerMutator
import com.alsafen.desktop.ledger.TxCardFormat
import com.alsafen.desktop.ledger.buildJournalItems
import com.alsafen.desktop.ui.AccountEditorDialog
import com.alsafen.desktop.ui.AccountEditorResult
import com.alsafen.desktop.ui.BulkActionsHost
import com.alsafen.desktop.ui.DesktopStrings
import com.alsafen.desktop.ui.DesktopUiPrefs
import com.alsafen.desktop.ui.ExportAccountDialog
import com.alsafen.desktop.ui.GlassCard
import com.alsafen.desktop.ui.GlassDialogFooter
import com.alsafen.desktop.ui.GlassMenuDialog
import com.alsafen.desktop.ui.GlassMenuItem
import com.alsafen.desktop.ui.PendingTransactionDialog
import com.alsafen.desktop.ui.TxContextTarget
import com.alsafen.desktop.ui.TxEditorState
import com.alsafen.desktop.ui.TxSwipeRequests
import com.alsafen.desktop.ui.RefsSection
import com.alsafen.desktop.ui.ScheduledListDialog
import com.alsafen.desktop.ui.scrollIntoViewCentered

/**
 * The Accounts tab: accounts grouped by type (in the saved group order) with sticky headers, the
 * account journal, the context menu, the editor, delete, export and the group order dialog.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun AccountsTab(
    session: LedgerSession,
    onSessionChange: (LedgerSession) -> Unit,
    onApplyDelete: (String, String) -> Unit,
    onGoHome: (Long) -> Unit = {},
    onGoToReference: ((RefsSection, Long) -> Unit)? = null,
) {
    // Read again on every composition, so the list and the open dialogs always show the session's
    // current snapshot.
    val snapshot = session.snapshot
    // Both callbacks are built from the current session on every composition and passed down to
    // each dialog and host, so all writes share one path.
    val applyJson = ApplyJsonRef(onSessionChange, session)
    val applyEntries = ApplyEntriesRef(session, onSessionChange)
    // May hold a copy of the account from an older snapshot; the journal block below looks the
    // account up again by id before showing it.
    val journalAccount = remember { mutableStateOf<DesktopAccount?>(null) }
    val contextMenu = remember { mutableStateOf<DesktopAccount?>(null) }
    // The editor's two states work as a pair: creating true with editor null means a new account,
    // and a non-null editor means editing that account.
    val editor = remember { mutableStateOf<DesktopAccount?>(null) }
    val creating = remember { mutableStateOf(false) }
    val accountToDelete = remember { mutableStateOf<DesktopAccount?>(null) }
    val exportAccount = remember { mutableStateOf<DesktopAccount?>(null) }
    val groupOrderOpen = remember { mutableStateOf(false) }
    // Read from the preferences once, on first composition; it is read again only after the group
    // order dialog saves.
    val groupOrder = remember { mutableStateOf(DesktopUiPrefs.groupOrder()) }
    val txEditor = remember { mutableStateOf<TxEditorState?>(null) }
    // Set by Home navigation and by the journal's "go to account" action; the journal clears it
    // once the row is found and scrolled to.
    val pendingHighlightId = remember { mutableStateOf<Long?>(null) }
    // A row reached from Home (swipe or "go to account"): open that account's journal at the row.
    val navigate = TxSwipeRequests.navigate
    // The request is copied into this tab's state and then set to null, so each request is applied
    // only once.
    LaunchedEffect(navigate) {
        if (navigate != null) {
            journalAccount.value = navigate.account
            pendingHighlightId.value = navigate.txId
            TxSwipeRequests.navigate = null
        }
    }

    Column(Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        val headerBg = MaterialTheme.colorScheme.background
        // Sorting before grouping keeps each group in stored sortOrder, because groupBy keeps
        // encounter order; uppercasing merges types that differ only in case, so "cash" and "Cash"
        // share one group.
        val byType = snapshot.accounts.sortedBy { it.sortOrder }.groupBy { it.type.uppercase() }
        // Saved groups come first, then types not in the saved order, in first-seen order. Saved
        // [CASH, CARD] with keys [CARD, LOAN, CASH] gives [CASH, CARD, LOAN].
        val types = groupOrder.value + byType.keys.filter { it !in groupOrder.value }
        LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
            for (type in types) {
                // Saved group names with no accounts are skipped here, so no empty header is
                // shown.
                val list = byType[type] ?: continue
                // The "type-" prefix keeps a header key from equalling an account id key.
                stickyHeader(key = "type-$type") { AccountTypeStickyHeader(type, headerBg)(this, 0) }
                val item = AccountListItem(list, snapshot, journalAccount, contextMenu)
                // Rows are keyed by account id, so a row keeps its item state when a move up or
                // down reorders the list.
                items(list.size, key = { list[it].id }) { index -> item(this, index) }
            }
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = { groupOrderOpen.value = true }) { Text(tr("Порядок групп", "Group order")) }
            Box(Modifier.weight(1f))
            // Clearing the editor first makes the dialog open empty rather than on the last
            // account edited.
            Button(onClick = { editor.value = null; creating.value = true }) { Text(tr("+ Счёт", "+ Account")) }
        }
    }

    // Runs on every composition while a journal is open, so the dialog always follows the live
    // account.
    journalAccount.value?.let { acc ->
        // The journal follows the account as the book changes; a deleted account closes it.
        val live = snapshot.accounts.firstOrNull { it.id == acc.id }
        // Setting the state to null here drops the journal on the next composition after the
        // account is deleted.
        if (live == null) journalAccount.value = null
        else AccountJournalDialog(live, session, applyJson, applyEntries, onApplyDelete, journalAccount, creating, editor, txEditor, onGoHome, pendingHighlightId, SetStatusRef(onSessionChange, session), onGoToReference)
    }

    contextMenu.value?.let { acc ->
        AccountContextMenu(acc, session, applyJson, contextMenu, journalAccount, editor, creating, accountToDelete, exportAccount)
    }

    // One dialog serves both create and edit; initial is null when creating.
    if (creating.value || editor.value != null) {
        val initial = editor.value
        AccountEditorDialog(
            initial = initial,
            snapshot = snapshot,
            onDismiss = { creating.value = false; editor.value = null },
            onSave = { r ->
                runCatching { saveAccount(session.backupJson, r) }
                    .onSuccess {
                        // The editor closes only after the write succeeds; on failure the message
                        // goes to the status line and the dialog stays open with its input.
                        applyJson(it, DesktopStrings.savedToast())
                        creating.value = false
                        editor.value = null
                    }
                    .onFailure { SetStatusRef(onSessionChange, session)(it.message ?: it.toString()) }
            },
            customPalette = CustomPalette.read(session.backupJson),
            onPaletteChange = { colors -> applyJson(CustomPalette.write(session.backupJson, colors), DesktopStrings.savedToast()) },
            onAccrueSavingsInterest = initial?.let { acc ->
                { already: Boolean, rate: Double, method: String, day: Int ->
                    runCatching {
                        // Only offered for an existing account. The chosen rate, day and method
                        // are written first; every other field comes from the account as it was
                        // opened, not from unsaved changes in the editor's fields.
                        val withRate = LedgerMutator.upsertAccount(
                            backupJson = session.backupJson, id = acc.id, name = acc.name, currencyCode = acc.currencyCode,
                            type = acc.type, openingBalance = acc.openingBalance, isArchived = acc.isArchived,
                            isFavorite = acc.isFavorite, allowOverdraft = acc.allowOverdraft,
                            excludeFromTotalBalance = acc.excludeFromTotalBalance, creditLimit = acc.creditLimit, color = acc.color,
                            creditInterestRateAnnual = acc.creditInterestRateAnnual, savingsInterestRateAnnual = rate,
                            lastSavingsInterestYearMonth = acc.lastSavingsInterestYearMonth, savingsInterestDayOfMonth = day,
                            savingsInterestMethod = method, bankPushAliases = acc.bankPushAliases,
                        )
                        // Runs on the JSON that already holds the new rate, for this account only;
                        // the dialog's "already" flag becomes forceSameMonth. The result pair is
                        // the new JSON and the count n shown in the message.
                        LedgerMutator.accrueSavingsInterestDue(withRate, forceAccountId = acc.id, forceSameMonth = already)
                    }.onSuccess { (json, n) ->
                        applyJson(json, tr("Начислено процентов: $n", "Interest posted: $n"))
                    }.onFailure { SetStatusRef(onSessionChange, session)(it.message ?: it.toString()) }
                }
            },
        )
    }

    // Confirmation step; nothing is deleted until the button in the footer is used.
    accountToDelete.value?.let { acc ->
        Dialog(onDismissRequest = { accountToDelete.value = null }) {
            GlassCard(Modifier.widthIn(min = 360.dp, max = 480.dp)) {
                Text(tr("Удалить счёт «${acc.name}»?", "Delete account \"${acc.name}\"?"), style = MaterialTheme.typography.titleMedium)
                Text(
                    tr("Все операции счёта будут удалены.", "All of the account's transactions will be deleted."),
                    modifier = Modifier.padding(vertical = 8.dp),
                )
                GlassDialogFooter(onCancel = { accountToDelete.value = null }) {
                    // The button is handed the backup JSON, onApplyDelete and the journal, editor
                    // and confirmation states.
                    AccountDeleteButton(session.backupJson, acc, onApplyDelete, journalAccount, editor, accountToDelete)(this)
                }
            }
        }
    }

    // A successful export closes the dialog and shows the returned message as status.
    exportAccount.value?.let { acc ->
        ExportAccountDialog(
            account = acc,
            snapshot = snapshot,
            onDismiss = { exportAccount.value = null },
            onExported = { message -> exportAccount.value = null; SetStatusRef(onSessionChange, session)(message) },
        )
    }

    // Shown only while the flag is set.
    if (groupOrderOpen.value) {
        // Remembered inside the if, so the working copy is dropped when the dialog closes; each
        // opening starts from the saved order and Cancel throws edits away.
        val order = remember { mutableStateOf(groupOrder.value) }
        Dialog(onDismissRequest = { groupOrderOpen.value = false }) {
            GlassCard(Modifier.width(360.dp)) {
                // On done the order is saved, then read back from the preferences, so the list
                // shows exactly what was stored.
                groupOrderDialogBody(
                    onDismiss = { groupOrderOpen.value = false },
                    order = order,
                    labels = ACCOUNT_TYPES.toMap(),
                    onDone = { done ->
                        DesktopUiPrefs.setGroupOrder(done)
                        groupOrder.value = DesktopUiPrefs.groupOrder()
                        groupOrderOpen.value = false
                    },
                )
            }
        }
    }

    // One transaction editor host serves the whole tab; the journal and its pending dialog open it
    // by setting txEditor.
    TxEditorHost(txEditor, session, applyJson, applyEntries)
}

/** Writes the editor's result through upsertAccount, keeping what the editor does not show. */
internal fun saveAccount(backupJson: String, r: AccountEditorResult): String = LedgerMutator.upsertAccount(
    backupJson = backupJson,
    id = r.id,
    name = r.name,
    currencyCode = r.currencyCode,
    type = r.type,
    openingBalance = r.openingBalance,
    isArchived = r.isArchived,
    isFavorite = r.isFavorite,
    allowOverdraft = r.allowOverdraft,
    excludeFromTotalBalance = r.excludeFromTotalBalance,
    creditLimit = r.creditLimit,
    color = r.color,
    creditInterestRateAnnual = r.creditInterestRateAnnual,
    savingsInterestRateAnnual = r.savingsInterestRateAnnual,
    savingsInterestDayOfMonth = r.savingsInterestDayOfMonth,
    savingsInterestMethod = r.savingsInterestMethod,
    bankPushAliases = r.bankPushAliases,
)

/**
 * Items either set one of the tab's states (journal, edit, export, delete) or write the book
 * through apply. Move up and down step the account by -1 or +1 through moveAccount; the list
 * re-sorts by sortOrder on the next snapshot.
 */
@Composable
private fun AccountContextMenu(
    acc: DesktopAccount,
    session: LedgerSession,
    applyJson: (String, String) -> Unit,
    contextMenu: MutableState<DesktopAccount?>,
    journalAccount: MutableState<DesktopAccount?>,
    editor: MutableState<DesktopAccount?>,
    creating: MutableState<Boolean>,
    accountToDelete: MutableState<DesktopAccount?>,
    exportAccount: MutableState<DesktopAccount?>,
) {
    // Taken once when the menu composes; each action works on this JSON.
    val json = session.backupJson
    fun apply(block: () -> String) {
        // Only success is handled: a failing action applies nothing and shows no message.
        runCatching(block).onSuccess { applyJson(it, DesktopStrings.savedToast()) }
    }
    // Labels of the three toggles follow the account's current flag, so one item both sets and
    // clears it.
    GlassMenuDialog(
        title = acc.name,
        items = listOf(
            GlassMenuItem(tr("Журнал", "Journal"), Icons.AutoMirrored.Filled.List) { AccountJournalAction(acc, journalAccount)() },
            GlassMenuItem(tr("Изменить", "Edit"), Icons.Default.Edit) { creating.value = false; editor.value = acc },
            GlassMenuItem(
                if (acc.isFavorite) tr("Убрать из избранного", "Remove from favourites") else tr("В избранное", "Add to favourites"),
                Icons.Default.Star,
            ) { apply { AccountMenuActions.toggleFavorite(json, acc.id) } },
            GlassMenuItem(
                if (acc.isArchived) tr("Открыть счёт", "Reopen account") else tr("Закрыть счёт", "Close account"),
                Icons.Default.Archive,
            ) { apply { AccountMenuActions.toggleArchived(json, acc.id) } },
            GlassMenuItem(
                if (acc.excludeFromTotalBalance) tr("Учитывать в итоге", "Include in total") else tr("Не учитывать в итоге", "Exclude from total"),
                Icons.Default.Functions,
            ) { apply { AccountMenuActions.toggleExcludedFromTotal(json, acc.id) } },
            GlassMenuItem(tr("Выше", "Move up"), Icons.Default.ArrowUpward) { apply { LedgerMutator.moveAccount(json, acc.id, -1) } },
            GlassMenuItem(tr("Ниже", "Move down"), Icons.Default.ArrowDownward) { apply { LedgerMutator.moveAccount(json, acc.id, 1) } },
            GlassMenuItem(tr("Экспорт в CSV", "Export to CSV"), Icons.Default.FileDownload) { exportAccount.value = acc },
            GlassMenuItem(tr("Удалить", "Delete"), Icons.Default.Delete, MaterialTheme.colorScheme.error) { accountToDelete.value = acc },
        ),
        onDismiss = { contextMenu.value = null },
    )
}

/** The journal of one account as a dialog over the list (AccountsTabContent is its body). */
@Composable
private fun AccountJournalDialog(
    account: DesktopAccount,
    session: LedgerSession,
    applyJson: (String, String) -> Unit,
    applyEntries: (Map<String, ByteArray>, String, String) -> Unit,
    onApplyDelete: (String, String) -> Unit,
    journalAccount: MutableState<DesktopAccount?>,
    creating: MutableState<Boolean>,
    editor: MutableState<DesktopAccount?>,
    txEditor: MutableState<TxEditorState?>,
    onGoHome: (Long) -> Unit,
    pendingHighlightId: MutableState<Long?>,
    setStatus: (String) -> Unit,
    onGoToReference: ((RefsSection, Long) -> Unit)? = null,
) {
    // Journal state for one account. Search, selection and highlight are keyed on account id so
    // they reset when another account's journal opens; the rows come from the snapshot on each
    // composition.
    val snapshot = session.snapshot
    // remember(account.id) resets the query when the journal switches to another account.
    val search = remember(account.id) { mutableStateOf("") }
    val searchOpen = remember(account.id) { mutableStateOf(false) }
    val searchFocus = remember { FocusRequester() }
    val selectionMode = remember(account.id) { mutableStateOf(false) }
    val selectedIds = remember(account.id) { mutableStateOf<Set<Long>>(emptySet()) }
    val bulkPicker = remember(account.id) { mutableStateOf<String?>(null) }
    // Fresh per account, so a highlight does not carry over to another account's journal.
    val highlight = remember(account.id) { JournalHighlight() }
    val pendingDialogTx = remember { mutableStateOf<DesktopTransaction?>(null) }
    val txContextMenu = remember { mutableStateOf<TxContextTarget?>(null) }
    val listState = rememberLazyListState()

    // Keeps archived rows; this full list is what the running balance receives below.
    val accountTxs = snapshot.transactions.filter { it.accountId == account.id }
    // Archived rows are always hidden; a non-blank query also has to match through
    // matchesJournalSearch.
    val filtered = if (search.value.isBlank()) accountTxs.filter { !it.isArchived }
    else accountTxs.filter { !it.isArchived && TxCardFormat.matchesJournalSearch(it, search.value, snapshot) }
    val items = buildJournalItems(filtered)
    // The running balance gets the shown items and also every transaction of the account, archived
    // ones included.
    val (balByTx, balByGroup) = AccountRunningBalance.forJournalItems(account, items, accountTxs)
    val symbol = DesktopCapital.symbolFor(account.currencyCode, snapshot)
    // False for an empty list, so the "select all" state is not shown as on when nothing is
    // visible; selected ids outside the filter do not affect it.
    val allVisibleSelected = filtered.isNotEmpty() && selectedIds.value.containsAll(filtered.map { it.id })

    // requestFocus throws if the search field is not attached yet, so the call is wrapped.
    LaunchedEffect(searchOpen.value) { if (searchOpen.value) runCatching { searchFocus.requestFocus() } }
    // Keyed on items, so a row hidden by search or not yet loaded is retried when the list
    // changes; the pending id is cleared only once the row is found and highlighted.
    LaunchedEffect(pendingHighlightId.value, items) {
        val id = pendingHighlightId.value ?: return@LaunchedEffect
        val tx = filtered.firstOrNull { it.id == id } ?: return@LaunchedEffect
        highlight.highlightId = id
        highlight.highlightGroupId = tx.splitGroupId
        pendingHighlightId.value = null
        listState.scrollIntoViewCentered(journalIndexOf(items, id))
    }

    // Turning off the platform width lets the card's 560 to 860 dp range apply.
    Dialog(
        onDismissRequest = { journalAccount.value = null },
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // Keys are read in the preview pass so Escape, the search shortcut and delete reach the
        // handler before the list's children.
        GlassCard(
            Modifier.widthIn(min = 560.dp, max = 860.dp).fillMaxHeight(0.92f)
                .onPreviewKeyEvent(JournalKeyHandler(selectionMode, selectedIds, bulkPicker, search, searchOpen)),
        ) {
            // AccountsTabContent returns a composable lambda, invoked at once with ().
            AccountsTabContent(
                allVisibleSelected, filtered, searchOpen, searchFocus, search, account, symbol,
                DesktopCapital.displayBalance(account), selectionMode, selectedIds, bulkPicker, snapshot, journalAccount,
                pendingHighlightId, highlight, items, listState, balByTx, balByGroup, session.bundle.otherEntries,
                pendingDialogTx, txEditor, txContextMenu, creating, editor,
            )()
            // The bulk host is composed only in selection mode; its done callback leaves selection
            // and clears the picker.
            if (selectionMode.value) {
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
        }
    }

    // "Edit template" opens the scheduled list, as on Home.
    val scheduledList = remember { mutableStateOf(false) }
    // Edit template closes the pending dialog and opens the scheduled list over the journal.
    PendingTxHost(pendingDialogTx, session, applyJson, txEditor, setStatus) { scheduledList.value = true }
    if (scheduledList.value) ScheduledListDialog(snapshot, session.backupJson, { scheduledList.value = false }, applyJson)

    // "Go to account" switches this journal to that account and queues the row's highlight; "go
    // home" closes the journal first, then passes the id to onGoHome.
    TxActionsHost(
        txContextMenu, session, applyJson, applyEntries, onApplyDelete, txEditor,
        { acc, id -> journalAccount.value = acc; pendingHighlightId.value = id },
        { id -> journalAccount.value = null; onGoHome(id) }, onGoToReference,
    )
}

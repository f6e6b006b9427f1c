/*
 * Drives the per-transaction actions menu: one host composable keeps a small set of Compose states
 * and shows exactly one dialog for the current step. The steps are the action menu, marks,
 * scheduling, a template name, a fill rule, split conversion, go-to and its picker, duplicate,
 * copy or move, delete confirmation, and an error. Menu items only change the step; the dialogs'
 * callbacks pass the shared MutableState objects to top-level helpers. Those helpers call a ledger
 * mutator on backupJson, hand the new JSON and a status message to onApplyJson, and then reset
 * every state and dismiss. On a failure they store the exception message and usually switch to the
 * ERROR step. The helpers at the top resolve the parts of a split group and their payees,
 * categories, projects and classifications into distinct go-to targets.
 */
package com.alsafen.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.CallSplit
import androidx.compose.material.icons.automirrored.filled.DriveFileMove
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.AutoFixHigh
import androidx.compose.material.icons.filled.BookmarkAdd
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.CopyAll
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Unarchive
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.alsafen.desktop.ledger.DesktopAccount
import com.alsafen.desktop.ledger.DesktopCategory
import com.alsafen.desktop.ledger.DesktopClassification
import com.alsafen.desktop.ledger.DesktopFieldFillRule
import com.alsafen.desktop.ledger.DesktopPayee
import com.alsafen.desktop.ledger.DesktopProject
import com.alsafen.desktop.ledger.DesktopScheduled
import com.alsafen.desktop.ledger.DesktopTransaction
import com.alsafen.desktop.ledger.FieldFillRulesMutator
import com.alsafen.desktop.ledger.LedgerMutator
import com.alsafen.desktop.ledger.LedgerSnapshot
import com.alsafen.desktop.ledger.ReconcileStatus
import com.alsafen.desktop.ledger.RefsMutator
import com.alsafen.desktop.theme.AccentGreen

// Helpers that decide whether a transaction is a transfer leg, find the
// parts of a split group, and build distinct "go to" options for payees,
// categories, projects and classifications.

private fun DesktopTransaction.isTransferLeg(): Boolean =
    linkedTransactionId != null || !transferNote.isNullOrBlank()

/**
 * If the group id is null or blank, the result is just tx. Otherwise it is every snapshot
 * transaction that shares that group id, in snapshot order. The go-to lists below are therefore
 * built from all legs of the split, not only the clicked one.
 */
private fun splitGroupParts(tx: DesktopTransaction, snapshot: LedgerSnapshot): List<DesktopTransaction> =
    tx.splitGroupId?.takeIf { it.isNotBlank() }
        ?.let { gid -> snapshot.transactions.filter { it.splitGroupId == gid } }
        ?: listOf(tx)

/**
 * An id comes from payeeId or, failing that, from the first snapshot payee whose name equals the
 * part's payeeName ignoring case. A part with neither is skipped. Example: parts (5, "Shop"), (5,
 * "shop") and (null, "Cafe"), with Cafe stored as id 9, give [5 "Shop", 9 "Cafe"].
 */
private fun distinctPayeeGoTo(parts: List<DesktopTransaction>, snapshot: LedgerSnapshot): List<GoToRefOption> {
    // A linked map keeps first-seen order, so the options are listed in the order of the split
    // parts.
    val out = linkedMapOf<Long, GoToRefOption>()
    parts.forEach { p ->
        val id = p.payeeId ?: snapshot.payees.firstOrNull { it.name.equals(p.payeeName, ignoreCase = true) }?.id
        ?: return@forEach
        // The part's own non-blank name wins. The reference list's name is used only when the
        // transaction carries none.
        val name = p.payeeName?.takeIf { it.isNotBlank() }
            ?: snapshot.payees.firstOrNull { it.id == id }?.name
        // putIfAbsent keeps the first name seen for an id, so later parts with a differently cased
        // name do not replace it.
        if (!name.isNullOrBlank()) out.putIfAbsent(id, GoToRefOption(id, name))
    }
    return out.values.toList()
}

/**
 * Resolves ids and names the same way as distinctPayeeGoTo, but from categoryId, categoryName and
 * the snapshot categories.
 */
private fun distinctCategoryGoTo(parts: List<DesktopTransaction>, snapshot: LedgerSnapshot): List<GoToRefOption> {
    val out = linkedMapOf<Long, GoToRefOption>()
    parts.forEach { p ->
        val id = p.categoryId ?: snapshot.categories.firstOrNull { it.name.equals(p.categoryName, ignoreCase = true) }?.id
        ?: return@forEach
        val name = p.categoryName?.takeIf { it.isNotBlank() }
            ?: snapshot.categories.firstOrNull { it.id == id }?.name
        // A category name of "—" yields no option, matching the "—" checks in the TEMPLATE_NAME
        // and GO_TO branches.
        if (!name.isNullOrBlank() && name != "—") out.putIfAbsent(id, GoToRefOption(id, name))
    }
    return out.values.toList()
}

/**
 * Same resolution as distinctPayeeGoTo, applied to projectId, projectName and the snapshot
 * projects.
 */
private fun distinctProjectGoTo(parts: List<DesktopTransaction>, snapshot: LedgerSnapshot): List<GoToRefOption> {
    val out = linkedMapOf<Long, GoToRefOption>()
    parts.forEach { p ->
        val id = p.projectId ?: snapshot.projects.firstOrNull { it.name.equals(p.projectName, ignoreCase = true) }?.id
        ?: return@forEach
        val name = p.projectName?.takeIf { it.isNotBlank() }
            ?: snapshot.projects.firstOrNull { it.id == id }?.name
        if (!name.isNullOrBlank()) out.putIfAbsent(id, GoToRefOption(id, name))
    }
    return out.values.toList()
}

/**
 * Same resolution as distinctPayeeGoTo, applied to classificationId, classificationName and the
 * snapshot classifications.
 */
private fun distinctClassificationGoTo(parts: List<DesktopTransaction>, snapshot: LedgerSnapshot): List<GoToRefOption> {
    val out = linkedMapOf<Long, GoToRefOption>()
    parts.forEach { p ->
        val id = p.classificationId ?: snapshot.classifications.firstOrNull { it.name.equals(p.classificationName, ignoreCase = true) }?.id
        ?: return@forEach
        val name = p.classificationName?.takeIf { it.isNotBlank() }
            ?: snapshot.classifications.firstOrNull { it.id == id }?.name
        if (!name.isNullOrBlank()) out.putIfAbsent(id, GoToRefOption(id, name))
    }
    return out.values.toList()
}

/**
 * Shows the action dialogs for one transaction. Every mutation is computed from backupJson and
 * reported through onApplyJson, while deletion goes through onApplyDelete when it is set.
 * wholeSplitGroup is forwarded to template, duplicate and copy/move, and otherEntries with
 * onApplyEntries only reach the split editor. The navigation callbacks are optional, and a missing
 * one only drops that jump.
 */
@Composable
fun TransactionActionsHost(
    transaction: DesktopTransaction?,
    snapshot: LedgerSnapshot,
    backupJson: String,
    onDismiss: () -> Unit,
    onApplyJson: (String, String) -> Unit,
    onEdit: (DesktopTransaction) -> Unit,
    onApplyDelete: ((String, String) -> Unit)? = onApplyJson,
    otherEntries: Map<String, ByteArray>? = emptyMap(),
    onApplyEntries: ((Map<String, ByteArray>, String, String) -> Unit)? = null,
    onGoToAccount: ((DesktopAccount, Long) -> Unit)? = null,
    onGoToFilter: ((String) -> Unit)? = null,
    onGoToReference: ((RefsSection, Long) -> Unit)? = null,
    onGoToHomeDate: ((Long) -> Unit)? = null,
    wholeSplitGroup: Boolean = false,
) {
    // With no transaction nothing is composed, and none of the state below is created.
    val tx = transaction ?: return
    val id = tx.id
    // A pending swipe-delete request for this transaction opens the delete confirmation directly.
    val stepState = remember(id) {
        // Keyed by id, so consumePendingDelete runs only when this state is first created or the
        // transaction changes. A new transaction starts at MENU, or at its own pending delete.
        mutableStateOf(
            if (TxSwipeRequests.consumePendingDelete(id)) TxActionStep.DELETE_CONFIRM
            else TxActionStep.MENU
        )
    }
    // step is a delegate over stepState. Writes from local lambdas and from the top-level helpers
    // that receive stepState both land in the same state.
    var step by stepState
    // While the delete confirmation is open the swiped row stays slid out (TxSwipeBox's holdDeleteWhile).
    DisposableEffect(step, tx.id) {
        // The effect restarts whenever the step or the transaction changes, so leaving
        // DELETE_CONFIRM disposes it.
        if (step == TxActionStep.DELETE_CONFIRM) TxSwipeRequests.deleteConfirmTxId = tx.id
        // The id is cleared only if it still names this transaction, so a value set for a
        // different transaction is left in place.
        onDispose { if (TxSwipeRequests.deleteConfirmTxId == tx.id) TxSwipeRequests.deleteConfirmTxId = null }
    }
    // Not keyed by id, so text can outlive a change of transaction; both closeAll versions reset
    // it to empty.
    val errorState = remember { mutableStateOf("") }
    var error by errorState
    // Holds the chosen copy/move target account id; null means no target has been picked yet.
    val copyMoveTargetIdState = remember(id) { mutableStateOf<Long?>(null) }
    var copyMoveTargetId by copyMoveTargetIdState
    val showTargetPickerState = remember(id) { mutableStateOf(false) }
    var showTargetPicker by showTargetPickerState
    val showDatePickerState = remember(id) { mutableStateOf(false) }
    var showDatePicker by showDatePickerState
    // The go-to picker's title, section and options are written together by openGoToPick before
    // the step becomes GO_TO_PICK. Neither closeAll resets the title or the section, because they
    // are overwritten before each use.
    val goToPickTitleState = remember { mutableStateOf("") }
    var goToPickTitle by goToPickTitleState
    val goToPickSectionState = remember { mutableStateOf(RefsSection.PAYEES) }
    var goToPickSection by goToPickSectionState
    val goToPickOptionsState = remember { mutableStateOf(emptyList<GoToRefOption>()) }
    var goToPickOptions by goToPickOptionsState

    // Does the same resets as the top-level closeAll, for use by the lambdas in this composable.
    // The step goes back to MENU before onDismiss, so if the same transaction is shown again the
    // menu opens at its start.
    fun closeAll() {
        step = TxActionStep.MENU
        error = ""
        copyMoveTargetId = null
        showTargetPicker = false
        showDatePicker = false
        goToPickOptions = emptyList()
        onDismiss()
    }

    // Recomputed only when the id or the snapshot's transaction list changes.
    val parts = remember(id, snapshot.transactions) { splitGroupParts(tx, snapshot) }
    // Each option list is keyed on parts alone, so it is rebuilt when the split parts are
    // recomputed.
    val payeeGoToOpts = remember(parts) { distinctPayeeGoTo(parts, snapshot) }
    val categoryGoToOpts = remember(parts) { distinctCategoryGoTo(parts, snapshot) }
    val projectGoToOpts = remember(parts) { distinctProjectGoTo(parts, snapshot) }
    val classGoToOpts = remember(parts) { distinctClassificationGoTo(parts, snapshot) }

    // Each step renders a single dialog. Setting step from any callback swaps the whole dialog on
    // the next composition.
    when (step) {
        TxActionStep.MENU -> {
            // Transfer legs get no Move, Copy or Make split entries, and their Go to entry jumps
            // straight to the paired account.
            val transfer = tx.isTransferLeg()
            val menuItems = buildList {
                add(
                    GlassMenuItem(
                        DesktopStrings.t("Пометить транзакцию", "Mark transaction"),
                        Icons.Default.Flag,
                    ) { step = TxActionStep.MARK },
                )
                add(
                    GlassMenuItem(
                        DesktopStrings.t("Запланировать", "Schedule"),
                        Icons.Default.Schedule,
                    ) { step = TxActionStep.SCHEDULE_DATE },
                )
                add(
                    GlassMenuItem(
                        DesktopStrings.t("Добавить в шаблоны", "Add to templates"),
                        Icons.Default.BookmarkAdd,
                    ) { step = TxActionStep.TEMPLATE_NAME },
                )
                // The field-fill rule entry is offered only for transactions flagged as
                // bank-import drafts.
                if (tx.bankImportDraft) {
                    add(
                        GlassMenuItem(
                            DesktopStrings.t("Правило заполнения", "Field-fill rule"),
                            Icons.Default.AutoFixHigh,
                        ) { step = TxActionStep.FILL_RULE },
                    )
                }
                add(
                    GlassMenuItem(
                        DesktopStrings.t("Переход", "Go to"),
                        Icons.AutoMirrored.Filled.OpenInNew,
                    ) {
                        // A transfer leg jumps straight to the account of its paired leg.
                        if (transfer) {
                            // A missing link or a linked id not found in the snapshot leaves pair
                            // null.
                            val pair = tx.linkedTransactionId?.let { pid ->
                                snapshot.transactions.find { it.id == pid }
                            }
                            // Example: leg 10 in account A linked to leg 11 in account B opens B
                            // with focus on 11. A leg marked only by its transfer note opens its
                            // own account with its own id.
                            val destAccount = pair?.accountId ?: tx.accountId
                            val acc = snapshot.accounts.find { it.id == destAccount }
                            if (acc != null) {
                                // Nothing is navigated when the account is not in the snapshot or
                                // no onGoToAccount was given.
                                onGoToAccount?.invoke(acc, pair?.id ?: tx.id)
                            }
                            // The menu closes in every transfer case, whether or not a jump
                            // happened.
                            closeAll()
                        } else {
                            step = TxActionStep.GO_TO
                        }
                    },
                )
                if (!transfer) {
                    add(
                        GlassMenuItem(
                            DesktopStrings.t("Переместить", "Move"),
                            Icons.AutoMirrored.Filled.DriveFileMove,
                        ) { step = TxActionStep.MOVE_ACCOUNT },
                    )
                }
                // Make split is offered only for a non-transfer transaction that is not already
                // part of a split group.
                if (!transfer && tx.splitGroupId.isNullOrBlank()) {
                    add(
                        GlassMenuItem(
                            DesktopStrings.t("Сделать сплит", "Make split"),
                            Icons.AutoMirrored.Filled.CallSplit,
                        ) { step = TxActionStep.CONVERT_SPLIT },
                    )
                }
                if (!transfer) {
                    add(
                        GlassMenuItem(
                            DesktopStrings.t("Скопировать", "Copy"),
                            Icons.Default.CopyAll,
                        ) { step = TxActionStep.COPY_ACCOUNT },
                    )
                }
                add(
                    GlassMenuItem(
                        DesktopStrings.t("Дублировать", "Duplicate"),
                        Icons.Default.ContentCopy,
                    ) { step = TxActionStep.DUPLICATE_DATE },
                )
                add(
                    GlassMenuItem(
                        DesktopStrings.edit(),
                        Icons.Default.Edit,
                    ) {
                        // The editor callback runs first and the menu closes afterwards; no ledger
                        // JSON is produced here.
                        onEdit(tx)
                        closeAll()
                    },
                )
                // Restore from archive is listed only for archived transactions and runs
                // immediately, with no extra step.
                if (tx.isArchived) {
                    add(
                        GlassMenuItem(
                            DesktopStrings.t("Вернуть из архива", "Restore from archive"),
                            Icons.Default.Unarchive,
                            color = AccentGreen,
                        ) {
                            // A failed unarchive applies nothing and shows no error.
                            runCatching {
                                LedgerMutator.unarchiveTransaction(backupJson, tx)
                            }.onSuccess { json ->
                                onApplyJson(json, DesktopStrings.t("Возвращено из архива", "Restored from archive"))
                            }
                            // The menu closes whether the unarchive succeeded or failed.
                            closeAll()
                        },
                    )
                }
                add(
                    GlassMenuItem(
                        DesktopStrings.delete(),
                        Icons.Default.Delete,
                        color = MaterialTheme.colorScheme.error,
                    ) { step = TxActionStep.DELETE_CONFIRM },
                )
            }
            // The kit dismisses before it runs an item, so the close waits a frame: an item that
            // moves to another step leaves this branch first and keeps the menu open.
            var menuDismissed by remember { mutableStateOf(false) }
            // menuDismissed is remembered inside the MENU branch. Leaving the branch discards it,
            // so on return it starts as false again.
            LaunchedEffect(menuDismissed) { if (menuDismissed) closeAll() }
            GlassMenuDialog(
                title = DesktopStrings.t("Действия", "Actions"),
                items = menuItems,
                onDismiss = { menuDismissed = true },
            )
        }

        // applyMarks closes the menu on success or switches to ERROR on failure; dismissing the
        // dialog closes everything.
        TxActionStep.MARK -> {
            MarkTransactionDialog(
                transaction = tx,
                onDismiss = { closeAll() },
                onConfirm = { status, voided, exported, followMillis, followNote ->
                    applyMarks(
                        backupJson, tx, onApplyJson, onDismiss, stepState, errorState, copyMoveTargetIdState,
                        showTargetPickerState, showDatePickerState, goToPickOptionsState,
                        status, voided, exported, followMillis, followNote,
                    )
                },
            )
        }

        TxActionStep.SCHEDULE_DATE -> {
            // Built once per transaction id, so recompositions do not reset the scheduled draft
            // the editor starts from.
            val initial = remember(id) { scheduledFromTransaction(tx, snapshot) }
            ScheduledEditorDialog(
                initial = initial,
                snapshot = snapshot,
                backupJson = backupJson,
                onApplyJson = onApplyJson,
                onDismiss = { closeAll() },
                onSave = { scheduled ->
                    applyScheduled(
                        onApplyJson, backupJson, onDismiss, stepState, errorState, copyMoveTargetIdState,
                        showTargetPickerState, showDatePickerState, goToPickOptionsState, scheduled,
                    )
                },
            )
        }

        TxActionStep.TEMPLATE_NAME -> {
            // The first non-blank value wins, in this order: payee, category (unless "—"), note,
            // split group note, then the word "Template". Example: blank payee with category
            // "Food" suggests "Food".
            val suggestedName = tx.payeeName.takeIf { it.isNotBlank() }
                ?: tx.categoryName.takeIf { it.isNotBlank() && it != "—" }
                ?: tx.note.takeIf { it.isNotBlank() }
                ?: tx.splitGroupNote.takeIf { it.isNotBlank() }
                ?: DesktopStrings.t("Шаблон", "Template")
            // Remembered per id, so the typed name survives recomposition. The form content gets
            // both the current text and the state itself.
            val nameField = remember(id) { mutableStateOf(selectedTextFieldValue(suggestedName)) }
            val fr = remember { FocusRequester() }
            // requestFocus can throw if the requester is not yet attached to a focusable node;
            // such a failure is ignored.
            LaunchedEffect(Unit) { runCatching { fr.requestFocus() } }
            Dialog(onDismissRequest = { closeAll() }) {
                GlassCard(modifier = Modifier.widthIn(min = 360.dp, max = 480.dp)) {
                    Column(Modifier.padding(20.dp)) {
                        TransactionActionsFormContent(
                            fr, nameField.value.text, backupJson, tx, wholeSplitGroup, onApplyJson, stepState,
                            copyMoveTargetIdState, showTargetPickerState, showDatePickerState, onDismiss, nameField,
                            errorState, goToPickOptionsState,
                        )
                    }
                }
            }
        }

        TxActionStep.FILL_RULE -> {
            val draft = remember(id) { fieldFillRuleDraftFromTx(tx) }
            // The ids of every rule already in the snapshot, recomputed on each composition and
            // handed to the editor.
            val existingIds = snapshot.fieldFillRules.map { it.id }.toSet()
            FieldFillRuleEditorDialog(
                initial = draft,
                snapshot = snapshot,
                backupJson = backupJson,
                onApplyJson = onApplyJson,
                existingIds = existingIds,
                onDismiss = { closeAll() },
                onSave = { rule ->
                    applyFillRule(
                        backupJson, onApplyJson, onDismiss, stepState, errorState, copyMoveTargetIdState,
                        showTargetPickerState, showDatePickerState, goToPickOptionsState, rule,
                    )
                },
            )
        }

        TxActionStep.CONVERT_SPLIT -> {
            // The split draft is built once per id from the transaction, the active accounts and
            // the snapshot.
            val draft = remember(id) {
                TxEditorState.convertToSplit(tx, snapshot.activeAccounts, snapshot)
            }
            SplitEditorDialog(
                state = draft,
                snapshot = snapshot,
                backupJson = backupJson,
                onApplyJson = onApplyJson,
                onDismiss = { closeAll() },
                onSave = { edited, closeAfter ->
                    applySplitAndClose(
                        onApplyJson, backupJson, onDismiss, stepState, errorState, copyMoveTargetIdState,
                        showTargetPickerState, showDatePickerState, goToPickOptionsState, edited, closeAfter,
                    )
                },
                otherEntries = otherEntries,
                onApplyEntries = onApplyEntries,
            )
        }

        TxActionStep.GO_TO -> {
            // The user-configured label, or "Classification" when it is blank. It is used both in
            // the menu entry and in the picker title.
            val classLabel = DesktopUiPrefs.classificationLabel()
                .ifBlank { DesktopStrings.t("Классификация", "Classification") }
            // Each entry pairs a key with its label. handleGoItem reads the key at the picked
            // index, so the keys and the shown labels stay in the same order.
            val items = buildList {
                // Date is offered only when a home-date callback exists; the account entry is
                // always present.
                if (onGoToHomeDate != null) {
                    add("date" to DesktopStrings.t("Дата", "Date"))
                }
                add("account" to DesktopStrings.t("К счёту", "To account"))
                // Payee and category entries also appear when no reference id could be resolved
                // but a name exists. handleGoItem then falls back to a text filter.
                if (payeeGoToOpts.isNotEmpty() || tx.payeeName.isNotBlank()) {
                    add("payee" to DesktopStrings.t("К контрагенту", "To payee"))
                }
                // A category named "—" does not count as a name here.
                if (categoryGoToOpts.isNotEmpty() || (tx.categoryName.isNotBlank() && tx.categoryName != "—")) {
                    add("category" to DesktopStrings.t("К категории", "To category"))
                }
                // Project and classification entries can also appear from a bare name. With an
                // empty option list, handleGoItem only closes the menu.
                if (projectGoToOpts.isNotEmpty() || tx.projectName.isNotBlank()) {
                    add("project" to DesktopStrings.t("К проекту", "To project"))
                }
                if (classGoToOpts.isNotEmpty() || tx.classificationName.isNotBlank()) {
                    add("class" to DesktopStrings.t("К $classLabel", "To $classLabel"))
                }
            }
            GlassListPickerDialog(
                title = DesktopStrings.t("Перейти", "Go to"),
                items = items.map { it.second },
                onDismiss = { closeAll() },
                onSelect = { idx ->
                    handleGoItem(
                        items, onGoToHomeDate, tx, snapshot, onGoToAccount, payeeGoToOpts, onGoToReference, onGoToFilter,
                        categoryGoToOpts, projectGoToOpts, classGoToOpts, classLabel, onDismiss, stepState, errorState,
                        copyMoveTargetIdState, showTargetPickerState, showDatePickerState, goToPickOptionsState,
                        goToPickTitleState, goToPickSectionState, idx,
                    )
                },
            )
        }

        // Lists the options stored by openGoToPick, in the order they were resolved from the split
        // parts.
        TxActionStep.GO_TO_PICK -> {
            GlassListPickerDialog(
                title = goToPickTitle,
                items = goToPickOptions.map { it.label },
                onDismiss = { closeAll() },
                onSelect = { idx ->
                    handleGoToPickChoice(
                        onGoToReference, goToPickOptionsState, goToPickSectionState, onDismiss, stepState, errorState,
                        copyMoveTargetIdState, showTargetPickerState, showDatePickerState, idx,
                    )
                },
            )
        }

        TxActionStep.DUPLICATE_DATE -> {
            // The duplicate date picker starts at the current time rather than at the
            // transaction's date.
            val initial = System.currentTimeMillis()
            DesktopDatePickerDialog(
                initialDateMillis = initial,
                onDismiss = { closeAll() },
                onDateSelected = { dateMillis ->
                    duplicateAndReport(
                        backupJson, tx, wholeSplitGroup, onApplyJson, onDismiss, stepState, errorState,
                        copyMoveTargetIdState, showTargetPickerState, showDatePickerState, goToPickOptionsState,
                        dateMillis,
                    )
                },
            )
        }

        // Copy and move share one branch; the only differences are the isCopy flag and the success
        // message.
        TxActionStep.COPY_ACCOUNT, TxActionStep.MOVE_ACCOUNT -> {
            val move = step == TxActionStep.MOVE_ACCOUNT
            // Null until a target is picked, because no account id equals a null copyMoveTargetId.
            val targetAccount = snapshot.accounts.find { it.id == copyMoveTargetId }
            when {
                // The date picker takes priority over the target picker, which takes priority over
                // the form. Dismissing either picker only hides it and returns to the form.
                showDatePicker -> {
                    DesktopDatePickerDialog(
                        initialDateMillis = System.currentTimeMillis(),
                        onDismiss = { showDatePicker = false },
                        onDateSelected = { dateMillis ->
                            showDatePicker = false
                            copyOrMoveTransaction(
                                targetAccount, !move, snapshot, tx, backupJson, wholeSplitGroup, onApplyJson, onGoToAccount,
                                onDismiss, stepState, errorState, copyMoveTargetIdState, showTargetPickerState,
                                showDatePickerState, goToPickOptionsState, dateMillis,
                            )
                        },
                    )
                }

                showTargetPicker -> {
                    // The transaction's current account is left out of the target choices.
                    val filtered = snapshot.accounts.filter { it.id != tx.accountId }
                    GlassAccountPickerDialog(
                        title = DesktopStrings.t("Целевой счёт", "Target account"),
                        accounts = filtered,
                        onDismiss = { showTargetPicker = false },
                        onSelect = { picked ->
                            pickCopyMoveTarget(copyMoveTargetIdState, showTargetPickerState, picked)
                        },
                    )
                }

                else -> {
                    // The form decides when to open the two pickers through the states it
                    // receives.
                    Dialog(onDismissRequest = { closeAll() }) {
                        GlassCard(modifier = Modifier.widthIn(min = 360.dp, max = 480.dp)) {
                            Column(Modifier.padding(20.dp)) {
                                TransactionActionsBodyContent(
                                    !move, wholeSplitGroup, targetAccount, showTargetPickerState, snapshot, tx, stepState,
                                    copyMoveTargetIdState, showDatePickerState, onDismiss, errorState, goToPickOptionsState,
                                )
                            }
                        }
                    }
                }
            }
        }

        // Deletion is reported through onApplyDelete, falling back to onApplyJson when it was
        // passed as null.
        TxActionStep.DELETE_CONFIRM -> {
            Dialog(onDismissRequest = { closeAll() }) {
                GlassCard(modifier = Modifier.widthIn(min = 360.dp, max = 480.dp)) {
                    Column(Modifier.padding(20.dp)) {
                        TransactionActionsDeleteContent(
                            tx, snapshot, stepState, copyMoveTargetIdState, showTargetPickerState, showDatePickerState,
                            onDismiss, errorState, goToPickOptionsState, backupJson, onApplyDelete ?: onApplyJson,
                        )
                    }
                }
            }
        }

        // Shows the message stored by a failed helper. The only way out is Cancel or dismissal,
        // and both reset every state.
        TxActionStep.ERROR -> {
            Dialog(onDismissRequest = { closeAll() }) {
                GlassCard(modifier = Modifier.widthIn(min = 320.dp, max = 440.dp)) {
                    Column(Modifier.padding(20.dp)) {
                        Text(
                            DesktopStrings.t("Ошибка", "Error"),
                            style = MaterialTheme.typography.titleLarge,
                            fontWeight = FontWeight.SemiBold,
                            color = MaterialTheme.colorScheme.error,
                        )
                        Spacer(Modifier.height(12.dp))
                        Text(error, style = MaterialTheme.typography.bodyMedium)
                        Spacer(Modifier.height(16.dp))
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.End,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            CancelButton(onClick = { closeAll() })
                        }
                    }
                }
            }
        }
    }
}

// Resets every piece of menu state back to the initial menu and dismisses it.
internal fun closeAll(
    onDismiss: () -> Unit,
    stepState: MutableState<TxActionStep>,
    errorState: MutableState<String>,
    copyMoveTargetIdState: MutableState<Long?>,
    showTargetPickerState: MutableState<Boolean>,
    showDatePickerState: MutableState<Boolean>,
    goToPickOptionsState: MutableState<List<GoToRefOption>>,
) {
    // Every state goes back to its initial value before onDismiss runs, so a caller that reopens
    // the menu finds the MENU step.
    stepState.value = TxActionStep.MENU
    errorState.value = ""
    copyMoveTargetIdState.value = null
    showTargetPickerState.value = false
    showDatePickerState.value = false
    goToPickOptionsState.value = emptyList()
    onDismiss()
}

/**
 * Chooses how a go-to target is reached from a list of options. Example: payees [5 "Shop", 9
 * "Cafe"] open a two-entry picker titled with title, while [5 "Shop"] alone jumps to payee 5 at
 * once.
 */
private fun openGoToPick(
    onGoToReference: ((RefsSection, Long) -> Unit)?,
    onDismiss: () -> Unit,
    stepState: MutableState<TxActionStep>,
    errorState: MutableState<String>,
    copyMoveTargetIdState: MutableState<Long?>,
    showTargetPickerState: MutableState<Boolean>,
    showDatePickerState: MutableState<Boolean>,
    goToPickOptionsState: MutableState<List<GoToRefOption>>,
    goToPickTitleState: MutableState<String>,
    goToPickSectionState: MutableState<RefsSection>,
    title: String,
    section: RefsSection,
    options: List<GoToRefOption>,
) {
    // With no options there is nothing to open, so the menu just closes.
    when {
        options.isEmpty() -> closeAll(
            onDismiss, stepState, errorState, copyMoveTargetIdState,
            showTargetPickerState, showDatePickerState, goToPickOptionsState,
        )
        options.size == 1 -> {
            // With no reference callback, the single-option case closes without navigating.
            onGoToReference?.invoke(section, options.first().id)
            closeAll(
                onDismiss, stepState, errorState, copyMoveTargetIdState,
                showTargetPickerState, showDatePickerState, goToPickOptionsState,
            )
        }
        else -> {
            // The title and section must be written before the step changes, because GO_TO_PICK
            // reads them on its next composition.
            goToPickTitleState.value = title
            goToPickSectionState.value = section
            goToPickOptionsState.value = options
            stepState.value = TxActionStep.GO_TO_PICK
        }
    }
}

/**
 * Saves the chosen reconcile status, voided and exported flags and the follow-up time and note for
 * tx.id. The status is stored under its storage name.
 */
private fun applyMarks(
    backupJson: String,
    tx: DesktopTransaction,
    onApplyJson: (String, String) -> Unit,
    onDismiss: () -> Unit,
    stepState: MutableState<TxActionStep>,
    errorState: MutableState<String>,
    copyMoveTargetIdState: MutableState<Long?>,
    showTargetPickerState: MutableState<Boolean>,
    showDatePickerState: MutableState<Boolean>,
    goToPickOptionsState: MutableState<List<GoToRefOption>>,
    status: ReconcileStatus,
    voided: Boolean,
    exported: Boolean,
    followMillis: Long?,
    followNote: String?,
) {
    runCatching {
        LedgerMutator.updateTransactionMarks(
            backupJson,
            tx.id,
            status.storageName(),
            voided,
            exported,
            followMillis,
            followNote,
        )
    }.onSuccess {
        onApplyJson(it, DesktopStrings.t("Пометки сохранены", "Marks saved"))
        closeAll(
            onDismiss, stepState, errorState, copyMoveTargetIdState,
            showTargetPickerState, showDatePickerState, goToPickOptionsState,
        )
    }.onFailure {
        // A failure with no message falls back to a fixed text. The menu stays open in the ERROR
        // step.
        errorState.value = it.message ?: DesktopStrings.t("Не удалось сохранить пометки", "Could not save marks")
        stepState.value = TxActionStep.ERROR
    }
}

/**
 * Writes the scheduled entry from the editor through RefsMutator, then reports it and closes.
 */
private fun applyScheduled(
    onApplyJson: (String, String) -> Unit,
    backupJson: String,
    onDismiss: () -> Unit,
    stepState: MutableState<TxActionStep>,
    errorState: MutableState<String>,
    copyMoveTargetIdState: MutableState<Long?>,
    showTargetPickerState: MutableState<Boolean>,
    showDatePickerState: MutableState<Boolean>,
    goToPickOptionsState: MutableState<List<GoToRefOption>>,
    s: DesktopScheduled,
) {
    runCatching {
        RefsMutator.upsertScheduled(backupJson, s)
    }.onSuccess {
        onApplyJson(
            it,
            DesktopStrings.t("Запланировано", "Scheduled"),
        )
        closeAll(
            onDismiss, stepState, errorState, copyMoveTargetIdState,
            showTargetPickerState, showDatePickerState, goToPickOptionsState,
        )
    }.onFailure {
        // An exception without a message leaves the error dialog with an empty body.
        errorState.value = it.message.orEmpty()
        stepState.value = TxActionStep.ERROR
    }
}

/**
 * Saves a quick template named name from tx, or from its whole split group when wholeSplitGroup is
 * set.
 */
internal fun trySaveTemplate(
    name: String,
    backupJson: String,
    tx: DesktopTransaction,
    wholeSplitGroup: Boolean,
    onApplyJson: (String, String) -> Unit,
    onDismiss: () -> Unit,
    stepState: MutableState<TxActionStep>,
    errorState: MutableState<String>,
    copyMoveTargetIdState: MutableState<Long?>,
    showTargetPickerState: MutableState<Boolean>,
    showDatePickerState: MutableState<Boolean>,
    goToPickOptionsState: MutableState<List<GoToRefOption>>,
) {
    // A blank name does nothing; the dialog stays open with no error.
    if (name.isBlank()) return
    runCatching {
        LedgerMutator.saveQuickTemplateFromTransaction(backupJson, tx, name, wholeSplitGroup)
    }.onSuccess {
        // The status message shows the trimmed name, while the mutator receives the name as typed.
        onApplyJson(it, DesktopStrings.t("Шаблон", "Template") + " «${name.trim()}»")
        closeAll(
            onDismiss, stepState, errorState, copyMoveTargetIdState,
            showTargetPickerState, showDatePickerState, goToPickOptionsState,
        )
    }.onFailure {
        // Unlike the other helpers, the step stays at TEMPLATE_NAME, so the message is shown
        // alongside the name form.
        errorState.value = it.message.orEmpty()
    }
}

/**
 * Inserts or replaces the rule through FieldFillRulesMutator. It succeeds by closing, or fails by
 * switching to ERROR.
 */
private fun applyFillRule(
    backupJson: String,
    onApplyJson: (String, String) -> Unit,
    onDismiss: () -> Unit,
    stepState: MutableState<TxActionStep>,
    errorState: MutableState<String>,
    copyMoveTargetIdState: MutableState<Long?>,
    showTargetPickerState: MutableState<Boolean>,
    showDatePickerState: MutableState<Boolean>,
    goToPickOptionsState: MutableState<List<GoToRefOption>>,
    rule: DesktopFieldFillRule,
) {
    runCatching {
        FieldFillRulesMutator.upsert(backupJson, rule)
    }.onSuccess {
        // The message names the rule by its display name, or by its match text when the display
        // name is blank.
        onApplyJson(it, DesktopStrings.t("Правило", "Rule") + " «${rule.displayName.ifBlank { rule.matchText }}»")
        closeAll(
            onDismiss, stepState, errorState, copyMoveTargetIdState,
            showTargetPickerState, showDatePickerState, goToPickOptionsState,
        )
    }.onFailure {
        errorState.value = it.message.orEmpty()
        stepState.value = TxActionStep.ERROR
    }
}

// This file holds part of the transaction actions menu: the handlers that run after a menu
// choice, which apply results, close the menu, or open the go-to picker. It uses these members
// declared elsewhere in the same file:
//   fun setStep(stepState: MutableState<TxActionStep>, step: TxActionStep)
//   fun setError(errorState: MutableState<String>, s: String)
//   private fun setCopyMoveTargetId(copyMoveTargetIdState: MutableState<Long?>, l: Long?)
//   fun setShowTargetPicker(showTargetPickerState: MutableState<Boolean>, z: Boolean)
//   fun setShowDatePicker(showDatePickerState: MutableState<Boolean>, z: Boolean)
// Also used by name only: closeAll, openGoToPick.
private fun setStep(stepState: MutableState<TxActionStep>, step: TxActionStep) { stepState.value = step }
/**
 * Each setter writes one state value and nothing else; duplicateAndReport, copyOrMoveTransaction
 * and pickCopyMoveTarget use them.
 */
private fun setError(errorState: MutableState<String>, s: String) { errorState.value = s }
private fun setCopyMoveTargetId(copyMoveTargetIdState: MutableState<Long?>, l: Long?) { copyMoveTargetIdState.value = l }
private fun setShowTargetPicker(showTargetPickerState: MutableState<Boolean>, z: Boolean) { showTargetPickerState.value = z }
private fun setShowDatePicker(showDatePickerState: MutableState<Boolean>, z: Boolean) { showDatePickerState.value = z }

/** Applies the split from the editor state, reports it and closes the menu. */
private fun applySplitAndClose(
    onApplyJson: (String, String) -> Unit,
    backupJson: String,
    onDismiss: () -> Unit,
    stepState: MutableState<TxActionStep>,
    errorState: MutableState<String>,
    copyMoveTargetIdState: MutableState<Long?>,
    showTargetPickerState: MutableState<Boolean>,
    showDatePickerState: MutableState<Boolean>,
    goToPickOptionsState: MutableState<List<GoToRefOption>>,
    st: TxEditorState,
    closeAfter: Boolean,
) {
    val json = st.applyTo(backupJson)
    onApplyJson(json, DesktopStrings.t("Создан сплит", "Split created"))
    closeAll(
        onDismiss, stepState, errorState, copyMoveTargetIdState,
        showTargetPickerState, showDatePickerState, goToPickOptionsState,
    )
}
/**
 * Acts on the go-to entry at index i by its key, not by its label.
 */
private fun handleGoItem(
    goItems: List<Pair<String, String>>,
    onGoToHomeDate: ((Long) -> Unit)?,
    tx: DesktopTransaction,
    snapshot: LedgerSnapshot,
    onGoToAccount: ((DesktopAccount, Long) -> Unit)?,
    payeeGoToOpts: List<GoToRefOption>,
    onGoToReference: ((RefsSection, Long) -> Unit)?,
    onGoToFilter: ((String) -> Unit)?,
    categoryGoToOpts: List<GoToRefOption>,
    projectGoToOpts: List<GoToRefOption>,
    classGoToOpts: List<GoToRefOption>,
    classLabel: String,
    onDismiss: () -> Unit,
    stepState: MutableState<TxActionStep>,
    errorState: MutableState<String>,
    copyMoveTargetIdState: MutableState<Long?>,
    showTargetPickerState: MutableState<Boolean>,
    showDatePickerState: MutableState<Boolean>,
    goToPickOptionsState: MutableState<List<GoToRefOption>>,
    goToPickTitleState: MutableState<String>,
    goToPickSectionState: MutableState<RefsSection>,
    i: Int,
) {
    when (goItems[i].first) {
        "date" -> {
            // The transaction id is handed to the home-date callback, if any, and the menu closes.
            onGoToHomeDate?.invoke(tx.id)
            closeAll(onDismiss, stepState, errorState, copyMoveTargetIdState, showTargetPickerState, showDatePickerState, goToPickOptionsState)
        }

        "account" -> {
            // Opens the transaction's own account with focus on tx.id. If the account or the
            // callback is missing, the menu just closes.
            val acc = snapshot.accounts.firstOrNull { it.id == tx.accountId }
            if (acc != null && onGoToAccount != null) {
                onGoToAccount(acc, tx.id)
                closeAll(onDismiss, stepState, errorState, copyMoveTargetIdState, showTargetPickerState, showDatePickerState, goToPickOptionsState)
            } else {
                closeAll(onDismiss, stepState, errorState, copyMoveTargetIdState, showTargetPickerState, showDatePickerState, goToPickOptionsState)
            }
        }

        "payee" -> {
            // Resolved payee ids open the reference view. Otherwise the payee name is used as a
            // text filter.
            if (payeeGoToOpts.isNotEmpty() && onGoToReference != null) {
                openGoToPick(onGoToReference, onDismiss, stepState, errorState, copyMoveTargetIdState, showTargetPickerState, showDatePickerState, goToPickOptionsState, goToPickTitleState, goToPickSectionState, DesktopStrings.t("Выберите контрагента", "Choose payee"), RefsSection.PAYEES, payeeGoToOpts)
            } else {
                // With no filter callback, nothing is navigated.
                onGoToFilter?.invoke(tx.payeeName)
                closeAll(onDismiss, stepState, errorState, copyMoveTargetIdState, showTargetPickerState, showDatePickerState, goToPickOptionsState)
            }
        }

        "category" -> {
            if (categoryGoToOpts.isNotEmpty() && onGoToReference != null) {
                openGoToPick(onGoToReference, onDismiss, stepState, errorState, copyMoveTargetIdState, showTargetPickerState, showDatePickerState, goToPickOptionsState, goToPickTitleState, goToPickSectionState, DesktopStrings.t("Выберите категорию", "Choose category"), RefsSection.CATEGORIES, categoryGoToOpts)
            } else {
                // Only the part after the last colon is used as the filter. Example: "Home: Rent"
                // gives "Rent", and "Food" with no colon stays "Food". "Food:" trims to blank and
                // so falls back to "Food:".
                val leaf = tx.categoryName.substringAfterLast(':').trim().ifBlank { tx.categoryName }
                onGoToFilter?.invoke(leaf)
                closeAll(onDismiss, stepState, errorState, copyMoveTargetIdState, showTargetPickerState, showDatePickerState, goToPickOptionsState)
            }
        }

        "project" -> {
            // Projects and classifications have no text-filter fallback; an empty option list just
            // closes.
            if (projectGoToOpts.isNotEmpty()) {
                openGoToPick(onGoToReference, onDismiss, stepState, errorState, copyMoveTargetIdState, showTargetPickerState, showDatePickerState, goToPickOptionsState, goToPickTitleState, goToPickSectionState, DesktopStrings.t("Выберите проект", "Choose project"), RefsSection.PROJECTS, projectGoToOpts)
            } else {
                closeAll(onDismiss, stepState, errorState, copyMoveTargetIdState, showTargetPickerState, showDatePickerState, goToPickOptionsState)
            }
        }

        "class" -> {
            if (classGoToOpts.isNotEmpty()) {
                openGoToPick(onGoToReference, onDismiss, stepState, errorState, copyMoveTargetIdState, showTargetPickerState, showDatePickerState, goToPickOptionsState, goToPickTitleState, goToPickSectionState, DesktopStrings.t("Выберите $classLabel", "Choose $classLabel"), RefsSection.CLASSIFICATIONS, classGoToOpts)
            } else {
                closeAll(onDismiss, stepState, errorState, copyMoveTargetIdState, showTargetPickerState, showDatePickerState, goToPickOptionsState)
            }
        }

        // Unknown item: just close the menu.
        else -> closeAll(onDismiss, stepState, errorState, copyMoveTargetIdState, showTargetPickerState, showDatePickerState, goToPickOptionsState)
    }
}

/**
 * Opens the reference for the option at index i in the section stored by openGoToPick.
 */
private fun handleGoToPickChoice(
    onGoToReference: ((RefsSection, Long) -> Unit)?,
    goToPickOptionsState: MutableState<List<GoToRefOption>>,
    goToPickSectionState: MutableState<RefsSection>,
    onDismiss: () -> Unit,
    stepState: MutableState<TxActionStep>,
    errorState: MutableState<String>,
    copyMoveTargetIdState: MutableState<Long?>,
    showTargetPickerState: MutableState<Boolean>,
    showDatePickerState: MutableState<Boolean>,
    i: Int,
) {
    // getOrNull makes an out-of-range index navigate nowhere instead of throwing.
    val opt = goToPickOptionsState.value.getOrNull(i)
    if (opt != null && onGoToReference != null) {
        onGoToReference(goToPickSectionState.value, opt.id)
    }
    // The menu closes whether or not a reference was opened.
    closeAll(onDismiss, stepState, errorState, copyMoveTargetIdState, showTargetPickerState, showDatePickerState, goToPickOptionsState)
}

/**
 * Duplicates tx, or its whole split group, onto the picked date.
 */
private fun duplicateAndReport(
    backupJson: String,
    tx: DesktopTransaction,
    wholeSplitGroup: Boolean,
    onApplyJson: (String, String) -> Unit,
    onDismiss: () -> Unit,
    stepState: MutableState<TxActionStep>,
    errorState: MutableState<String>,
    copyMoveTargetIdState: MutableState<Long?>,
    showTargetPickerState: MutableState<Boolean>,
    showDatePickerState: MutableState<Boolean>,
    goToPickOptionsState: MutableState<List<GoToRefOption>>,
    millis: Long,
) {
    // Any exception thrown by the mutator is captured in the Result instead of propagating.
    val o = runCatching { LedgerMutator.duplicateTransaction(backupJson, tx.id, millis, wholeSplitGroup) }
    if (o.isSuccess) {
        onApplyJson(o.getOrThrow(), DesktopStrings.t("Операция продублирована", "Transaction duplicated"))
        closeAll(onDismiss, stepState, errorState, copyMoveTargetIdState, showTargetPickerState, showDatePickerState, goToPickOptionsState)
    } else {
        // A failure stores the message and switches to ERROR.
        setError(errorState, o.exceptionOrNull()?.message.orEmpty())
        setStep(stepState, TxActionStep.ERROR)
    }
}

/**
 * Copies or moves tx (or its split group) to the target account on the picked date, then opens
 * that account.
 */
private fun copyOrMoveTransaction(
    target: DesktopAccount?,
    isCopy: Boolean,
    snapshot: LedgerSnapshot,
    tx: DesktopTransaction,
    backupJson: String,
    wholeSplitGroup: Boolean,
    onApplyJson: (String, String) -> Unit,
    onGoToAccount: ((DesktopAccount, Long) -> Unit)?,
    onDismiss: () -> Unit,
    stepState: MutableState<TxActionStep>,
    errorState: MutableState<String>,
    copyMoveTargetIdState: MutableState<Long?>,
    showTargetPickerState: MutableState<Boolean>,
    showDatePickerState: MutableState<Boolean>,
    goToPickOptionsState: MutableState<List<GoToRefOption>>,
    millis: Long,
) {
    // With no target chosen, the call returns having done nothing. The caller has already hidden
    // the date picker, so the form shows again.
    target ?: return
    // For a copy, the focus id is one past the highest id in the snapshot; a move keeps tx.id.
    // Example: ids 3, 7 and 12 give 13, and an empty list gives 1.
    val newId = if (isCopy) snapshot.transactions.maxOfOrNull { it.id }?.plus(1L) ?: 1L else tx.id
    val o = runCatching {
        if (isCopy) LedgerMutator.copyTransaction(backupJson, tx.id, target.id, millis, wholeSplitGroup)
        else LedgerMutator.moveTransaction(backupJson, tx.id, target.id, millis, wholeSplitGroup)
    }
    if (o.isSuccess) {
        // On success, the new ledger JSON and the copy or move message go to onApplyJson.
        onApplyJson(o.getOrThrow(), if (isCopy) DesktopStrings.t("Операция скопирована", "Transaction copied") else DesktopStrings.t("Операция перемещена", "Transaction moved"))
        closeAll(onDismiss, stepState, errorState, copyMoveTargetIdState, showTargetPickerState, showDatePickerState, goToPickOptionsState)
        // The jump runs after the menu state has been reset and dismissed.
        onGoToAccount?.invoke(target, newId)
    } else {
        // The step stays at COPY_ACCOUNT or MOVE_ACCOUNT. Hiding the date picker brings the form
        // back with the message stored in errorState.
        setError(errorState, o.exceptionOrNull()?.message.orEmpty())
        setShowDatePicker(showDatePickerState, false)
    }
}
/**
 * Records the picked account and hides the account picker. Copy/move then shows the form again,
 * now resolved to that target.
 */
private fun pickCopyMoveTarget(
    copyMoveTargetIdState: MutableState<Long?>,
    showTargetPickerState: MutableState<Boolean>,
    acc: DesktopAccount,
) {
    setCopyMoveTargetId(copyMoveTargetIdState, acc.id)
    setShowTargetPicker(showTargetPickerState, false)
}

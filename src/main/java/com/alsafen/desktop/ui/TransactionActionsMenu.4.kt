package com.alsafen.desktop.ui

import androidx.compose.runtime.MutableState
import com.alsafen.desktop.ledger.DesktopAccount
import com.alsafen.desktop.ledger.DesktopTransaction
import com.alsafen.desktop.ledger.LedgerMutator
import com.alsafen.desktop.ledger.LedgerSnapshot

// This file holds part of the transaction actions menu: the handlers that run after a menu
// choice, which apply results, close the menu, or open the go-to picker. It uses these members
// declared elsewhere in the same file:
//   fun setStep(stepState: MutableState<TxActionStep>, step: TxActionStep)
//   fun setError(errorState: MutableState<String>, s: String)
//   private fun setCopyMoveTargetId(copyMoveTargetIdState: MutableState<Long?>, l: Long?)
//   fun setShowTargetPicker(showTargetPickerState: MutableState<Boolean>, z: Boolean)
//   fun setShowDatePicker(showDatePickerState: MutableState<Boolean>, z: Boolean)
// Also used by name only: closeAll, openGoToPick.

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
    // The JSON is built before anything is reported, so the menu closes only after the result has
    // been applied.
    val json = applyTo(st, backupJson)
    onApplyJson(json, DesktopStrings.t("Создан сплит", "Split created"))
    closeAll(
        onDismiss, stepState, errorState, copyMoveTargetIdState,
        showTargetPickerState, showDatePickerState, goToPickOptionsState,
    )
}
/**
 * Runs the go-to item at index i, matched by its key; each branch either opens the go-to picker or
 * closes the menu.
 */
private fun handleGoItem(
    goItems: List<Pair<String, () -> Unit>>,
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
    // Only the key is read here; the paired action is not called.
    when (goItems[i].first) {
        "date" -> {
            onGoToHomeDate?.invoke(tx.id)
            closeAll(onDismiss, stepState, errorState, copyMoveTargetIdState, showTargetPickerState, showDatePickerState, goToPickOptionsState)
        }

        "account" -> {
            val acc = snapshot.accounts.firstOrNull { it.id == tx.accountId }
            // A missing account or callback still closes the menu, without navigating.
            if (acc != null && onGoToAccount != null) {
                onGoToAccount(acc, tx.id)
                closeAll(onDismiss, stepState, errorState, copyMoveTargetIdState, showTargetPickerState, showDatePickerState, goToPickOptionsState)
            } else {
                closeAll(onDismiss, stepState, errorState, copyMoveTargetIdState, showTargetPickerState, showDatePickerState, goToPickOptionsState)
            }
        }

        "payee" -> {
            // The picker opens only when there are options and a reference callback; otherwise the
            // payee name is used as a filter.
            if (payeeGoToOpts.isNotEmpty() && onGoToReference != null) {
                openGoToPick(onGoToReference, onDismiss, stepState, errorState, copyMoveTargetIdState, showTargetPickerState, showDatePickerState, goToPickOptionsState, goToPickTitleState, goToPickSectionState, DesktopStrings.t("Выберите контрагента", "Choose payee"), RefsSection.PAYEES, payeeGoToOpts)
            } else {
                onGoToFilter?.invoke(tx.payeeName)
                closeAll(onDismiss, stepState, errorState, copyMoveTargetIdState, showTargetPickerState, showDatePickerState, goToPickOptionsState)
            }
        }

        "category" -> {
            if (categoryGoToOpts.isNotEmpty() && onGoToReference != null) {
                openGoToPick(onGoToReference, onDismiss, stepState, errorState, copyMoveTargetIdState, showTargetPickerState, showDatePickerState, goToPickOptionsState, goToPickTitleState, goToPickSectionState, DesktopStrings.t("Выберите категорию", "Choose category"), RefsSection.CATEGORIES, categoryGoToOpts)
            } else {
                // The last segment of a colon path is used as the filter, so "Food: Groceries"
                // gives "Groceries"; a blank tail such as "Food:" falls back to the full name.
                val leaf = tx.categoryName.substringAfterLast(':').trim().ifBlank { tx.categoryName }
                onGoToFilter?.invoke(leaf)
                closeAll(onDismiss, stepState, errorState, copyMoveTargetIdState, showTargetPickerState, showDatePickerState, goToPickOptionsState)
            }
        }

        "project" -> {
            // Project and class have no filter fallback: with no options the menu just closes.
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
    // getOrNull keeps an index outside the current options from throwing; the menu closes either
    // way.
    val opt = goToPickOptionsState.value.getOrNull(i)
    if (opt != null && onGoToReference != null) {
        onGoToReference(goToPickSectionState.value, opt.id)
    }
    closeAll(onDismiss, stepState, errorState, copyMoveTargetIdState, showTargetPickerState, showDatePickerState, goToPickOptionsState)
}

/**
 * Duplicates tx in the backup JSON; success applies and closes, failure moves to the error step.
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
    // runCatching turns any exception from the mutator into a failure; a missing message is shown
    // as an empty string.
    val o = runCatching { LedgerMutator.duplicateTransaction(backupJson, tx.id, millis, wholeSplitGroup) }
    if (o.isSuccess) {
        onApplyJson(o.getOrThrow(), DesktopStrings.t("Операция продублирована", "Transaction duplicated"))
        closeAll(onDismiss, stepState, errorState, copyMoveTargetIdState, showTargetPickerState, showDatePickerState, goToPickOptionsState)
    } else {
        setError(errorState, o.exceptionOrNull()?.message.orEmpty())
        // The menu stays open on the error step instead of closing.
        setStep(stepState, TxActionStep.ERROR)
    }
}

/**
 * Copies or moves tx into target and then opens that account at the resulting transaction id.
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
    // With no target chosen nothing changes and the menu stays as it is.
    target ?: return
    // For a copy the id handed to navigation is one past the highest id in the snapshot, or 1 when
    // it has no transactions (ids 3, 7, 12 give 13). A move keeps tx.id.
    val newId = if (isCopy) snapshot.transactions.maxOfOrNull { it.id }?.plus(1L) ?: 1L else tx.id
    val o = runCatching {
        if (isCopy) LedgerMutator.copyTransaction(backupJson, tx.id, target.id, millis, wholeSplitGroup)
        else LedgerMutator.moveTransaction(backupJson, tx.id, target.id, millis, wholeSplitGroup)
    }
    if (o.isSuccess) {
        onApplyJson(o.getOrThrow(), if (isCopy) DesktopStrings.t("Операция скопирована", "Transaction copied") else DesktopStrings.t("Операция перемещена", "Transaction moved"))
        closeAll(onDismiss, stepState, errorState, copyMoveTargetIdState, showTargetPickerState, showDatePickerState, goToPickOptionsState)
        // Navigation runs only on success, after the menu state has been reset.
        onGoToAccount?.invoke(target, newId)
    } else {
        setError(errorState, o.exceptionOrNull()?.message.orEmpty())
        // On failure the message is kept and the date picker is hidden; the step and the chosen
        // target stay as they are, so the menu stays open.
        setShowDatePicker(showDatePickerState, false)
    }
}
private fun pickCopyMoveTarget(
    copyMoveTargetIdState: MutableState<Long?>,
    showTargetPickerState: MutableState<Boolean>,
    acc: DesktopAccount,
) {
    // This only records the target and hides the target picker; the ledger is not changed yet.
    setCopyMoveTargetId(copyMoveTargetIdState, acc.id)
    setShowTargetPicker(showTargetPickerState, false)
}

package com.alsafen.desktop.ui

import androidx.compose.runtime.MutableState
import com.alsafen.desktop.ledger.DesktopFieldFillRule
import com.alsafen.desktop.ledger.DesktopScheduled
import com.alsafen.desktop.ledger.DesktopTransaction
import com.alsafen.desktop.ledger.FieldFillRulesMutator
import com.alsafen.desktop.ledger.LedgerMutator
import com.alsafen.desktop.ledger.ReconcileStatus
import com.alsafen.desktop.ledger.RefsMutator

// Resets every piece of menu state back to the initial menu and dismisses it.
private fun closeAll(
    onDismiss: () -> Unit,
    stepState: MutableState<TxActionStep>,
    errorState: MutableState<String>,
    copyMoveTargetIdState: MutableState<Long?>,
    showTargetPickerState: MutableState<Boolean>,
    showDatePickerState: MutableState<Boolean>,
    goToPickOptionsState: MutableState<List<GoToRefOption>>,
) {
    stepState.value = TxActionStep.MENU
    errorState.value = ""
    copyMoveTargetIdState.value = null
    showTargetPickerState.value = false
    showDatePickerState.value = false
    goToPickOptionsState.value = emptyList()
    onDismiss()
}

/**
 * Routes a go-to request by how many references match. None closes the menu without navigating,
 * one navigates at once, and two or more open a picker.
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
    when {
        options.isEmpty() -> closeAll(
            onDismiss, stepState, errorState, copyMoveTargetIdState,
            showTargetPickerState, showDatePickerState, goToPickOptionsState,
        )
        options.size == 1 -> {
            // With no handler the single match is skipped, but the menu still closes.
            onGoToReference?.invoke(section, options.first().id)
            closeAll(
                onDismiss, stepState, errorState, copyMoveTargetIdState,
                showTargetPickerState, showDatePickerState, goToPickOptionsState,
            )
        }
        else -> {
            // Title, section and options are filled in before the step changes, so the picker step
            // has its data when it is shown.
            goToPickTitleState.value = title
            goToPickSectionState.value = section
            goToPickOptionsState.value = options
            stepState.value = TxActionStep.GO_TO_PICK
        }
    }
}

/**
 * Saves the reconcile status and flags in one update. On failure the menu stays open on the error
 * step instead of closing.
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
        // The status is passed by its storage name, not its enum name.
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
        // Falls back to a fixed message when the exception has none.
        errorState.value = it.message ?: DesktopStrings.t("Не удалось сохранить пометки", "Could not save marks")
        stepState.value = TxActionStep.ERROR
    }
}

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
    // The updated JSON is passed on before closeAll resets the menu state.
    onApplyJson(
        RefsMutator.upsertScheduled(backupJson, s),
        DesktopStrings.t("Запланировано", "Scheduled"),
    )
    closeAll(
        onDismiss, stepState, errorState, copyMoveTargetIdState,
        showTargetPickerState, showDatePickerState, goToPickOptionsState,
    )
}

private fun trySaveTemplate(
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
    // A blank name does nothing and leaves the menu as it is.
    if (name.isBlank()) return
    runCatching {
        // The name goes to the mutator untrimmed. Only the confirmation text trims it.
        LedgerMutator.saveQuickTemplateFromTransaction(backupJson, tx, name, wholeSplitGroup)
    }.onSuccess {
        onApplyJson(it, DesktopStrings.t("Шаблон", "Template") + " «${name.trim()}»")
        closeAll(
            onDismiss, stepState, errorState, copyMoveTargetIdState,
            showTargetPickerState, showDatePickerState, goToPickOptionsState,
        )
    }.onFailure {
        // A message-less exception leaves an empty error text.
        errorState.value = it.message.orEmpty()
    }
}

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
        // Uses the match text in the confirmation when the rule has no display name.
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

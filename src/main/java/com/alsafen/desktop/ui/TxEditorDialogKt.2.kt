package com.alsafen.desktop.ui

import androidx.compose.runtime.MutableState
import com.alsafen.desktop.ledger.DesktopAccount
import com.alsafen.desktop.ledger.DesktopAutofill
import com.alsafen.desktop.ledger.DesktopCapital
import com.alsafen.desktop.ledger.DesktopPathUtils
import com.alsafen.desktop.ledger.DesktopPayee
import com.alsafen.desktop.ledger.LedgerSnapshot
import com.alsafen.desktop.ledger.SplitLine
import com.alsafen.desktop.ledger.autoDebtDirectionOnTypeChange

// Sets the payee and, when autofill is allowed, copies category, project, classification,
// note, account and amount from the payee's most recent transaction of this type.
private fun applyPayeeAutofill(
    allowAutofill: Boolean,
    snapshot: LedgerSnapshot,
    txType: String,
    accounts: List<DesktopAccount>,
    draftState: MutableState<TxEditorState>,
    accountManuallySelectedState: MutableState<Boolean>,
    amountTextState: MutableState<String>,
    payeeId: Long?,
    payeeName: String,
) {
    if (!allowAutofill) {
        draftState.value = draftState.value.copy(payeeId = payeeId, payeeName = payeeName)
        return
    }
    // With no earlier transaction of this type for the payee, only the payee fields change.
    val last = DesktopAutofill.lastForPayee(snapshot, payeeId, payeeName, txType)
    if (last == null) {
        draftState.value = draftState.value.copy(payeeId = payeeId, payeeName = payeeName)
        return
    }
    var next = draftState.value.copy(payeeId = payeeId, payeeName = payeeName)
    // Missing ids on the earlier transaction leave the draft's current category, project and
    // classification alone.
    if (last.categoryId != null) {
        next = next.copy(
            categoryId = last.categoryId,
            categoryName = DesktopPathUtils.resolveCategory(last.categoryId, last.categoryName, snapshot.categories),
        )
    }
    if (last.projectId != null) {
        next = next.copy(
            projectId = last.projectId,
            projectName = DesktopPathUtils.resolveProject(last.projectId, last.projectName, snapshot.projects),
        )
    }
    if (last.classificationId != null) {
        next = next.copy(
            classificationId = last.classificationId,
            classificationName = DesktopPathUtils.resolveClassification(
                last.classificationId,
                last.classificationName,
                snapshot.classifications,
            ),
        )
    }
    // A blank note never overwrites one already typed.
    if (last.note.isNotBlank()) {
        next = next.copy(note = last.note)
    }
    // The account is only suggested while the user hasn't picked one.
    if (!accountManuallySelectedState.value && last.accountId != 0L) {
        // An account id missing from the list leaves the draft's account unchanged.
        accounts.firstOrNull { it.id == last.accountId }?.let {
            next = next.copy(account = it)
        }
    }
    // Zero or negative amounts are not copied, so the amount already typed stays.
    if (last.amount > 0.0) {
        next = next.copy(amount = last.amount)
        // The text field mirrors the copied amount with two decimals and a comma separator, e.g.
        // 12.5 becomes "12,50".
        amountTextState.value = "%.2f".format(last.amount).replace('.', ',')
    }
    draftState.value = next
}

// Suggests the account last used with this category, unless the user picked one.
private fun applyCategoryAccountHint(
    allowAutofill: Boolean,
    snapshot: LedgerSnapshot,
    txType: String,
    accounts: List<DesktopAccount>,
    accountManuallySelectedState: MutableState<Boolean>,
    draftState: MutableState<TxEditorState>,
    categoryId: Long,
) {
    if (allowAutofill && !accountManuallySelectedState.value) {
        // Does nothing when autofill is off, when the user already chose an account, or when the
        // category has no earlier transaction.
        val last = DesktopAutofill.lastForCategory(snapshot, categoryId, txType) ?: return
        // An account id of 0 is treated as no account.
        if (last.accountId != 0L) {
            accounts.firstOrNull { it.id == last.accountId }?.let {
                draftState.value = draftState.value.copy(account = it)
            }
        }
    }
}

private fun payeeLabel(payee: DesktopPayee): String = payee.name

private fun setTxType(
    draftState: MutableState<TxEditorState>,
    debtDirectionManualState: MutableState<Boolean>,
    useSplitState: MutableState<Boolean>,
    type: String,
) {
    // Type strings other than these three leave the state untouched.
    when (type) {
        "INCOME", "EXPENSE" -> {
            val dir = autoDebtDirectionOnTypeChange(
                draftState.value.capitalLabel,
                type,
                draftState.value.debtDirection,
                debtDirectionManualState.value,
            )
            // EDIT mode survives type changes; a new transaction's mode follows the type. Only
            // transfers keep a destination account.
            draftState.value = draftState.value.copy(
                mode = if (draftState.value.mode == TxMode.EDIT) TxMode.EDIT
                else if (type == "INCOME") TxMode.INCOME else TxMode.EXPENSE,
                toAccount = null,
                debtDirection = dir,
                txType = type,
            )
        }
        "TRANSFER" -> {
            // Transfers carry no category, project or debt capital.
            draftState.value = draftState.value.copy(
                mode = if (draftState.value.mode == TxMode.EDIT) TxMode.EDIT else TxMode.TRANSFER,
                categoryId = null,
                categoryName = "",
                projectId = null,
                projectName = "",
                capitalLabel = "OWN",
                debtDirection = null,
                txType = "TRANSFER",
            )
            // Transfers cannot be split, and the debt direction counts as automatic again.
            debtDirectionManualState.value = false
            useSplitState.value = false
        }
    }
}

// Selecting the source account drops a destination account equal to it.
private fun onAccountSelected(
    draftState: MutableState<TxEditorState>,
    accountManuallySelectedState: MutableState<Boolean>,
    acc: DesktopAccount,
) {
    // E.g. with A→B, choosing B as source clears B as destination, giving B→none.
    draftState.value = draftState.value.copy(
        account = acc,
        toAccount = draftState.value.toAccount?.takeIf { it.id != acc.id },
    )
    // From now on autofill no longer replaces the account.
    accountManuallySelectedState.value = true
}

private fun onToAccountSelected(draftState: MutableState<TxEditorState>, acc: DesktopAccount) {
    // The destination is not checked against the source here.
    draftState.value = draftState.value.copy(toAccount = acc)
}

private fun onCreatePayee(
    pickerState: MutableState<PickerKind?>,
    createInitialState: MutableState<String>,
    createSplitIndexState: MutableState<Int>,
    createKindState: MutableState<PickerKind>,
    name: String,
) {
    pickerState.value = null
    createInitialState.value = name
    // -1 means the new payee is not meant for any split line.
    createSplitIndexState.value = -1
    createKindState.value = PickerKind.PAYEE
}

// A negative index clears the payee.
private fun onPayeePicked(
    sortedPayees: List<DesktopPayee>,
    draftState: MutableState<TxEditorState>,
    allowAutofill: Boolean,
    snapshot: LedgerSnapshot,
    txType: String,
    accounts: List<DesktopAccount>,
    accountManuallySelectedState: MutableState<Boolean>,
    amountTextState: MutableState<String>,
    pickerState: MutableState<PickerKind?>,
    i: Int,
) {
    if (i < 0) {
        draftState.value = draftState.value.copy(payeeId = null, payeeName = "")
    } else {
        // The index refers to the sorted list, so it must come from the same sorted order.
        val payee = sortedPayees[i]
        applyPayeeAutofill(
            allowAutofill, snapshot, txType, accounts, draftState,
            accountManuallySelectedState, amountTextState, payee.id, payee.name,
        )
    }
    // The picker closes whether a payee was set or cleared.
    pickerState.value = null
}

private fun onCreateCategory(
    pickerState: MutableState<PickerKind?>,
    createInitialState: MutableState<String>,
    createSplitIndexState: MutableState<Int>,
    createKindState: MutableState<PickerKind>,
    name: String,
) {
    pickerState.value = null
    createInitialState.value = name
    createSplitIndexState.value = -1
    createKindState.value = PickerKind.CATEGORY
}

private fun onCategoryPicked(
    snapshot: LedgerSnapshot,
    draftState: MutableState<TxEditorState>,
    allowAutofill: Boolean,
    txType: String,
    accounts: List<DesktopAccount>,
    accountManuallySelectedState: MutableState<Boolean>,
    item: TreePickerItem,
) {
    draftState.value = draftState.value.copy(
        categoryId = item.id,
        categoryName = DesktopPathUtils.categoryPath(item.id, snapshot.categories),
    )
    // Runs after the category is stored, so the hint uses the newly picked category.
    applyCategoryAccountHint(allowAutofill, snapshot, txType, accounts, accountManuallySelectedState, draftState, item.id)
}

private fun onCreateProject(
    pickerState: MutableState<PickerKind?>,
    createInitialState: MutableState<String>,
    createSplitIndexState: MutableState<Int>,
    createKindState: MutableState<PickerKind>,
    name: String,
) {
    pickerState.value = null
    createInitialState.value = name
    createSplitIndexState.value = -1
    createKindState.value = PickerKind.PROJECT
}

private fun onProjectPicked(snapshot: LedgerSnapshot, draftState: MutableState<TxEditorState>, item: TreePickerItem) {
    draftState.value = draftState.value.copy(
        projectId = item.id,
        projectName = DesktopPathUtils.projectPath(item.id, snapshot.projects),
    )
}

private fun onCreateClassification(
    pickerState: MutableState<PickerKind?>,
    createInitialState: MutableState<String>,
    createSplitIndexState: MutableState<Int>,
    createKindState: MutableState<PickerKind>,
    name: String,
) {
    pickerState.value = null
    createInitialState.value = name
    createSplitIndexState.value = -1
    createKindState.value = PickerKind.CLASSIFICATION
}

private fun onClassificationPicked(
    snapshot: LedgerSnapshot,
    draftState: MutableState<TxEditorState>,
    item: TreePickerItem,
) {
    draftState.value = draftState.value.copy(
        classificationId = item.id,
        classificationName = DesktopPathUtils.classificationPath(item.id, snapshot.classifications),
    )
}

// Picking EXTERNAL again while it is already set toggles back to OWN; DEBT keeps or restores a direction.
private fun onCapitalPicked(
    capitalCodes: List<String>,
    txType: String,
    draftState: MutableState<TxEditorState>,
    debtDirectionManualState: MutableState<Boolean>,
    pickerState: MutableState<PickerKind?>,
    i: Int,
) {
    // An index outside the codes falls back to OWN.
    val selected = capitalCodes.getOrElse(i) { "OWN" }
    // E.g. picking EXTERNAL twice in a row yields OWN on the second pick.
    val label = if (selected == "EXTERNAL" && draftState.value.capitalLabel.equals("EXTERNAL", ignoreCase = true)) {
        "OWN"
    } else {
        selected
    }
    // Direction precedence: the draft's current one, then the remembered one only if the last
    // saved label was DEBT, then the default for the transaction type.
    val dir = if (label == "DEBT") {
        draftState.value.debtDirection
            ?: DesktopUiPrefs.lastDebtDirection().takeIf { DesktopUiPrefs.lastCapitalLabel() == "DEBT" }
            ?: DesktopCapital.defaultDebtDirection(txType)
    } else {
        null
    }
    // Leaving DEBT makes the direction automatic again.
    if (label != "DEBT") {
        debtDirectionManualState.value = false
    }
    draftState.value = draftState.value.copy(capitalLabel = label, debtDirection = dir)
    // The label is always remembered; a direction only when one exists, that is for DEBT.
    DesktopUiPrefs.setLastCapitalLabel(label)
    if (dir != null) {
        DesktopUiPrefs.setLastDebtDirection(dir)
    }
    pickerState.value = null
}

private fun onSplitClassificationPicked(
    idx: Int,
    snapshot: LedgerSnapshot,
    splitLinesState: MutableState<List<SplitLine>>,
    item: TreePickerItem,
) {
    updateSplitLine(splitLinesState, idx) {
        // Marking the line as touched records that its classification was set by hand.
        it.copy(
            classificationId = item.id,
            classificationName = DesktopPathUtils.classificationPath(item.id, snapshot.classifications),
            classificationTouched = true,
        )
    }
}

private fun onSplitClassificationCleared(idx: Int, splitLinesState: MutableState<List<SplitLine>>) {
    updateSplitLine(splitLinesState, idx) {
        // Clearing also counts as a manual change, so the line is marked touched.
        it.copy(classificationId = null, classificationName = "", classificationTouched = true)
    }
}

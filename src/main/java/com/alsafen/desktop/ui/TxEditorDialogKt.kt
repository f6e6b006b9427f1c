package com.alsafen.desktop.ui

import androidx.compose.runtime.MutableState
import com.alsafen.desktop.ledger.DesktopAccount
import com.alsafen.desktop.ledger.DesktopAutofill
import com.alsafen.desktop.ledger.DesktopCapital
import com.alsafen.desktop.ledger.DesktopPathUtils
import com.alsafen.desktop.ledger.DesktopPayee
import com.alsafen.desktop.ledger.DesktopSplitRemainder
import com.alsafen.desktop.ledger.LedgerSnapshot
import com.alsafen.desktop.ledger.RefsMutator
import com.alsafen.desktop.ledger.SplitLine
import com.alsafen.desktop.ledger.TxWrite
import com.alsafen.desktop.ledger.autoDebtDirectionOnTypeChange

/**
 * Reading value forces the Lazy to compute the TxWrite on first access; later reads return the
 * same instance.
 */
private fun readResolvedWrite(w: Lazy<TxWrite>) = w.value

/**
 * Thin getter and setter pairs over the MutableState holders; writing value is what lets Compose
 * observers see the change.
 */
private fun readDraft(draft: MutableState<TxEditorState>) = draft.value
private fun writeDraft(draft: MutableState<TxEditorState>, v: TxEditorState) { draft.value = v }
private fun readDebtDirectionManual(s: MutableState<Boolean>) = s.value
private fun writeDebtDirectionManual(s: MutableState<Boolean>, v: Boolean) { s.value = v }
private fun readAttachPaths(s: MutableState<List<String>>) = s.value
private fun writeAttachPaths(s: MutableState<List<String>>, v: List<String>) { s.value = v }
private fun readSessionAdded(s: MutableState<Set<String>>) = s.value
private fun writeSessionAdded(s: MutableState<Set<String>>, v: Set<String>) { s.value = v }
private fun readDidSave(s: MutableState<Boolean>) = s.value
private fun writeDidSave(s: MutableState<Boolean>, v: Boolean) { s.value = v }

internal fun dismissEditor(
    onApplyEntries: ((Map<String, ByteArray>, String, String) -> Unit)?,
    otherEntries: Map<String, ByteArray>,
    backupJson: String,
    onDismiss: () -> Unit,
    didSave: MutableState<Boolean>,
    sessionAdded: MutableState<Set<String>>,
) {
    // On a plain dismiss without a save, hand back the entries without the
    // attachments added during this session.
    if (!readDidSave(didSave) && readSessionAdded(sessionAdded).isNotEmpty() && onApplyEntries != null) {
        // Example: otherEntries holds keys a, b and c, and sessionAdded holds c, so the callback
        // receives only a and b, together with the unchanged backupJson and an empty third
        // argument.
        onApplyEntries(
            otherEntries.filterKeys { it !in readSessionAdded(sessionAdded) },
            backupJson, "",
        )
    }
    // Runs in every case, after any entries have been handed back, including after a save or when
    // nothing was added.
    onDismiss()
}

/**
 * Attachments this dialog added and then dropped leave the archive's entries at once; nothing saved
 * refers to them. Saved ones stay until the save (the host prunes what the save leaves unreferenced).
 */
internal fun dropSessionAttachments(
    old: List<String>,
    next: List<String>,
    sessionAdded: MutableState<Set<String>>,
    otherEntries: Map<String, ByteArray>,
    backupJson: String,
    onApplyEntries: ((Map<String, ByteArray>, String, String) -> Unit)?,
) {
    // Only paths that were in old, are missing from next and were added this session count. For
    // example, old [a, b], next [a] and sessionAdded {b} give {b}. Attachments from earlier saves
    // are never in sessionAdded, so they are never removed here.
    val dropped = old.filter { it !in next && it in readSessionAdded(sessionAdded) }.toSet()
    // With nothing to drop, or no callback to apply the change, the set of session additions is
    // left as it was.
    if (dropped.isEmpty() || onApplyEntries == null) return
    // Removing the dropped paths keeps the set equal to the session additions still present in the
    // entries, which dismissEditor later filters on.
    writeSessionAdded(sessionAdded, readSessionAdded(sessionAdded) - dropped)
    // Map minus a Set removes those keys; the other entries and the JSON are passed through
    // unchanged.
    onApplyEntries(otherEntries - dropped, backupJson, "")
}

/**
 * Accessors for the amount text, error text, picker selections, pending-create fields and split
 * state used by the functions below.
 */
private fun readAmountText(s: MutableState<String>) = s.value
private fun writeAmountText(s: MutableState<String>, v: String) { s.value = v }
private fun readError(s: MutableState<String>) = s.value
private fun writeError(s: MutableState<String>, v: String) { s.value = v }
private fun readPicker(s: MutableState<PickerKind?>) = s.value
private fun writePicker(s: MutableState<PickerKind?>, v: PickerKind?) { s.value = v }
private fun readSplitPicker(s: MutableState<Pair<Int, PickerKind>?>) = s.value
private fun writeSplitPicker(s: MutableState<Pair<Int, PickerKind>?>, v: Pair<Int, PickerKind>?) { s.value = v }
private fun readCreateKind(s: MutableState<PickerKind?>) = s.value
private fun writeCreateKind(s: MutableState<PickerKind?>, v: PickerKind?) { s.value = v }
private fun readCreateInitial(s: MutableState<String>) = s.value
private fun writeCreateInitial(s: MutableState<String>, v: String) { s.value = v }
private fun readCreateSplitIndex(s: MutableState<Int>) = s.value
private fun writeCreateSplitIndex(s: MutableState<Int>, v: Int) { s.value = v }
private fun readUseSplit(s: MutableState<Boolean>) = s.value
private fun writeUseSplit(s: MutableState<Boolean>, v: Boolean) { s.value = v }
private fun readSplitLines(s: MutableState<List<SplitLine>>) = s.value
private fun writeSplitLines(s: MutableState<List<SplitLine>>, v: List<SplitLine>) { s.value = v }
private fun readSplitAutoIdx(s: MutableState<Int>) = s.value
private fun writeSplitAutoIdx(s: MutableState<Int>, v: Int) { s.value = v }

internal fun rebalanceSplit(
    splitAutoIdx: MutableState<Int>,
    total: String,
    lines: List<SplitLine>,
): List<SplitLine> {
    // Recompute the auto-balanced line from the total and the other lines;
    // lines without a positive amount count as empty.
    val rebalanced = DesktopSplitRemainder.rebalance(
        DesktopSplitRemainder.parse(total),
        lines.map { l -> if (l.amount > 0) l.amount else null },
        readSplitAutoIdx(splitAutoIdx),
    ) ?: return lines
    // The auto index returned by rebalance is stored even when no line changes, so the next call
    // starts from it.
    writeSplitAutoIdx(splitAutoIdx, rebalanced.first)
    val autoAmt = rebalanced.second ?: 0.0
    // A new list is built only when the index is inside the list and the amount really differs;
    // otherwise the same list instance is returned.
    return if (rebalanced.first in lines.indices && lines[rebalanced.first].amount != autoAmt) {
        lines.toMutableList().also { l ->
            l[rebalanced.first] = l[rebalanced.first].copy(amount = autoAmt)
        }
    } else {
        lines
    }
}

/**
 * Works on a copy of the list and always writes it back. An out-of-range idx, such as -1 or 5 in a
 * three-line list, changes no line because of getOrNull.
 */
internal fun updateSplitLine(
    splitLines: MutableState<List<SplitLine>>,
    idx: Int,
    f: (SplitLine) -> SplitLine,
) {
    writeSplitLines(splitLines, readSplitLines(splitLines).toMutableList().also { l ->
        l.getOrNull(idx)?.let { l[idx] = f(it) }
    })
}

private fun readToAmountText(s: MutableState<String>) = s.value
private fun writeToAmountText(s: MutableState<String>, v: String) { s.value = v }
private fun readAutoCalcTarget(s: MutableState<Boolean>) = s.value
private fun writeAutoCalcTarget(s: MutableState<Boolean>, v: Boolean) { s.value = v }
private fun readAccountManuallySelected(s: MutableState<Boolean>) = s.value
private fun writeAccountManuallySelected(s: MutableState<Boolean>, v: Boolean) { s.value = v }

/**
 * Matches the currency code without regard to case. When no currency matches, or its symbol is
 * blank, the code itself is returned, so "usd" with a blank symbol yields "usd".
 */
internal fun symbolOf(snapshot: LedgerSnapshot, code: String): String =
    snapshot.currencies.find { it.currencyCode.equals(code, ignoreCase = true) }
        ?.symbol?.takeIf { it.isNotBlank() } ?: code

// Sets the payee and, when autofill is allowed, copies category, project, classification,
// note, account and amount from the payee's most recent transaction of this type.
internal fun applyPayeeAutofill(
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
    // Without autofill only the payee id and name change, and every other draft field keeps its
    // value.
    if (!allowAutofill) {
        draftState.value = draftState.value.copy(payeeId = payeeId, payee = payeeName)
        return
    }
    // The lookup takes the payee id, the payee name and the transaction type, so only earlier
    // transactions of the same type can supply values.
    val last = DesktopAutofill.lastForPayee(snapshot, payeeId, payeeName, txType)
    // With no earlier transaction found, the result is the same as the no-autofill case.
    if (last == null) {
        draftState.value = draftState.value.copy(payeeId = payeeId, payee = payeeName)
        return
    }
    // Each field below is copied only when the earlier transaction has a value for it, so draft
    // fields it lacks keep what the user entered.
    var next = draftState.value.copy(payeeId = payeeId, payee = payeeName)
    if (last.categoryId != null) {
        next = next.copy(
            categoryId = last.categoryId,
            category = DesktopPathUtils.resolveCategory(last.categoryId, last.categoryName, snapshot.categories),
        )
    }
    if (last.projectId != null) {
        next = next.copy(
            projectId = last.projectId,
            project = DesktopPathUtils.resolveProject(last.projectId, last.projectName, snapshot.projects),
        )
    }
    if (last.classificationId != null) {
        next = next.copy(
            classificationId = last.classificationId,
            classification = DesktopPathUtils.resolveClassification(
                last.classificationId,
                last.classificationName,
                snapshot.classifications,
            ),
        )
    }
    if (last.note.isNotBlank()) {
        next = next.copy(note = last.note)
    }
    // The account is only suggested while the user hasn't picked one.
    if (!accountManuallySelectedState.value && last.accountId != 0L) {
        // An accountId of 0 means there is none to suggest. An id that is not in the given
        // accounts list also leaves the draft account unchanged.
        accounts.firstOrNull { it.id == last.accountId }?.let {
            next = next.copy(account = it)
        }
    }
    // The amount text is written separately from the draft amount, with two decimals and any dot
    // turned into a comma. For example, 12.5 becomes "12,50".
    if (last.amount > 0.0) {
        next = next.copy(amount = last.amount)
        amountTextState.value = "%.2f".format(last.amount).replace('.', ',')
    }
    // The draft is written once, after every field has been decided, so observers see a single
    // change.
    draftState.value = next
}

// Suggests the account last used with this category, unless the user picked one.
internal fun applyCategoryAccountHint(
    allowAutofill: Boolean,
    snapshot: LedgerSnapshot,
    txType: String,
    accounts: List<DesktopAccount>,
    accountManuallySelectedState: MutableState<Boolean>,
    draftState: MutableState<TxEditorState>,
    categoryId: Long,
) {
    // The hint does nothing once the user has picked an account, just like the payee autofill.
    if (allowAutofill && !accountManuallySelectedState.value) {
        // When no earlier transaction with this category and type exists, the draft stays
        // unchanged.
        val last = DesktopAutofill.lastForCategory(snapshot, categoryId, txType) ?: return
        // An accountId of 0, or an account missing from the list, leaves the current account in
        // place.
        if (last.accountId != 0L) {
            accounts.firstOrNull { it.id == last.accountId }?.let {
                draftState.value = draftState.value.copy(account = it)
            }
        }
    }
}

internal fun payeeLabel(payee: DesktopPayee): String = payee.name

internal fun setTxType(
    draftState: MutableState<TxEditorState>,
    debtDirectionManualState: MutableState<Boolean>,
    useSplitState: MutableState<Boolean>,
    type: String,
) {
    // Type strings other than INCOME, EXPENSE and TRANSFER leave all three states untouched.
    when (type) {
        "INCOME", "EXPENSE" -> {
            // The new debt direction depends on the current capital label, the new type, the
            // current direction and whether the user set the direction by hand.
            val dir = autoDebtDirectionOnTypeChange(
                draftState.value.capitalLabel,
                type,
                draftState.value.debtDirection,
                debtDirectionManualState.value,
            )
            // EDIT mode is kept while editing; otherwise the mode follows the type. The
            // destination account is cleared because only transfers use it, and originalType
            // records the type just chosen.
            draftState.value = draftState.value.copy(
                mode = if (draftState.value.mode == TxMode.EDIT) TxMode.EDIT
                else if (type == "INCOME") TxMode.INCOME else TxMode.EXPENSE,
                toAccount = null,
                debtDirection = dir,
                originalType = type,
            )
        }
        "TRANSFER" -> {
            // Transfers carry no category, project or debt capital.
            draftState.value = draftState.value.copy(
                mode = if (draftState.value.mode == TxMode.EDIT) TxMode.EDIT else TxMode.TRANSFER,
                categoryId = null,
                category = "",
                projectId = null,
                project = "",
                capitalLabel = "OWN",
                debtDirection = null,
                originalType = "TRANSFER",
            )
            // The debt direction was cleared above, so the manual flag is reset with it. Split
            // mode is switched off only for transfers; INCOME and EXPENSE leave it as it is.
            debtDirectionManualState.value = false
            useSplitState.value = false
        }
    }
}

// Selecting the source account drops a destination account equal to it.
internal fun onAccountSelected(
    draftState: MutableState<TxEditorState>,
    accountManuallySelectedState: MutableState<Boolean>,
    acc: DesktopAccount,
) {
    draftState.value = draftState.value.copy(
        account = acc,
        toAccount = draftState.value.toAccount?.takeIf { it.id != acc.id },
    )
    // Setting the flag stops applyPayeeAutofill and applyCategoryAccountHint from replacing this
    // choice later.
    accountManuallySelectedState.value = true
}

internal fun onToAccountSelected(draftState: MutableState<TxEditorState>, acc: DesktopAccount) {
    // Unlike onAccountSelected, the destination is not compared with the source account here, and
    // the manual flag is not touched.
    draftState.value = draftState.value.copy(toAccount = acc)
}

internal fun onCreatePayee(
    pickerState: MutableState<PickerKind?>,
    createInitialState: MutableState<String>,
    createSplitIndexState: MutableState<Int>,
    createKindState: MutableState<PickerKind?>,
    name: String,
) {
    // Closes the payee picker and opens the create step with the typed name. Index -1 marks the
    // draft as the target, and payeeCreated clears the kind afterwards.
    pickerState.value = null
    createInitialState.value = name
    createSplitIndexState.value = -1
    createKindState.value = PickerKind.PAYEE
}

// A negative index clears the payee.
internal fun onPayeePicked(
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
        draftState.value = draftState.value.copy(payeeId = null, payee = "")
    } else {
        // i must be a valid index into sortedPayees; an index at or past the end throws
        // IndexOutOfBoundsException.
        val payee = sortedPayees[i]
        applyPayeeAutofill(
            allowAutofill, snapshot, txType, accounts, draftState,
            accountManuallySelectedState, amountTextState, payee.id, payee.name,
        )
    }
    // The picker is closed both after clearing and after picking.
    pickerState.value = null
}

internal fun onCreateCategory(
    pickerState: MutableState<PickerKind?>,
    createInitialState: MutableState<String>,
    createSplitIndexState: MutableState<Int>,
    createKindState: MutableState<PickerKind?>,
    name: String,
) {
    // Same hand-off as onCreatePayee, but for a category; with index -1, categoryCreated fills the
    // draft rather than a split line.
    pickerState.value = null
    createInitialState.value = name
    createSplitIndexState.value = -1
    createKindState.value = PickerKind.CATEGORY
}

internal fun onCategoryPicked(
    snapshot: LedgerSnapshot,
    draftState: MutableState<TxEditorState>,
    allowAutofill: Boolean,
    txType: String,
    accounts: List<DesktopAccount>,
    accountManuallySelectedState: MutableState<Boolean>,
    item: TreePickerItem,
) {
    // The stored category text is the full path that DesktopPathUtils builds from the snapshot for
    // this id.
    draftState.value = draftState.value.copy(
        categoryId = item.id,
        category = DesktopPathUtils.categoryPath(item.id, snapshot.categories),
    )
    // Runs after the category is set; whether the account is replaced depends on allowAutofill and
    // the manual flag.
    applyCategoryAccountHint(allowAutofill, snapshot, txType, accounts, accountManuallySelectedState, draftState, item.id)
}

internal fun onCreateProject(
    pickerState: MutableState<PickerKind?>,
    createInitialState: MutableState<String>,
    createSplitIndexState: MutableState<Int>,
    createKindState: MutableState<PickerKind?>,
    name: String,
) {
    // Same hand-off for a project; projectCreated later reads the -1 index and fills the draft.
    pickerState.value = null
    createInitialState.value = name
    createSplitIndexState.value = -1
    createKindState.value = PickerKind.PROJECT
}

internal fun onProjectPicked(snapshot: LedgerSnapshot, draftState: MutableState<TxEditorState>, item: TreePickerItem) {
    // Projects trigger no account hint, and this handler does not close the picker.
    draftState.value = draftState.value.copy(
        projectId = item.id,
        project = DesktopPathUtils.projectPath(item.id, snapshot.projects),
    )
}

internal fun onCreateClassification(
    pickerState: MutableState<PickerKind?>,
    createInitialState: MutableState<String>,
    createSplitIndexState: MutableState<Int>,
    createKindState: MutableState<PickerKind?>,
    name: String,
) {
    // Same hand-off for a classification; classificationCreated always writes to the draft.
    pickerState.value = null
    createInitialState.value = name
    createSplitIndexState.value = -1
    createKindState.value = PickerKind.CLASSIFICATION
}

internal fun onClassificationPicked(
    snapshot: LedgerSnapshot,
    draftState: MutableState<TxEditorState>,
    item: TreePickerItem,
) {
    draftState.value = draftState.value.copy(
        classificationId = item.id,
        classification = DesktopPathUtils.classificationPath(item.id, snapshot.classifications),
    )
}

// Picking EXTERNAL again while it is already set toggles back to OWN; DEBT keeps or restores a direction.
internal fun onCapitalPicked(
    capitalCodes: List<String>,
    txType: String,
    draftState: MutableState<TxEditorState>,
    debtDirectionManualState: MutableState<Boolean>,
    pickerState: MutableState<PickerKind?>,
    i: Int,
) {
    // An index outside capitalCodes falls back to "OWN".
    val selected = capitalCodes.getOrElse(i) { "OWN" }
    // The current label is compared without regard to case, but the selected code must be exactly
    // "EXTERNAL". Example: the current label is "external" and EXTERNAL is picked again, so the
    // result is OWN.
    val label = if (selected == "EXTERNAL" && draftState.value.capitalLabel.equals("EXTERNAL", ignoreCase = true)) {
        "OWN"
    } else {
        selected
    }
    // For DEBT the direction comes from the draft if it has one. Otherwise the saved direction is
    // used, but only when the saved capital label is also DEBT. Failing both, the default for the
    // transaction type is used.
    val dir = if (label == "DEBT") {
        draftState.value.debtDirection
            ?: DesktopUiPrefs.lastDebtDirection().takeIf { DesktopUiPrefs.lastCapitalLabel() == "DEBT" }
            ?: DesktopCapital.defaultDebtDirection(txType)
    } else {
        null
    }
    // Leaving DEBT resets the manual flag, since the direction is set to null for every other
    // label.
    if (label != "DEBT") {
        debtDirectionManualState.value = false
    }
    draftState.value = draftState.value.copy(capitalLabel = label, debtDirection = dir)
    // The chosen label is always saved as a preference; a direction is saved only when one was
    // set, which means only for DEBT.
    DesktopUiPrefs.setLastCapitalLabel(label)
    if (dir != null) {
        DesktopUiPrefs.setLastDebtDirection(dir)
    }
    pickerState.value = null
}

internal fun onSplitClassificationPicked(
    idx: Int,
    snapshot: LedgerSnapshot,
    splitLinesState: MutableState<List<SplitLine>>,
    item: TreePickerItem,
) {
    // Picking a classification for a split line stores its full path and marks the line as having
    // a classification.
    updateSplitLine(splitLinesState, idx) {
        it.copy(
            classificationId = item.id,
            classificationName = DesktopPathUtils.classificationPath(item.id, snapshot.classifications),
            hasClassification = true,
        )
    }
}

internal fun onSplitClassificationCleared(idx: Int, splitLinesState: MutableState<List<SplitLine>>) {
    // Clearing empties the id and name but still sets hasClassification to true, the same as
    // picking.
    updateSplitLine(splitLinesState, idx) {
        it.copy(classificationId = null, classificationName = "", hasClassification = true)
    }
}

// Helpers that create new payees, categories, projects and classifications from the
// editor and fill the split lines or the draft with the results.
internal fun createProjectNamed(
    idx: Int,
    splitPicker: MutableState<Pair<Int, PickerKind>?>,
    createInitial: MutableState<String>,
    createSplitIndex: MutableState<Int>,
    createKind: MutableState<PickerKind?>,
    name: String,
) {
    // Split-line version of onCreateProject: it closes the split picker instead of the main one
    // and records the line index, so projectCreated later fills that line.
    writeSplitPicker(splitPicker, null)
    writeCreateInitial(createInitial, name)
    writeCreateSplitIndex(createSplitIndex, idx)
    writeCreateKind(createKind, PickerKind.PROJECT)
}

/**
 * An out-of-range idx changes nothing, through updateSplitLine.
 */
internal fun clearSplitProject(idx: Int, splitLines: MutableState<List<SplitLine>>) =
    updateSplitLine(splitLines, idx) { it.copy(projectId = null, projectName = "") }

/**
 * Pure helper: returns a copy of the line with the project id and its full path from the snapshot.
 */
internal fun projectSplitLine(item: TreePickerItem, snapshot: LedgerSnapshot, it: SplitLine) =
    it.copy(
        projectId = item.id,
        projectName = DesktopPathUtils.projectPath(item.id, snapshot.projects)
    )

internal fun pickProjectForSplit(
    idx: Int,
    snapshot: LedgerSnapshot,
    splitLines: MutableState<List<SplitLine>>,
    item: TreePickerItem,
) {
    // The project path is looked up once, when the line at idx is rewritten.
    updateSplitLine(splitLines, idx) { projectSplitLine(item, snapshot, it) }
}

internal fun createCategoryNamed(
    idx: Int,
    splitPicker: MutableState<Pair<Int, PickerKind>?>,
    createInitial: MutableState<String>,
    createSplitIndex: MutableState<Int>,
    createKind: MutableState<PickerKind?>,
    name: String,
) {
    // Split-line version of onCreateCategory; the stored idx makes categoryCreated fill that line
    // instead of the draft.
    writeSplitPicker(splitPicker, null)
    writeCreateInitial(createInitial, name)
    writeCreateSplitIndex(createSplitIndex, idx)
    writeCreateKind(createKind, PickerKind.CATEGORY)
}

/**
 * Clears only the category fields; the line's amount, project and classification are kept.
 */
internal fun blankCategoryLine(it: SplitLine) =
    it.copy(categoryId = null, categoryName = "")

internal fun clearSplitCategory(idx: Int, splitLines: MutableState<List<SplitLine>>) =
    updateSplitLine(splitLines, idx) { blankCategoryLine(it) }

/**
 * Pure helper, like projectSplitLine, but for categories.
 */
internal fun categorySplitLine(item: TreePickerItem, snapshot: LedgerSnapshot, it: SplitLine) =
    it.copy(
        categoryId = item.id,
        categoryName = DesktopPathUtils.categoryPath(item.id, snapshot.categories)
    )

internal fun pickCategoryForSplit(
    idx: Int,
    snapshot: LedgerSnapshot,
    splitLines: MutableState<List<SplitLine>>,
    item: TreePickerItem,
) {
    updateSplitLine(splitLines, idx) { categorySplitLine(item, snapshot, it) }
}

/**
 * Takes an already computed path, so the helper itself does no snapshot lookup.
 */
internal fun splitLineWithCategory(id: Long, path: String, it: SplitLine) =
    it.copy(categoryId = id, categoryName = path)

internal fun applyCreatedCategory(
    snapshot: LedgerSnapshot,
    createSplitIndex: MutableState<Int>,
    splitLines: MutableState<List<SplitLine>>,
    draft: MutableState<TxEditorState>,
    allowAutofill: Boolean,
    txType: String,
    accounts: List<DesktopAccount>,
    accountManuallySelected: MutableState<Boolean>,
    id: Long, name: String, parentId: Long?,
) {
    // The snapshot is checked first. When it has no path for the new id, the path is built from
    // the parent: parent path "Home" and name "Rent" give "Home : Rent", and no parent or a blank
    // parent path gives just "Rent".
    val ui = DesktopPathUtils.categoryPath(id, snapshot.categories)
    val path = if (ui.isNotBlank()) ui else {
        val p = parentId?.let { pid -> DesktopPathUtils.categoryPath(pid, snapshot.categories) }
        if (p.isNullOrBlank()) name else "$p : $name"
    }
    // A non-negative index sends the result only to that split line; the draft and the account
    // hint are not touched.
    if (readCreateSplitIndex(createSplitIndex) >= 0) {
        updateSplitLine(splitLines, readCreateSplitIndex(createSplitIndex)) { splitLineWithCategory(id, path, it) }
        return
    }
    writeDraft(draft, readDraft(draft).copy(categoryId = id, category = path))
    // Only a category placed on the draft can suggest an account.
    applyCategoryAccountHint(allowAutofill, snapshot, txType, accounts, accountManuallySelected, draft, id)
}

internal fun splitLineWithProject(id: Long, path: String, it: SplitLine) =
    it.copy(projectId = id, projectName = path)

internal fun applyCreatedProject(
    snapshot: LedgerSnapshot,
    createSplitIndex: MutableState<Int>,
    splitLines: MutableState<List<SplitLine>>,
    draft: MutableState<TxEditorState>,
    id: Long, name: String, parentId: Long?,
) {
    // Same path fallback as applyCreatedCategory, using the project tree; projects give no account
    // hint.
    val ui = DesktopPathUtils.projectPath(id, snapshot.projects)
    val path = if (ui.isNotBlank()) ui else {
        val p = parentId?.let { pid -> DesktopPathUtils.projectPath(pid, snapshot.projects) }
        if (p.isNullOrBlank()) name else "$p : $name"
    }
    if (readCreateSplitIndex(createSplitIndex) >= 0) {
        updateSplitLine(splitLines, readCreateSplitIndex(createSplitIndex)) { splitLineWithProject(id, path, it) }
        return
    }
    writeDraft(draft, readDraft(draft).copy(projectId = id, project = path))
}

@Suppress("LongParameterList")
internal fun payeeCreated(
    backupJson: String,
    onApplyJson: ((String, String) -> Unit)?,
    allowAutofill: Boolean,
    snapshot: LedgerSnapshot,
    txType: String,
    accounts: List<DesktopAccount>,
    draft: MutableState<TxEditorState>,
    accountManuallySelected: MutableState<Boolean>,
    amountText: MutableState<String>,
    createKind: MutableState<PickerKind?>,
    name: String,
) {
    // Any exception from ensurePayee skips both the JSON update and the autofill. If onApplyJson
    // is null, autofill still runs with the new id, but the new JSON is not passed on.
    runCatching { RefsMutator.ensurePayee(backupJson, name) }.onSuccess { (newJson, id) ->
        onApplyJson?.invoke(newJson, "${DesktopStrings.payee()} «$name»")
        applyPayeeAutofill(allowAutofill, snapshot, txType, accounts, draft, accountManuallySelected, amountText, id, name)
    }
    // The create kind is cleared whether or not creation succeeded.
    writeCreateKind(createKind, null)
}

@Suppress("LongParameterList")
internal fun categoryCreated(
    backupJson: String,
    onApplyJson: ((String, String) -> Unit)?,
    snapshot: LedgerSnapshot,
    createSplitIndex: MutableState<Int>,
    splitLines: MutableState<List<SplitLine>>,
    draft: MutableState<TxEditorState>,
    allowAutofill: Boolean,
    txType: String,
    accounts: List<DesktopAccount>,
    accountManuallySelected: MutableState<Boolean>,
    createKind: MutableState<PickerKind?>,
    name: String,
    type: String,
    parentId: Long?,
) {
    // Same flow as payeeCreated. Where the new category lands depends on the create split index
    // read inside applyCreatedCategory.
    runCatching { RefsMutator.ensureCategory(backupJson, name, type, parentId) }.onSuccess { (newJson, id) ->
        onApplyJson?.invoke(newJson, "${DesktopStrings.category()} «$name»")
        applyCreatedCategory(snapshot, createSplitIndex, splitLines, draft, allowAutofill, txType, accounts, accountManuallySelected, id, name, parentId)
    }
    writeCreateKind(createKind, null)
}

@Suppress("LongParameterList")
internal fun categoryMirrored(
    backupJson: String,
    onApplyJson: ((String, String) -> Unit)?,
    snapshot: LedgerSnapshot,
    createSplitIndex: MutableState<Int>,
    splitLines: MutableState<List<SplitLine>>,
    draft: MutableState<TxEditorState>,
    allowAutofill: Boolean,
    txType: String,
    accounts: List<DesktopAccount>,
    accountManuallySelected: MutableState<Boolean>,
    createKind: MutableState<PickerKind?>,
    name: String,
    type: String,
    parentId: Long?,
) {
    // Both steps share one runCatching, so if mirroring fails the category created in the first
    // step is discarded too and nothing is applied.
    runCatching {
        val (json, id) = RefsMutator.ensureCategory(backupJson, name, type, parentId)
        // The JSON passed on is the mirrored one, while the id is still the one ensureCategory
        // returned for the new category.
        Pair(RefsMutator.mirrorCategory(json, id), id)
    }.onSuccess { (newJson, id) ->
        onApplyJson?.invoke(newJson, "${DesktopStrings.category()} «$name» ${DesktopStrings.mirrorSuffix()}")
        applyCreatedCategory(snapshot, createSplitIndex, splitLines, draft, allowAutofill, txType, accounts, accountManuallySelected, id, name, parentId)
    }
    writeCreateKind(createKind, null)
}

@Suppress("LongParameterList")
internal fun projectCreated(
    backupJson: String,
    onApplyJson: ((String, String) -> Unit)?,
    snapshot: LedgerSnapshot,
    createSplitIndex: MutableState<Int>,
    splitLines: MutableState<List<SplitLine>>,
    draft: MutableState<TxEditorState>,
    createKind: MutableState<PickerKind?>,
    name: String,
    parentId: Long?,
) {
    // Same flow as categoryCreated; the stored split index decides whether the project fills a
    // split line or the draft.
    runCatching { RefsMutator.ensureProject(backupJson, name, parentId) }.onSuccess { (newJson, id) ->
        onApplyJson?.invoke(newJson, "${DesktopStrings.project()} «$name»")
        applyCreatedProject(snapshot, createSplitIndex, splitLines, draft, id, name, parentId)
    }
    writeCreateKind(createKind, null)
}

@Suppress("LongParameterList")
internal fun classificationCreated(
    backupJson: String,
    onApplyJson: ((String, String) -> Unit)?,
    snapshot: LedgerSnapshot,
    draft: MutableState<TxEditorState>,
    createKind: MutableState<PickerKind?>,
    name: String,
    parentId: Long?,
) {
    // Classifications always go to the draft, and their path is built inline with the same
    // fallback to the parent path as categories and projects.
    runCatching { RefsMutator.ensureClassification(backupJson, name, parentId) }.onSuccess { (newJson, id) ->
        onApplyJson?.invoke(newJson, "${DesktopUiPrefs.classificationLabel()} «$name»")
        val ui = DesktopPathUtils.classificationPath(id, snapshot.classifications)
        val path = if (ui.isNotBlank()) ui else {
            val p = parentId?.let { pid -> DesktopPathUtils.classificationPath(pid, snapshot.classifications) }
            if (p.isNullOrBlank()) name else "$p : $name"
        }
        writeDraft(draft, readDraft(draft).copy(classificationId = id, classification = path))
    }
    // The create kind is cleared after both success and failure, which closes the create step.
    writeCreateKind(createKind, null)
}

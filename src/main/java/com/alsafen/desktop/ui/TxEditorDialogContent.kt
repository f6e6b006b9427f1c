/*
 * Renders the transaction editor's body, a scrolling form above a footer of save buttons, and runs
 * every save through a validate-then-commit chain. Each button calls performSave, which runs
 * saveEntry. saveEntry takes the transfer, split or single-entry path, writes the first failed
 * check's message into error and stops there. When all checks pass it hands a finished copy of the
 * draft to commit. commit adds the attachment paths, calls onSave, then either clears the fields
 * for another entry or leaves them, and marks didSave. All of this state lives in MutableState
 * holders owned by the caller, so cleared fields and error text show on the next recomposition.
 */
package com.alsafen.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.alsafen.desktop.ledger.DesktopAccount
import com.alsafen.desktop.ledger.DesktopAttachmentPaths
import com.alsafen.desktop.ledger.DesktopCategory
import com.alsafen.desktop.ledger.DesktopOverdraft
import com.alsafen.desktop.ledger.DesktopPayee
import com.alsafen.desktop.ledger.DesktopSplitRemainder
import com.alsafen.desktop.ledger.LedgerSnapshot
import com.alsafen.desktop.ledger.SplitLine
import com.alsafen.desktop.ledger.TxCardFormat

/**
 * The dialog's body: the scrolling form and, below it, the footer with the save actions.
 * [onClose] is the footer's close action.
 */
@Suppress("FunctionName")
@Composable
internal fun TxEditorDialogContent(
    txType: String,
    draft: MutableState<TxEditorState>,
    fromAccountLabel: String,
    toAccountLabel: String,
    differentCurrencies: Boolean,
    parsedAmount: Double,
    fromSymbol: String,
    crossRate: Double,
    toSymbol: String,
    sortedPayees: List<DesktopPayee>,
    canCreateRefs: Boolean,
    snapshot: LedgerSnapshot,
    allowAutofill: Boolean,
    accountManuallySelected: MutableState<Boolean>,
    accounts: List<DesktopAccount>,
    amountText: MutableState<String>,
    cats: List<DesktopCategory>,
    toAmountText: MutableState<String>,
    autoCalcTarget: MutableState<Boolean>,
    otherEntries: Map<String, ByteArray>,
    attachPaths: MutableState<List<String>>,
    onApplyEntries: (Map<String, ByteArray>, String, String) -> Unit,
    backupJson: String,
    splitLines: MutableState<List<SplitLine>>,
    splitAutoIdx: MutableState<Int>,
    title: String,
    picker: MutableState<PickerKind?>,
    debtDirectionManual: MutableState<Boolean>,
    useSplit: MutableState<Boolean>,
    createInitial: MutableState<String>,
    createSplitIndex: MutableState<Int>,
    createKind: MutableState<PickerKind?>,
    classLabel: String,
    sessionAdded: MutableState<Set<String>>,
    splitPicker: MutableState<Pair<Int, PickerKind>?>,
    error: MutableState<String>,
    saveAndContinueEnabled: Boolean,
    didSave: MutableState<Boolean>,
    onSave: (TxEditorState, Boolean) -> Unit,
    onClose: () -> Unit,
) {
    Column {
        // weight(1f, fill = false) lets the form use the height left over but shrink to its
        // content, so the footer below always stays on screen.
        ScrollableColumnWithBar(Modifier.weight(1f, fill = false), Arrangement.spacedBy(10.dp)) {
            // The form edits the same state holders that saveEntry later reads, so whatever is
            // typed here is exactly what gets validated.
            TxEditorDialogColumn(
                title, txType, draft, fromAccountLabel, toAccountLabel, differentCurrencies, parsedAmount, fromSymbol,
                crossRate, toSymbol, sortedPayees, canCreateRefs, snapshot, allowAutofill, accountManuallySelected,
                accounts, amountText, cats, toAmountText, autoCalcTarget, otherEntries, attachPaths, onApplyEntries,
                backupJson, splitLines, splitAutoIdx, picker, debtDirectionManual, useSplit, createInitial,
                createSplitIndex, createKind, classLabel, sessionAdded, splitPicker
            )
        }
        // A transfer can only be saved once both accounts and a positive amount are set.
        val transferEditReady = !draft.value.editsTransfer ||
            draft.value.account != null && draft.value.toAccount != null && parsedAmount > 0.0
        // Each button calls this with its own closeAfter: true saves and closes, false saves and
        // keeps the dialog open with cleared fields. transferEditReady only disables the buttons;
        // saveEntry still runs its own full checks.
        val performSave: (Boolean) -> Unit = { closeAfter ->
            saveEntry(
                txType, differentCurrencies, snapshot, fromSymbol, draft, error, amountText, toAmountText,
                attachPaths, onSave, debtDirectionManual, useSplit, splitLines, didSave, closeAfter
            )
        }
        // Edits always get a single button. The two-button layout appears only when adding and the
        // caller turns on save-and-continue.
        if (draft.value.mode != TxMode.EDIT && saveAndContinueEnabled) {
            Column(Modifier.fillMaxWidth()) {
                // The add-another action sits in the footer beside the close action and passes
                // closeAfter = false.
                GlassDialogFooter(onClose) {
                    Button(onClick = { performSave(false) }, enabled = transferEditReady) {
                        Text(DesktopStrings.t("Сохранить и добавить ещё", "Save & add another"))
                    }
                }
                Spacer(Modifier.height(8.dp))
                // A full-width Save under the footer passes closeAfter = true.
                Button(
                    onClick = { performSave(true) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = transferEditReady,
                ) {
                    Text(DesktopStrings.t("Сохранить", "Save"))
                }
            }
        } else {
            // Single-button layout: it reads Save when editing and Add otherwise, and both close
            // after saving.
            GlassDialogFooter(onClose) {
                Button(onClick = { performSave(true) }, enabled = transferEditReady) {
                    Text(
                        if (draft.value.mode == TxMode.EDIT) DesktopStrings.t("Сохранить", "Save")
                        else DesktopStrings.t("Добавить", "Add")
                    )
                }
            }
        }
    }
}

/**
 * Returns Unit, so saveEntry can write `return failWith(...)` to set the message and leave in one
 * step.
 */
private fun failWith(error: MutableState<String>, msg: String) {
    error.value = msg
}

/** Clears the fields after a successful add-and-stay save, ready for the next entry. */
private fun prepareForNextEntry(
    amountText: MutableState<String>,
    toAmountText: MutableState<String>,
    draft: MutableState<TxEditorState>,
    debtDirectionManual: MutableState<Boolean>,
    attachPaths: MutableState<List<String>>,
    useSplit: MutableState<Boolean>,
    splitLines: MutableState<List<SplitLine>>,
    error: MutableState<String>,
) {
    // The draft's amount is reset to 0.0 below as well, so the text fields and the draft agree.
    amountText.value = ""
    toAmountText.value = ""
    // Reset label/payee/note/target account — keep the from-account and the date.
    draft.value = draft.value.copy(
        toAccount = null, amount = 0.0, category = "", categoryId = null,
        payee = "", payeeId = null, project = "", projectId = null, capitalLabel = "OWN", note = "",
        classification = "", classificationId = null, attachmentPath = null, toAmount = null
    )
    debtDirectionManual.value = false
    attachPaths.value = emptyList()
    useSplit.value = false
    splitLines.value = listOf(SplitLine(amount = 0.0))
    // Cleared last, so a message left over from an earlier failed attempt doesn't survive into the
    // fresh entry.
    error.value = ""
}

private fun ColumnScope.commit(
    attachPaths: MutableState<List<String>>,
    onSave: (TxEditorState, Boolean) -> Unit,
    amountText: MutableState<String>,
    toAmountText: MutableState<String>,
    draft: MutableState<TxEditorState>,
    debtDirectionManual: MutableState<Boolean>,
    useSplit: MutableState<Boolean>,
    splitLines: MutableState<List<SplitLine>>,
    error: MutableState<String>,
    didSave: MutableState<Boolean>,
    st: TxEditorState,
    closeAfter: Boolean,
) {
    // The saved attachment value always comes from attachPaths, replacing whatever attachmentPath
    // the passed state held.
    val withAttach = st.copy(attachmentPath = DesktopAttachmentPaths.serialize(attachPaths.value))
    // Shows the save error's own message when it has one.
    runCatching {
        // Any exception from onSave, or from the clearing step after it, is caught here. It leaves
        // didSave untouched and the user stays in the dialog.
        onSave(withAttach, closeAfter)
        // The fields are cleared only after onSave returns. If onSave throws, the entry stays in
        // the fields beside the error message.
        if (!closeAfter) {
            prepareForNextEntry(amountText, toAmountText, draft, debtDirectionManual, attachPaths, useSplit, splitLines, error)
        }
        // Set only after onSave, and the clearing in add-another mode, finish without throwing.
        didSave.value = true
    }.onFailure { e ->
        failWith(error, e.message?.ifBlank { null } ?: DesktopStrings.t("Ошибка сохранения", "Save failed"))
    }
}

/**
 * Accepts a comma decimal and ordinary spaces: "1 234,5" becomes "1234.5", which is 1234.5. Empty
 * or unparseable text gives 0.0, which then fails the positive-amount checks.
 */
private fun parseAmount(t: String): Double =
    t.replace(',', '.').replace(" ", "").toDoubleOrNull() ?: 0.0

/**
 * Validates the editor and saves. [closeAfter] is passed on to onSave; when false the fields are
 * cleared for the next entry, keeping the from-account and date. Validation failures only set the error.
 */
private fun ColumnScope.saveEntry(
    txType: String,
    differentCurrencies: Boolean,
    snapshot: LedgerSnapshot,
    fromSymbol: String,
    draft: MutableState<TxEditorState>,
    error: MutableState<String>,
    amountText: MutableState<String>,
    toAmountText: MutableState<String>,
    attachPaths: MutableState<List<String>>,
    onSave: (TxEditorState, Boolean) -> Unit,
    debtDirectionManual: MutableState<Boolean>,
    useSplit: MutableState<Boolean>,
    splitLines: MutableState<List<SplitLine>>,
    didSave: MutableState<Boolean>,
    closeAfter: Boolean,
) {
    val isEdit = draft.value.mode == TxMode.EDIT
    // The ids of the entry being edited and of its linked entry, with nulls dropped. The set is
    // empty when neither is set, and it is passed to the transfer and expense overdraft checks.
    val excludeIds = setOfNotNull(draft.value.editId, draft.value.linkedId)
    val acc = draft.value.account
    // Transfers take this path in both add and edit mode. The split setting is never consulted
    // here.
    if (txType == "TRANSFER") {
        if (acc == null) return failWith( error,
            if (isEdit) DesktopStrings.chooseAccount()
            else DesktopStrings.t("Выберите счёт списания", "Choose the source account"))
        val amt = parseAmount(amountText.value)
        // Check order decides which message shows first. An edit with amount 0 and no target
        // reports the amount, while an add with the same input reports the target account.
        if (isEdit && amt <= 0) return failWith( error, DesktopStrings.amountPositive())
        val to = draft.value.toAccount
        // Choosing the source account as the target is rejected by comparing ids.
        if (to == null || to.id == acc.id) return failWith( error,
            DesktopStrings.t("Выберите корректный счёт зачисления", "Choose a valid target account"))
        if (amt <= 0) return failWith( error,
            DesktopStrings.t("Сумма списания должна быть положительной", "Amount sent must be positive"))
        // With one currency the received amount equals the sent one. With different currencies it
        // is parsed separately, for example sent 100 and toAmountText "92,5" give target 92.5.
        val target = if (differentCurrencies) parseAmount(toAmountText.value) else amt
        if (target <= 0) return failWith( error,
            DesktopStrings.t("Сумма получения должна быть положительной", "Amount received must be positive"))
        // Only the source account and the sent amount are checked for overdraft.
        val violation = DesktopOverdraft.forTransfer(
            snapshot, acc.id, amt, draft.value.dateMs, excludeIds)
        if (violation != null) return failWith( error, DesktopOverdraft.message(violation))
        // toAmount is stored only for cross-currency transfers and is null otherwise. Split lines
        // are always dropped.
        commit(
            attachPaths, onSave, amountText, toAmountText, draft, debtDirectionManual, useSplit, splitLines, error, didSave,
            draft.value.copy(amount = amt, splitLines = emptyList(), toAmount = if (differentCurrencies) target else null),
            closeAfter
        )
        return
    }
    // Split entry: one amount shared across parts. Only when adding; an edit always saves a single transaction.
    if (useSplit.value && !isEdit) {
        if (acc == null) return failWith( error,
            DesktopStrings.t("Выберите счёт для списания", "Choose the source account"))
        // Parts with zero or negative amounts are dropped before any counting or checking.
        val lines = splitLines.value
            .filter { it.amount > 0 }
            // Parts without their own classification take the transaction's.
            .map { if (!it.hasClassification) it.copy(
                classificationId = draft.value.classificationId,
                classificationName = draft.value.classification,
                hasClassification = true) else it }
        // The part numbers in the category messages count only kept parts. With amounts 0, 50, 30
        // and the last uncategorized, the error names part 2.
        if (lines.isEmpty()) return failWith( error,
            DesktopStrings.t("Добавьте хотя бы одну часть с положительной суммой", "Add at least one part with a positive amount"))
        // Every part needs its own category.
        lines.forEachIndexed { i, line ->
            if (line.categoryId == null && line.categoryName.isBlank()) return failWith( error,
                DesktopStrings.t("Заполните категорию в части ${i + 1}", "Fill the category in part ${i + 1}"))
        }
        // The two-part minimum counts kept parts, so three lines with one at zero still pass.
        if (lines.size < 2) return failWith( error,
            DesktopStrings.t("Добавьте минимум две части", "Add at least two parts"))
        // The total is parsed by DesktopSplitRemainder rather than parseAmount. Only a positive
        // unallocated remainder blocks the save here.
        val total = DesktopSplitRemainder.parse(amountText.value)
        val unallocated = DesktopSplitRemainder
            .unallocated(total, lines.map { it.amount })
        // Every unit of the entered total must be allocated to a part.
        if (unallocated > 0) return failWith( error,
            DesktopStrings.t("Распределите всю сумму по частям. Не распределено: $fromSymbol ${TxCardFormat.formatAmount(unallocated)}", "Allocate the whole amount to parts. Not allocated: $fromSymbol ${TxCardFormat.formatAmount(unallocated)}"))
        // Every kept part amount and the transaction type go to the split overdraft check. Its
        // message is built with the split flag set.
        val violation = DesktopOverdraft.forSplit(
            snapshot, acc.id, lines.map { it.amount }, txType, draft.value.dateMs)
        if (violation != null) return failWith( error, DesktopOverdraft.message(violation, true))
        // The split lines saved are the filtered ones, with classifications filled in.
        commit(
            attachPaths, onSave, amountText, toAmountText, draft, debtDirectionManual, useSplit, splitLines, error, didSave,
            // The top-level amount is the parts' sum.
            draft.value.copy(amount = lines.sumOf { it.amount }, splitLines = lines), closeAfter
        )
        return
    }
    // Single entries: income and expense adds, plus non-transfer edits. An edit with split
    // switched on also lands here.
    if (acc == null) return failWith( error, DesktopStrings.chooseAccount())
    val amt = parseAmount(amountText.value)
    if (amt <= 0) return failWith( error, DesktopStrings.amountPositive())
    // Either a chosen category id or a non-blank typed name is enough.
    if (draft.value.categoryId == null && draft.value.category.isBlank()) return failWith( error,
        DesktopStrings.t("Укажите категорию", "Choose a category"))
    // A debt must name its payee.
    if (draft.value.capitalLabel.equals("DEBT", true) && draft.value.payeeId == null && draft.value.payee.isBlank())
        // The DEBT label is matched case-insensitively. Either a payee id or a non-blank payee
        // name satisfies it.
        return failWith( error,
            DesktopStrings.t("Для долга укажите контрагента", "A debt needs a payee"))
    // Overdraft is checked for every edit of any type, but among adds only for expenses, so income
    // adds skip it.
    if (isEdit || txType == "EXPENSE") {
        // Blocks the save when the account can't cover it (see DesktopOverdraft.forExpense).
        val violation = DesktopOverdraft.forExpense(
            snapshot, acc.id, amt, txType, draft.value.dateMs, excludeIds)
        if (violation != null) return failWith( error, DesktopOverdraft.message(violation))
    }
    // Split lines are emptied, so this path always saves a single transaction.
    commit(
        attachPaths, onSave, amountText, toAmountText, draft, debtDirectionManual, useSplit, splitLines, error, didSave,
        draft.value.copy(amount = amt, splitLines = emptyList()), closeAfter
    )
}

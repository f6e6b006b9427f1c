/*
 * Turns the transaction editor's state into ledger JSON edits, and shows the dialog that builds
 * that state. applyTo is the write path. Split-editor states go straight to SplitMutator. Other
 * states first have their date resolved against the journal, then are sent by mode and by the
 * transfer and split flags to LedgerMutator or SplitMutator. Attachment paths and pending
 * confirmation are applied to the resulting JSON afterwards. TxEditorDialog keeps the draft and
 * every picker and create-dialog flag as Compose state, passes them to TxEditorDialogContent, and
 * from those flags renders at most one main picker, one split-line picker and one create dialog.
 */
package com.alsafen.desktop.ui

import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.alsafen.desktop.ledger.DesktopAttachmentPaths
import com.alsafen.desktop.ledger.DesktopCategoryScope
import com.alsafen.desktop.ledger.DesktopJournalDate
import com.alsafen.desktop.ledger.LedgerMutator
import com.alsafen.desktop.ledger.LedgerSnapshot
import com.alsafen.desktop.ledger.SplitLine
import com.alsafen.desktop.ledger.SplitMutator
import com.alsafen.desktop.ledger.TransferRefs
import org.json.JSONObject

/** Applies the editor state to a backup JSON string and returns the updated JSON. */
fun TxEditorState.applyTo(backupJson: String): String {
    // A split-editor state skips date resolution, attachment handling and pending confirmation,
    // and returns straight from one of the two SplitMutator calls with dateMs exactly as picked.
    if (isSplitEditor) {
        // Both split paths need the account; without one, error() throws IllegalStateException
        // carrying the localized message.
        val from = account ?: error(DesktopStrings.chooseAccount())
        // With a group id the existing group is rewritten. Without one, the single transaction
        // named by editId is turned into a split group.
        val splitGroupId = splitGroupId
        return if (splitGroupId != null) {
            SplitMutator.updateSplitGroup(
                backupJson = backupJson,
                groupId = splitGroupId,
                account = from,
                payeeId = payeeId,
                payeeName = payee,
                dateMs = dateMs,
                groupNote = note,
                lines = splitLines,
            )
        } else {
            // convertTransactionToSplit returns a pair, and only its first element, the JSON
            // string, is kept.
            SplitMutator.convertTransactionToSplit(
                backupJson = backupJson,
                originalId = editId ?: error(DesktopStrings.t("Операция не найдена", "Transaction not found")),
                account = from,
                payeeId = payeeId,
                payeeName = payee,
                dateMs = dateMs,
                groupNote = note,
                lines = splitLines,
            ).first
        }
    }
    // The date is resolved against the incoming backup before any mutation, so the edited row and
    // its linked leg are still present and are skipped only through the exclude set.
    val json = withJournalDate(backupJson).applyResolved(backupJson)
    // "Record after editing": the edited pending row is then recorded as "Record now" does it.
    val useToday = pendingConfirmUseToday ?: return json
    // Confirmation needs a row id, so a new transaction (editId null) is returned unconfirmed even
    // when the flag is set. The JSON already holding the edit is passed in, so confirmation works
    // on the edited values.
    return LedgerMutator.confirmPendingFull(json, editId ?: return json, useToday)
}

// Resolves the picked date against the journal's existing transactions, ignoring the edited pair.
private fun TxEditorState.withJournalDate(backupJson: String): TxEditorState {
    // Without a transactions array there is nothing to resolve against, and the state comes back
    // with its picked date unchanged.
    val arr = JSONObject(backupJson).optJSONArray("transactions") ?: return this
    // Both legs of an edited transfer are excluded. For a new transaction both ids are null and
    // the set is empty.
    val exclude = setOfNotNull(editId, linkedId)
    val resolved = when {
        // Only an edit that knows its stored date uses resolveOnEdit with both stored and picked
        // values. New transactions, and edits without originalDateMs, resolve from the picked day
        // alone.
        mode == TxMode.EDIT && originalDateMs != null ->
            DesktopJournalDate.resolveOnEdit(
                txArr = arr,
                existing = originalDateMs!!,
                picked = dateMs,
                exclude = exclude,
            )
        else -> DesktopJournalDate.resolveForPickedDay(arr, dateMs, exclude)
    }
    // Returns a copy in which only dateMs differs, leaving the receiver untouched.
    return copy(dateMs = resolved)
}

/**
 * Payee and project ids and names travel together into both transfer writers, updateTransfer and
 * addTransfer.
 */
private fun TxEditorState.transferRefs() = TransferRefs(
    payeeId = payeeId,
    payeeName = payee,
    projectId = projectId,
    projectName = project,
)

private fun TxEditorState.applyResolved(backupJson: String): String {
    // Lazy, so the transfer branches never build a TxWrite they do not use. The pending-row
    // transfer branch calls toWrite() directly instead.
    val write by lazy { this.toWrite() }
    // Checked before the mode dispatch, so every branch, plain edits included, fails without a
    // source account.
    val from = account ?: error(DesktopStrings.chooseAccount())
    return when {
        isTransfer -> {
            val to = toAccount ?: error(
                DesktopStrings.t("Выберите счёт назначения", "Choose the target account")
            )
            // The target amount only matters when the currencies differ.
            val targetAmount =
                toAmount?.takeIf {
                    // The comparison ignores case, so usd and USD count as one currency and any
                    // typed target amount is dropped to null.
                    !from.currencyCode.equals(to.currencyCode, ignoreCase = true)
                }
            // An edited transfer with both legs present is updated in place through editId as the
            // leg id.
            if (mode == TxMode.EDIT && editId != null && editsTransfer && linkedId != null) {
                LedgerMutator.updateTransfer(
                    backupJson = backupJson,
                    legId = editId!!,
                    from = from,
                    to = to,
                    amount = amount,
                    note = note,
                    dateMs = dateMs,
                    targetAmount = targetAmount,
                    classificationId = classificationId,
                    classificationName = classification,
                    refs = transferRefs(),
                )
            } else if (mode == TxMode.EDIT && editId != null && editsTransfer && linkedId == null &&
                pendingConfirmUseToday != null
            ) {
                // A transfer row with no linked leg that is being recorded after editing is
                // rewritten as an ordinary transaction. It keeps editId, so confirmPendingFull in
                // applyTo still finds it.
                LedgerMutator.updateTransaction(backupJson, editId!!, toWrite())
            } else if (mode == TxMode.EDIT && editId != null) {
                // Any other edit that becomes a transfer deletes the old row and then adds a
                // transfer to the resulting JSON. The order matters: adding first would leave the
                // old row beside the new one.
                val removed = LedgerMutator.deleteTransaction(backupJson, editId!!)
                LedgerMutator.addTransfer(
                    backupJson = removed,
                    from = from,
                    to = to,
                    amount = amount,
                    note = note,
                    dateMs = dateMs,
                    targetAmount = targetAmount,
                    classificationId = classificationId,
                    classificationName = classification,
                    refs = transferRefs(),
                )
            } else {
                // A new transfer is added to the untouched backup.
                LedgerMutator.addTransfer(
                    backupJson = backupJson,
                    from = from,
                    to = to,
                    amount = amount,
                    note = note,
                    dateMs = dateMs,
                    targetAmount = targetAmount,
                    classificationId = classificationId,
                    classificationName = classification,
                    refs = transferRefs(),
                )
            }
        }
        // Splits are created only for new income or expense. An EDIT with isSplit falls through to
        // updateTransaction below with the single TxWrite.
        isSplit && (mode == TxMode.EXPENSE || mode == TxMode.INCOME) -> {
            // Header fields come from the lazy write, so they match what addExpense or addIncome
            // would store. Line amounts come from splitLines. No attachment path is set on this
            // path.
            SplitMutator.addSplit(
                backupJson = backupJson,
                account = from,
                type = write.type,
                payeeId = write.payeeId,
                payeeName = write.payeeName,
                classificationId = write.classificationId,
                classificationName = write.classificationName,
                dateMs = write.dateMs,
                groupNote = write.note,
                lines = splitLines,
                capitalLabel = write.capitalLabel,
                debtDirection = write.debtDirection,
            )
        }
        // addExpense and addIncome are wrapped so that withAttachmentPath can find the row they
        // just added.
        mode == TxMode.EXPENSE -> withAttachmentPath(LedgerMutator.addExpense(backupJson, write))
        mode == TxMode.INCOME -> withAttachmentPath(LedgerMutator.addIncome(backupJson, write))
        // An edit without editId throws the localized not-found message before anything is
        // written.
        mode == TxMode.EDIT -> withAttachmentPath(
            LedgerMutator.updateTransaction(
                backupJson,
                editId ?: error(DesktopStrings.t("Операция не найдена", "Transaction not found")),
                write,
            ),
        )
        else -> error("Unknown mode")
    }
}

/** TxWrite has no attachments: the edited row, or the row just appended, gets the editor's paths. */
private fun TxEditorState.withAttachmentPath(json: String): String {
    // A new row without attachments needs no second write. An edit always goes through, so a row
    // whose attachments were all removed still reaches setAttachmentPath with null.
    if (editId == null && attachmentPath == null) return json
    // For a new row the id is read from the last element of transactions, which relies on the add
    // call appending. optLong yields 0 when that row has no id, and getJSONArray throws when the
    // array is absent.
    val id = editId ?: JSONObject(json).getJSONArray("transactions").let { it.getJSONObject(it.length() - 1).optLong("id") }
    return LedgerMutator.setAttachmentPath(json, id, attachmentPath)
}

/**
 * Values built with remember(state) reset whenever a new state object arrives. The unkeyed ones
 * survive it: session files, saved flag, error, picker and create flags. backupJson together with
 * onApplyJson enables inline creation of payees, categories, projects and classifications.
 */
@Composable
fun TxEditorDialog(
    state: TxEditorState,
    snapshot: LedgerSnapshot,
    onDismiss: () -> Unit,
    onSave: (TxEditorState, Boolean) -> Unit,
    backupJson: String = "",
    onApplyJson: ((String, String) -> Unit)? = null,
    otherEntries: Map<String, ByteArray> = emptyMap(),
    onApplyEntries: ((Map<String, ByteArray>, String, String) -> Unit)? = null,
    availableAttachments: List<String> = emptyList(),
) {
    // Checked before any remember call. The split dialog receives the same callbacks and entries,
    // and nothing below runs for split states.
    if (state.isSplitEditor) {
        // Split transactions are edited in their own dialog.
        SplitEditorDialog(
            state,
            snapshot,
            backupJson,
            onApplyJson,
            onDismiss,
            onSave,
            otherEntries,
            onApplyEntries,
        )
        return
    }
    // The working copy. Picker and create handlers receive the MutableState itself so they can
    // write into it.
    val draftState = remember(state) { mutableStateOf(state) }
    var draft by draftState
    // Starts true only when editing an existing row that already has a debt direction. New rows
    // start false. The flag is handed to onCapitalPicked and the content.
    val debtDirectionManualState = remember(state) { mutableStateOf(state.editId != null && state.debtDirection != null) }
    var debtDirectionManual by debtDirectionManualState
    // Attachment paths parsed from the stored attachment path of the transaction.
    val attachmentPathsState = remember(state) {
        // The stored path is parsed into a list once per state object.
        mutableStateOf(DesktopAttachmentPaths.parse(state.attachmentPath))
    }
    // Files added in this dialog session.
    val sessionAddedState = remember { mutableStateOf<Set<String>>(emptySet()) }
    // Unkeyed, so files added stay recorded even if the caller passes a new state. dismissEditor
    // receives it on close.
    var sessionAdded by sessionAddedState
    // Whether the draft was saved in this dialog session.
    val savedState = remember { mutableStateOf(false) }
    // Read on every recomposition, unlike classLabel, which is remembered.
    val saveContinue = DesktopUiPrefs.saveAndContinue()
    val amountTextState = remember(state) {
        // An amount of zero or below shows an empty field; anything else gets two decimals with a
        // comma, so 12.5 becomes 12,50. String.format uses the default locale, and the replace
        // turns a point separator into a comma.
        mutableStateOf(if (state.amount > 0) String.format("%.2f", state.amount).replace('.', ',') else "")
    }
    var amountText by amountTextState
    // Unkeyed, so an error survives a state change. A non-blank value opens the error dialog
    // below.
    val errorState = remember { mutableStateOf("") }
    var error by errorState
    val pickerState = remember { mutableStateOf<PickerKind?>(null) }
    var picker by pickerState
    // Pairs a split line index with a picker kind; null closes the split-line picker.
    val splitPickerState = remember { mutableStateOf<Pair<Int, PickerKind>?>(null) }
    var splitPicker by splitPickerState
    val createKindState = remember { mutableStateOf<PickerKind?>(null) }
    var createKind by createKindState
    val createInitialState = remember { mutableStateOf("") }
    var createInitial by createInitialState
    // Line index handed, together with splitLinesState, to the category and project create
    // handlers.
    val createSplitIndexState = remember { mutableStateOf(-1) }
    var createSplitIndex by createSplitIndexState
    // Split mode starts on only when the state already has two or more lines, and starts off for
    // zero or one.
    val useSplitsState = remember(state) { mutableStateOf(state.splitLines.size >= 2) }
    val splitLinesState = remember(state) {
        mutableStateOf(
            state.splitLines.ifEmpty {
                // An empty split list is replaced by one zero-amount line, so the list always
                // starts non-empty.
                listOf(SplitLine(amount = 0.0))
            },
        )
    }
    var splitLines by splitLinesState
    // Index of the split line whose amount was auto-filled; -1 when none.
    val splitAutoIdxState = remember(state) { mutableStateOf(-1) }
    // Same format as amountText. A null or non-positive target gives an empty field.
    val toAmountTextState = remember(state) {
        mutableStateOf(
            state.toAmount?.takeIf { it > 0.0 }
                ?.let { String.format("%.2f", it).replace('.', ',') } ?: "",
        )
    }
    // When true the destination amount follows the source amount × rate.
    val autoCalcTargetState = remember(state) { mutableStateOf(state.toAmount == null) }
    // A stored target amount turns following off, so a previously typed target is not overwritten.
    var autoCalcTarget by autoCalcTargetState
    var toAmountText by toAmountTextState
    // Whether the from-account was chosen by hand; starts pinned for pinned editor states.
    val accountManuallySelectedState = remember(state) { mutableStateOf(state.accountPinned) }
    var accountManuallySelected by accountManuallySelectedState
    val accounts = snapshot.accounts
    // Remembered without a key, so a changed preference shows only after the dialog leaves
    // composition.
    val classLabel = remember { DesktopUiPrefs.classificationLabel() }
    // Inline creation needs both a backup to edit and a callback to send the result. Otherwise
    // every onCreateNew below is null.
    val canCreateRefs = backupJson.isNotBlank() && onApplyJson != null
    val txType = when (draft.mode) {
        TxMode.INCOME -> "INCOME"
        TxMode.EXPENSE -> "EXPENSE"
        TxMode.TRANSFER -> "TRANSFER"
        // Edits take the stored type in upper case, so edited rows match the same strings as new
        // ones.
        TxMode.EDIT -> draft.originalType.uppercase()
    }
    // Autofill applies only when creating income or expense.
    val canAutofill = draft.mode == TxMode.EXPENSE || draft.mode == TxMode.INCOME

    // Cross-currency transfer: detect when source/destination currencies differ
    // and derive the rate from both currencies' rates to the base.
    val fromCurrency = draft.account?.currencyCode.orEmpty()
    val toCurrency = draft.toAccount?.currencyCode.orEmpty()
    // Requires a chosen target account. With no source account fromCurrency is empty, and it
    // differs from any non-empty target code.
    val isCrossCurrency = txType == "TRANSFER" && draft.toAccount != null &&
        !fromCurrency.equals(toCurrency, ignoreCase = true)
    // rate: 1 unit of fromCurrency in toCurrency = rateToBase(from) / rateToBase(to).
    val fxRate = if (!isCrossCurrency) 1.0 else {
        val fromToBase = snapshot.rateToBase(fromCurrency)
        // A zero or negative target rate falls back to 1.0, which avoids dividing by zero. The
        // source rate is used as returned.
        val toToBase = snapshot.rateToBase(toCurrency).takeIf { it > 0 } ?: 1.0
        // Example: a source rate to base of 125 and a target rate of 100 give 1.25, so 40 in the
        // source currency becomes 50 in the target.
        fromToBase / toToBase
    }
    val fromSymbol = symbolOf(snapshot, fromCurrency)
    val toSymbol = symbolOf(snapshot, toCurrency)
    // Spaces are removed and a decimal comma becomes a point, so 1 234,50 parses as 1234.5.
    // Unparsable text counts as 0.0.
    val sourceAmount = amountText.replace(',', '.').replace(" ", "").toDoubleOrNull() ?: 0.0

    // Auto-fill the destination amount = source × derived rate while it follows.
    LaunchedEffect(autoCalcTarget, amountText, fxRate, isCrossCurrency) {
        // Reruns whenever the amount text, rate, cross-currency flag or follow flag changes.
        if (isCrossCurrency && autoCalcTarget) {
            val a = amountText.replace(',', '.').replace(" ", "").toDoubleOrNull()
            // An empty, unparsable or non-positive amount leaves the last target text in place.
            // With 40 and a rate of 1.25 the field becomes 50,00.
            if (a != null && a > 0) {
                toAmountText = String.format("%.2f", a * fxRate).replace('.', ',')
            }
        }
    }

    // New, edited-transfer and other edit titles, checked in that order, so a non-edit mode never
    // shows an edit title.
    val title = when {
        draft.mode != TxMode.EDIT -> DesktopStrings.t("Новая операция", "New transaction")
        draft.editsTransfer -> DesktopStrings.t("Редактировать перевод", "Edit transfer")
        else -> DesktopStrings.t("Редактирование", "Edit transaction")
    }
    val accountLabel = DesktopStrings.t("Счёт списания", "From account")
    val toAccountLabel = DesktopStrings.t("Счёт зачисления", "To account")
    val capitalLabels = DesktopStrings.capitalLabels()
    // Capital codes, index-aligned with `capitalLabels` above.
    val capitalKinds = listOf("OWN", "EXTERNAL", "DEBT")
    val classificationLabel = classLabel
    // Transfers get no categories. For other types the list is scoped to the type and rebuilt only
    // when the categories or the type change.
    val currentCats = remember(snapshot.categories, txType) {
        if (txType == "TRANSFER") emptyList() else DesktopCategoryScope.forType(snapshot.categories, txType)
    }
    // Payees are name-sorted for the picker.
    val sortedPayees = remember(snapshot.payees) { DisplaySort.sortedByName(snapshot.payees) { payeeLabel(it) } }

    // The backdrop dismiss and the content's onClose make the same dismissEditor call with the
    // saved flag and session files.
    Dialog(onDismissRequest = { dismissEditor(onApplyEntries, otherEntries, backupJson, onDismiss, savedState, sessionAddedState) }) {
        GlassCard(Modifier.widthIn(min = 440.dp, max = 580.dp).heightIn(max = 720.dp)) {
            // State is passed as MutableState objects, so the content writes straight into the
            // values this function reads. A null onApplyEntries becomes a no-op lambda.
            TxEditorDialogContent(
                txType, draftState, accountLabel, toAccountLabel, isCrossCurrency, sourceAmount, fromSymbol,
                fxRate, toSymbol, sortedPayees, canCreateRefs, snapshot, canAutofill, accountManuallySelectedState,
                accounts, amountTextState, currentCats, toAmountTextState, autoCalcTargetState, otherEntries,
                attachmentPathsState, onApplyEntries ?: { _, _, _ -> }, backupJson, splitLinesState, splitAutoIdxState,
                title, pickerState, debtDirectionManualState, useSplitsState, createInitialState, createSplitIndexState,
                createKindState, classLabel, sessionAddedState, splitPickerState, errorState, saveContinue, savedState,
                onSave,
                onClose = { dismissEditor(onApplyEntries, otherEntries, backupJson, onDismiss, savedState, sessionAddedState) },
            )
        }
    }

    // Drawn after the main dialog so it appears over it. Both dismiss paths reset the text to
    // empty, which hides it.
    if (error.isNotBlank()) {
        Dialog(onDismissRequest = { error = "" }) {
            GlassCard(Modifier.widthIn(min = 320.dp, max = 440.dp)) {
                Text(error)
                GlassDialogFooter(onDismiss = { error = "" })
            }
        }
    }

    when (picker) {
        PickerKind.ACCOUNT -> {
            val pickerAccounts = accounts
            // The title reads as the from-account label for transfers and as the import account
            // label otherwise.
            GlassAccountPickerDialog(
                title = if (txType == "TRANSFER") accountLabel else DesktopStrings.importAccount(),
                accounts = pickerAccounts,
                onDismiss = { picker = null },
                onSelect = { account -> onAccountSelected(draftState, accountManuallySelectedState, account) },
                selectedId = draft.account?.id,
            )
        }
        PickerKind.TO_ACCOUNT -> {
            // The current source account is left out, so a transfer cannot target its own source.
            GlassAccountPickerDialog(
                title = toAccountLabel,
                accounts = accounts.filter { it.id != draft.account?.id },
                onDismiss = { picker = null },
                onSelect = { account -> onToAccountSelected(draftState, account) },
                selectedId = draft.toAccount?.id,
            )
        }
        PickerKind.PAYEE -> {
            // Offered only when canCreateRefs; creating a payee goes through onCreatePayee, which
            // updates the create flags.
            GlassListPickerDialog(
                title = DesktopStrings.payee(),
                items = sortedPayees.map { it.name },
                onDismiss = { picker = null },
                onSelect = { index -> onPayeePicked(sortedPayees, draftState, canAutofill, snapshot, txType, accounts, accountManuallySelectedState, amountTextState, pickerState, index) },
                allowClear = true,
                clearLabel = DesktopStrings.noPayee(),
                searchLabel = DesktopStrings.searchPayee(),
                onCreateNew = if (canCreateRefs) {
                    { name -> onCreatePayee(pickerState, createInitialState, createSplitIndexState, createKindState, name) }
                } else null,
            )
        }
        PickerKind.CATEGORY -> {
            // Clearing removes both the id and the displayed name from the draft.
            GlassTreePickerDialog(
                title = DesktopStrings.category(),
                items = currentCats.map { TreePickerItem(it.id, it.name, it.parentId, it.type) },
                onDismiss = { picker = null },
                onSelect = { item -> onCategoryPicked(snapshot, draftState, canAutofill, txType, accounts, accountManuallySelectedState, item) },
                allowClear = true,
                clearLabel = DesktopStrings.noCategory(),
                searchLabel = DesktopStrings.searchCategory(),
                onClear = { draft = draft.copy(categoryId = null, category = "") },
                selectedId = draft.categoryId,
                onCreateNew = if (canCreateRefs) {
                    { name -> onCreateCategory(pickerState, createInitialState, createSplitIndexState, createKindState, name) }
                } else null,
            )
        }
        PickerKind.PROJECT -> {
            GlassTreePickerDialog(
                title = DesktopStrings.project(),
                items = snapshot.projects.map { TreePickerItem(it.id, it.name, it.parentProjectId) },
                onDismiss = { picker = null },
                onSelect = { item -> onProjectPicked(snapshot, draftState, item) },
                allowClear = true,
                clearLabel = DesktopStrings.noProject(),
                searchLabel = DesktopStrings.searchProject(),
                onClear = { draft = draft.copy(projectId = null, project = "") },
                selectedId = draft.projectId,
                onCreateNew = if (canCreateRefs) {
                    { name -> onCreateProject(pickerState, createInitialState, createSplitIndexState, createKindState, name) }
                } else null,
            )
        }
        PickerKind.CLASSIFICATION -> {
            GlassTreePickerDialog(
                title = classificationLabel,
                items = snapshot.classifications.map { TreePickerItem(it.id, it.name, it.parentId) },
                onDismiss = { picker = null },
                onSelect = { item -> onClassificationPicked(snapshot, draftState, item) },
                allowClear = true,
                clearLabel = DesktopStrings.t("Без классификации", "No classification"),
                searchLabel = DesktopStrings.t("Поиск", "Search") + ": " + classificationLabel,
                onClear = { draft = draft.copy(classificationId = null, classification = "") },
                selectedId = draft.classificationId,
                onCreateNew = if (canCreateRefs) {
                    { name -> onCreateClassification(pickerState, createInitialState, createSplitIndexState, createKindState, name) }
                } else null,
            )
        }
        PickerKind.CAPITAL -> {
            // allowClear is false, so a capital mark can be changed but not removed here.
            GlassListPickerDialog(
                title = DesktopStrings.capitalMark(),
                items = capitalLabels,
                onDismiss = { picker = null },
                onSelect = { index -> onCapitalPicked(capitalKinds, txType, draftState, debtDirectionManualState, pickerState, index) },
                allowClear = false,
                selectedIndex = capitalKinds.indexOf(draft.capitalLabel.uppercase()).takeIf { it >= 0 },
            )
        }
        // Kinds with no case here draw nothing.
        null -> Unit
        else -> Unit
    }

    // Split line pickers (class / project / category)
    splitPicker?.let { (idx, kind) ->
        when (kind) {
            PickerKind.CLASSIFICATION -> {
                // Null when idx is past the end of the list, which leaves the selection to the
                // draft's value.
                val current = splitLines.getOrNull(idx)
                // The selection falls back to the draft's classification when the line has none of
                // its own. Unlike project and category, there is no create option here.
                GlassTreePickerDialog(
                    title = classificationLabel,
                    items = snapshot.classifications.map { TreePickerItem(it.id, it.name, it.parentId) },
                    onDismiss = { splitPicker = null },
                    onSelect = { item -> onSplitClassificationPicked(idx, snapshot, splitLinesState, item) },
                    allowClear = true,
                    clearLabel = DesktopStrings.t("Без классификации", "No classification"),
                    searchLabel = DesktopStrings.t("Поиск", "Search") + ": " + classificationLabel,
                    onClear = { onSplitClassificationCleared(idx, splitLinesState) },
                    selectedId = if (current?.hasClassification == true) current.classificationId else draft.classificationId,
                    onCreateNew = null,
                )
            }
            PickerKind.PROJECT -> {
                // Creation passes the split line index and the split picker state to
                // createProjectNamed, so the new project can be tied to that line.
                GlassTreePickerDialog(
                    title = DesktopStrings.project(),
                    items = snapshot.projects.map { TreePickerItem(it.id, it.name, it.parentProjectId) },
                    onDismiss = { splitPicker = null },
                    onSelect = { item -> pickProjectForSplit(idx, snapshot, splitLinesState, item) },
                    allowClear = true,
                    clearLabel = DesktopStrings.noProject(),
                    searchLabel = DesktopStrings.searchProject(),
                    onClear = { clearSplitProject(idx, splitLinesState) },
                    selectedId = splitLines.getOrNull(idx)?.projectId,
                    onCreateNew = if (canCreateRefs) {
                        { name -> createProjectNamed(idx, splitPickerState, createInitialState, createSplitIndexState, createKindState, name) }
                    } else null,
                )
            }
            else -> {
                // CATEGORY -- currentCats already filtered by DesktopCategoryScope.forType
                GlassTreePickerDialog(
                    title = DesktopStrings.category(),
                    items = currentCats.map { TreePickerItem(it.id, it.name, it.parentId) },
                    onDismiss = { splitPicker = null },
                    onSelect = { item -> pickCategoryForSplit(idx, snapshot, splitLinesState, item) },
                    allowClear = true,
                    clearLabel = DesktopStrings.noCategory(),
                    searchLabel = DesktopStrings.searchCategory(),
                    onClear = { clearSplitCategory(idx, splitLinesState) },
                    selectedId = splitLines.getOrNull(idx)?.categoryId,
                    onCreateNew = if (canCreateRefs) {
                        { name -> createCategoryNamed(idx, splitPickerState, createInitialState, createSplitIndexState, createKindState, name) }
                    } else null,
                )
            }
        }
    }

    // Each create dialog sets createKind back to null on dismiss. Confirm handlers get backupJson
    // and onApplyJson to write the new item.
    when (createKind) {
        PickerKind.PAYEE -> {
            AddPayeeDialog(
                initialName = createInitial,
                onDismiss = { createKind = null },
                onConfirm = { name ->
                    payeeCreated(backupJson, onApplyJson, canAutofill, snapshot, txType, accounts, draftState, accountManuallySelectedState, amountTextState, createKindState, name)
                },
            )
        }
        PickerKind.CATEGORY -> {
            AddCategoryDialog(
                initialName = createInitial,
                initialType = if (txType == "INCOME") "INCOME" else "EXPENSE",
                allCategories = snapshot.categories,
                onDismiss = { createKind = null },
                onConfirm = { name, type, parentId ->
                    categoryCreated(backupJson, onApplyJson, snapshot, createSplitIndexState, splitLinesState, draftState, canAutofill, txType, accounts, accountManuallySelectedState, createKindState, name, type, parentId)
                },
                onCreatePair = { name, type, parentId ->
                    categoryMirrored(backupJson, onApplyJson, snapshot, createSplitIndexState, splitLinesState, draftState, canAutofill, txType, accounts, accountManuallySelectedState, createKindState, name, type, parentId)
                },
            )
        }
        PickerKind.PROJECT -> {
            AddProjectDialog(
                initialName = createInitial,
                allProjects = snapshot.projects,
                onDismiss = { createKind = null },
                onConfirm = { name, parentId ->
                    projectCreated(backupJson, onApplyJson, snapshot, createSplitIndexState, splitLinesState, draftState, createKindState, name, parentId)
                },
            )
        }
        PickerKind.CLASSIFICATION -> {
            // The classification handler gets no split index or split lines, only the draft.
            AddClassificationDialog(
                initialName = createInitial,
                fieldLabel = classLabel,
                allItems = snapshot.classifications,
                onDismiss = { createKind = null },
                onConfirm = { name, parentId ->
                    classificationCreated(backupJson, onApplyJson, snapshot, draftState, createKindState, name, parentId)
                },
            )
        }
        else -> Unit
    }
}

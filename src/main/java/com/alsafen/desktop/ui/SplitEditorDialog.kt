/*
 * Edits a split transaction in a modal dialog. The top-level composable holds every piece of
 * editor state as a MutableState and hands those same objects to SplitEditorBody, so the form, the
 * footer and the overlay dialogs all read and write shared values. A non-null pick opens a picker
 * for the draft or for one line. A non-null createPick opens a dialog that adds a payee, category
 * or project to backupJson through RefsMutator and passes the new JSON to onApplyJson. Every close
 * without saving goes through dismissEditor.
 */
package com.alsafen.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Text
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.alsafen.desktop.ledger.DesktopCategory
import com.alsafen.desktop.ledger.DesktopCategoryScope
import com.alsafen.desktop.ledger.DesktopPayee
import com.alsafen.desktop.ledger.DesktopPathUtils
import com.alsafen.desktop.ledger.DesktopSplitRemainder
import com.alsafen.desktop.ledger.LedgerSnapshot
import com.alsafen.desktop.ledger.RefsMutator
import com.alsafen.desktop.ledger.SplitLine

@Composable
fun SplitEditorDialog(
    state: TxEditorState,
    snapshot: LedgerSnapshot,
    backupJson: String,
    onApplyJson: ((String, String) -> Unit)?,
    onDismiss: () -> Unit,
    onSave: (TxEditorState, Boolean) -> Unit,
    otherEntries: Map<String, ByteArray>? = emptyMap(),
    onApplyEntries: ((Map<String, ByteArray>, String, String) -> Unit)? = null,
) {
    // These states are keyed on state, so passing a different TxEditorState resets the draft,
    // lines, amount texts, total and receiver index. The session, save, picker and error states
    // below are not keyed and survive that change.
    val draftState = remember(state) { mutableStateOf(state) }
    var draft by draftState
    val linesState = remember(state) { mutableStateOf(state.splitLines) }
    var lines by linesState
    // amounts as display strings with a decimal comma, e.g. "21,08"
    val amountTextsState = remember(state) {
        // Lines with a zero or negative amount start as an empty field rather than "0,00".
        mutableStateOf(state.splitLines.map { if (it.amount > 0) "%.2f".format(it.amount).replace('.', ',') else "" })
    }
    var amountTexts by amountTextsState
    val totalTextState = remember(state) {
        // The initial total is the sum of the line amounts, e.g. 10.5 and 4.25 give "14,75". A sum
        // of zero or less leaves the field empty.
        val init = state.splitLines.sumOf { it.amount }
        mutableStateOf(if (init > 0) "%.2f".format(init).replace('.', ',') else "")
    }
    var totalText by totalTextState
    // index of the line currently used as auto-fill receiver
    val autoIdxState = remember(state) { mutableStateOf(-1) }
    var autoIdx by autoIdxState
    // entry keys added in this session; dropped again if dismissed without saving
    val sessionAddedState = remember { mutableStateOf(emptySet<String>()) }
    var sessionAdded by sessionAddedState
    // Read by dismissEditor: once true, closing the dialog no longer reverts the entries added in
    // this session.
    val didSaveState = remember { mutableStateOf(false) }
    var didSave by didSaveState
    // Holds the picker kind and the index of the line it edits. Payee picks use -1 because they
    // change the draft, not a line.
    val pickState = remember { mutableStateOf<Pair<SplitPick, Int>?>(null) }
    var pick by pickState
    val createPickState = remember { mutableStateOf<Pair<SplitPick, Int>?>(null) }
    var createPick by createPickState
    val createInitialState = remember { mutableStateOf("") }
    var createInitial by createInitialState
    val errorTextState = remember { mutableStateOf("") }
    var errorText by errorTextState

    // Creating payees, categories or projects needs both a non-blank backup document to mutate and
    // a callback to apply it. Otherwise every onCreateNew below is null.
    val canCreateRefs = backupJson.isNotBlank() && onApplyJson != null
    val classLabel = remember { DesktopUiPrefs.classificationLabel() }
    // Any type other than INCOME, in any letter case, is treated as EXPENSE. This choice scopes
    // the category list and sets the initial type offered when a new category is created.
    val txType = if (draft.originalType.uppercase() == "INCOME") "INCOME" else "EXPENSE"
    val cats = remember(snapshot.categories, txType) {
        DesktopCategoryScope.forType(snapshot.categories, txType)
    }
    val sortedPayees = remember(snapshot.payees) {
        DisplaySort.sortedByName(snapshot.payees) { it.name }
    }

    // sum of the entered amounts
    val filledTotal = amountTexts.sumOf { parseAmount(it) }
    val accountCurrencyCode = draft.account?.currencyCode.orEmpty()
    val accountCurrency = snapshot.currencies.firstOrNull { it.currencyCode.equals(accountCurrencyCode, ignoreCase = true) }
    // Falls back to the currency code when the currency has no symbol or a blank one. With no
    // account selected, both the code and the symbol are empty.
    val accountCurrencySymbol = accountCurrency?.symbol?.ifBlank { null } ?: accountCurrencyCode

    // A dismiss request from outside the card goes through the same dismissEditor path as Cancel,
    // so entries added in this session are reverted here too.
    Dialog(onDismissRequest = {
        dismissEditor(onApplyEntries, otherEntries, backupJson, onDismiss, didSave, sessionAdded)
    }) {
        GlassCard(
            modifier = Modifier.widthIn(min = 440.dp, max = 580.dp).heightIn(max = 720.dp),
        ) {
            SplitEditorBody(
                onApplyEntries = onApplyEntries, otherEntries = otherEntries ?: emptyMap(), backupJson = backupJson,
                onDismiss = onDismiss, draft = draftState, sortedPayees = sortedPayees,
                canCreateRefs = canCreateRefs, totalText = totalTextState,
                amountTexts = amountTextsState, autoIdx = autoIdxState, accountCurrencySymbol = accountCurrencySymbol,
                filledTotal = filledTotal, lines = linesState, pick = pickState,
                createInitial = createInitialState, createPick = createPickState,
                snapshot = snapshot, cats = cats, classLabel = classLabel,
                sessionAdded = sessionAddedState, didSave = didSaveState, state = state,
                txType = txType, onSave = onSave, errorText = errorTextState,
            )
        }
    }

    // Drawn after the main dialog so it sits on top. Blanking the text both closes the dialog and
    // stops it from being composed.
    if (errorText.isNotBlank()) {
        Dialog(onDismissRequest = { errorText = "" }) {
            GlassCard(modifier = Modifier.widthIn(min = 320.dp, max = 440.dp)) {
                Text(errorText)
                GlassDialogFooter(onDismiss = { errorText = "" })
            }
        }
    }

    // pickers for the draft and its lines
    when (pick?.first) {
        SplitPick.ACCOUNT -> {
            GlassAccountPickerDialog(
                title = DesktopStrings.account(),
                accounts = snapshot.activeAccounts,
                onDismiss = { pick = null },
                onSelect = { account ->
                    draft = draft.copy(account = account)
                    pick = null
                },
                selectedId = draft.account?.id,
            )
        }
        SplitPick.PAYEE -> {
            GlassListPickerDialog(
                title = DesktopStrings.payee(),
                items = sortedPayees.map { it.name },
                onDismiss = { pick = null },
                onSelect = { idx ->
                    draft = if (idx < 0) draft.copy(payeeId = null, payee = "")
                    else sortedPayees[idx].let { draft.copy(payeeId = it.id, payee = it.name) }
                    pick = null
                },
                allowClear = true,
                onCreateNew = if (canCreateRefs) { filter ->
                    pick = null
                    createInitial = filter
                    createPick = SplitPick.PAYEE to -1
                } else null,
            )
        }
        SplitPick.CATEGORY -> {
            // The non-null assertion holds because this branch runs only when pick has a first
            // value. The second value picks the line that the callbacks change.
            val idx = pick!!.second
            GlassTreePickerDialog(
                title = DesktopStrings.category(),
                items = cats.map { TreePickerItem(it.id, it.name, it.parentId) },
                onDismiss = { pick = null },
                onSelect = { item ->
                    updateLine(linesState, idx) { ln ->
                        ln.copy(categoryId = item.id, categoryName = DesktopPathUtils.categoryPath(item.id, snapshot.categories))
                    }
                },
                allowClear = true,
                selectedId = lines.getOrNull(idx)?.categoryId,
                onClear = { updateLine(linesState, idx) { it.copy(categoryId = null, categoryName = "") } },
                onCreateNew = if (canCreateRefs) { filter ->
                    pick = null
                    createInitial = filter
                    createPick = SplitPick.CATEGORY to idx
                } else null,
            )
        }
        SplitPick.PROJECT -> {
            val idx = pick!!.second
            GlassTreePickerDialog(
                title = DesktopStrings.project(),
                items = snapshot.projects.map { TreePickerItem(it.id, it.name, it.parentProjectId) },
                onDismiss = { pick = null },
                onSelect = { item ->
                    updateLine(linesState, idx) { ln ->
                        ln.copy(projectId = item.id, projectName = DesktopPathUtils.projectPath(item.id, snapshot.projects))
                    }
                },
                allowClear = true,
                selectedId = lines.getOrNull(idx)?.projectId,
                onClear = { updateLine(linesState, idx) { it.copy(projectId = null, projectName = "") } },
                onCreateNew = if (canCreateRefs) { filter ->
                    pick = null
                    createInitial = filter
                    createPick = SplitPick.PROJECT to idx
                } else null,
            )
        }
        SplitPick.CLASSIFICATION -> {
            val idx = pick!!.second
            val line = lines.getOrNull(idx)
            GlassTreePickerDialog(
                title = classLabel,
                items = snapshot.classifications.map { TreePickerItem(it.id, it.name, it.parentId) },
                onDismiss = { pick = null },
                onSelect = { item ->
                    updateLine(linesState, idx) { ln ->
                        ln.copy(
                            classificationId = item.id,
                            classificationName = DesktopPathUtils.classificationPath(item.id, snapshot.classifications),
                            hasClassification = true,
                        )
                    }
                },
                allowClear = true,
                selectedId = if (line?.hasClassification == true) line.classificationId else draft.classificationId,
                onClear = {
                    updateLine(linesState, idx) {
                        // Clearing still sets hasClassification to true. The line then reports its
                        // own null id instead of falling back to the draft's classification when
                        // the picker is shown again.
                        it.copy(classificationId = null, classificationName = "", hasClassification = true)
                    }
                },
                onCreateNew = null,
            )
        }
        null -> Unit
    }

    // dialogs for creating a payee, category or project
    when (createPick?.first) {
        SplitPick.PAYEE -> {
            AddPayeeDialog(
                initialName = createInitial,
                onDismiss = { createPick = null },
                onConfirm = { name ->
                    runCatching { RefsMutator.ensurePayee(backupJson, name) }.onSuccess { (j, id) ->
                        onApplyJson?.invoke(j, "${DesktopStrings.payee()} «$name»")
                        draft = draft.copy(payeeId = id, payee = name)
                    }
                    createPick = null
                },
            )
        }
        SplitPick.CATEGORY -> {
            val idx = createPick!!.second
            AddCategoryDialog(
                initialName = createInitial,
                initialType = txType,
                allCategories = snapshot.categories,
                onDismiss = { createPick = null },
                onConfirm = { name, mode, parentId ->
                    runCatching { RefsMutator.ensureCategory(backupJson, name, mode, parentId) }
                        .onSuccess { (j, id) ->
                            onApplyJson?.invoke(j, "${DesktopStrings.category()} «$name»")
                            // The lambda holds the snapshot from the composition that built it. If
                            // the returned id is not found there, the path is built from the
                            // parent's path, e.g. parent "Food" and name "Snacks" give "Food :
                            // Snacks", or is just the name when there is no usable parent path.
                            val path = DesktopPathUtils.categoryPath(id, snapshot.categories)
                                .ifBlank { parentId?.let { DesktopPathUtils.categoryPath(it, snapshot.categories) }?.takeIf { it.isNotBlank() }?.let { "$it : $name" } ?: name }
                            updateLine(linesState, idx) { it.copy(categoryId = id, categoryName = path) }
                        }
                    createPick = null
                },
                onCreatePair = { name, mode, parentId ->
                    runCatching {
                        // The category and its mirror are created in one runCatching block, so a
                        // failure in either step applies nothing. Only the JSON holding both
                        // changes is passed to onApplyJson.
                        val (j, id) = RefsMutator.ensureCategory(backupJson, name, mode, parentId)
                        val j2 = RefsMutator.mirrorCategory(j, id)
                        j2 to id
                    }.onSuccess { (j, id) ->
                        onApplyJson?.invoke(j, "${DesktopStrings.category()} «$name» ${DesktopStrings.mirrorSuffix()}")
                        val path = DesktopPathUtils.categoryPath(id, snapshot.categories)
                            .ifBlank { parentId?.let { DesktopPathUtils.categoryPath(it, snapshot.categories) }?.takeIf { it.isNotBlank() }?.let { "$it : $name" } ?: name }
                        updateLine(linesState, idx) { it.copy(categoryId = id, categoryName = path) }
                    }
                    createPick = null
                },
            )
        }
        SplitPick.PROJECT -> {
            val idx = createPick!!.second
            AddProjectDialog(
                initialName = createInitial,
                allProjects = snapshot.projects,
                onDismiss = { createPick = null },
                onConfirm = { name, parentId ->
                    runCatching { RefsMutator.ensureProject(backupJson, name, parentId) }
                        .onSuccess { (j, id) ->
                            onApplyJson?.invoke(j, "${DesktopStrings.project()} «$name»")
                            val path = DesktopPathUtils.projectPath(id, snapshot.projects)
                                .ifBlank { parentId?.let { DesktopPathUtils.projectPath(it, snapshot.projects) }?.takeIf { it.isNotBlank() }?.let { "$it : $name" } ?: name }
                            updateLine(linesState, idx) { it.copy(projectId = id, projectName = path) }
                        }
                    createPick = null
                },
            )
        }
        else -> Unit
    }
}

/**
 * Accepts a decimal comma and plain spaces, e.g. "1 234,50" gives 1234.5. Anything that still
 * fails to parse gives 0.0.
 */
private fun parseAmount(t: String): Double = t.replace(',', '.').replace(" ", "").toDoubleOrNull() ?: 0.0

private fun updateLine(lines: MutableState<List<SplitLine>>, idx: Int, f: (SplitLine) -> SplitLine) {
    // Always assigns a fresh list so Compose sees a new value. An index outside the list leaves
    // the contents unchanged but still writes a copy.
    lines.value = lines.value.toMutableList().also { if (idx in it.indices) it[idx] = f(it[idx]) }
}

internal fun autofillRemainder(
    totalText: MutableState<String>,
    amountTexts: MutableState<List<String>>,
    autoIdx: MutableState<Int>,
) {
    val total = DesktopSplitRemainder.parse(totalText.value)
    // Blank fields become null, which lets rebalance tell an empty line apart from a typed amount.
    val amounts = amountTexts.value.map { s -> if (s.isBlank()) null else DesktopSplitRemainder.parse(s) }
    // A null result means there is nothing to rebalance, so neither the texts nor the receiver
    // index change.
    val res = DesktopSplitRemainder.rebalance(total, amounts, autoIdx.value) ?: return
    val (newAuto, remainder) = res
    // A null remainder clears the receiver's field. Otherwise it is formatted the same way as the
    // initial amounts, e.g. 3.5 becomes "3,50".
    val newText = remainder?.let { "%.2f".format(it).replace('.', ',') } ?: ""
    // Writes only when the receiver exists and its text would change, which avoids needless state
    // writes and recompositions.
    if (newAuto in amountTexts.value.indices && amountTexts.value[newAuto] != newText) {
        amountTexts.value = amountTexts.value.toMutableList().also { it[newAuto] = newText }
    }
    // The receiver index is stored even when the text was not rewritten.
    autoIdx.value = newAuto
}

private fun dismissEditor(
    onApplyEntries: ((Map<String, ByteArray>, String, String) -> Unit)?,
    otherEntries: Map<String, ByteArray>?,
    backupJson: String,
    onDismiss: () -> Unit,
    didSave: Boolean,
    sessionAdded: Set<String>,
) {
    // Reverts only for an unsaved session that actually added entries and has a callback to apply
    // them. It keeps every other entry, passes backupJson unchanged and gives an empty label.
    if (!didSave && sessionAdded.isNotEmpty() && onApplyEntries != null) {
        val reverted = (otherEntries ?: emptyMap()).filterKeys { it !in sessionAdded }
        onApplyEntries(reverted, backupJson, "")
    }
    // Called on every path, whether or not anything was reverted.
    onDismiss()
}

/** The split editor's scrolling form and, below it, the footer with Cancel and Save. */
@Composable
private fun SplitEditorBody(
    onApplyEntries: ((Map<String, ByteArray>, String, String) -> Unit)?,
    otherEntries: Map<String, ByteArray>,
    backupJson: String,
    onDismiss: () -> Unit,
    draft: MutableState<TxEditorState>,
    sortedPayees: List<DesktopPayee>,
    canCreateRefs: Boolean,
    totalText: MutableState<String>,
    amountTexts: MutableState<List<String>>,
    autoIdx: MutableState<Int>,
    accountCurrencySymbol: String,
    filledTotal: Double,
    lines: MutableState<List<SplitLine>>,
    pick: MutableState<Pair<SplitPick, Int>?>,
    createInitial: MutableState<String>,
    createPick: MutableState<Pair<SplitPick, Int>?>,
    snapshot: LedgerSnapshot,
    cats: List<DesktopCategory>,
    classLabel: String,
    sessionAdded: MutableState<Set<String>>,
    didSave: MutableState<Boolean>,
    state: TxEditorState,
    txType: String,
    onSave: (TxEditorState, Boolean) -> Unit,
    errorText: MutableState<String>,
) {
    Column {
        // A weight without fill lets the form shrink to its content but never push the footer out
        // of the card's 720 dp height limit.
        ScrollableColumnWithBar(Modifier.weight(1f, fill = false), Arrangement.spacedBy(10.dp)) {
            SplitEditorDialogContent(
                draft, sortedPayees, canCreateRefs, totalText, amountTexts, autoIdx, accountCurrencySymbol,
                filledTotal, lines, pick, createInitial, createPick, snapshot, cats, classLabel, otherEntries,
                onApplyEntries, backupJson, sessionAdded,
            )
        }
        // Built on each composition from the same shared states, so Save sees the latest draft,
        // lines and amount texts, and can set errorText and didSave.
        val save = SplitEditorSaveAction(
            draft, lines, amountTexts, totalText, accountCurrencySymbol, state, snapshot, txType, onSave, errorText, didSave,
        )
        // The didSave and sessionAdded values are read when the click happens, not when this
        // footer was composed.
        GlassDialogFooter(
            onDismiss = { dismissEditor(onApplyEntries, otherEntries, backupJson, onDismiss, didSave.value, sessionAdded.value) },
        ) { with(save) { Content() } }
    }
}

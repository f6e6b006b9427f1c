/*
 * Renders the body of the split-transaction editor inside a caller's Column. Every value it edits
 * lives in MutableState holders owned by the caller: the draft transaction, the total text, the
 * list of SplitLine parts, and a parallel list of per-part amount texts. Edits replace these
 * values with copies rather than changing them in place. Picker and create requests are not
 * handled here; they are posted to pickState or createPickState as a (SplitPick, index) pair for
 * the caller to act on, with -1 meaning a transaction-level field. autoIdxState holds the index of
 * the part whose amount autofillRemainder manages, or -1 when there is none, and each amount edit
 * keeps the total and that part consistent.
 */
package com.alsafen.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alsafen.desktop.ledger.DesktopAttachmentPaths
import com.alsafen.desktop.ledger.DesktopCategory
import com.alsafen.desktop.ledger.DesktopPathUtils
import com.alsafen.desktop.ledger.DesktopPayee
import com.alsafen.desktop.ledger.DesktopSplitRemainder
import com.alsafen.desktop.ledger.LedgerSnapshot
import com.alsafen.desktop.ledger.SplitLine
import com.alsafen.desktop.ledger.TxCardFormat
import com.alsafen.desktop.theme.textMuted

/**
 * linesState and amountTextsState are read as parallel lists, where index i of each describes the
 * same part, so every add or remove below updates both in the same order.
 */
@Composable
internal fun ColumnScope.SplitEditorDialogContent(
    draftState: MutableState<TxEditorState>,
    sortedPayees: List<DesktopPayee>,
    canCreateRefs: Boolean,
    totalTextState: MutableState<String>,
    amountTextsState: MutableState<List<String>>,
    autoIdxState: MutableState<Int>,
    symbol: String,
    total: Double,
    linesState: MutableState<List<SplitLine>>,
    pickState: MutableState<Pair<SplitPick, Int>?>,
    createInitialState: MutableState<String>,
    createPickState: MutableState<Pair<SplitPick, Int>?>,
    snapshot: LedgerSnapshot,
    categories: List<DesktopCategory>,
    classLabel: String,
    otherEntries: Map<String, ByteArray>,
    onApplyEntries: ((Map<String, ByteArray>, String, String) -> Unit)?,
    currentBackupJson: String,
    sessionAttachmentAddsState: MutableState<Set<String>>,
) {
    // The same content serves both turning a plain transaction into a split and editing an
    // existing split; only the title depends on draftState.convertToSplit.
    Text(
        if (draftState.value.convertToSplit) {
            DesktopStrings.t("Разделить на сплит", "Split into parts")
        } else {
            DesktopStrings.t("Редактировать сплит", "Edit split")
        },
        style = MaterialTheme.typography.titleLarge,
    )
    DateField(draftState.value.dateMs, { draftState.value = draftState.value.copy(dateMs = it) })
    // The account cannot be typed in; a click only posts an ACCOUNT pick request with index -1,
    // because the account belongs to the whole transaction.
    ReadOnlyPickerField(
        label = DesktopStrings.account(),
        value = draftState.value.account?.let { "${it.name} (${it.currencyCode})" }.orEmpty(),
        onClick = { pickState.value = SplitPick.ACCOUNT to -1 },
    )
    // Passing null as onCreate, when canCreateRefs is false, gives the field no create action.
    // When creation is allowed, the typed name goes into createInitialState before the request is
    // posted, so the caller finds the name already set.
    EntityChooserField(
        label = DesktopStrings.payee(),
        selectedId = draftState.value.payeeId,
        selectedName = draftState.value.payee,
        items = sortedPayees.map { it.id to it.name },
        onSelected = { id, name -> draftState.value = draftState.value.copy(payeeId = id, payee = name) },
        onOpenPicker = { pickState.value = SplitPick.PAYEE to -1 },
        onCreate = if (canCreateRefs) { name ->
            createInitialState.value = name
            createPickState.value = SplitPick.PAYEE to -1
        } else {
            null
        },
    )
    StableOutlinedTextField(draftState.value.note, { draftState.value = draftState.value.copy(note = it) }, Modifier.fillMaxWidth(), DesktopStrings.note())
    // The new total text is stored first, so autofillRemainder reads the updated total when it
    // recomputes the managed part.
    AmountField(
        totalTextState.value, {
            totalTextState.value = it
            autofillRemainder(totalTextState, amountTextsState, autoIdxState)
        },
        DesktopStrings.t("Общая сумма ($symbol)", "Total amount ($symbol)"),
    )
    Text(DesktopStrings.t("Части сплита:", "Split parts:"), color = textMuted, fontSize = 14.sp)
    // Each part is keyed by its position, so composable state follows the index rather than the
    // SplitLine itself.
    linesState.value.forEachIndexed { idx, line ->
        key(idx) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                EntityChooserField(
                    label = DesktopStrings.category(),
                    selectedId = line.categoryId,
                    selectedName = DesktopPathUtils.resolveCategory(line.categoryId, line.categoryName, snapshot.categories),
                    items = categories.map { it.id to DesktopPathUtils.categoryPath(it.id, snapshot.categories) },
                    onSelected = { id, name ->
                        linesState.value = linesState.value.toMutableList().apply {
                            // A fresh list is assigned so the MutableState registers a change and
                            // recomposes; mutating the current list in place would not notify it.
                            this[idx] = this[idx].copy(categoryId = id, categoryName = name)
                        }
                    },
                    onOpenPicker = { pickState.value = SplitPick.CATEGORY to idx },
                    onCreate = if (canCreateRefs) { name ->
                        createInitialState.value = name
                        createPickState.value = SplitPick.CATEGORY to idx
                    } else {
                        null
                    },
                )
                // Project choices come from all snapshot.projects, while category choices come
                // from the categories parameter; both resolve display names as paths through the
                // snapshot.
                EntityChooserField(
                    label = DesktopStrings.project(),
                    selectedId = line.projectId,
                    selectedName = DesktopPathUtils.resolveProject(line.projectId, line.projectName, snapshot.projects),
                    items = snapshot.projects.map { it.id to DesktopPathUtils.projectPath(it.id, snapshot.projects) },
                    onSelected = { id, name ->
                        linesState.value = linesState.value.toMutableList().apply {
                            this[idx] = this[idx].copy(projectId = id, projectName = name)
                        }
                    },
                    onOpenPicker = { pickState.value = SplitPick.PROJECT to idx },
                    onCreate = if (canCreateRefs) { name ->
                        createInitialState.value = name
                        createPickState.value = SplitPick.PROJECT to idx
                    } else {
                        null
                    },
                )
                // A line without its own classification falls back to the transaction's one.
                val lineClassId = if (line.hasClassification) line.classificationId else draftState.value.classificationId
                val lineClassName = if (line.hasClassification) line.classificationName else draftState.value.classification
                EntityChooserField(
                    label = classLabel,
                    selectedId = lineClassId,
                    selectedName = DesktopPathUtils.resolveClassification(lineClassId, lineClassName, snapshot.classifications),
                    items = snapshot.classifications.map { it.id to DesktopPathUtils.classificationPath(it.id, snapshot.classifications) },
                    onSelected = { id, name ->
                        linesState.value = linesState.value.toMutableList().apply {
                            // Picking a value sets hasClassification, so from then on this part
                            // keeps its own classification and stops following the transaction's.
                            this[idx] = this[idx].copy(classificationId = id, classificationName = name, hasClassification = true)
                        }
                    },
                    onOpenPicker = { pickState.value = SplitPick.CLASSIFICATION to idx },
                    onCreate = null,
                )
                // getOrElse yields an empty field if amountTextsState is shorter than linesState.
                AmountField(
                    value = amountTextsState.value.getOrElse(idx) { "" },
                    onValueChange = {
                        amountTextsState.value = amountTextsState.value.toMutableList().apply { this[idx] = it }
                        if (idx == autoIdxState.value) autoIdxState.value = -1
                        val manual = amountTextsState.value
                            .filterIndexed { i, _ -> i != autoIdxState.value }
                            .sumOf { DesktopSplitRemainder.parse(it) ?: 0.0 }
                        // Raise the total when the manually entered parts exceed it.
                        if (manual > (DesktopSplitRemainder.parse(totalTextState.value) ?: 0.0) + 0.004) {
                            // "%.2f" follows the default locale, and replacing '.' with ',' makes
                            // the written total use a decimal comma.
                            totalTextState.value = String.format("%.2f", manual).replace('.', ',')
                        }
                        autofillRemainder(totalTextState, amountTextsState, autoIdxState)
                    },
                )
                StableOutlinedTextField(
                    line.note,
                    { v -> linesState.value = linesState.value.toMutableList().apply { this[idx] = this[idx].copy(note = v) } },
                    Modifier.fillMaxWidth(),
                    DesktopStrings.note(),
                )
                // onPathsChange passes the part's old paths (from the captured line) and the new
                // paths to dropSessionAttachments before it stores the new paths on the part.
                TransactionAttachmentsSection(
                    attachmentPaths = line.attachmentPaths,
                    entries = otherEntries,
                    onPathsChange = { newPaths ->
                        dropSessionAttachments(line.attachmentPaths, newPaths, sessionAttachmentAddsState, otherEntries, currentBackupJson, onApplyEntries)
                        linesState.value = linesState.value.toMutableList().apply {
                            this[idx] = this[idx].copy(attachmentPaths = newPaths)
                        }
                    },
                    onEntriesChange = { updatedEntries -> onApplyEntries?.invoke(updatedEntries, currentBackupJson, "") },
                    onSessionAdded = { path -> sessionAttachmentAddsState.value = sessionAttachmentAddsState.value + path },
                )
                // The remove button appears only when more than one part exists, so this button
                // can never empty the list.
                if (linesState.value.size > 1) {
                    TextButton(
                        onClick = {
                            linesState.value = linesState.value.filterIndexed { i, _ -> i != idx }
                            amountTextsState.value = amountTextsState.value.filterIndexed { i, _ -> i != idx }
                            autoIdxState.value = when {
                                // Removing the auto-managed part clears the index. Removing an
                                // earlier part shifts the index down by one, so an auto index of 3
                                // becomes 2 after part 1 is removed.
                                autoIdxState.value == idx -> -1
                                autoIdxState.value > idx -> autoIdxState.value - 1
                                else -> autoIdxState.value
                            }
                            autofillRemainder(totalTextState, amountTextsState, autoIdxState)
                        },
                        content = { Text(DesktopStrings.t("Удалить часть", "Remove part")) },
                    )
                }
                Spacer(Modifier.height(8.dp))
            }
        }
    }
    // The parts total shown is the total parameter from the caller, not a sum computed here, while
    // the unallocated figure below is worked out from the current texts.
    Text(
        DesktopStrings.t("Сумма частей: $symbol ${TxCardFormat.formatAmount(total)}", "Parts total: $symbol ${TxCardFormat.formatAmount(total)}"),
        color = MaterialTheme.colorScheme.primary,
        fontSize = 16.sp,
        fontWeight = FontWeight.Bold,
    )
    // A blank or unparsable total, or part amount, reaches DesktopSplitRemainder as null or 0.0;
    // the warning appears only when the unallocated result is positive.
    val totalParsed = DesktopSplitRemainder.parse(totalTextState.value)
    val allocated = amountTextsState.value.map { DesktopSplitRemainder.parse(it) ?: 0.0 }
    val unallocated = DesktopSplitRemainder.unallocated(totalParsed, allocated)
    if (unallocated > 0.0) {
        Text(
            "${DesktopStrings.t("Не распределено", "Not allocated")}: $symbol ${TxCardFormat.formatAmount(unallocated)}",
            color = MaterialTheme.colorScheme.error,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
        )
    }
    // A new part starts at 0.0 with an empty amount text, which keeps the two lists the same
    // length. It copies the first part's own classification if that part has one, otherwise the
    // transaction's, and always marks it as its own. autofillRemainder then runs against the
    // longer list.
    TextButton(
        onClick = {
            val template = linesState.value.firstOrNull()
            linesState.value = linesState.value + SplitLine(
                0.0,
                classificationId = if (template?.hasClassification == true) template.classificationId else draftState.value.classificationId,
                classificationName = if (template?.hasClassification == true) template.classificationName else draftState.value.classification,
                hasClassification = true,
            )
            amountTextsState.value = amountTextsState.value + ""
            autofillRemainder(totalTextState, amountTextsState, autoIdxState)
        },
        content = { Text(DesktopStrings.t("Добавить часть", "Add part")) },
    )
}

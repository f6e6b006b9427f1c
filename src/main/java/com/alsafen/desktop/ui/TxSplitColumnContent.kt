/*
 * Renders the editors for the lines of a transaction split. It reads and writes its state only
 * through the MutableState holders passed in, and every edit replaces the whole list with a copy
 * rather than changing it in place. splitAutoIdx marks the line whose amount rebalanceSplit treats
 * as the remainder, and -1 means there is none. Picker and create-new requests are only recorded
 * in splitPicker and the create* states for a caller to act on. Removing files can also prune the
 * attachment entries map through onApplyEntries.
 */
package com.alsafen.desktop.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.alsafen.desktop.ledger.DesktopAttachmentPaths
import com.alsafen.desktop.ledger.DesktopSplitRemainder
import com.alsafen.desktop.ledger.SplitLine
import java.util.Locale

// Editors for each split line (category, project, classification, amount, tag, files),
// a remove button per line and a button that appends a new line.
@Composable
private fun ColumnScope.SplitColumnContent(
    splitLines: MutableState<List<SplitLine>>,
    splitAutoIdx: MutableState<Int>,
    splitPicker: MutableState<Pair<Int, PickerKind>?>,
    txCategories: List<TxRefLite>,
    txProjects: List<TxRefLite>,
    txClassifications: List<String>,
    existingTags: List<String>,
    amountText: MutableState<String>,
    backupJson: String,
    idPrefix: String,
    entries: Map<String, Any?>,
    onApplyEntries: ((Map<String, Any?>, String, String) -> Unit)?,
    sessionAdded: MutableState<Set<String>>,
    createInitial: MutableState<String>,
    createSplitIndex: MutableState<Int>,
    createKind: MutableState<PickerKind>,
) {
    // Each callback captures the index i and the line from this composition, and writes a fresh
    // list with row i replaced so the state change is observed.
    splitLines.value.forEachIndexed { i, line ->
        ComboBoxField(label = "Category", value = line.categoryName,
            options = txCategories.map { it.name },
            onSelect = { id, name -> splitLines.value = splitLines.value.toMutableList().also { row -> row[i] = row[i].copy(categoryId = id, categoryName = name) } },
            onRequestMenu = { splitPicker.value = i to PickerKind.CATEGORY },
            onCreateNew = { typed ->
                createInitial.value = typed
                createSplitIndex.value = i
                createKind.value = PickerKind.CATEGORY
            },
            modifier = Modifier)
        // Unlike a category pick, choosing a project also sets isManual on the line.
        ComboBoxField(label = "Project", value = line.projectName,
            options = txProjects.map { it.name },
            onSelect = { id, name -> splitLines.value = splitLines.value.toMutableList().also { row -> row[i] = row[i].copy(projectId = id, projectName = name, isManual = true) } },
            onRequestMenu = { splitPicker.value = i to PickerKind.PROJECT },
            onCreateNew = { typed ->
                createInitial.value = typed
                createSplitIndex.value = i
                createKind.value = PickerKind.PROJECT
            },
            modifier = Modifier)
        // Classification takes no selection callback here. Opening it only records the line index
        // and the CLASSIFICATION kind in splitPicker.
        DropdownField(label = "Classification", value = line.classification,
            options = txClassifications,
            onRequestMenu = { splitPicker.value = i to PickerKind.CLASSIFICATION },
            modifier = Modifier)
        // Input is normalised before parsing, so "1 234,5" becomes 1234.5, and unparseable text
        // becomes 0.0. Typing into the auto line makes it manual by setting splitAutoIdx to -1.
        // The 0.004 tolerance keeps rounding from changing the total: with a total of 100.00, a
        // manual sum of 100.003 leaves it alone, while 120 rewrites it as "120.00".
        DesktopAmountDeltaRow(
            label = null,
            text = line.amount.toString(),
            onTextChange = { t ->
                val v = t.replace(',', '.').replace(" ", "").toDoubleOrNull() ?: 0.0
                splitLines.value = splitLines.value.toMutableList().also { row -> row[i] = row[i].copy(amount = v) }
                if (i == splitAutoIdx.value) splitAutoIdx.value = -1
                // Grow the total when the manual lines exceed it, then recompute the remainder line.
                val manual = splitLines.value.filterIndexed { idx, _ -> idx != splitAutoIdx.value }.sumOf { it.amount }
                val parsedAmt = DesktopSplitRemainder.parse(amountText.value)
                if (manual > (parsedAmt ?: 0.0) + 0.004) amountText.value = "%.2f".format(Locale.ROOT, manual)
                splitLines.value = rebalanceSplit(splitAutoIdx, amountText.value, splitLines.value)
            },
            modifier = Modifier,
            labelFlex = 0f)
        Spacer(Modifier)
        Text("Tags", style = MaterialTheme.typography.bodySmall)
        // Tag edits change only this line's tag and do not rebalance amounts.
        DesktopTagTokenField(
            value = line.tag,
            suggestions = existingTags,
            onValueChange = { t ->
                splitLines.value = splitLines.value.toMutableList().also { row -> row[i] = row[i].copy(tag = t) }
            },
            modifier = Modifier,
        )
        Spacer(Modifier)
        Text("Files", style = MaterialTheme.typography.bodySmall)
        // The per-line idPrefix keeps element ids distinct between lines. removed is computed
        // against the attachment list captured at composition.
        DesktopAttachmentsRow(
            attachments = line.attachmentPaths,
            onAttachmentsChange = { next ->
                val removed = line.attachmentPaths.filter { it !in next }
                splitLines.value = splitLines.value.toMutableList().also { row -> row[i] = row[i].copy(attachmentPaths = next) }
                // Drop stored entries of removed files unless another transaction still references them.
                if (onApplyEntries != null && removed.isNotEmpty()) {
                    // This next shadows the callback parameter and holds the entries map, keyed by
                    // path, as it is pruned.
                    var next = entries
                    for (path in removed) {
                        val wasJustAdded = path in sessionAdded.value
                        // The path leaves sessionAdded whether or not its entry is dropped.
                        sessionAdded.value = sessionAdded.value - path
                        // Files added in this session skip the backup lookup and are always
                        // dropped. excludeTxId is null, so every transaction in backupJson counts
                        // as a reference.
                        val referencedElsewhere = !wasJustAdded && DesktopAttachmentPaths.isReferenced(backupJson = backupJson, path = path, excludeTxId = null)
                        if (!referencedElsewhere) next = next - path
                    }
                    // The map only shrinks, so an unchanged size means nothing was dropped and no
                    // update is sent.
                    if (next.size != entries.size) onApplyEntries(next, backupJson, "")
                }
            },
            onEntriesChange = { onApplyEntries?.invoke(it, backupJson, "") },
            onFileAdded = { path -> sessionAdded.value = sessionAdded.value + path },
            modifier = Modifier,
            idPrefix = "$idPrefix-split$i-",
        )
        Spacer(Modifier)
        TextButton(
            onClick = {
                val filtered = splitLines.value.filterIndexed { idx, _ -> idx != i }
                splitLines.value = filtered
                splitAutoIdx.value = if (splitAutoIdx.value == i) -1 else if (splitAutoIdx.value > i) splitAutoIdx.value - 1 else splitAutoIdx.value
                splitLines.value = rebalanceSplit(splitAutoIdx, amountText.value, splitLines.value)
            },
            enabled = splitLines.value.size > 1,
        ) { Text("Remove") }
    }
    // The new line starts at 0.0 and goes through rebalanceSplit with the current total text, like
    // the other structural edits.
    TextButton(
        onClick = { splitLines.value = rebalanceSplit(splitAutoIdx, amountText.value, splitLines.value + SplitLine(amount = 0.0)) },
    ) { Text("+ Split") }
}

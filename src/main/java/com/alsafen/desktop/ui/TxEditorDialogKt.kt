package com.alsafen.desktop.ui

import androidx.compose.runtime.MutableState
import com.alsafen.desktop.ledger.DesktopSplitRemainder
import com.alsafen.desktop.ledger.LedgerSnapshot
import com.alsafen.desktop.ledger.SplitLine
import com.alsafen.desktop.ledger.TxWrite

/**
 * Reading value runs the initializer on first access.
 */
private fun readResolvedWrite(w: Lazy<TxWrite>) = w.value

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

private fun dismissEditor(
    onApplyEntries: ((Map<String, ByteArray>, String?, String) -> Unit)?,
    otherEntries: Map<String, ByteArray>,
    backupJson: String?,
    onDismiss: () -> Unit,
    didSave: MutableState<Boolean>,
    sessionAdded: MutableState<Set<String>>,
) {
    // On a plain dismiss without a save, hand back the entries without the
    // attachments added during this session.
    if (!readDidSave(didSave) && readSessionAdded(sessionAdded).isNotEmpty() && onApplyEntries != null) {
        // Only keys added this session are dropped. The backup JSON is passed back as it was, with
        // an empty string as the third argument.
        onApplyEntries(
            otherEntries.filterKeys { it !in readSessionAdded(sessionAdded) },
            backupJson, "",
        )
    }
    // Runs in every case, whether or not entries were handed back.
    onDismiss()
}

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

/**
 * Returns the lines untouched when rebalance yields null; otherwise only the line at the chosen
 * auto index is changed.
 */
private fun rebalanceSplit(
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
    // The auto index is stored even when the lines come back unchanged below.
    writeSplitAutoIdx(splitAutoIdx, rebalanced.first)
    // A null remainder puts 0.0 on the auto line.
    val autoAmt = rebalanced.second ?: 0.0
    // The same list instance comes back when the auto index is out of range or its amount already
    // matches, so no copy is made for a no-op.
    return if (rebalanced.first in lines.indices && lines[rebalanced.first].amount != autoAmt) {
        lines.toMutableList().also { l ->
            l[rebalanced.first] = l[rebalanced.first].copy(amount = autoAmt)
        }
    } else {
        lines
    }
}

private fun updateSplitLine(
    splitLines: MutableState<List<SplitLine>>,
    idx: Int,
    f: (SplitLine) -> SplitLine,
) {
    // An index outside the list changes no line, but a fresh copy of the list is still written.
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
 * Codes match case-insensitively, so "eur" finds an "EUR" entry. A missing currency or a blank
 * symbol falls back to the code itself, as given.
 */
private fun symbolOf(snapshot: LedgerSnapshot, code: String): String =
    snapshot.currencies.find { it.currencyCode.equals(code, ignoreCase = true) }
        ?.symbol?.takeIf { it.isNotBlank() } ?: code

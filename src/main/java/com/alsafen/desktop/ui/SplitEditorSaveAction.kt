/*
 * Renders the Save button of a split-transaction editor, whose click checks the draft and then
 * hands it to onSave. The checks run in a fixed order: an account is chosen, at least two positive
 * parts exist, the whole total is allocated, and DesktopOverdraft.forSplit reports no violation.
 * The first failing check writes its message into the shared error state and stops the click.
 * Parts without a classification take the draft's classification before the checks. didSave
 * becomes true only after onSave returns without throwing.
 */
package com.alsafen.desktop.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.alsafen.desktop.ledger.DesktopOverdraft
import com.alsafen.desktop.ledger.DesktopSplitRemainder
import com.alsafen.desktop.ledger.LedgerSnapshot
import com.alsafen.desktop.ledger.SplitLine
import com.alsafen.desktop.ledger.TxCardFormat

internal class SplitEditorSaveAction(
    private val draft: MutableState<TxEditorState>,
    private val lines: MutableState<List<SplitLine>>,
    private val amountTexts: MutableState<List<String>>,
    private val totalText: MutableState<String>,
    private val symbol: String,
    private val state: TxEditorState,
    private val snapshot: LedgerSnapshot,
    private val txType: String,
    private val onSave: (TxEditorState, Boolean) -> Unit,
    private val error: MutableState<String>,
    private val didSave: MutableState<Boolean>,
) {
    @Composable
    fun RowScope.Content() {
        // Text that fails to parse counts as zero, so the button is enabled only once at least one
        // amount is positive.
        val enabled = amountTexts.value.any { (DesktopSplitRemainder.parse(it) ?: 0.0) > 0 }
        // Every click re-reads the state holders, so edits made after composition are what gets
        // validated and saved.
        Button(
            onClick = {
                val acc = draft.value.account
                if (acc == null) {
                    error.value = DesktopStrings.chooseAccount()
                    return@Button
                }
                val parts = lines.value
                    .mapIndexed { i, line -> line.copy(amount = (DesktopSplitRemainder.parse(amountTexts.value.getOrElse(i) { "" }) ?: 0.0)) }
                    .filter { it.amount > 0.0 }
                    .map { l ->
                        if (l.hasClassification) l
                        else l.copy(
                            classificationId = draft.value.classificationId,
                            classificationName = draft.value.classification,
                            hasClassification = true,
                        )
                    }
                if (parts.size < 2) {
                    // Lines are counted after non-positive amounts are dropped, so amounts of 100,
                    // 0 and a blank field leave one part and stop here.
                    error.value = DesktopStrings.t("Добавьте минимум две части", "Add at least two parts")
                    return@Button
                }
                val d = DesktopSplitRemainder.parse(totalText.value)
                val splitLeft = DesktopSplitRemainder.unallocated(d, parts.map { it.amount })
                if (splitLeft > 0.0) {
                    // splitLeft comes from the parsed total and the part amounts. Only a positive
                    // remainder is rejected, so a total of 100 split as 60 and 30 reports 10 here.
                    error.value = DesktopStrings.t(
                        "Распределите всю сумму по частям. Не распределено: $symbol ${TxCardFormat.formatAmount(splitLeft)}",
                        "Allocate the whole amount to parts. Not allocated: $symbol ${TxCardFormat.formatAmount(splitLeft)}",
                    )
                    return@Button
                }
                val existingIds = state.splitLines.mapNotNull { it.existingId }.toSet()
                val excludeIds = existingIds.ifEmpty { setOfNotNull(state.editId) }
                val violation = DesktopOverdraft.forSplit(
                    snapshot,
                    acc.id,
                    parts.map { it.amount },
                    txType,
                    draft.value.dateMs,
                    excludeIds,
                )
                if (violation != null) {
                    // The overdraft check received the ids of the existing split lines as
                    // excludeIds, falling back to the edited transaction's id when none exist.
                    error.value = DesktopOverdraft.message(violation, true)
                    return@Button
                }
                runCatching { onSave(draft.value.copy(splitLines = parts), true); didSave.value = true }
                    .onFailure {
                        // onSave receives true as its second argument. If it throws, didSave is
                        // never set, and a null or blank exception message falls back to the
                        // generic save error.
                        error.value = it.message?.takeIf(String::isNotBlank)
                            ?: DesktopStrings.t("Ошибка сохранения", "Save error")
                    }
            },
            enabled = enabled,
        ) { Text(DesktopStrings.t("Сохранить", "Save")) }
    }
}

/*
 * Renders the period navigation row: a back step, a tappable label that opens the period picker,
 * and a forward step. Both step buttons call shiftPeriod with the current range and the shared
 * period states, differing only in the direction argument. The label only sets
 * showPeriodPickerState.
 */
package com.alsafen.desktop.ui

import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.alsafen.desktop.ledger.DateRange
import com.alsafen.desktop.ledger.ReportPeriod

/** Prev / period picker / next buttons. */
internal class ReportsTabPeriodButtons(
    private val range: DateRange,
    private val customRangeState: MutableState<DateRange>,
    private val periodState: MutableState<ReportPeriod>,
    private val customUseTodayState: MutableState<Boolean>,
    private val kindState: MutableState<ReportKind>,
    private val showPeriodPickerState: MutableState<Boolean>,
    private val periodLabelText: String,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Keyed on range so each click shifts from the range currently shown rather than the one
        // from an earlier composition.
        val onPrevPeriod = remember(range) { { shiftPeriod(range, customRangeState, periodState, customUseTodayState, kindState, -1) } }
        OutlinedButton(onClick = onPrevPeriod) { Text("<") }
        val onOpenPeriodPicker = remember { { showPeriodPickerState.value = true } }
        // this is the TextButton's RowScope, passed on to the label composable.
        TextButton(onClick = onOpenPeriodPicker) { ReportsTabPeriodLabel(periodLabelText)(this) }
        val onNextPeriod = remember(range) { { shiftPeriod(range, customRangeState, periodState, customUseTodayState, kindState, 1) } }
        OutlinedButton(onClick = onNextPeriod) { Text(">") }
    }
}

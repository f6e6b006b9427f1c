/*
 * Renders the Apply button for a custom report period dialog, reading the dialog's shared from, to
 * and today-flag states only at click time and handing one range to onConfirm.
 */
package com.alsafen.desktop.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.alsafen.desktop.ledger.DesktopReportPeriods
import com.alsafen.desktop.ledger.ReportPeriod
import com.alsafen.desktop.theme.accentGreen

// Footer confirm button of the custom report period dialog. The end falls back to
// the end of today when useToday is set, and the range is ordered before confirming.
@Composable
internal fun RowScope.CustomReportPeriodFooterAction(
    useToday: MutableState<Boolean>,
    toMs: MutableState<Long>,
    fromMs: MutableState<Long>,
    onConfirm: (Long, Long, Boolean) -> Unit,
) {
    // Keyed on the three states and the callback, so the click lambda is rebuilt only when one of
    // them changes, while values are still read fresh on each click.
    val onConfirmClick = remember(useToday, toMs, fromMs, onConfirm) {
        {
            val endMs = if (useToday.value) {
                DesktopReportPeriods.range(ReportPeriod.TODAY).toMs
            } else {
                toMs.value
            }
            // A reversed pick swaps: from 500 and end 200 sends (200, 500, flag).
            val startMs = minOf(fromMs.value, endMs)
            onConfirm(
                startMs,
                maxOf(fromMs.value, endMs),
                useToday.value,
            )
        }
    }

    Button(
        onClick = onConfirmClick,
        colors = ButtonDefaults.buttonColors(
            containerColor = accentGreen,
        ),
    ) {
        Text(DesktopStrings.t("Применить", "Apply"))
    }
}

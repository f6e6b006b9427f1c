/*
 * Groups per-period usage rows under the chosen period type, date and label.
 */
package com.alsafen.desktop.ledger

import java.time.LocalDate

data class DesktopBudgetUsageState(
    val periodType: DesktopBudgetPeriod,
    val selectedDate: LocalDate,
    val periodLabel: String,
    val rows: List<DesktopBudgetUsageRow>
)

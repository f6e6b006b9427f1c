/*
 * Holds one plan-versus-fact view: period type, chosen date, label and its rows.
 */
package com.alsafen.desktop.ledger

import java.time.LocalDate

data class DesktopPlanFactState(
    val periodType: DesktopBudgetPeriod,
    val selectedDate: LocalDate,
    val periodLabel: String,
    val rows: List<DesktopPlanFactRow>
)

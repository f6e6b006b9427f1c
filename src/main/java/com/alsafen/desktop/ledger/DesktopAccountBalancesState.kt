/*
 * Result of compute: the date, its localized label, sorted groups and overall capital.
 */
package com.alsafen.desktop.ledger

import java.time.LocalDate

data class DesktopAccountBalancesState(
    val date: LocalDate,
    val dateLabel: String,
    val groups: List<DesktopAccountBalanceGroup>,
    val totalCapital: Double
)

package com.alsafen.desktop.ledger

/** The detailed analytics table: one column per report period, rows in display order. */
data class DesktopExpenseTable(val columns: List<ReportPeriodColumn>, val rows: List<DesktopTableRow>)

/*
 * Lists the budget period lengths: week, month or year.
 */
package com.alsafen.desktop.ledger

enum class DesktopBudgetPeriod { WEEK, MONTH, YEAR }

/*
 * Eleven plain constants; declaration order sets each one's ordinal and its place in values().
 */
package com.alsafen.desktop.ui

/** The available report kinds. */
enum class ReportKind {
    INCOME_EXPENSE, BY_PAYEE, BY_CATEGORY, BY_PROJECT, BY_CLASSIFICATION,
    BALANCES, TRANSACTIONS, BUDGETS,
    PLAN_FACT, CAPITAL,
    FORECAST,
}

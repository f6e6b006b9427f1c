/*
 * Bundles an account's settings (name, currency, type, balances, flags, credit limit, color and
 * interest terms) into one immutable value; the last four fields have defaults, so callers may
 * omit them.
 */
package com.alsafen.desktop.ui

data class AccountEditorResult(
    val id: Long?,
    val name: String,
    val currencyCode: String,
    val type: String,
    val openingBalance: Double,
    val isArchived: Boolean,
    val isFavorite: Boolean,
    val allowOverdraft: Boolean,
    val excludeFromTotalBalance: Boolean,
    val creditLimit: Double,
    val color: Int,
    val creditInterestRateAnnual: Double,
    val savingsInterestRateAnnual: Double = 0.0,
    val savingsInterestDayOfMonth: Int = 1,
    val savingsInterestMethod: String = "ON_ACCRUAL_DAY",
    val bankPushAliases: String? = null,
)

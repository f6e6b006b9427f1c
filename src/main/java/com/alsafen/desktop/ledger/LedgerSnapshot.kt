package com.alsafen.desktop.ledger

data class LedgerSnapshot(
    val accounts: List<DesktopAccount>,
    val transactions: List<DesktopTransaction>,
    val baseCurrencyCode: String,
    val dateFormat: DesktopDateFormat = DesktopDateFormat.DMY,
    val categories: List<DesktopCategory> = emptyList(),
    val payees: List<DesktopPayee> = emptyList(),
    val projects: List<DesktopProject> = emptyList(),
    val classifications: List<DesktopClassification> = emptyList(),
    val budgets: List<DesktopBudget> = emptyList(),
    val budgetLimitHistory: List<DesktopBudgetLimitHistory> = emptyList(),
    val goals: List<DesktopGoal> = emptyList(),
    val scheduled: List<DesktopScheduled> = emptyList(),
    val quickTemplates: List<DesktopQuickTemplate> = emptyList(),
    val books: List<DesktopBookInfo> = emptyList(),
    val currencies: List<DesktopCurrency> = emptyList(),
    val savedReports: List<DesktopSavedReport> = emptyList(),
    val reportSettings: Map<String, DesktopReportSettings> = emptyMap(),
    val fieldFillRules: List<DesktopFieldFillRule> = emptyList(),
    val bankProfiles: List<DesktopBankProfileRef> = emptyList(),
    val parseTemplates: List<DesktopParseTemplate> = emptyList(),
    val bankImportPushEnabled: Boolean = false,
    val bankImportSmsEnabled: Boolean = false,
) {
    /**
     * Filtered again on every access, so callers in loops should keep the result.
     */
    val activeAccounts: List<DesktopAccount> get() = accounts.filter { !it.isArchived }

    /** Exchange rate (this currency → base). 1.0 for base, blank or unknown currencies. */
    fun rateToBase(currencyCode: String): Double {
        if (currencyCode.isBlank() || currencyCode.equals(baseCurrencyCode, true)) return 1.0
        // Codes match ignoring case. If a code is listed twice, the first entry's rate wins.
        val c = currencies.firstOrNull { it.currencyCode.equals(currencyCode, true) }
        return c?.exchangeRateToBase ?: 1.0
    }

    /**
     * Stored base-currency amount of the transaction, falling back to its raw
     * amount when no positive base amount is stored.
     */
    fun amountInBase(tx: DesktopTransaction): Double =
        if (tx.amountInBaseCurrency > 0) tx.amountInBaseCurrency else tx.amount

    /**
     * Base amount recomputed at the current rate for the tx's own account
     * currency, or the tx's currency when the account is not found. For
     * base-currency accounts this equals [tx].amount.
     */
    fun liveAmountInBase(tx: DesktopTransaction): Double {
        // Searches all accounts, not activeAccounts, so transactions of archived accounts still
        // convert at their own account's currency.
        val acct = accounts.firstOrNull { it.id == tx.accountId }
        val ccy = acct?.currencyCode ?: tx.currencyCode
        // For example, an amount of 200 at a rate of 0.9 gives 180. The stored
        // amountInBaseCurrency is ignored here.
        return tx.amount * rateToBase(ccy)
    }
}

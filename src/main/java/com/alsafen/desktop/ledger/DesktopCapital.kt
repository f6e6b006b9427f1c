/*
 * Computes capital figures from a ledger snapshot: balances per currency, totals converted to the
 * base currency, a split of capital into own funds, external money, receivables and payables, and
 * the month's budget progress. balancesByCurrency is the core, and totalBalance,
 * totalInBaseCurrency and breakdown all build on its result. Conversion uses each currency's
 * exchange rate stored in the snapshot. The month figures read the system clock in the default
 * zone, so they change with the call time. The object holds no state, and each call recomputes
 * from the snapshot.
 */
package com.alsafen.desktop.ledger

import java.time.LocalDate
import java.time.ZoneId

object DesktopCapital {
    fun symbolFor(code: String, snapshot: LedgerSnapshot): String =
        DesktopCurrencyCatalog.display(
            code,
            snapshot.currencies.firstOrNull { it.currencyCode.equals(code, true) }?.symbol,
        )

    fun displayBalance(acc: DesktopAccount): Double = displayBalance(acc, acc.balance)

    // Credit accounts show the remaining available credit rather than the raw net balance.
    fun displayBalance(acc: DesktopAccount, net: Double): Double =
        if (acc.type.equals("CREDIT", true)) acc.creditLimit + net else net

    /**
     * Archived and excluded accounts are skipped, and credit accounts add their available credit.
     * For example, USD accounts of 100 and a CREDIT with limit 500 and net -200 sum to 100 + 300 =
     * 400.
     */
    fun balancesByCurrency(snapshot: LedgerSnapshot): List<CurrencyBalance> {
        val totals = linkedMapOf<String, Double>()
        snapshot.accounts
            .filter { !it.excludeFromTotalBalance && !it.isArchived }
            .forEach { account ->
                val display = displayBalance(account)
                totals[account.currencyCode] = (totals[account.currencyCode] ?: 0.0) + display
            }
        // Sorting by the boolean puts the base currency first (true sorts above false), and the
        // stable sort keeps the remaining currencies in first-seen order.
        return totals.map { (code, total) ->
            CurrencyBalance(
                code,
                symbolFor(code, snapshot),
                total,
                total * rateToBase(code, snapshot),
            )
        }.sortedByDescending { it.currencyCode.equals(snapshot.baseCurrencyCode, true) }
    }

    /**
     * This is the base currency's unconverted sum, or 0.0 when no counted account holds the base
     * currency.
     */
    fun totalBalance(snapshot: LedgerSnapshot): Double =
        balancesByCurrency(snapshot)
            .firstOrNull { it.currencyCode.equals(snapshot.baseCurrencyCode, true) }
            ?.total ?: 0.0

    fun totalInBaseCurrency(snapshot: LedgerSnapshot): Double =
        balancesByCurrency(snapshot).sumOf { it.totalInBase }

    fun breakdown(snapshot: LedgerSnapshot): CapitalBreakdown {
        // Own capital is the converted cash total minus the net external money tracked in
        // transactions.
        val totalCash = totalInBaseCurrency(snapshot)
        var external = 0.0
        var receivable = 0.0
        var payable = 0.0
        snapshot.transactions.forEach { tx ->
            if (isCapitalTracked(tx)) {
                val signed = snapshot.amountInBase(tx)
                when (tx.capitalLabel.uppercase()) {
                    "EXTERNAL" -> external += if (tx.type.equals("INCOME", true)) signed else -signed
                    "DEBT" -> {
                        // An explicit direction wins; otherwise income is read as borrowed money
                        // (PAYABLE) and anything else as lent money (RECEIVABLE).
                        val direction = tx.debtDirection?.uppercase() ?: defaultDebtDirection(tx.type)
                        if (direction == "RECEIVABLE") {
                            // An expense adds to what is owed to the user and an income subtracts
                            // from it; payables below use the mirror rule.
                            receivable += if (tx.type.equals("EXPENSE", true)) signed else -signed
                        } else {
                            payable += if (tx.type.equals("INCOME", true)) signed else -signed
                        }
                    }
                }
            }
        }
        return CapitalBreakdown(
            totalCash - external,
            external,
            receivable,
            payable,
        )
    }

    /**
     * Ratio = sum(expense spent) / sum(limits across all expense budgets).
     */
    fun budgetMonthProgress(snapshot: LedgerSnapshot): Pair<Float, Int>? {
        val today = LocalDate.now(ZoneId.systemDefault())
        val (start, end) = DesktopBudgetProgress.periodRangeMillis(today, DesktopBudgetPeriod.MONTH)
        val periodTx =
            snapshot.transactions.filter { tx ->
                tx.countsInTotals() &&
                    tx.dateMs in start..end &&
                    snapshot.accounts.none { it.id == tx.accountId && it.excludeFromTotalBalance }
            }

        val expenseBudgets =
            snapshot.budgets.filter { budget ->
                budget.budgetType.equals("EXPENSE", true) &&
                    DesktopBudgetMatch.hasAxes(budget) &&
                    (budget.isRecurring || budget.startDate in start..end)
            }
        // Null means no expense budget applies this month, which differs from the zero pair
        // returned when the limits sum to zero or less.
        if (expenseBudgets.isEmpty()) return null

        var totalLimit = 0.0
        var totalSpent = 0.0
        expenseBudgets.forEach { budget ->
            totalLimit += budget.limitAmount
            // A transaction matching several budgets is added once for each budget it matches.
            totalSpent += periodTx
                .filter { tx ->
                    tx.type.equals("EXPENSE", true) &&
                        DesktopBudgetMatch.matches(tx, budget, snapshot)
                }
                .sumOf { snapshot.liveAmountInBase(it) }
        }
        if (totalLimit <= 0.0) return Pair(0f, 0)
        // The ratio is not clamped: 150 spent against 200 gives 0.75 and 75, while 250 against 200
        // gives 1.25 and 125.
        val pct = (totalSpent / totalLimit).toFloat()
        return pct to (pct * 100).toInt()
    }

    fun dayProgressInMonth(): Float {
        val today = LocalDate.now(ZoneId.systemDefault())
        val (start, end) = DesktopBudgetProgress.periodRangeMillis(today, DesktopBudgetPeriod.MONTH)
        return DesktopBudgetProgress.dayProgressInRange(start, end)
    }

    fun defaultDebtDirection(type: String): String =
        if (type.equals("INCOME", true)) "PAYABLE" else "RECEIVABLE"

    /**
     * A currency with no entry in the snapshot falls back to rate 1.0, so its amounts are counted
     * as if already in base.
     */
    private fun rateToBase(currencyCode: String, snapshot: LedgerSnapshot): Double {
        if (currencyCode.equals(snapshot.baseCurrencyCode, true)) return 1.0
        return snapshot.currencies
            .firstOrNull { it.currencyCode.equals(currencyCode, true) }
            ?.exchangeRateToBase
            ?: 1.0
    }

    private fun toBase(amount: Double, currency: String, snapshot: LedgerSnapshot): Double =
        amount * rateToBase(currency, snapshot)

    /**
     * Transfers are left out unless they are labelled DEBT, so moving money between accounts does
     * not change external money.
     */
    private fun isCapitalTracked(tx: DesktopTransaction): Boolean =
        tx.countsInTotals() && (tx.transferNote == null || tx.capitalLabel.equals("DEBT", true))
}

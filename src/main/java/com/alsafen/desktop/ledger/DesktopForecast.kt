/*
 * Projects one account's balance forward day by day. It rebuilds today's net balance from the
 * opening balance and all counted income and expenses, then averages the net daily change over the
 * past six months of non-transfer history. Starting from today's balance, each later day first
 * adds interest on an owed credit balance and then adds that average. The projection runs on raw
 * net values, and DesktopCapital.displayBalance converts each value for the returned points and
 * current balance.
 */
package com.alsafen.desktop.ledger

import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit

object DesktopForecast {
    fun compute(
        snapshot: LedgerSnapshot,
        accountId: Long,
        days: Int = 30,
    ): DesktopForecastState? {
        // An unknown account id returns null, so callers get no state at all rather than an empty
        // forecast.
        val account = snapshot.accounts.firstOrNull { it.id == accountId } ?: return null
        val zone = ZoneId.systemDefault()
        val today = LocalDate.now(zone)
        // Counted transactions, transfer legs included, feed the current balance; the average leaves
        // transfers out.
        val accountTx = snapshot.transactions
            .filter { it.accountId == accountId && it.countsInTotals() }

        var currentNet = account.openingBalance
        for (tx in accountTx) {
            // Types other than INCOME or EXPENSE, compared case-insensitively, leave the net
            // unchanged.
            when {
                tx.type.equals("INCOME", ignoreCase = true) -> currentNet += tx.amount
                tx.type.equals("EXPENSE", ignoreCase = true) -> currentNet -= tx.amount
            }
        }
        val currentDisplay = DesktopCapital.displayBalance(account, currentNet)

        val start = today.minusMonths(6)
        // Six months back spans about 181 to 184 days, and the floor of 1 keeps the later division
        // from dividing by zero.
        val totalDays = ChronoUnit.DAYS.between(start, today).toInt().coerceAtLeast(1)
        val startMs = start.atStartOfDay(zone).toInstant().toEpochMilli()
        val endMs = today.atStartOfDay(zone).toInstant().toEpochMilli()
        // Half-open range: today's transactions are excluded, as are transfers (a transfer note or a
        // linked leg).
        val historical = accountTx.filter {
            it.dateMs in startMs..<endMs && it.transferNote == null && it.linkedTransactionId == null
        }
        val incomeSum = historical.filter { it.type.equals("INCOME", ignoreCase = true) }.sumOf { it.amount }
        val expenseSum = historical.filter { it.type.equals("EXPENSE", ignoreCase = true) }.sumOf { it.amount }
        // Example: income of 900 and expenses of 1500 over 182 days give about -3.30 per day.
        val avgDaily = (incomeSum - expenseSum) / totalDays

        val annualRate = account.creditInterestRateAnnual.takeIf { it > 0.0 } ?: 0.0
        var projectedNet = currentNet
        // Offset 0 is today at the current balance, so 30 days yield 31 points.
        val points = (0..days).map { offset ->
            if (offset > 0) {
                projectedNet = accrueDailyInterest(projectedNet, annualRate, account.type)
                projectedNet += avgDaily
            }
            val date = today.plusDays(offset.toLong())
            DesktopForecastPoint(
                date = date,
                balance = DesktopCapital.displayBalance(account, projectedNet),
            )
        }

        return DesktopForecastState(
            accountId = account.id,
            accountName = account.name,
            currencyCode = account.currencyCode,
            days = days,
            currentBalance = currentDisplay,
            averageDailyChange = avgDaily,
            points = points,
        )
    }

    // Interest only accrues on the negative (owed) balance of credit accounts.
    private fun accrueDailyInterest(net: Double, annualRatePercent: Double, accountType: String): Double {
        if (!accountType.equals("CREDIT", ignoreCase = true)) return net
        if (annualRatePercent <= 0.0 || net >= 0.0) return net
        // Example: an 18% annual rate is about 0.000493 per day, so -1000 becomes about -1000.49.
        val dailyRate = annualRatePercent / 100.0 / 365.0
        return net * (1.0 + dailyRate)
    }
}

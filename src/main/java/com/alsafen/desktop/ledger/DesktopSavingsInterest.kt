/*
 * Computes savings interest amounts and the text shown with them. computeInterest picks one of
 * three methods: a monthly rate on the current balance, a monthly rate on the lowest end-of-day
 * balance in the period, or per-day accruals at 1/365 of the annual rate that are rounded once at
 * the end. The period starts the day after the previous accrual date, which comes from a stored
 * year-month and accrual day. With no usable stored month, it starts on the first of today's
 * month. Balances are rebuilt by replaying signed transactions onto an opening balance.
 */
package com.alsafen.desktop.ledger

import com.alsafen.desktop.ui.DesktopStrings
import com.alsafen.desktop.ui.DesktopUiPrefs
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.TextStyle
import java.util.Locale

object DesktopSavingsInterest {
    const val METHOD_ON_ACCRUAL_DAY = "ON_ACCRUAL_DAY"
    const val METHOD_MIN_BALANCE = "MIN_BALANCE"
    const val METHOD_DAILY_BALANCE = "DAILY_BALANCE"

    /**
     * normalizeMethod maps any other value, including null, to METHOD_ON_ACCRUAL_DAY.
     */
    val methodStorageValues: List<String> = listOf(
        METHOD_ON_ACCRUAL_DAY,
        METHOD_MIN_BALANCE,
        METHOD_DAILY_BALANCE,
    )

    data class SignedTx(
        val date: LocalDate,
        val signedAmount: Double,
    )

    /**
     * BigDecimal.valueOf uses the double's shortest decimal string, so 2.675 rounds half up to
     * 2.68.
     */
    fun round2(v: Double): Double =
        BigDecimal.valueOf(v).setScale(2, RoundingMode.HALF_UP).toDouble()

    fun monthlyInterest(balance: Double, annualPercent: Double): Double {
        if (annualPercent <= 0.0 || balance <= 0.0) return 0.0
        // Example: 12000 at 5% gives 12000*5/100/12 = 50.00.
        return round2(balance * annualPercent / 100.0 / 12.0)
    }

    fun dailyInterestUnrounded(endOfDayBalance: Double, annualPercent: Double): Double {
        if (annualPercent <= 0.0 || endOfDayBalance <= 0.0) return 0.0
        // Left unrounded so dailyBalanceInterest can sum small daily amounts and round only the
        // total.
        return endOfDayBalance * annualPercent / 100.0 / 365.0
    }

    /**
     * 0 means the last day of the month; other values outside 1..28 become 1, so the chosen day
     * exists in every month.
     */
    fun normalizeInterestDay(dayOfMonth: Int): Int =
        when (dayOfMonth) {
            0 -> 0
            in 1..28 -> dayOfMonth
            else -> 1
        }

    fun normalizeMethod(raw: String?): String =
        when (raw?.trim()?.uppercase()) {
            METHOD_MIN_BALANCE -> METHOD_MIN_BALANCE
            METHOD_DAILY_BALANCE -> METHOD_DAILY_BALANCE
            else -> METHOD_ON_ACCRUAL_DAY
        }

    /**
     * Example: with day 0, 2024-02-29 is an accrual day but 2024-02-28 is not.
     */
    fun isAccrualDay(dayOfMonth: Int, today: LocalDate): Boolean {
        val day = normalizeInterestDay(dayOfMonth)
        return if (day == 0) {
            today.dayOfMonth == today.lengthOfMonth()
        } else {
            today.dayOfMonth == day
        }
    }

    /**
     * Returns null for a null or blank value, the literal "null" or an unparsable month; otherwise
     * returns the accrual day in that month, clamped to the month's length.
     */
    fun previousAccrualDate(lastYearMonth: String?, dayOfMonth: Int): LocalDate? {
        val ym = lastYearMonth?.takeIf { it.isNotBlank() && it != "null" } ?: return null
        val month = runCatching { YearMonth.parse(ym) }.getOrNull() ?: return null
        val day = normalizeInterestDay(dayOfMonth)
        val resolved =
            if (day == 0) month.lengthOfMonth()
            else minOf(day, month.lengthOfMonth())
        return month.atDay(resolved)
    }

    /**
     * Example: stored month "2024-05" with day 15 gives a period start of 2024-05-16.
     */
    fun accrualPeriodStart(
        lastYearMonth: String?,
        dayOfMonth: Int,
        today: LocalDate,
    ): LocalDate =
        previousAccrualDate(lastYearMonth, dayOfMonth)?.plusDays(1)
            ?: today.withDayOfMonth(1)

    fun millisToLocalDate(
        millis: Long,
        zone: ZoneId = ZoneId.systemDefault(),
    ): LocalDate =
        Instant.ofEpochMilli(millis).atZone(zone).toLocalDate()

    /** End-of-day balances for each day in [from, to] inclusive. */
    fun endOfDayBalances(
        openingBalance: Double,
        txs: List<SignedTx>,
        from: LocalDate,
        to: LocalDate,
    ): List<Pair<LocalDate, Double>> {
        if (to.isBefore(from)) return emptyList()
        var bal = openingBalance
        val byDay = txs.groupBy { it.date }
        // Transactions dated before from are folded into the starting balance; those after to
        // never count.
        byDay.forEach { (day, dayTxs) ->
            if (day.isBefore(from)) dayTxs.forEach { bal += it.signedAmount }
        }
        val out = mutableListOf<Pair<LocalDate, Double>>()
        var day = from
        while (!day.isAfter(to)) {
            // A day's transactions are applied before it is recorded, so each value is that day's
            // closing balance.
            byDay[day]?.forEach { bal += it.signedAmount }
            out.add(day to bal)
            day = day.plusDays(1)
        }
        return out
    }

    fun minEndOfDayBalance(
        openingBalance: Double,
        txs: List<SignedTx>,
        from: LocalDate,
        to: LocalDate,
    ): Double {
        val series = endOfDayBalances(openingBalance, txs, from, to)
        // Here to is before from, so the result is the opening balance plus all transactions
        // before from.
        if (series.isEmpty()) {
            var bal = openingBalance
            txs.forEach { if (it.date.isBefore(from)) bal += it.signedAmount }
            return bal
        }
        return series.minOf { it.second }
    }

    fun dailyBalanceInterest(
        openingBalance: Double,
        txs: List<SignedTx>,
        annualPercent: Double,
        from: LocalDate,
        to: LocalDate,
    ): Double {
        if (annualPercent <= 0.0) return 0.0
        // Example: a balance of 3650 held for 10 days at 10% earns 1.00 a day, 10.00 in total;
        // days with a non-positive balance add nothing.
        return round2(
            endOfDayBalances(openingBalance, txs, from, to).sumOf { (_, eod) ->
                dailyInterestUnrounded(eod, annualPercent)
            },
        )
    }

    fun minBalanceInterest(
        openingBalance: Double,
        txs: List<SignedTx>,
        annualPercent: Double,
        from: LocalDate,
        to: LocalDate,
    ): Double {
        val minBal = minEndOfDayBalance(openingBalance, txs, from, to)
        // Only the lowest closing balance earns one month's rate, so a single dip lowers the whole
        // payout.
        return monthlyInterest(minBal, annualPercent)
    }

    fun computeInterest(
        method: String?,
        annualPercent: Double,
        currentBalance: Double,
        openingBalance: Double,
        txs: List<SignedTx>,
        lastYearMonth: String?,
        dayOfMonth: Int,
        today: LocalDate,
    ): Double {
        // Both balance methods end the period at today; only the on-accrual-day method uses
        // currentBalance.
        if (annualPercent <= 0.0) return 0.0
        return when (normalizeMethod(method)) {
            METHOD_MIN_BALANCE -> {
                val from = accrualPeriodStart(lastYearMonth, dayOfMonth, today)
                minBalanceInterest(openingBalance, txs, annualPercent, from, today)
            }
            METHOD_DAILY_BALANCE -> {
                val from = accrualPeriodStart(lastYearMonth, dayOfMonth, today)
                dailyBalanceInterest(openingBalance, txs, annualPercent, from, today)
            }
            else -> monthlyInterest(currentBalance, annualPercent)
        }
    }

    fun interestNote(periodYearMonth: String): String {
        // An unparsable period falls back to the current month.
        val ym = runCatching { YearMonth.parse(periodYearMonth) }.getOrElse { YearMonth.now() }
        val locale = DesktopUiPrefs.appLanguage().resolveLocale()
        val month = ym.month.getDisplayName(TextStyle.FULL_STANDALONE, locale)
        // For Russian, the month name is the standalone form in the app locale; every other
        // language gets the English full month name.
        return if (locale.language.equals("ru", ignoreCase = true)) {
            "Проценты за $month ${ym.year}"
        } else {
            "Interest for ${ym.month.getDisplayName(TextStyle.FULL, java.util.Locale.ENGLISH)} ${ym.year}"
        }
    }

    fun interestCategoryName(): String = DesktopStrings.t("Проценты", "Interest")

    /**
     * Uses the same normalization as computeInterest, so an unknown method shows the
     * on-accrual-day label.
     */
    fun methodLabel(method: String?): String =
        when (normalizeMethod(method)) {
            METHOD_MIN_BALANCE ->
                DesktopStrings.t("Минимальный остаток за период", "Minimum balance over period")
            METHOD_DAILY_BALANCE ->
                DesktopStrings.t("Ежедневный остаток", "Daily balance")
            else -> DesktopStrings.t("На день начисления", "On accrual day")
        }
}

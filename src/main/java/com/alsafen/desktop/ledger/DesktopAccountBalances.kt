/*
 * Builds an as-of-date balance report across accounts, keeping no state between calls. compute
 * picks the accounts and gets each one's net from netAsOf over the transactions that count in
 * totals. It passes that net through DesktopCapital.displayBalance and drops near-zero rows. It
 * then groups the rows by upper-cased type, labels each group via typeName, and sums the group
 * totals into overall capital.
 */
package com.alsafen.desktop.ledger

import com.alsafen.desktop.ui.DesktopStrings
import com.alsafen.desktop.ui.DesktopUiPrefs
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.math.abs

object DesktopAccountBalances {
    fun compute(
        snapshot: LedgerSnapshot,
        date: LocalDate,
        selectedAccountIds: Set<Long>
    ): DesktopAccountBalancesState {
        val zone = ZoneId.systemDefault()
        // End of day in the system zone, at 23:59:59.000, so a transaction later within that same
        // second is excluded.
        val endMillis = date.atTime(23, 59, 59).atZone(zone).toInstant().toEpochMilli()
        val confirmed = snapshot.transactions.filter { it.countsInTotals() }

        // With no selection only non-archived accounts appear; an explicit selection can include
        // archived ones.
        val filteredAccounts = if (selectedAccountIds.isEmpty()) {
            snapshot.accounts.filter { !it.isArchived }
        } else {
            snapshot.accounts.filter { it.id in selectedAccountIds }
        }

        // Balance as of date: opening balance + only transactions up to endMillis
        val allRows = filteredAccounts.map { account ->
            val ledgerBalance = netAsOf(account, confirmed, endMillis)
            // Rows within 0.005 of zero are dropped, except credit accounts and any row when a
            // selection was given.
            DesktopAccountBalanceRow(account, DesktopCapital.displayBalance(account, ledgerBalance))
        }.filter { row ->
            abs(row.balance) > 0.005 || row.account.type.equals("CREDIT", ignoreCase = true) || selectedAccountIds.isNotEmpty()
        }

        // Upper-casing the key puts "bank" and "BANK" in one group; groups sort by label, rows by
        // lower-cased name.
        val groups = allRows.groupBy { it.account.type.uppercase() }
            .map { (type, rows) ->
                DesktopAccountBalanceGroup(
                    type = type,
                    typeName = typeName(type),
                    accounts = rows.sortedBy { it.account.name.lowercase() },
                    total = rows.filterNot { it.account.excludeFromTotalBalance }.sumOf { it.balance * snapshot.rateToBase(it.account.currencyCode) }
                )
            }
            .sortedBy { it.typeName }

        // Each group's total already leaves out excluded accounts and converts into the base currency.
        val totalCapital = groups.sumOf { it.total }

        val locale = DesktopUiPrefs.appLanguage().resolveLocale()
        // Month is spelled out in the app language's locale, with the day unpadded.
        val dateLabel = date.format(DateTimeFormatter.ofPattern("d MMMM yyyy", locale))

        return DesktopAccountBalancesState(
            date = date,
            dateLabel = dateLabel,
            groups = groups,
            totalCapital = totalCapital
        )
    }

    /**
     * Net balance of an account considering only transactions up to endMillis.
     */
    fun netAsOf(account: DesktopAccount, transactions: List<DesktopTransaction>, endMillis: Long): Double {
        // Example: opening 100, an INCOME of 30 and an EXPENSE of 20 give 110.
        var net = account.openingBalance
        transactions.forEach { tx ->
            if (tx.accountId != account.id) return@forEach
            // The whole list is scanned, so transaction order does not affect the result.
            if (tx.dateMs > endMillis) return@forEach
            // Any type other than INCOME subtracts its amount.
            net += when {
                tx.type.equals("INCOME", ignoreCase = true) -> tx.amount
                else -> -tx.amount
            }
        }
        return net
    }

    /**
     * Unknown types fall back to the key itself, already upper-cased by compute.
     */
    private fun typeName(type: String): String = when (type.uppercase()) {
        "CASH" -> DesktopStrings.t("Наличные", "Cash")
        "BANK" -> DesktopStrings.t("Банковские счета", "Bank accounts")
        "CREDIT" -> DesktopStrings.t("Кредитные карты", "Credit cards")
        "SAVINGS" -> DesktopStrings.t("Накопительные", "Savings")
        "INVESTMENT" -> DesktopStrings.t("Инвестиции", "Investments")
        else -> type
    }
}

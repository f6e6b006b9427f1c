package com.alsafen.desktop.ledger

import com.alsafen.desktop.ui.DesktopStrings

/**
 * Capital change: breaks the selected accounts' capital down by the period grouping from
 * [DesktopReportColumns]. The first row is the capital "on the start date", i.e. the balance
 * just before the selected range. Every following row shows the capital at the END of that
 * column: the previous value plus the column's income minus its expense. Columns without
 * income/expense repeat the previous value. Pending transactions and linked transfer legs
 * are excluded.
 *
 * The capital is computed per account (`opening + income − expense`) and summed, converted into
 * the base currency when the settings' convertCurrency is on.
 */
object DesktopCapitalChange {

    fun compute(
        snapshot: LedgerSnapshot,
        range: DateRange,
        settings: DesktopReportSettings = DesktopReportSettings()
    ): List<DesktopCapitalChangeRow> {
        // An empty grouping or an empty account set gives an empty list, not a lone opening row.
        val columns = DesktopReportColumns.columns(range, settings.grouping)
        if (columns.isEmpty()) return emptyList()
        // An empty selection means every account in the snapshot.
        val accounts = targetAccounts(snapshot, settings.selectedAccountIds)
        if (accounts.isEmpty()) return emptyList()
        val accountIds = accounts.map { it.id }.toSet()
        // Confirmed-only, linked transfer legs skipped.
        val confirmed = snapshot.transactions.filter {
            // The drill filter repeats this one. Change both together, or the drilled transactions
            // stop adding up to the row's change.
            it.countsInTotals() && it.accountId in accountIds && it.linkedTransactionId == null
        }

        val rows = mutableListOf<DesktopCapitalChangeRow>()
        // First point = the capital just before the range = the capital at its start date.
        val initialCapital = capitalAsOf(snapshot, accounts, confirmed, range.fromMs - 1, settings.convertCurrency)
        rows += DesktopCapitalChangeRow(
            label = DesktopStrings.t("На начало", "Opening"),
            capital = initialCapital,
            fromMs = 0L,
            toMs = range.fromMs - 1,
            isStart = true
        )
        var running = initialCapital
        for (col in columns) {
            // Both column bounds are inclusive. If two columns shared a millisecond, a transaction
            // on it would be counted twice.
            running += periodDelta(snapshot, confirmed, accountIds, col.fromMs, col.toMs, settings.convertCurrency)
            rows += DesktopCapitalChangeRow(
                label = DesktopDateFormats.formatMillis(col.toMs),
                capital = running,
                fromMs = col.fromMs,
                toMs = col.toMs
            )
        }
        return rows
    }

    /** The transactions that made the change inside a column (income/expense only — the same scope
     * as the value; the first point has none). Newest first. */
    fun drill(
        snapshot: LedgerSnapshot,
        row: DesktopCapitalChangeRow,
        settings: DesktopReportSettings = DesktopReportSettings()
    ): List<DesktopTransaction> {
        if (row.isStart) return emptyList()
        val accountIds = targetAccounts(snapshot, settings.selectedAccountIds).map { it.id }.toSet()
        return snapshot.transactions
            .filter {
                // Only income and expense are listed. Other types can pass countsInTotals but
                // never move the capital.
                it.countsInTotals() && it.accountId in accountIds &&
                    it.linkedTransactionId == null &&
                    it.dateMs in row.fromMs..row.toMs &&
                    (it.type.equals("INCOME", true) ||
                        it.type.equals("EXPENSE", true))
            }
            .sortedByDescending { it.dateMs }
    }

    /** Net change of the given transactions: income adds, everything else subtracts. */
    fun signedDelta(txs: List<DesktopTransaction>): Double {
        var delta = 0.0
        txs.forEach {
            // Any non-income type subtracts here, while periodDelta ignores such types. Income 100
            // and expense 30 give 70.
            delta += if (it.type.equals("INCOME", true)) it.amount else -it.amount
        }
        return delta
    }

    private fun targetAccounts(
        snapshot: LedgerSnapshot,
        selectedIds: Set<Long>
    ): List<DesktopAccount> =
        if (selectedIds.isEmpty()) snapshot.accounts
        else snapshot.accounts.filter { it.id in selectedIds }

    /** Summed balance of [accounts] up to and including [endMs]: opening balance plus income
     * minus expense of the account's transactions. */
    fun capitalAsOf(
        snapshot: LedgerSnapshot,
        accounts: List<DesktopAccount>,
        confirmed: List<DesktopTransaction>,
        endMs: Long,
        convertCurrency: Boolean = false
    ): Double {
        var total = 0.0
        accounts.forEach { acc ->
            var bal = acc.openingBalance
            confirmed.forEach { tx ->
                if (tx.accountId != acc.id || tx.dateMs > endMs) return@forEach
                // Other transaction types leave the balance unchanged.
                when {
                    tx.type.equals("INCOME", true) -> bal += tx.amount
                    tx.type.equals("EXPENSE", true) -> bal -= tx.amount
                }
            }
            // The amount is in the account's currency; converted values multiply it by
            // the account-currency → base rate so different currencies add up on one axis.
            total += if (convertCurrency) bal * snapshot.rateToBase(acc.currencyCode) else bal
        }
        return total
    }

    /** Net income − expense of the transactions inside [fromMs]..[toMs]. With [convertCurrency]
     * each amount is converted into the base currency first (its account's currency → base). */
    private fun periodDelta(
        snapshot: LedgerSnapshot,
        confirmed: List<DesktopTransaction>,
        accountIds: Set<Long>,
        fromMs: Long,
        toMs: Long,
        convertCurrency: Boolean
    ): Double {
        // This map is rebuilt on every call, once per column.
        val currencyByAccount = snapshot.accounts.associate { it.id to it.currencyCode }
        var delta = 0.0
        confirmed.forEach { tx ->
            if (tx.accountId !in accountIds || tx.dateMs !in fromMs..toMs) return@forEach
            // If the account is missing from the snapshot, the transaction's own currency is used.
            val fromCode = currencyByAccount[tx.accountId] ?: tx.currencyCode
            val amount = if (convertCurrency) tx.amount * snapshot.rateToBase(fromCode) else tx.amount
            when {
                tx.type.equals("INCOME", true) -> delta += amount
                tx.type.equals("EXPENSE", true) -> delta -= amount
            }
        }
        return delta
    }

}

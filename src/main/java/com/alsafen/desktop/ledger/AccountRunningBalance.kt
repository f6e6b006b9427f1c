package com.alsafen.desktop.ledger

/**
 * Per-transaction running balance shown on the journal trailing line.
 *
 * The running balance of a transaction is the account's displayed
 * balance ([DesktopCapital.displayBalance]) immediately before that
 * transaction was applied, scanning the account's journal newest →
 * oldest.
 *
 * - Walks **non-archived** rows only; a split group's balance is its
 *   first leg's balance.
 * - An account with no rows yields an empty map.
 */
object AccountRunningBalance {

    /**
     * Running balance per transaction id for [account]'s journal.
     * [accountTransactions] = the account's rows in any order
     * (non-archived is filtered here).
     */
    fun forAccount(
        account: DesktopAccount,
        accountTransactions: List<DesktopTransaction>,
    ): Map<Long, Double> {
        // Rows sharing a dateMs are ordered by higher id first, so the walk below is
        // deterministic.
        val newestFirst = accountTransactions
            .filter { !it.isArchived }
            .sortedWith(
                compareByDescending<DesktopTransaction> { it.dateMs }.thenByDescending { it.id },
            )

        // Start from the opening balance and apply every tx effect that
        // still counts toward the totals. The newest row's balance-before
        // is then the current balance.
        var running = account.openingBalance
        // This total takes every row that countsInTotals, archived or not, while the walk below
        // rewinds only non-archived rows.
        accountTransactions
            .filter { it.countsInTotals() }
            .forEach {
                // INCOME in any letter case adds, and every other type subtracts.
                running += if (it.type.equals("INCOME", ignoreCase = true)) it.amount else -it.amount
            }

        // LinkedHashMap keeps the newest-first order of the walk.
        val out = LinkedHashMap<Long, Double>()
        for (tx in newestFirst) {
            val balanceBefore = running
            out[tx.id] = DesktopCapital.displayBalance(account, balanceBefore)
            if (!tx.countsInTotals()) continue // no effect ⇒ rewinding it moves nothing
            // Rewind by undoing the effect. With opening 100, an older income of 50 and a newer
            // expense of 20, running starts at 130. The expense shows 130 and running rewinds to
            // 150, then the income shows 150 and running rewinds to 100.
            running -= if (tx.type.equals("INCOME", ignoreCase = true)) tx.amount else -tx.amount
        }
        return out
    }

    /**
     * Running balances for journal items: per transaction id, plus per
     * split group id (the balance of the group's first leg).
     */
    fun forJournalItems(
        account: DesktopAccount,
        items: List<JournalItem>,
        accountTransactions: List<DesktopTransaction>,
    ): Pair<Map<Long, Double>, Map<String, Double>> {
        val byTx = forAccount(account, accountTransactions)
        val byGroup = LinkedHashMap<String, Double>()
        for (item in items) {
            if (item is JournalItem.SplitGroup) {
                // A group whose first leg got no balance, such as an archived leg, gets no entry.
                val balance = byTx[item.first.id]
                if (balance != null) byGroup[item.splitGroupId] = balance
            }
        }
        return byTx to byGroup
    }

    data class ItemBalance(
        val txId: Long,
        val splitGroupId: String?,
        val displayBalance: Double,
    )
}

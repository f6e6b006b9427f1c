/*
 * Checks whether adding, editing, splitting, copying, moving, duplicating or deleting transactions
 * would push an account below its floor, by replaying each affected account's ledger with and
 * without the change. The public for* entry points build replacement slices and a set of excluded
 * ids, then hand them to detect. detect finds the touched accounts and calls detectRelative on
 * each, which compares the baseline and scenario replays from walk. message turns a resulting
 * violation into user text.
 */
package com.alsafen.desktop.ledger

import com.alsafen.desktop.ui.DesktopStrings

object DesktopOverdraft {
    /**
     * Tolerance for balance comparisons: with a floor of 0, a final balance of -0.004 is not
     * treated as below it, while -0.006 is.
     */
    private const val EPS = 0.005

    /**
     * Minimal replay record; type is held uppercased so walk can match it exactly.
     */
    data class Slice(val id: Long, val accountId: Long, val amount: Double, val type: String, val dateMs: Long)

    private fun DesktopTransaction.toSlice() = Slice(id, accountId, amount, type.uppercase(), dateMs)

    /**
     * Lowest allowed balance: a CREDIT account with creditLimit 1000 gives -1000, every other type
     * gives 0.
     */
    private fun floor(account: DesktopAccount) =
        if (account.type.equals("CREDIT", ignoreCase = true)) -account.creditLimit else 0.0

    /**
     * Replays slices in date order, breaking same-date ties by id, starting from the opening
     * balance. Types other than INCOME and EXPENSE leave the balance unchanged. Returns the lowest
     * balance reached, including the opening one, and the final balance.
     */
    private fun walk(account: DesktopAccount, slices: List<Slice>): Pair<Double, Double> {
        var running = account.openingBalance
        var lowest = running
        slices.sortedWith(compareBy({ it.dateMs }, { it.id })).forEach { s ->
            when (s.type) {
                "INCOME" -> running += s.amount
                "EXPENSE" -> running -= s.amount
            }
            lowest = minOf(lowest, running)
        }
        return lowest to running
    }

    fun detectRelative(
        account: DesktopAccount,
        baseline: List<Slice>,
        scenario: List<Slice>,
    ): OverdraftKind {
        // Accounts that allow overdraft or sit outside the total balance are never reported.
        if (account.allowOverdraft || account.excludeFromTotalBalance) return OverdraftKind.NONE
        val floor = floor(account)
        val (scenarioMin, scenarioFinal) = walk(account, scenario)
        // An ending balance below the floor is the stronger verdict and wins even when a dip would
        // also apply.
        if (scenarioFinal < floor - EPS) return OverdraftKind.INSUFFICIENT_FUNDS
        if (scenarioMin >= floor - EPS) return OverdraftKind.NONE
        // A dip below the floor is tolerated if the baseline already dipped at least as low.
        val (baselineMin) = walk(account, baseline)
        // With floor 0, a baseline that already dipped to -50 and a scenario whose lowest point is
        // -30 gives NONE, while a scenario dipping to -60 is a new violation.
        if (baselineMin < floor - EPS && scenarioMin >= baselineMin - EPS) return OverdraftKind.NONE
        return OverdraftKind.NEGATIVE_RUNNING_BALANCE
    }

    fun detect(
        snapshot: LedgerSnapshot,
        excludeIds: Set<Long>,
        replacements: List<Slice>,
    ): OverdraftViolation? {
        // Only transactions passing countsInTotals are replayed; both baseline and scenario derive
        // from this list.
        val slices = snapshot.transactions.filter { it.countsInTotals() }.map { it.toSlice() }
        val touched = buildSet {
            // An excluded id only touches an account if it matches a counted slice; ids that match
            // none are ignored.
            excludeIds.forEach { id -> slices.firstOrNull { it.id == id }?.let { add(it.accountId) } }
            replacements.forEach { add(it.accountId) }
        }
        // buildSet keeps insertion order, so accounts of excluded transactions are checked before
        // those of replacements, and the first violation found is returned.
        for (accountId in touched) {
            val account = snapshot.accounts.firstOrNull { it.id == accountId } ?: continue
            if (account.allowOverdraft || account.excludeFromTotalBalance) continue
            // Baseline is the account as it stands; the scenario drops the excluded slices and
            // appends the replacements.
            val baseline = slices.filter { it.accountId == accountId }
            val scenario =
                slices.filter { it.accountId == accountId && it.id !in excludeIds } +
                    replacements.filter { it.accountId == accountId }
            val kind = detectRelative(account, baseline, scenario)
            if (kind != OverdraftKind.NONE) return OverdraftViolation(account, kind)
        }
        return null
    }

    fun forExpense(
        snapshot: LedgerSnapshot,
        accountId: Long,
        amount: Double,
        type: String,
        dateMs: Long,
        excludeIds: Set<Long> = emptySet(),
    ): OverdraftViolation? {
        // Negative amounts and TRANSFER types are not checked and return null.
        if (type.equals("TRANSFER", ignoreCase = true) || amount < 0) return null
        val account = snapshot.accounts.firstOrNull { it.id == accountId } ?: return null
        if (account.allowOverdraft) return null
        // Reusing the edited transaction's id keeps the replacement in the same tie-break position
        // among same-date slices; a new entry gets Long.MAX_VALUE and so replays last on its date.
        val replacementId = excludeIds.firstOrNull() ?: Long.MAX_VALUE
        return detect(
            snapshot,
            excludeIds,
            listOf(Slice(replacementId, accountId, amount, type.uppercase(), dateMs)),
        )
    }

    fun forSplit(
        snapshot: LedgerSnapshot,
        accountId: Long,
        amounts: List<Double>,
        type: String,
        dateMs: Long,
        excludeIds: Set<Long> = emptySet(),
    ): OverdraftViolation? {
        if (!type.equals("EXPENSE", ignoreCase = true)) return null
        val account = snapshot.accounts.firstOrNull { it.id == accountId } ?: return null
        if (account.allowOverdraft) return null
        // Non-positive parts are dropped; ids Long.MAX_VALUE, Long.MAX_VALUE-1, … keep the parts
        // distinct and after existing same-date slices.
        val replacements = amounts.filter { it > 0 }.mapIndexed { i, a ->
            Slice(Long.MAX_VALUE - i, accountId, a, "EXPENSE", dateMs)
        }
        if (replacements.isEmpty()) return null
        return detect(snapshot, excludeIds, replacements)
    }

    fun forTransfer(
        snapshot: LedgerSnapshot,
        fromAccountId: Long,
        amount: Double,
        dateMs: Long,
        excludeIds: Set<Long> = emptySet(),
    ): OverdraftViolation? {
        // The outgoing side of a transfer is checked as a plain expense on the source account.
        return forExpense(snapshot, fromAccountId, amount, "EXPENSE", dateMs, excludeIds)
    }

    fun forDelete(snapshot: LedgerSnapshot, idsToRemove: Set<Long>): OverdraftViolation? {
        // Removing nothing changes nothing, so there is no violation.
        if (idsToRemove.isEmpty()) return null
        return detect(snapshot, idsToRemove, emptyList())
    }

    fun forDuplicate(
        snapshot: LedgerSnapshot,
        tx: DesktopTransaction,
        dayMillis: Long,
        wholeSplitGroup: Boolean = false,
    ): OverdraftViolation? {
        val linked = tx.linkedTransactionId?.let { lid -> snapshot.transactions.firstOrNull { it.id == lid } }
        // For a linked pair the outflow is checked: if tx is the INCOME side, its linked
        // transaction is the one leaving money.
        if (linked != null) {
            val out = if (tx.type.equals("INCOME", ignoreCase = true)) linked else tx
            return forTransfer(snapshot, out.accountId, out.amount, dayMillis)
        }
        val group = tx.splitGroupId?.takeIf { it.isNotBlank() }
        if (group != null && wholeSplitGroup) {
            // A duplicate adds without excluding anything, so the whole group is checked as new
            // parts on tx's account, typed like the group's first part.
            val parts = snapshot.transactions.filter { it.splitGroupId == group }
            val type = parts.firstOrNull()?.type ?: "EXPENSE"
            return forSplit(snapshot, tx.accountId, parts.map { it.amount }, type, dayMillis)
        }
        return forExpense(snapshot, tx.accountId, tx.amount, tx.type, dayMillis)
    }

    fun forCopy(
        snapshot: LedgerSnapshot,
        tx: DesktopTransaction,
        targetAccountId: Long,
        dayMillis: Long,
        wholeSplitGroup: Boolean = false,
    ): OverdraftViolation? {
        val group = tx.splitGroupId?.takeIf { it.isNotBlank() }
        if (group != null && wholeSplitGroup) {
            val parts = snapshot.transactions.filter { it.splitGroupId == group }
            val type = parts.firstOrNull()?.type ?: "EXPENSE"
            // Each part is converted into the target account's currency before the check.
            return forSplit(snapshot, targetAccountId, parts.map { inTarget(snapshot, it, targetAccountId) }, type, dayMillis)
        }
        return forExpense(snapshot, targetAccountId, inTarget(snapshot, tx, targetAccountId), tx.type, dayMillis)
    }

    /** [tx]'s amount in [targetAccountId]'s currency, converted through the base as the copy and move write it. */
    private fun inTarget(snapshot: LedgerSnapshot, tx: DesktopTransaction, targetAccountId: Long): Double {
        val from = snapshot.accounts.firstOrNull { it.id == tx.accountId }?.currencyCode ?: tx.currencyCode
        val to = snapshot.accounts.firstOrNull { it.id == targetAccountId }?.currencyCode ?: return tx.amount
        val toRate = snapshot.rateToBase(to)
        // Falls back to the raw amount when the currencies match or the rate is zero; otherwise,
        // for example, a base amount of 200 with a target rate of 2 gives 100.
        return if (from.equals(to, true) || toRate == 0.0) tx.amount else snapshot.liveAmountInBase(tx) / toRate
    }

    fun forMove(
        snapshot: LedgerSnapshot,
        tx: DesktopTransaction,
        targetAccountId: Long,
        dayMillis: Long,
        wholeSplitGroup: Boolean = false,
    ): OverdraftViolation? {
        val group = tx.splitGroupId?.takeIf { it.isNotBlank() }
        // Excluding the originals models their removal from the source account while replacements
        // land in the target, so detect checks both accounts.
        val excludeIds = if (group != null && wholeSplitGroup) {
            snapshot.transactions.filter { it.splitGroupId == group }.map { it.id }.toSet()
        } else {
            setOf(tx.id)
        }
        val parts = if (group != null && wholeSplitGroup) {
            snapshot.transactions.filter { it.splitGroupId == group }
        } else {
            listOf(tx)
        }
        // Unlike forExpense, each replacement keeps its part's own type.
        val replacements = parts.mapIndexed { i, p ->
            Slice(Long.MAX_VALUE - i, targetAccountId, inTarget(snapshot, p, targetAccountId), p.type.uppercase(), dayMillis)
        }
        return detect(snapshot, excludeIds, replacements)
    }

    fun message(v: OverdraftViolation, isSplitTotal: Boolean = false): String {
        val credit = v.account.type.equals("CREDIT", ignoreCase = true)
        val t = DesktopStrings::t
        return when (v.kind) {
            OverdraftKind.NEGATIVE_RUNNING_BALANCE ->
                t(
                    "Отрицательный промежуточный баланс",
                    "Negative running balance",
                )
            OverdraftKind.INSUFFICIENT_FUNDS ->
                if (isSplitTotal && credit) {
                    t(
                        "Недостаточно кредитного лимита для всей суммы чека",
                        "Not enough credit limit for the full receipt amount",
                    )
                } else if (isSplitTotal) {
                    t(
                        "Недостаточно средств на счёте для всей суммы чека",
                        "Not enough funds in the account for the full receipt amount",
                    )
                } else if (credit) {
                    t("Недостаточно кредитного лимита", "Not enough credit limit")
                } else {
                    t("Недостаточно средств на счёте", "Not enough funds in the account")
                }
            // NONE yields an empty string.
            OverdraftKind.NONE -> ""
        }
    }
}

package com.alsafen.desktop.ledger

/**
 * Per-payee grouping of DEBT and EXTERNAL transactions from a [LedgerSnapshot].
 */
object DesktopDebts {

    fun defaultDirection(type: String): String = DesktopCapital.defaultDebtDirection(type)

    /**
     * Counts in totals (see [DesktopTransaction.countsInTotals]) AND carries
     * the DEBT capital label.
     */
    fun isDebtTracked(tx: DesktopTransaction): Boolean {
        if (!tx.countsInTotals()) return false
        return tx.capitalLabel.equals("DEBT", ignoreCase = true)
    }

    data class PayeeDebt(
        val payeeId: Long?,
        val payeeName: String,
        /** Net receivable amount in base currency. */
        val receivable: Double,
        /** Net payable amount in base currency. */
        val payable: Double,
    ) {
        /** Combined magnitude used to order payees. */
        val sortKey: Double get() = kotlin.math.abs(receivable) + kotlin.math.abs(payable)
    }

    /**
     * Aggregates DEBT transactions into one [PayeeDebt] per payee whose receivable or payable
     * exceeds 0.005. Sorted descending by combined magnitude.
     *
     * Groups by payee id when present, fallback to lowercase trimmed name.
     */
    fun computePayeeDebts(snapshot: LedgerSnapshot): List<PayeeDebt> {
        // Insertion order is first-seen order, which the stable sort keeps for equal magnitudes.
        val grouped = linkedMapOf<String, PayeeDebt>()
        snapshot.transactions.forEach { tx ->
            if (!isDebtTracked(tx)) return@forEach
            // Keying by id keeps renamed payees in one row. Rows without an id merge case- and
            // space-insensitively by name.
            val key = tx.payeeId?.toString()
                ?: tx.payeeName.trim().lowercase().ifBlank { "?" }
            val displayName = tx.payeeName.takeIf { it.isNotBlank() }
                ?: tx.payeeId?.let { "ID $it" } ?: "?"
            val row = grouped[key] ?: PayeeDebt(
                payeeId = tx.payeeId,
                payeeName = displayName,
                receivable = 0.0,
                payable = 0.0,
            )
            val amt = snapshot.amountInBase(tx)
            // An explicit direction wins. A null direction is derived from the transaction type.
            val direction = tx.debtDirection?.uppercase() ?: defaultDirection(tx.type)
            // An EXPENSE under RECEIVABLE (money lent out) raises what the payee owes, and any
            // other type lowers it. For example, EXPENSE 100 followed by INCOME 40 leaves a
            // receivable of 60.
            grouped[key] = if (direction == "RECEIVABLE") {
                val r = row.receivable +
                    (if (tx.type.equals("EXPENSE", ignoreCase = true)) amt else -amt)
                // The name from the latest processed transaction replaces the stored one.
                row.copy(receivable = r, payeeName = displayName.ifBlank { row.payeeName })
            } else {
                // An INCOME under PAYABLE (money borrowed) raises what is owed to the payee, and
                // any other type lowers it.
                val p = row.payable +
                    (if (tx.type.equals("INCOME", ignoreCase = true)) amt else -amt)
                row.copy(payable = p, payeeName = displayName.ifBlank { row.payeeName })
            }
        }
        // Only positive balances above half a cent survive, so settled or overpaid payees drop
        // out. A receivable of exactly 0.0 or -3 with payable 0 is removed.
        return grouped.values
            .filter { it.receivable > 0.005 || it.payable > 0.005 }
            .sortedByDescending { it.sortKey }
    }

    /** All DEBT rows for the drilled payee, newest first. */
    fun transactionsForPayee(
        snapshot: LedgerSnapshot,
        payeeId: Long?,
        payeeName: String,
    ): List<DesktopTransaction> {
        val nameKey = payeeName.trim().lowercase()
        return snapshot.transactions
            .filter { tx -> isDebtTracked(tx) && matchesPayee(tx, payeeId, nameKey) }
            .sortedWith(compareByDescending<DesktopTransaction> { it.dateMs }.thenByDescending { it.id })
    }

    /**
     * Payee externals: transactions carrying the EXTERNAL capital label with no transfer note.
     * Auto-mirrored transfer legs (those have `transferNote != null`) are excluded.
     *
     * Sign convention: INCOME adds, everything else subtracts.
     */
    data class PayeeExternal(
        val payeeId: Long?,
        val payeeName: String,
        val amount: Double,
    )

    fun isExternalTracked(tx: DesktopTransaction): Boolean {
        if (!tx.countsInTotals()) return false
        if (!tx.capitalLabel.equals("EXTERNAL", ignoreCase = true)) return false
        // Auto-mirrored leg of a transfer (transferNote set) is excluded.
        return tx.transferNote == null
    }

    fun computePayeeExternals(snapshot: LedgerSnapshot): List<PayeeExternal> {
        val grouped = linkedMapOf<String, PayeeExternal>()
        snapshot.transactions.forEach { tx ->
            if (!isExternalTracked(tx)) return@forEach
            val key = tx.payeeId?.toString()
                ?: tx.payeeName.trim().lowercase().ifBlank { "?" }
            val displayName = tx.payeeName.takeIf { it.isNotBlank() }
                ?: tx.payeeId?.let { "ID $it" } ?: "?"
            val row = grouped[key] ?: PayeeExternal(
                payeeId = tx.payeeId,
                payeeName = displayName,
                amount = 0.0,
            )
            val amt = snapshot.amountInBase(tx)
            val delta = if (tx.type.equals("INCOME", ignoreCase = true)) amt else -amt
            grouped[key] = row.copy(
                amount = row.amount + delta,
                payeeName = displayName.ifBlank { row.payeeName },
            )
        }
        // Unlike debts, externals keep either sign, so the threshold and the ordering both use the
        // absolute amount.
        return grouped.values
            .filter { kotlin.math.abs(it.amount) > 0.005 }
            .sortedByDescending { kotlin.math.abs(it.amount) }
    }

    /** All payee-external rows for the drilled payee, newest first. */
    fun externalTransactionsForPayee(
        snapshot: LedgerSnapshot,
        payeeId: Long?,
        payeeName: String,
    ): List<DesktopTransaction> {
        val nameKey = payeeName.trim().lowercase()
        return snapshot.transactions
            .filter { tx -> isExternalTracked(tx) && matchesPayee(tx, payeeId, nameKey) }
            .sortedWith(compareByDescending<DesktopTransaction> { it.dateMs }.thenByDescending { it.id })
    }

    /** Matches by positive payee id, else by normalized name, else rows with neither id nor name. */
    private fun matchesPayee(tx: DesktopTransaction, payeeId: Long?, nameKey: String): Boolean =
        when {
            // A null, zero or negative id falls through to matching by name.
            payeeId != null && payeeId > 0L -> tx.payeeId == payeeId
            // "?" is the placeholder display name, so it is treated as having no name at all.
            nameKey.isNotBlank() && nameKey != "?" ->
                tx.payeeName.trim().lowercase() == nameKey
            else -> tx.payeeId == null && tx.payeeName.isBlank()
        }
}

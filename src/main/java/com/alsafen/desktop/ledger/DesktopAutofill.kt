/*
 * Finds the most recent usable transaction that matches a payee or a category, for prefilling a
 * new entry. Both lookups share one filter that rejects transfers, pending and void transactions.
 * The filter also requires the type to match, ignoring case.
 */
package com.alsafen.desktop.ledger

object DesktopAutofill {

    /**
     * A non-null transferNote marks a transfer, which is excluded.
     */
    private fun eligible(tx: DesktopTransaction, want: String): Boolean =
        tx.transferNote == null && tx.type.equals(want, ignoreCase = true) && !tx.isPending && !tx.isVoid

    fun lastForPayee(
        snapshot: LedgerSnapshot,
        payeeId: Long?,
        payeeName: String,
        type: String,
    ): DesktopTransaction? {
        val want = type.uppercase()
        val pool = snapshot.transactions.filter { eligible(it, want) }
        return when {
            // A positive payeeId takes priority, and the name is used only when the id is null,
            // zero or negative.
            payeeId != null && payeeId > 0L ->
                pool.filter { it.payeeId == payeeId }.maxByOrNull { it.dateMs }
            payeeName.trim().isNotEmpty() ->
                pool.filter { it.payeeName.equals(payeeName.trim(), ignoreCase = true) }.maxByOrNull { it.dateMs }
            else -> null
        }
    }

    fun lastForCategory(
        snapshot: LedgerSnapshot,
        categoryId: Long,
        type: String,
    ): DesktopTransaction? {
        val want = type.uppercase()
        return snapshot.transactions
            .filter { eligible(it, want) && it.categoryId == categoryId }
            .maxByOrNull { it.dateMs }
    }
}

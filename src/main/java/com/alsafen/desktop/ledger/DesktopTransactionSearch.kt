/*
 * Finds ledger transactions that match a free-text query. search trims the query and resolves it
 * against directory names once through directoryHits. It then tests each transaction with matches
 * and sorts the results newest first, breaking date ties by higher id. matches rejects pending
 * rows, and transfers when asked. It accepts a row on a directory id hit, on a case-insensitive
 * substring in any text field, or on an amount that matches a formatted rendering or lies within
 * half a cent of the parsed query.
 */
package com.alsafen.desktop.ledger

import java.util.Locale

object DesktopTransactionSearch {

    /**
     * Holds the ids of directory entries whose names contain the query. Empty sets mean nothing
     * matched by id.
     */
    data class DirectoryHits(
        val payeeIds: Set<Long> = emptySet(),
        val categoryIds: Set<Long> = emptySet(),
        val projectIds: Set<Long> = emptySet(),
        val classificationIds: Set<Long> = emptySet(),
    )

    /** Resolve directory entities whose *names* match the query. */
    fun directoryHits(snapshot: LedgerSnapshot, needle: String): DirectoryHits {
        val q = needle.trim()
        /**
         * A blank query gives all-empty sets, so no transaction can match by id.
         */
        if (q.isEmpty()) return DirectoryHits()
        return DirectoryHits(
            payeeIds = snapshot.payees
                .filter { it.name.contains(q, ignoreCase = true) }
                .mapTo(HashSet()) { it.id },
            categoryIds = snapshot.categories
                .filter { it.name.contains(q, ignoreCase = true) }
                .mapTo(HashSet()) { it.id },
            projectIds = snapshot.projects
                .filter { it.name.contains(q, ignoreCase = true) }
                .mapTo(HashSet()) { it.id },
            classificationIds = snapshot.classifications
                .filter { it.name.contains(q, ignoreCase = true) }
                .mapTo(HashSet()) { it.id },
        )
    }

    fun search(
        snapshot: LedgerSnapshot,
        rawQuery: String,
        excludeTransfers: Boolean = false,
    ): List<DesktopTransaction> {
        val q = rawQuery.trim()
        if (q.isEmpty()) return emptyList()
        // The hits are computed once here so that matches does not rescan every directory for each
        // transaction.
        val hits = directoryHits(snapshot, q)
        return snapshot.transactions
            .filter { tx -> matches(tx, q, snapshot, hits, excludeTransfers) }
            .sortedWith(
                compareByDescending<DesktopTransaction> { it.dateMs }
                    .thenByDescending { it.id },
            )
    }

    fun isTransfer(tx: DesktopTransaction): Boolean = !tx.transferNote.isNullOrBlank()

    /**
     * The default hits argument rescans the snapshot on every call, so loops over many rows should
     * pass precomputed hits.
     */
    fun matches(
        tx: DesktopTransaction,
        rawQuery: String,
        snapshot: LedgerSnapshot,
        hits: DirectoryHits = directoryHits(snapshot, rawQuery),
        excludeTransfers: Boolean = false,
    ): Boolean {
        val query = rawQuery.trim()
        if (query.isEmpty()) return false
        if (tx.isPending) return false
        if (excludeTransfers && isTransfer(tx)) return false

        // Directory id hits.
        if (tx.payeeId != null && tx.payeeId in hits.payeeIds) return true
        if (tx.categoryId != null && tx.categoryId in hits.categoryIds) return true
        if (tx.projectId != null && tx.projectId in hits.projectIds) return true
        if (tx.classificationId != null && tx.classificationId in hits.classificationIds) return true

        // Text fields on the row (payee/category/project/classification labels + memos).
        if (contains(tx.payeeName, query)) return true
        // A category name of "—" counts as no category, so a query containing that dash does not
        // match every uncategorised row.
        if (contains(tx.categoryName.takeIf { it != "—" }, query)) return true
        if (contains(tx.projectName, query)) return true
        if (contains(tx.classificationName, query)) return true
        if (contains(tx.note, query)) return true
        if (contains(tx.transferNote, query)) return true
        if (contains(tx.splitGroupNote, query)) return true
        if (contains(tx.chequeNumber, query)) return true
        if (contains(tx.followUpNote, query)) return true
        if (contains(tx.currencyCode, query)) return true

        // Amount: raw entered sum and base-currency sum.
        if (matchesAmount(tx.amount, query)) return true
        if (matchesAmount(snapshot.amountInBase(tx), query)) return true

        return false
    }

    private fun contains(value: String?, query: String): Boolean =
        !value.isNullOrBlank() && value.contains(query, ignoreCase = true)

    internal fun matchesAmount(amount: Double, query: String): Boolean {
        // Non-breaking spaces and spaces are removed and commas become dots, so "1 234,5" becomes
        // "1234.5".
        val compact = query.replace('\u00A0', ' ').replace(" ", "").replace(',', '.')
        if (compact.isEmpty()) return false
        // A query with no digits is rejected, so input like "." cannot match every amount.
        if (compact.none { it.isDigit() }) return false
        val variants = buildList {
            add(amount.toString())
            add(String.format(Locale.US, "%.2f", amount))
            add(String.format(Locale.US, "%.0f", amount))
            // Formats with Russian-locale digit grouping and two decimals, then drops spaces and
            // turns the decimal comma into a dot, so the result compares like the compacted query.
            add(formatGrouped(amount).replace(" ", "").replace("\u00A0", "").replace(',', '.'))
            // Whole amounts also get a plain integer form, so 1500.0 adds "1500" alongside
            // "1500.0".
            if (kotlin.math.abs(amount - amount.toLong()) < 1e-9) {
                add(amount.toLong().toString())
            }
        }
        // Matching is by substring, so the query "12" matches the amount 1200.00.
        if (variants.any { it.contains(compact, ignoreCase = true) }) return true
        val parsed = compact.toDoubleOrNull()
        // The fallback numeric check lets "10.004" match 10.0, because the difference of 0.004 is
        // under 0.005.
        return parsed != null && kotlin.math.abs(parsed - amount) < 0.005
    }

    private fun formatGrouped(amount: Double): String =
        String.format(Locale("ru"), "%,.2f", amount)
}

/*
 * Each journal item exposes the date, id, day bucket and ids that buildJournalItems and
 * groupJournalByDay sort and group by. A split group takes all of these from its first part, so
 * its parts list must be non-empty.
 */
package com.alsafen.desktop.ledger

/** One journal entry in the Home list: either a single transaction or a split-entry group. */
sealed class JournalItem {
    abstract val sortDateMs: Long
    abstract val sortId: Long
    abstract val dayStartMs: Long
    abstract val allIds: List<Long>

    data class Single(val tx: DesktopTransaction) : JournalItem() {
        override val sortDateMs: Long get() = tx.dateMs
        override val sortId: Long get() = tx.id
        override val dayStartMs: Long get() = dayStartOf(tx.dateMs)
        override val allIds: List<Long> get() = listOf(tx.id)
    }

    data class SplitGroup(
        val splitGroupId: String,
        val parts: List<DesktopTransaction>
    ) : JournalItem() {
        /**
         * Throws on an empty parts list; buildJournalItems sorts parts by id, so there this is the
         * lowest-id part.
         */
        val first: DesktopTransaction get() = parts.first()
        override val sortDateMs: Long get() = first.dateMs
        override val sortId: Long get() = first.id
        override val dayStartMs: Long get() = dayStartOf(first.dateMs)
        override val allIds: List<Long> get() = parts.map { it.id }
        val totalAmount: Double get() = parts.sumOf { it.amount }
    }
}

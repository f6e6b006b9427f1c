package com.alsafen.desktop.ledger

import org.json.JSONObject

/**
 * Bulk archive ops on the backup JSON's transactions:
 *
 * - [archiveOlderThan] — mark every active transaction with
 *   `date < before` as `isArchived = true`.
 * - [unarchiveFrom] — restore rows with `isArchived = true AND
 *   date >= from`. Existing already-archived older rows stay archived
 *   so a stacked cutoff preserves earlier archives.
 * - [unarchiveAll] — clear the flag on every archived row.
 */
object ArchiveMutator {

    /**
     * Archives active rows with `date < beforeMs`. Returns the mutated
     * JSON + count.
     */
    fun archiveOlderThan(backupJson: String, beforeMs: Long): Pair<String, Int> {
        val root = JSONObject(backupJson)
        // Without a transactions array the input string comes back unchanged with count 0.
        val arr = root.optJSONArray("transactions") ?: return backupJson to 0
        var n = 0
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            // Skipping rows that are already archived keeps the count to newly archived rows only.
            if (o.optBoolean("isArchived", false)) continue
            // A missing date reads as 0, so undated rows are archived for any positive cutoff.
            if (o.optLong("date") < beforeMs) {
                o.put("isArchived", true)
                n++
            }
        }
        return root.toString() to n
    }

    /**
     * Unarchives rows in `[fromMs, ∞)`. Rows already `isArchived =
     * false` or with `date < fromMs` are untouched.
     */
    fun unarchiveFrom(backupJson: String, fromMs: Long): Pair<String, Int> {
        val root = JSONObject(backupJson)
        val arr = root.optJSONArray("transactions") ?: return backupJson to 0
        var n = 0
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            if (!o.optBoolean("isArchived", false)) continue
            // The boundary is inclusive. A row dated exactly fromMs is restored, matching
            // archiveOlderThan, which leaves that row active for the same cutoff.
            if (o.optLong("date") >= fromMs) {
                o.put("isArchived", false)
                n++
            }
        }
        return root.toString() to n
    }

    /** Unarchives every row regardless of date. */
    fun unarchiveAll(backupJson: String): Pair<String, Int> {
        val root = JSONObject(backupJson)
        val arr = root.optJSONArray("transactions") ?: return backupJson to 0
        var n = 0
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            if (o.optBoolean("isArchived", false)) {
                o.put("isArchived", false)
                n++
            }
        }
        return root.toString() to n
    }

    /** Count of currently-archived rows in [snapshot]. */
    fun archivedCount(snapshot: LedgerSnapshot): Int =
        snapshot.transactions.count { it.isArchived }
}

/*
 * Empties the ledger collections of a backup and unlinks bank import profiles from accounts. It
 * also resets the book snapshot entries and the current-book preference for a replace-style
 * import.
 */
package com.alsafen.desktop.ledger

import org.json.JSONArray
import org.json.JSONObject

/** Clears ledger data from the backup JSON. */
object ImportReplaceClearer {
    private val CLEAR_KEYS = listOf(
        "transactions",
        "scheduledTransactions",
        "accounts",
        "categories",
        "payees",
        "projects",
        "classifications",
        "financialInstitutions",
        "budgets",
        "goals",
        "quickTemplates",
        "savedReports",
    )

    fun clear(backupJson: String): String {
        val root = JSONObject(backupJson)
        // Only keys already present are emptied; absent keys are not added.
        CLEAR_KEYS.forEach { key ->
            if (root.has(key)) root.put(key, JSONArray())
        }
        // Profiles are unlinked because their accountId values would point at accounts that were
        // just cleared.
        detachBankProfileAccounts(root)
        return root.toString()
    }

    /** Removes book snapshot entries, writes an empty books index and resets the current book. */
    fun clearBookSnapshots(otherEntries: Map<String, ByteArray>): Map<String, ByteArray> {
        val next = otherEntries.toMutableMap()
        // Removes every entry under books/.
        next.keys.filter { it == "books/index.json" || it.startsWith("books/") }
            .forEach { next.remove(it) }
        // Writes a fresh index with an empty book list so the archive still has one.
        next["books/index.json"] = """{"books":[]}""".toByteArray(Charsets.UTF_8)
        // Persists the preference change as a side effect, and only when a current book is set.
        BooksPrefsStore.load().takeIf { it.currentBookId.isNotBlank() }?.let {
            BooksPrefsStore.save(it.copy(currentBookId = ""))
        }
        return next
    }

    private fun detachBankProfileAccounts(root: JSONObject) {
        val key = "bankImportProfilesJson"
        val raw = root.optString(key).takeIf { it.isNotBlank() } ?: return
        // A profile string that is not a JSON array is left as it is.
        val array = runCatching { JSONArray(raw) }.getOrNull() ?: return
        var changed = false
        for (i in 0 until array.length()) {
            val o = array.optJSONObject(i) ?: continue
            if (o.has("accountId")) {
                o.remove("accountId")
                changed = true
            }
        }
        // Profiles are stored as a JSON string, so the edited array is serialised back only when
        // some accountId was removed.
        if (changed) root.put(key, array.toString())
    }
}

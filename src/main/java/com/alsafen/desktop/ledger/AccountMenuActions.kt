/*
 * Reads and flips boolean flags on one account row of a backup JSON string, matched by numeric id.
 * Reads fall back to false when the accounts array, the row or the field is missing. Toggles
 * re-serialize the whole document, throwing IllegalStateException when accounts or the id are
 * absent.
 */
package com.alsafen.desktop.ledger

import org.json.JSONObject

/**
 * Account menu toggles that flip one boolean field of an
 * account's JSON row.
 */
object AccountMenuActions {
    fun isFavorite(backupJson: String, accountId: Long) = flag(backupJson, accountId, "isFavorite")
    fun isArchived(backupJson: String, accountId: Long) = flag(backupJson, accountId, "isArchived")
    fun isExcludedFromTotal(backupJson: String, accountId: Long) =
        flag(backupJson, accountId, "excludeFromTotalBalance")

    fun toggleFavorite(backupJson: String, accountId: Long) =
        toggle(backupJson, accountId, "isFavorite")

    fun toggleArchived(backupJson: String, accountId: Long) =
        toggle(backupJson, accountId, "isArchived")

    fun toggleExcludedFromTotal(backupJson: String, accountId: Long) =
        toggle(backupJson, accountId, "excludeFromTotalBalance")

    private fun flag(backupJson: String, accountId: Long, field: String): Boolean {
        val accounts = JSONObject(backupJson).optJSONArray("accounts") ?: return false
        for (i in 0 until accounts.length()) {
            val account = accounts.optJSONObject(i) ?: continue
            // A row without "id" reads as 0 and so matches accountId 0; with duplicate ids only
            // the first row counts.
            if (account.optLong("id") == accountId) return account.optBoolean(field, false)
        }
        return false
    }

    private fun toggle(backupJson: String, accountId: Long, field: String): String {
        val root = JSONObject(backupJson)
        val accounts = root.optJSONArray("accounts") ?: error("no accounts")
        for (i in 0 until accounts.length()) {
            val account = accounts.optJSONObject(i) ?: continue
            if (account.optLong("id") == accountId) {
                // A missing field counts as false, so the first toggle writes true.
                account.put(field, !account.optBoolean(field, false))
                // Returning at the first match leaves later rows with the same id unchanged.
                return root.toString()
            }
        }
        error("account $accountId not found")
    }
}

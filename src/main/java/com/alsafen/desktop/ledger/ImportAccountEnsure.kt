/*
 * Returns the backup together with the account whose name matches the trimmed name, ignoring case,
 * and adds a new account through LedgerMutator when none matches.
 */
package com.alsafen.desktop.ledger

/** Finds an import account by name, creating it when it is missing. */
object ImportAccountEnsure {
    fun ensure(backupJson: String, name: String, currencyCode: String, archived: Boolean = false): Pair<String, DesktopAccount> {
        val trimmed = name.trim()
        require(trimmed.isNotBlank()) { LedgerMessages.emptyAccountName() }
        val snap = LedgerSnapshotParser.parse(backupJson)
        snap.accounts.find { it.name.equals(trimmed, ignoreCase = true) }?.let { return backupJson to it }
        // A new account whose name contains any of these three substrings, ignoring case, becomes
        // CASH; any other becomes BANK.
        val type = when {
            trimmed.contains("нал", ignoreCase = true) ||
                trimmed.contains("занач", ignoreCase = true) ||
                trimmed.contains("cash", ignoreCase = true) -> "CASH"
            else -> "BANK"
        }
        // The base currency falls back to the given code and then to RUB. With a blank base and a
        // blank code, both base and account currency become RUB.
        val baseCurrency = snap.baseCurrencyCode.ifBlank { currencyCode.ifBlank { "RUB" } }
        val cur = currencyCode.ifBlank { baseCurrency }
        val json = LedgerMutator.upsertAccount(backupJson, null, trimmed, cur, type, 0.0, archived)
        // Re-parses the updated backup so the caller gets the account as stored, with the id the
        // mutator gave it.
        val created = LedgerSnapshotParser.parse(json).accounts.first { it.name.equals(trimmed, ignoreCase = true) }
        return json to created
    }
}

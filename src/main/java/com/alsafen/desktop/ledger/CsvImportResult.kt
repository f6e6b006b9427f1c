/*
 * Reports one CSV import's outcome: counts of created accounts, imported and skipped transactions,
 * and error messages.
 */
package com.alsafen.desktop.ledger

data class CsvImportResult(
    val accountsCreated: Int,
    val transactionsImported: Int,
    val transactionsSkipped: Int,
    val errors: List<String>,
)

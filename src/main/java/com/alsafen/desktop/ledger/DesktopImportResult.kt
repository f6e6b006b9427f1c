/*
 * Carries import counts, errors, warnings and a backup JSON, and summaryLine turns the counts into
 * one line.
 */
package com.alsafen.desktop.ledger

data class DesktopImportResult(
    val accountsCreated: Int,
    val transactionsImported: Int,
    val transactionsSkipped: Int,
    val errors: List<String>,
    val backupJson: String,
    val warnings: List<String> = emptyList(),
) {
    fun summaryLine(): String {
        // The error suffix is added only when errors is non-empty.
        val errSuffix = if (errors.isEmpty()) "" else DesktopStringsImport.errorsSuffix(errors.size)
        return DesktopStringsImport.summary(accountsCreated, transactionsImported, transactionsSkipped, errSuffix)
    }
}

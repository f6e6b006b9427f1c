/*
 * Merges CSV rows into backup JSON, using the column mapping that a preview of the trimmed,
 * non-blank lines suggests, and the default account's name.
 */
package com.alsafen.desktop.ledger

object DesktopCsvImport {
    fun import(backupJson: String, csv: String, defaultAccount: DesktopAccount): String {
        val lines = csv.lineSequence().map { it.trimEnd() }.filter { it.isNotBlank() }.toList()
        // With no non-blank lines, the backup is returned unchanged.
        if (lines.isEmpty()) return backupJson
        val preview = CsvImportParser.readPreview(lines)
        val mapping = preview.suggestedMapping
        val result = DesktopCsvImporter.import(
            backupJson,
            csv,
            mapping,
            false,
            defaultAccount.name,
        )
        return result.backupJson
    }
}

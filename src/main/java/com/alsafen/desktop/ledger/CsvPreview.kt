/*
 * Bundles what a CSV preview shows: headers, sample rows, a suggested column mapping and a
 * detected preset, which is null when none is found.
 */
package com.alsafen.desktop.ledger

data class CsvPreview(
    val headers: List<String>,
    val sampleRows: List<List<String>>,
    val suggestedMapping: CsvColumnMapping,
    val detectedPreset: CsvImportPreset?,
    val totalDataRowsEstimate: Int,
)

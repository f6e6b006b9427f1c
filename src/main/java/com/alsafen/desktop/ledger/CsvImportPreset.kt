/*
 * Lists the CSV import layouts a caller can choose from, one value per layout.
 */
package com.alsafen.desktop.ledger

enum class CsvImportPreset {
    ANMONEY,
    ZENMONEY,
    COINKEEPER,
}

package com.alsafen.desktop.ledger

/** Layouts supported by the CSV importer. */
enum class CsvImportFormat { STANDARD, ZENMONEY, COINKEEPER }

/*
 * Maps currency symbols and variant spellings to upper-case codes so they group under one key;
 * null or blank input gives "".
 */
package com.alsafen.desktop.ledger

object DesktopReportCurrencyKey {

    fun normalize(code: String?): String {
        val raw = code?.trim().orEmpty()
        if (raw.isEmpty()) return ""
        return when (raw.uppercase()) {
            "$", "US$", "USD." -> "USD"
            "€", "EUR.", "EURO" -> "EUR"
            "₽", "RUR", "РУБ", "RUB.", "РУБ." -> "RUB"
            else -> raw.uppercase()
        }
    }
}

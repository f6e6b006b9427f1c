/*
 * Turns a bank amount string into a Double, accepting either comma or dot as the decimal mark.
 */
package com.alsafen.desktop.ledger

object ImportAmounts {
    fun parse(raw: String): Double {
        var s = raw.trim()
            .replace('\u00A0', ' ')
            .replace(" ", "")
            .replace("\u2212", "-")
            .replace("\u2013", "-")
        val lastComma = s.lastIndexOf(',')
        val lastDot = s.lastIndexOf('.')
        // When both marks appear, the later one is the decimal mark. "1.234,56" and "1,234.56"
        // both give 1234.56.
        s = if (lastComma >= 0 && lastDot >= 0) {
            if (lastComma > lastDot) {
                s.replace(".", "").replace(',', '.')
            } else {
                s.replace(",", "")
            }
        } else if (lastComma >= 0) {
            // A lone comma is a decimal mark, so "12,5" and "1,234" give 12.5 and 1.234.
            s.replace(',', '.')
        } else {
            s
        }
        return s.toDoubleOrNull() ?: 0.0
    }
}

/*
 * Maps free-text reconcile markers from imports, in English or Russian, to RECONCILED, CLEARED or
 * NONE.
 */
package com.alsafen.desktop.ledger

import java.util.Locale

fun parseReconcileStatus(raw: String?): String {
    if (raw.isNullOrBlank()) return "NONE"
    val t = raw.trim().lowercase(Locale.US)
    if (t in setOf("x", "r", "reconciled", "сверено", "сверено")) return "RECONCILED"
    if (t in setOf("*", "c", "cleared", "очищено", "проведено")) return "CLEARED"
    // Substrings are tried only after the exact codes, reconcile before clear, so "partially
    // cleared" gives CLEARED.
    if (t.contains("reconcil") || t.contains("свер")) return "RECONCILED"
    if (t.contains("clear") || t.contains("очищ")) return "CLEARED"
    return "NONE"
}

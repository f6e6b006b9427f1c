/*
 * Orders objects by a wrapped comparator first and compares lowercased names only when that
 * comparator reports a tie.
 */
package com.alsafen.desktop.ledger

import org.json.JSONObject

// Breaks ties of [previous] by name, case-insensitive
internal class NameTieBreakComparator(
    private val previous: Comparator<JSONObject>,
) : Comparator<JSONObject> {
    override fun compare(a: JSONObject, b: JSONObject): Int {
        val o = previous.compare(a, b)
        if (o != 0) return o
        return a.optString("name").lowercase().compareTo(b.optString("name").lowercase())
    }
}

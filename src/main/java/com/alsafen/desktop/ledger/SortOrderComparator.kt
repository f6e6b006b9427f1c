/*
 * Orders objects by ascending integer sortOrder, with a missing key counted as 0.
 */
package com.alsafen.desktop.ledger

import org.json.JSONObject

// Compares by sortOrder (missing = 0)
internal class SortOrderComparator : Comparator<JSONObject> {
    override fun compare(a: JSONObject, b: JSONObject): Int =
        a.optInt("sortOrder", 0).compareTo(b.optInt("sortOrder", 0))
}

package com.alsafen.desktop.ledger

import org.json.JSONArray
import org.json.JSONObject

// ---------------------------------------------------------------------------
// Snapshot helpers
// ---------------------------------------------------------------------------

fun JSONArray?.asObjectList(): List<JSONObject> {
    // A null array gives an empty list, and entries that are not objects are skipped.
    if (this == null) return emptyList()
    val out = mutableListOf<JSONObject>()
    for (i in 0 until length()) optJSONObject(i)?.let { out.add(it) }
    return out
}

fun JSONObject.optLongOrNull(key: String): Long? =
    if (has(key) && !isNull(key)) optLong(key, 0).let { v -> if (v == 0L && opt(key) == null) null else v } else null

/**
 * Zero and negative values count as absent, so only positive values are returned.
 */
fun JSONObject.optLongOrNullSafe(key: String): Long? =
    optLongOrNull(key)?.takeIf { it > 0 }

fun JSONObject.optIntOrNullSafe(key: String): Int? =
    if (has(key) && !isNull(key)) optInt(key, 0).takeIf { it > 0 } else null

/**
 * Checking isNull first keeps a JSON null from becoming a non-empty string.
 */
fun JSONObject.optStringOrEmpty(key: String): String =
    if (has(key) && !isNull(key)) optString(key) else ""

/** Next id for an entity array: max(existing ids) + 1. */
internal fun nextArrayId(arr: JSONArray, idKey: String = "id"): Long {
    // Starting at 0 means an empty array gives 1, and ids 3 and 7 give 8. If the highest id is
    // removed, that id is handed out again.
    var max = 0L
    for (i in 0 until arr.length()) {
        val obj = arr.optJSONObject(i) ?: continue
        val id = obj.optLong(idKey)
        if (id > max) max = id
    }
    return max + 1
}

/** Applies [block] in place to the object with [id]. Returns true when found. */
internal fun replaceArrayItem(arr: JSONArray, id: Long, block: (JSONObject) -> Unit): Boolean {
    for (i in 0 until arr.length()) {
        val obj = arr.optJSONObject(i) ?: continue
        // A missing id reads as 0, and only the first match is changed.
        if (obj.optLong("id") == id) {
            block(obj)
            return true
        }
    }
    return false
}

/** Remove objects whose id is in [ids]; returns a new JSONArray preserving order. */
internal fun removeArrayIds(arr: JSONArray, ids: Set<Long>): JSONArray {
    val kept = JSONArray()
    for (i in 0 until arr.length()) {
        val obj = arr.optJSONObject(i) ?: continue
        // Kept objects are the same instances, not copies.
        if (obj.optLong("id") !in ids) kept.put(obj)
    }
    return kept
}

// Plain-call forms of the helpers above, as the mutators and the parser call them.
@JvmName("asObjectListOf")
fun asObjectList(arr: JSONArray?): List<JSONObject> = arr.asObjectList()

@JvmName("optLongOrNullOf")
fun optLongOrNull(o: JSONObject, key: String): Long? = o.optLongOrNull(key)

@JvmName("optLongOrNullSafeOf")
fun optLongOrNullSafe(o: JSONObject, key: String): Long? = o.optLongOrNullSafe(key)

@JvmName("optStringOrEmptyOf")
fun optStringOrEmpty(o: JSONObject, key: String): String = o.optStringOrEmpty(key)

@JvmName("nextArrayIdOf")
internal fun JSONArray.nextArrayId(idKey: String = "id"): Long = nextArrayId(this, idKey)

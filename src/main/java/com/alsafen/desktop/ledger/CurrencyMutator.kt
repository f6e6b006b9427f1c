/*
 * Edits the currency list inside a backup JSON string. Each call parses the text, changes the
 * "currencies" array and possibly "baseCurrencyCode", and returns new text, so chained edits must
 * feed each result into the next call. No state is kept between calls.
 */
package com.alsafen.desktop.ledger

import org.json.JSONArray
import org.json.JSONObject

/**
 * Manages the `currencies` list inside the backup JSON: list CRUD plus
 * re-basing, where the new base gets rate 1.0 and the others are re-rated
 * relative to it.
 */
object CurrencyMutator {

    /**
     * Looks up an entry by trimmed, upper-cased code, ignoring case. It updates the first match in
     * place or appends a new entry. A blank name or symbol falls back to the code. A base entry
     * always gets rate 1.0, and the other rates are not rescaled.
     */
    fun upsert(
        backupJson: String,
        code: String,
        name: String,
        symbol: String,
        rateToBase: Double,
        isBase: Boolean,
    ): String {
        // These checks throw IllegalArgumentException before any JSON is parsed.
        require(code.isNotBlank())
        require(rateToBase > 0)
        val root = JSONObject(backupJson)
        // A new array is attached to root here, so entries appended below reach the output.
        val arr = root.optJSONArray("currencies") ?: JSONArray().also { root.put("currencies", it) }
        val upper = code.trim().uppercase()
        // Clearing every flag first leaves only the upserted entry marked as base.
        if (isBase) {
            root.put("baseCurrencyCode", upper)
            for (i in 0 until arr.length()) {
                arr.optJSONObject(i)?.put("isBase", false)
            }
        }
        var replaced = false
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            // A stored "usd" matches "USD" and is updated, but its stored code keeps its original
            // casing.
            if (o.optString("currencyCode").equals(upper, ignoreCase = true)) {
                o.put("name", name.trim().ifBlank { upper })
                    .put("symbol", symbol.trim().ifBlank { upper })
                    .put("exchangeRateToBase", if (isBase) 1.0 else rateToBase)
                    .put("isBase", isBase)
                    .put("updatedAt", System.currentTimeMillis())
                replaced = true
                // Only the first match changes, so duplicate codes after it are left untouched.
                break
            }
        }
        if (!replaced) {
            arr.put(
                JSONObject()
                    .put("currencyCode", upper)
                    .put("name", name.trim().ifBlank { upper })
                    .put("symbol", symbol.trim().ifBlank { upper })
                    .put("exchangeRateToBase", if (isBase) 1.0 else rateToBase)
                    .put("isBase", isBase)
                    .put("updatedAt", System.currentTimeMillis()),
            )
        }
        return root.toString()
    }

    /**
     * Drops every entry whose code equals code, ignoring case, along with any non-object items.
     * The code is not trimmed here, and baseCurrencyCode is not changed.
     */
    fun delete(backupJson: String, code: String): String {
        val root = JSONObject(backupJson)
        val arr = root.optJSONArray("currencies") ?: return backupJson
        val kept = JSONArray()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            if (!o.optString("currencyCode").equals(code, ignoreCase = true)) kept.put(o)
        }
        root.put("currencies", kept)
        return root.toString()
    }

    fun setBase(backupJson: String, code: String): String {
        val root = JSONObject(backupJson)
        val upper = code.trim().uppercase()
        // With no array, the text is re-serialized without setting baseCurrencyCode.
        val arr = root.optJSONArray("currencies") ?: return root.toString()
        // Capture the old rate of the chosen currency before re-basing, so the other
        // currencies re-rate consistently (old_rate / old_rate_of_new_base).
        val oldRateOfNewBase = arr.let { a ->
            var v = 1.0
            for (i in 0 until a.length()) {
                val o = a.optJSONObject(i) ?: continue
                if (o.optString("currencyCode").equals(upper, ignoreCase = true)) {
                    // A missing or non-positive rate counts as 1.0. If no entry matches, the
                    // divisor stays 1.0, so the other rates keep their values.
                    v = o.optDouble("exchangeRateToBase", 1.0).takeIf { it > 0 } ?: 1.0
                    break
                }
            }
            v
        }
        root.put("baseCurrencyCode", upper)
        val now = System.currentTimeMillis()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val isBase = o.optString("currencyCode").equals(upper, ignoreCase = true)
            o.put("isBase", isBase)
            if (isBase) {
                o.put("exchangeRateToBase", 1.0)
            } else {
                val old = o.optDouble("exchangeRateToBase", 1.0)
                // Example: USD 1.0 and EUR 0.9, rebased to EUR, give EUR 1.0 and USD 1.0 / 0.9 ≈
                // 1.111.
                o.put("exchangeRateToBase", if (oldRateOfNewBase != 0.0) old / oldRateOfNewBase else old)
            }
            // Every entry gets the same timestamp, taken once before the loop.
            o.put("updatedAt", now)
        }
        return root.toString()
    }
}

/*
 * Converts custom auto-fill rules to and from a JSON array string, reads bank profile references
 * from a JSON array, and builds unique rule ids. encode writes one object per rule, and decode
 * reads those objects back into rules. Both decoders skip array entries that are not objects or
 * lack a non-blank id, and return an empty list for blank or unparseable input. The methods share
 * no state, so they can be called in any order.
 */
package com.alsafen.desktop.ledger

import org.json.JSONArray
import org.json.JSONObject

/** Persist helpers кастомных правил автозаполнения. */
object DesktopFieldFillRulesJson {
    fun encode(rules: List<DesktopFieldFillRule>): String {
        val arr = JSONArray()
        rules.forEach { rule ->
            arr.put(
                JSONObject().apply {
                    put("id", rule.id)
                    put("displayName", rule.displayName)
                    put("matchText", rule.matchText)
                    // Null optional fields are left out of the object entirely, so decode sees a
                    // missing key and restores null.
                    rule.profileId?.let { put("profileId", it) }
                    rule.payeeId?.let { put("payeeId", it) }
                    rule.payeeName?.let { put("payeeName", it) }
                    rule.categoryId?.let { put("categoryId", it) }
                    rule.categoryName?.let { put("categoryName", it) }
                    rule.projectId?.let { put("projectId", it) }
                    rule.projectName?.let { put("projectName", it) }
                    rule.classificationId?.let { put("classificationId", it) }
                    rule.classificationName?.let { put("classificationName", it) }
                    rule.note?.let { put("note", it) }
                },
            )
        }
        return arr.toString()
    }

    fun decode(json: String): List<DesktopFieldFillRule> {
        if (json.isBlank()) return emptyList()
        // The whole loop sits inside runCatching, so one failure while reading discards every
        // rule, not just the bad entry.
        return runCatching {
            val arr = JSONArray(json)
            buildList {
                for (idx in 0 until arr.length()) {
                    val o = arr.optJSONObject(idx) ?: continue
                    // An entry without a usable id is dropped, so rules that lack an id are lost
                    // on the next save.
                    val id = o.optString("id").takeIf { it.isNotBlank() } ?: continue
                    // optLong returns 0 for a missing key, so numeric ids are kept only when the
                    // key exists and the value is positive; zero or negative ids become null.
                    // Blank strings also become null.
                    add(
                        DesktopFieldFillRule(
                            id = id,
                            displayName = o.optString("displayName", ""),
                            matchText = o.optString("matchText", ""),
                            profileId = o.optString("profileId").takeIf { it.isNotBlank() },
                            payeeId = o.optLong("payeeId").takeIf { o.has("payeeId") && it > 0L },
                            payeeName = o.optString("payeeName").takeIf { it.isNotBlank() },
                            categoryId = o.optLong("categoryId").takeIf { o.has("categoryId") && it > 0L },
                            categoryName = o.optString("categoryName").takeIf { it.isNotBlank() },
                            projectId = o.optLong("projectId").takeIf { o.has("projectId") && it > 0L },
                            projectName = o.optString("projectName").takeIf { it.isNotBlank() },
                            classificationId = o.optLong("classificationId").takeIf { o.has("classificationId") && it > 0L },
                            classificationName = o.optString("classificationName").takeIf { it.isNotBlank() },
                            note = o.optString("note").takeIf { it.isNotBlank() },
                        ),
                    )
                }
            }
        }.getOrElse { emptyList() }
    }

    /**
     * Reads profiles like decode. displayName falls back to the id only when the key is missing; a
     * blank name that is present stays blank.
     */
    fun decodeProfiles(json: String): List<DesktopBankProfileRef> {
        if (json.isBlank()) return emptyList()
        return runCatching {
            val arr = JSONArray(json)
            buildList {
                for (idx in 0 until arr.length()) {
                    val o = arr.optJSONObject(idx) ?: continue
                    val id = o.optString("id").takeIf { it.isNotBlank() } ?: continue
                    add(
                        DesktopBankProfileRef(
                            id = id,
                            displayName = o.optString("displayName", id),
                            packageNames = o.optJSONArray("packageNames")?.strings().orEmpty(),
                            smsSenderHints = o.optJSONArray("smsSenderHints")?.strings().orEmpty(),
                            accountId = o.optLong("accountId").takeIf { o.has("accountId") && it > 0L },
                            isBuiltIn = o.optBoolean("isBuiltIn", false),
                        ),
                    )
                }
            }
        }.getOrElse { emptyList() }
    }

    /**
     * Entries are read with optString and trimmed, and any that end up empty are dropped.
     */
    private fun JSONArray.strings(): List<String> =
        buildList {
            for (idx in 0 until length()) {
                optString(idx).trim().takeIf { it.isNotEmpty() }?.let(::add)
            }
        }

    /**
     * For example, "Coffee Shop!" becomes "coffee_shop" after lowercasing, replacing whitespace
     * runs with "_" and removing other characters. That gives "fill_coffee_shop", or
     * "fill_coffee_shop_1", then "_2", while the id is already taken. Text that cleans to blank
     * uses "fill", giving "fill_fill".
     */
    fun newId(matchText: String, existingIds: Set<String>): String {
        val base = matchText.lowercase().replace(Regex("\\s+"), "_").replace(Regex("[^a-z0-9_а-яё.-]"), "")
            .take(28).ifBlank { "fill" }
        var candidate = "fill_$base"
        var n = 1
        while (candidate in existingIds) {
            candidate = "fill_${base}_$n"
            n++
        }
        return candidate
    }
}

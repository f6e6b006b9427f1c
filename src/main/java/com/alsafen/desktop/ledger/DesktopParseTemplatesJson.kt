/*
 * Converts lists of DesktopParseTemplate to a JSON array string and back, and holds the allowed
 * type rules and the built-in bank profiles. encode always writes the required fields and writes
 * optional fields only when they are set. decode restores the same defaults for anything absent,
 * drops malformed entries and normalises values, so a round trip can differ from the input.
 * newCustomId and splitKeywords turn user-typed names and keyword text into ids and lists.
 */
package com.alsafen.desktop.ledger

import org.json.JSONArray
import org.json.JSONObject

/**
 * Сериализация набора шаблонов парсинга в JSON-строку и обратно.
 */
object DesktopParseTemplatesJson {

    /** Допустимые значения правила типа. */
    val TYPE_RULES: List<String> = listOf("KEYWORDS", "AUTO", "INCOME", "EXPENSE")

    /** Встроенные банковские профили. */
    val BUILT_IN_PROFILES: List<DesktopBankProfileRef> = listOf(
        DesktopBankProfileRef("tinkoff", "Т‑Банк",
            listOf("com.idamob.tinkoff.android", "ru.tinkoff.investing"), listOf("T-BANK", "TINKOFF", "T-Bank"),
            isBuiltIn = true),
        DesktopBankProfileRef("sber", "Сбер",
            listOf("ru.sberbankmobile"), listOf("900", "SBER", "SBERBANK"),
            isBuiltIn = true),
        DesktopBankProfileRef("alfa", "Альфа‑Банк",
            listOf("ru.alfabank.mobile.android"), listOf("ALFA", "Alfa-Bank", "AlfaBank"),
            isBuiltIn = true),
        DesktopBankProfileRef("mts", "МТС‑Банк",
            listOf("ru.lewis.dbo", "ru.mts.bank", "ru.mts.money"),
            listOf("MTS", "МТС", "MTS-Bank", "МТС-Банк", "MTSBank", "Mts-bank", "MTSbank", "MTSBANK",
                "MTSMONEY", "МТСБАНК", "МТСДЕНЬГИ", "2121", "MTC.Dengi", "MTCDengi", "МТС.Деньги"),
            isBuiltIn = true),
        DesktopBankProfileRef("swedbank", "Swedbank",
            listOf("lv.swedbank.mobile", "ee.swedbank.mobile", "lt.swedbank.mobile", "com.swedbank.mobile"),
            listOf("Swedbank", "SWEDBANK"),
            isBuiltIn = true),
        DesktopBankProfileRef("revolut", "Revolut",
            listOf("com.revolut.revolut"), listOf("Revolut", "REVOLUT"),
            isBuiltIn = true),
        DesktopBankProfileRef("google_wallet", "Google Wallet",
            listOf("com.google.android.apps.walletnfcrel"),
            listOf("Google Wallet", "Google Кошелек", "Google Кошелёк"),
            isBuiltIn = true),
    )

    fun encode(templates: List<DesktopParseTemplate>): String {
        val arr = JSONArray()
        for (t in templates) {
            val obj = JSONObject().apply {
                put("id", t.id)
                put("profileId", t.profileId)
                put("displayName", t.displayName)
                put("amountRegex", t.amountRegex)
                put("typeRule", t.typeRule)
                put("incomeKeywords", JSONArray(t.incomeKeywords))
                put("expenseKeywords", JSONArray(t.expenseKeywords))
                // Null optional strings are left out entirely, and decode turns a missing or blank
                // value back into null.
                t.merchantRegex?.let { put("merchantRegex", it) }
                t.cardRegex?.let { put("cardRegex", it) }
                t.mustContain?.let { put("mustContain", it) }
                // An empty ignore list and a false requireBalance are omitted because decode
                // rebuilds exactly these defaults (an empty list and false).
                if (t.ignoreIfContains.isNotEmpty()) put("ignoreIfContains", JSONArray(t.ignoreIfContains))
                if (t.requireBalance) put("requireBalance", true)
            }
            arr.put(obj)
        }
        return arr.toString()
    }

    fun decode(json: String): List<DesktopParseTemplate> {
        // Blank input returns an empty list without trying to parse.
        if (json.isBlank()) return emptyList()
        // Any exception while parsing, for example text that is not a JSON array, discards the
        // whole result, not just the bad entry.
        return runCatching {
            val arr = JSONArray(json)
            val out = mutableListOf<DesktopParseTemplate>()
            for (i in 0 until arr.length()) {
                // Array elements that are not objects are skipped.
                val o = arr.optJSONObject(i) ?: continue
                val id = o.optString("id")
                val profileId = o.optString("profileId")
                val amountRegex = o.optString("amountRegex")
                // optString yields an empty string for absent keys, so an entry lacking id,
                // profileId or amountRegex is dropped.
                if (id.isBlank() || profileId.isBlank() || amountRegex.isBlank()) continue
                // A typeRule outside TYPE_RULES, or a missing one, becomes KEYWORDS, and blank
                // optional strings become null.
                out.add(
                    DesktopParseTemplate(
                        id = id,
                        profileId = profileId,
                        displayName = o.optString("displayName", ""),
                        amountRegex = amountRegex,
                        typeRule = o.optString("typeRule").takeIf { it in TYPE_RULES } ?: "KEYWORDS",
                        incomeKeywords = o.optJSONArray("incomeKeywords").toStringList(),
                        expenseKeywords = o.optJSONArray("expenseKeywords").toStringList(),
                        merchantRegex = o.optString("merchantRegex").takeIf { it.isNotBlank() },
                        cardRegex = o.optString("cardRegex").takeIf { it.isNotBlank() },
                        mustContain = o.optString("mustContain").takeIf { it.isNotBlank() },
                        ignoreIfContains = o.optJSONArray("ignoreIfContains").toStringList(),
                        requireBalance = o.optBoolean("requireBalance", false),
                    )
                )
            }
            out.toList()
        }.getOrDefault(emptyList())
    }

    /**
     * Стабильный id свободного шаблона по названию: `tpl_<slug>` без коллизий с уже заведёнными.
     * Кириллица сохраняется.
     */
    fun newCustomId(displayName: String, existingIds: Set<String>): String {
        // Lowercases, turns spaces into underscores, keeps only Latin letters, digits, underscore,
        // hyphen and Cyrillic а–я/ё, then cuts to 20 chars, e.g. "Кофе Бар!" → "кофе_бар".
        var slug = displayName.lowercase()
            .replace(' ', '_')
            .replace(Regex("[^a-z0-9_а-яё-]"), "")
            .take(20)
        // A name with no kept characters, such as "!!!", yields the id "tpl_tpl".
        if (slug.isBlank()) slug = "tpl"
        var candidate = "tpl_$slug"
        var n = 1
        // Suffixes start at 1: with "tpl_кофе" and "tpl_кофе_1" taken, the result is "tpl_кофе_2".
        // The loop ends because existingIds is finite.
        while (candidate in existingIds) candidate = "tpl_${slug}_${n++}"
        return candidate
    }

    /** «кофе, такси» → [кофе,такси]. */
    fun splitKeywords(raw: String): List<String> =
        raw.split(',', ';', '\n').map { it.trim() }.filter { it.isNotEmpty() }

    /**
     * A missing array gives an empty list, and blank elements are dropped while the rest are
     * trimmed, so keywords are compared without stray spaces.
     */
    private fun JSONArray?.toStringList(): List<String> {
        if (this == null) return emptyList()
        val list = mutableListOf<String>()
        for (i in 0 until length()) optString(i)?.takeIf { it.isNotBlank() }?.let { list.add(it.trim()) }
        return list.toList()
    }
}

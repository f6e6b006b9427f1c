package com.alsafen.desktop.ledger

import org.json.JSONObject

/**
 * Curated currency options for the desktop UI, from ISO 4217 (JVM [java.util.Currency]).
 */
object DesktopCurrencyCatalog {

    private val EXCLUDED = setOf(
        "XAG", "XAU", "XPD", "XPT", "XTS", "XXX", "XBA", "XBB", "XBC", "XBD",
        "XDR", "XSU", "XUA", "XFO", "XFU", "XRE", "BOV", "CHE", "CHW", "CLF",
        "COU", "MXV", "USN", "USS", "UYI", "UYW", "VED", "ZWN", "ZWR", "ZWD",
        "SLE", "VEF", "MRO", "STD", "CUC", "HRK", "SIT", "SKK", "LTL", "LVL",
        "EEK",
    )

    /** Popular codes, listed right after the DB codes in [pickerCodes]. */
    val POPULAR: List<String> = listOf(
        "RUB", "USD", "EUR", "GBP", "CNY", "JPY", "KZT", "UAH", "BYN", "TRY",
        "CHF", "CAD", "AUD", "PLN", "CZK", "SEK", "NOK", "DKK", "INR", "KRW",
        "AED", "THB", "VND", "GEL", "AMD", "AZN", "UZS", "KGS", "TJS", "MDL",
        "RON", "HUF", "BGN", "ILS", "SGD", "HKD", "NZD", "BRL", "MXN", "ZAR",
    )

    /** Number of distinct DB codes plus the [POPULAR] codes not among them. */
    fun primaryCount(dbCodes: List<String>): Int {
        val db = dbCodes.map { it.trim().uppercase() }.filter { it.isNotEmpty() }.distinct()
        // This equals the size of the DB-plus-popular head of [pickerCodes]. For example, ["usd",
        // " USD", "XYZ"] gives 2 + 39 = 41.
        return db.size + POPULAR.count { it !in db }
    }

    val isoCodes: List<String> by lazy {
        val codes = runCatching {
            java.util.Currency.getAvailableCurrencies().map { it.currencyCode }
        }.getOrDefault(emptyList())
            .map { it.uppercase() }
            .filter { it.length == 3 && it !in EXCLUDED }
            .toMutableSet()
        // RUB is always offered, even when the JVM lookup fails and the list would otherwise be
        // empty.
        codes.add("RUB")
        codes.sorted()
    }

    /** DB codes first (trimmed, upper-cased), then [POPULAR] missing from DB, then remaining ISO codes. */
    fun pickerCodes(dbCodes: List<String>): List<String> {
        val primary = dbCodes.map { it.trim().uppercase() }.filter { it.isNotEmpty() }.distinct()
        val primarySet = primary.toSet()
        val popularMissing = POPULAR.filter { it !in primarySet }
        val fromPopular = primary + popularMissing
        // Excluding both sets keeps the result free of duplicates. Popular codes appear even if
        // the JVM does not list them.
        val rest = isoCodes.filter { it !in primarySet && it !in POPULAR }
        return fromPopular + rest
    }

    fun displayName(code: String): String {
        val c = code.uppercase()
        return runCatching {
            java.util.Currency.getInstance(c).getDisplayName(java.util.Locale.getDefault())
        }.getOrNull()?.takeIf { it.isNotBlank() } ?: c
    }

    fun label(code: String, symbol: String?, name: String?): String {
        val c = code.trim().uppercase()
        val sym = symbol?.trim().orEmpty()
        val nm = name?.trim().orEmpty()
        val nameTrim = nm.takeIf { it.isNotEmpty() && !it.equals(c, ignoreCase = true) }
        // For example, label("usd", "$", "US Dollar") gives "$ USD · US Dollar".
        val head = if (sym.isNotEmpty() && !sym.equals(c, ignoreCase = true)) "$sym $c" else c
        return if (nameTrim != null) "$head · $nameTrim" else head
    }

    /** Catalog default display (paired with [symbol] for RUB → ₽). */
    private val CANONICAL: Map<String, String> = mapOf(
        "RUB" to "₽",
        "RUR" to "₽",
        "UAH" to "₴",
        "KZT" to "₸",
        "USD" to "$",
        "EUR" to "€",
        "GBP" to "£",
        "CNY" to "¥",
        "JPY" to "¥",
        "BYN" to "Br",
        "TRY" to "₺",
        "PLN" to "zł",
        "GEL" to "₾",
        "AMD" to "֏",
        "AZN" to "₼",
        "INR" to "₹",
        "KRW" to "₩",
        "ILS" to "₪",
    )

    private val YEN_LIKE = setOf("¥", "￥", "CN¥", "JP¥", "元", "円")

    /**
     * Returns [stored] unless it is empty, a yen-like sign on a non-CNY/JPY code, the code itself,
     * or non-ASCII text other than the catalog glyph on [STRICT] codes (₽, ₴, ₸);
     * then the catalog symbol is used instead.
     */
    fun display(code: String?, stored: String?): String {
        val c = code.orEmpty().trim().uppercase()
        val s = stored?.trim().orEmpty()
        if (s.isEmpty()) return symbol(c)
        if (c != "CNY" && c != "JPY" && s in YEN_LIKE) return symbol(c)
        // Codes without a catalog glyph keep whatever non-empty symbol is stored, even a yen-like
        // one for CNY or JPY.
        val canon = CANONICAL[c] ?: return s
        if (!s.equals(c, ignoreCase = true)) {
            // For example, display("RUB", "руб") gives "₽", while display("USD", "US$") keeps
            // "US$".
            val nonAscii = s.any { it.code > 127 }
            if (nonAscii && s != canon && c in STRICT) return canon
            return s
        }
        // A stored symbol that just repeats the code, such as "EUR" for EUR, becomes the catalog
        // glyph "€".
        return canon
    }

    private val STRICT = setOf("UAH", "RUB", "RUR", "KZT")

    fun symbol(code: String): String {
        val c = code.trim().uppercase()
        // An empty code falls back to the rouble sign.
        if (c.isEmpty() || c == "RUB" || c == "RUR") return "₽"
        CANONICAL[c]?.let { return it }
        // Unknown codes make getInstance throw, so the code itself is returned.
        return runCatching {
            java.util.Currency.getInstance(c).symbol
        }.getOrNull().takeIf { !it.isNullOrBlank() } ?: c
    }

    /**
     * Adds each code missing from the backup JSON `currencies` array via [CurrencyMutator.upsert].
     */
    fun ensureInBackup(backupJson: String, codes: Collection<String>): String {
        // A malformed backup string makes this throw a JSONException, which is not caught here.
        val root = JSONObject(backupJson)
        val arr = root.optJSONArray("currencies")
        // Codes already present are taken from the incoming JSON once and are not updated as codes
        // are added below.
        val have = buildSet<String> {
            if (arr != null) {
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    add(o.optString("currencyCode").uppercase())
                }
            }
        }
        var json = backupJson
        for (raw in codes) {
            val c = raw.trim().uppercase()
            // Blank entries are skipped, so the empty string that optString gives for a missing
            // currencyCode never matters.
            if (c.isEmpty() || c in have) continue
            json = CurrencyMutator.upsert(json, c, displayName(c), symbol(c), 1.0, false)
        }
        return json
    }
}

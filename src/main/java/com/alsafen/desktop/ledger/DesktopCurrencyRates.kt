package com.alsafen.desktop.ledger

import java.net.HttpURLConnection
import java.net.URI
import org.json.JSONObject

/** Exchange rates from the rates service: fetch units per 1 USD and write them into the book's currencies. */
object DesktopCurrencyRates {
    /** Setting: the system property `alsafen.rates.url` (e.g. the stand-in stubs/RatesServer.java). */
    private val RATES_URL
        get() = System.getProperty("alsafen.rates.url")?.trim()?.takeIf { it.isNotEmpty() }
            ?: "https://rates.example/v1/latest/USD"

    data class ApplyResult(val backupJson: String, val updated: Int)

    /** Units of each currency per 1 USD, keyed by upper-case code. Throws on a network, HTTP or format failure. */
    fun fetchUsdRates(): Map<String, Double> {
        val conn = URI(RATES_URL).toURL().openConnection() as HttpURLConnection
        conn.connectTimeout = 12_000
        conn.readTimeout = 12_000
        val json = try {
            JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
        } finally {
            conn.disconnect()
        }
        val rates = json.optJSONObject("rates") ?: error(LedgerMessages.ratesMissingInResponse(json.optString("result")))
        val out = rates.keySet().associate { it.trim().uppercase() to rates.optDouble(it, 0.0) }.filterValues { it > 0.0 }
        if (out.isEmpty()) error(LedgerMessages.emptyRatesList())
        return out
    }

    /** Sets exchangeRateToBase of every non-base currency that both it and the base have a USD rate for. */
    fun applyRates(backupJson: String, usdRates: Map<String, Double>): ApplyResult {
        val root = JSONObject(backupJson)
        val base = root.optString("baseCurrencyCode").ifBlank { root.optString("baseCurrency") }.ifBlank { "RUB" }.uppercase()
        val basePerUsd = usdRates[base] ?: return ApplyResult(backupJson, 0)
        val now = System.currentTimeMillis()
        var updated = 0
        for (c in asObjectList(root.optJSONArray("currencies"))) {
            val code = c.optString("currencyCode").ifBlank { c.optString("code") }.uppercase()
            if (code == base || c.optBoolean("isBase", false)) continue
            val perUsd = usdRates[code] ?: continue
            c.put("exchangeRateToBase", basePerUsd / perUsd).put("updatedAt", now)
            updated++
        }
        return ApplyResult(root.toString(), updated)
    }
}

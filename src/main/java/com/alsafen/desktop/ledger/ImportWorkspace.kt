/*
 * Seeds a name-keyed account cache from the parsed backup, and the first account seen wins when
 * two keys clash. ensure returns a cached account directly. Otherwise it passes the current JSON
 * text to ImportAccountEnsure and swaps in the returned document, counting a creation only when
 * that text changed.
 */
package com.alsafen.desktop.ledger

import java.util.LinkedHashMap
import org.json.JSONObject

/**
 * In-memory workspace for import. Applies [ImportAccountEnsure] to the backup JSON and keeps
 * known accounts keyed by trimmed, lowercased name.
 */
class ImportWorkspace(backupJson: String) {
    var root: JSONObject = JSONObject(backupJson)
        private set
    val baseCurrency: String

    private val accounts = LinkedHashMap<String, DesktopAccount>()

    init {
        val snap = LedgerSnapshotParser.parse(backupJson)
        // A blank base currency falls back to RUB, which is also the default currency used by
        // ensure.
        baseCurrency = snap.baseCurrencyCode.ifBlank { "RUB" }
        snap.accounts.forEach { acc ->
            accounts.putIfAbsent(acc.name.trim().lowercase(), acc)
        }
    }

    fun json(): String = root.toString()

    var accountsCreated: Int = 0
        private set

    fun ensure(
        name: String,
        currency: String = baseCurrency,
        archived: Boolean = false
    ): DesktopAccount {
        val key = name.trim().lowercase()
        accounts[key]?.let { return it }
        val before = root.toString()
        val (next, acc) = ImportAccountEnsure.ensure(before, name, currency, archived)
        if (next != before) {
            root = JSONObject(next)
            accountsCreated++
        }
        // Cached even when nothing was created, so repeat calls skip reserialising root.
        accounts[key] = acc
        return acc
    }

    fun findCurrency(name: String): String? = accounts[name.trim().lowercase()]?.currencyCode
}

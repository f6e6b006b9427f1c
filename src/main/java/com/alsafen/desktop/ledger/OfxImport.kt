/*
 * Turns OFX statement text into simple income or expense transactions in a backup JSON document,
 * all posted to one account found or created by name. FITID values are stored as "ofx:"
 * fingerprints. The set of known fingerprints starts from the backup and grows during the run, so
 * repeats are skipped across imports and within one file.
 */
package com.alsafen.desktop.ledger

import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONObject

object OfxImport {

    /**
     * Keeps the existing data and uses the account's name, returning only the new JSON and the
     * imported count.
     */
    fun import(backupJson: String, ofx: String, defaultAccount: DesktopAccount): Pair<String, Int> {
        val r = import(backupJson, ofx, defaultAccount.name, false)
        return r.backupJson to r.transactionsImported
    }

    fun import(
        backupJson: String,
        ofx: String,
        defaultAccountName: String = "OFX",
        clearBefore: Boolean = false
    ): DesktopImportResult {
        val ws = ImportWorkspace(
            if (clearBefore) ImportReplaceClearer.clear(backupJson) else backupJson,
        )
        var imported = 0
        var skipped = 0
        val errors = mutableListOf<String>()
        val account = ws.ensure(defaultAccountName)

        // The lazy match makes each block end at its own closing tag rather than at the last one
        // in the text.
        val stmt = Regex("<STMTTRN>([\\s\\S]*?)</STMTTRN>", RegexOption.IGNORE_CASE)
        val seenFitIds = existingOfxFingerprints(ws.root)
        for ((index, m) in stmt.findAll(ofx).withIndex()) {
            try {
                val body = m.groupValues[1]
                val amount = ImportAmounts.parse(body.tag("TRNAMT") ?: "")
                // Zero amounts are skipped without an error entry.
                if (amount == 0.0) { skipped++; continue }
                val fingerprint = body.tag("FITID")?.takeIf { it.isNotBlank() }?.let { "ofx:$it" }
                // Blocks without a FITID are never deduplicated.
                if (fingerprint != null && fingerprint in seenFitIds) { skipped++; continue }
                // A missing or unparseable posting date falls back to the current time.
                val date = parseOfxDate(body.tag("DTPOSTED")) ?: System.currentTimeMillis()
                val payee = body.tag("NAME") ?: body.tag("PAYEE") ?: ""
                val note = body.tag("MEMO") ?: ""
                val ref = body.tag("CHECKNUM") ?: ""
                // The sign picks the type and the stored amount is positive, so -12.5 becomes an
                // EXPENSE of 12.5.
                val qty = kotlin.math.abs(amount)
                val type = if (amount > 0) "INCOME" else "EXPENSE"
                LedgerMutator.addSimpleInto(
                    ws.root,
                    TxWrite(
                        account,
                        qty,
                        type,
                        note,
                        payeeName = payee,
                        dateMs = date,
                        chequeNumber = ref
                    )
                )
                if (fingerprint != null) {
                    val txArr = ws.root.optJSONArray("transactions")
                    // Stamps the last entry of the transactions array and adds the fingerprint to
                    // the set, so a later block with the same FITID is skipped.
                    txArr?.optJSONObject(txArr.length() - 1)?.put("bankImportFingerprint", fingerprint)
                    seenFitIds += fingerprint
                }
                imported++
            } catch (ex: Exception) {
                // A block that throws counts as skipped, with a one-based block number, and the
                // remaining blocks still import.
                skipped++
                errors += "STMTTRN ${index + 1}: ${ex.message}"
            }
        }
        return DesktopImportResult(
            accountsCreated = ws.accountsCreated,
            transactionsImported = imported,
            transactionsSkipped = skipped,
            errors = errors,
            backupJson = ImportOverdraft.enableForNegativeBalances(ws.json()),
        )
    }

    private fun existingOfxFingerprints(root: JSONObject): MutableSet<String> {
        val array = root.optJSONArray("transactions") ?: return mutableSetOf()
        val out = mutableSetOf<String>()
        for (i in 0 until array.length()) {
            val value = array.optJSONObject(i)?.optString("bankImportFingerprint").orEmpty()
            if (value.startsWith("ofx:")) out += value
        }
        return out
    }

    /**
     * Reads an unclosed SGML-style value: the text after the tag up to the next '<' or line break,
     * trimmed, with blank counted as absent.
     */
    private fun String.tag(name: String): String? =
        Regex("<$name>([^<\\r\\n]+)", RegexOption.IGNORE_CASE).find(this)?.groupValues?.get(1)
            ?.trim()
            ?.takeIf { it.isNotBlank() }

    private fun parseOfxDate(raw: String?): Long? {
        if (raw.isNullOrBlank()) return null
        val digits = raw.filter(Char::isDigit)
        // Only the first eight digits are read, as year, month and day. Time and zone digits are
        // ignored, and the day is taken at local midnight.
        if (digits.length < 8) return null
        return try {
            val y = digits.substring(0, 4).toInt()
            val mo = digits.substring(4, 6).toInt()
            val d = digits.substring(6, 8).toInt()
            LocalDate.of(y, mo, d).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
        } catch (e: Throwable) {
            null
        }
    }
}

/*
 * Turns QIF export text into QifRecord values, one per dated transaction with some content. parse
 * reads the lines once and keeps the transaction being built in local variables. Each
 * single-letter line sets one field, and "^" passes them to flush, which builds a record and
 * clears them. Section headers switch between reading an account name and reading transactions, or
 * skip a whole section.
 */
package com.alsafen.desktop.ledger

import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

object QifParser {
    private val datePatterns = listOf(
        "M/d/yyyy",
        "d/M/yyyy",
        "dd.MM.yyyy",
        "d.M.yyyy",
        "yyyy-MM-dd",
        "M/d/yy",
        "d.M.yy",
    )

    private val class2Memo = Regex("(?i)^Class2:\\s*(.+)$")

    // A slash before a final two-digit year, as in "12/31/99".
    private val slashTwoDigitYear = Regex("/(\\d{2})$")

    // Reads QIF text into records. "!Account" groups only supply the account
    // name; "!Type:" sections of a type that is not imported are skipped.
    fun parse(text: String): List<QifRecord> {
        val records = mutableListOf<QifRecord>()

        var dateMillis = 0L
        var amount = 0.0
        var payee: String? = null
        var category: String? = null
        var project: String? = null
        var classification: String? = null
        var memo: String? = null
        var chequeNumber: String? = null
        var reconcileStatus = "NONE"
        var transferAccount: String? = null
        // resetRecord does not clear this, so a header's name applies to every later record until
        // another header's "N" line replaces it.
        var accountName: String? = null
        // True while reading an "!Account" group, whose "^" ends the header
        // instead of completing a transaction.
        var inAccountHeader = false
        // Once set, every line is ignored until the next "!Account" or "!Type:" header.
        var skipBlock = false

        fun resetRecord() {
            dateMillis = 0L
            amount = 0.0
            payee = null
            category = null
            project = null
            classification = null
            memo = null
            chequeNumber = null
            reconcileStatus = "NONE"
            transferAccount = null
        }

        fun flush() {
            // Zero means no date line parsed, so an undated transaction is dropped.
            if (dateMillis == 0L) {
                resetRecord()
                return
            }
            // A dated entry with zero amount and neither payee nor memo is also dropped.
            if (amount == 0.0 && payee == null && memo == null) {
                resetRecord()
                return
            }
            // Extract Class2 from memo if present
            var finalMemo = memo
            var finalClass2 = classification
            // A "Class2:" memo line overrides any class from the "L" field, and if there are
            // several such lines the last one wins.
            memo?.lineSequence()?.forEach { line ->
                val match = class2Memo.matchEntire(line.trim())
                if (match != null) {
                    finalClass2 = match.groupValues[1].trim().takeIf { it.isNotEmpty() }
                }
            }
            
            // Whenever a class is known, even one from "L", the memo is rejoined and trimmed, and
            // a memo left empty becomes null.
            if (finalClass2 != null) {
                // Remove the Class2 line from memo
                finalMemo = memo?.lineSequence()
                    ?.filterNot { class2Memo.matches(it.trim()) }
                    ?.joinToString("\n")
                    ?.trim()
                    ?.takeIf { it.isNotEmpty() }
            }

            records.add(
                QifRecord(
                    dateMillis = dateMillis,
                    amount = amount,
                    payee = payee,
                    category = category,
                    project = project,
                    classification = finalClass2,
                    memo = finalMemo,
                    chequeNumber = chequeNumber,
                    reconcileStatus = reconcileStatus,
                    transferAccount = transferAccount,
                    accountName = accountName,
                )
            )
            resetRecord()
        }

        // Only trailing whitespace is trimmed, so a line that starts with a space matches no field
        // below and is ignored.
        text.lineSequence().forEach { rawLine ->
            val line = rawLine.trimEnd()
            if (line.isEmpty()) return@forEach
            // Section headers are handled before the single-character record fields.
            if (line.startsWith("!Account", ignoreCase = true)) {
                inAccountHeader = true
                skipBlock = false
                return@forEach
            }
            if (line.startsWith("!Type:", ignoreCase = true)) {
                inAccountHeader = false
                skipBlock = !isLedgerTransactionType(line.substringAfter(':'))
                return@forEach
            }
            if (skipBlock) return@forEach
            when (line.firstOrNull()) {
                '^' -> if (inAccountHeader) inAccountHeader = false else flush()
                'D' -> {
                    // A date line also ends an account header that had no closing "^".
                    inAccountHeader = false
                    // An unparseable date leaves the field at 0 after a reset, so flush drops the
                    // record.
                    parseDate(line.drop(1).trim())?.let { dateMillis = it }
                }
                'T', 'U' -> if (!inAccountHeader) amount = ImportAmounts.parse(line.drop(1).trim())
                'P' -> payee = line.drop(1).trim().takeIf { it.isNotBlank() }
                'M' -> memo = line.drop(1).trim().takeIf { it.isNotBlank() }
                'N' -> {
                    val ref = line.drop(1).trim()
                    // Inside a header this is the account name; in a transaction only the first
                    // non-blank value is kept as the cheque number.
                    if (inAccountHeader) accountName = ref.takeIf { it.isNotBlank() }
                    else if (chequeNumber == null && ref.isNotBlank()) chequeNumber = ref
                }
                'C' -> {
                    val status = line.drop(1)
                    // "X" or "R" is tested first, so "*R" counts as reconciled; an empty value
                    // gives "NONE".
                    reconcileStatus = when {
                        status.contains("X", ignoreCase = true) || status.contains("R", ignoreCase = true) -> "RECONCILED"
                        status.contains("*") || status.contains("c", ignoreCase = true) -> "CLEARED"
                        else -> "NONE"
                    }
                }
                'L' -> {
                    // A bracketed part names the transfer account; the rest is
                    // "category/project/class".
                    if (inAccountHeader) return@forEach
                    val raw = line.drop(1).trim()
                    val open = raw.indexOf('[')
                    val close = if (open >= 0) raw.indexOf(']', open + 1) else -1
                    // For "[Savings]|Food/Lunch" the transfer account is "Savings" and the
                    // remainder is "Food/Lunch". Without a closing "]" the whole text is treated
                    // as category data.
                    val remainder = if (open >= 0 && close > open) {
                        transferAccount = raw.substring(open + 1, close).trim().takeIf { it.isNotEmpty() }
                        (raw.substring(0, open) + raw.substring(close + 1)).trim().trim('|').trim()
                    } else {
                        raw
                    }
                    if (remainder.isNotEmpty()) {
                        // Parts after the third are ignored, and an empty part keeps any earlier
                        // value, so "/Proj" sets only the project.
                        val parts = remainder.split('/').map { it.trim() }
                        parts.getOrNull(0)?.takeIf { it.isNotEmpty() }?.let { category = it }
                        parts.getOrNull(1)?.takeIf { it.isNotEmpty() }?.let { project = it }
                        parts.getOrNull(2)?.takeIf { it.isNotEmpty() }?.let { classification = it }
                    }
                }
            }
        }

        // Writes out a last transaction that has no closing "^".
        flush()
        return records
    }

    private fun isLedgerTransactionType(raw: String): Boolean {
        // Compare ignoring case and spaces.
        val type = raw.trim().lowercase(Locale.US).replace(" ", "")
        // Any other type name makes parse skip the section.
        return type in setOf("bank", "cash", "ccard", "otha", "othl")
    }

    private fun parseDate(raw: String): Long? {
        // A slash before a two-digit year marks the 1900s and an apostrophe the 2000s, so
        // "12/31/99" becomes "12/31/1999" and "1/5'24" becomes "1/5/24".
        val normalized = raw.replace(slashTwoDigitYear, "/19$1").replace("'", "/")
        // The first pattern that parses wins, so "5/4/2024" reads as May 4, while "31/12/2024"
        // fails "M/d/yyyy" and falls through to "d/M/yyyy".
        for (pattern in datePatterns) {
            return runCatching {
                // The result is midnight in the system default zone, as epoch milliseconds.
                LocalDate.parse(normalized, DateTimeFormatter.ofPattern(pattern, Locale.US))
                    .atStartOfDay(ZoneId.systemDefault())
                    .toInstant()
                    .toEpochMilli()
            }.getOrNull() ?: continue
        }
        return null
    }
}

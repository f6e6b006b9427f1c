/*
 * Imports CSV text into a ledger held as backup JSON and returns the accounts-created count,
 * imported and skipped row counts, error messages and the updated JSON. `import` can clear the
 * ledger first, resolves the column mapping, drops the header and runs each row through one of
 * three format branches. Each branch writes transactions into the workspace root through
 * `LedgerMutator` and then flags void rows on the trailing entries of the transactions array. In
 * the STANDARD branch, transfer legs are paired by matching keys while rows are read. A final pass
 * over the whole ledger pairs any legs still left, and the resulting JSON then goes through
 * `ImportOverdraft`.
 */
package com.alsafen.desktop.ledger

import com.alsafen.desktop.ui.DesktopStrings
import org.json.JSONObject

object DesktopCsvImporter {

    /**
     * One failing row never stops the import: the row's exception is caught, counted as skipped
     * and reported by row number. Row number is index + 2, because the header is row 1 and the
     * index counts from zero after it.
     */
    fun `import`(
        backupJson: String,
        csvText: String,
        mapping: CsvColumnMapping,
        clearBefore: Boolean,
        defaultAccountName: String? = null
    ): DesktopImportResult {
        // Blank lines are removed before the header is dropped, so the first non-blank line is
        // always taken as the header. Row numbers in messages count only non-blank lines and can
        // differ from the file's line numbers.
        val lines = csvText.lineSequence().map { it.trimEnd() }.filter { it.isNotBlank() }.toList()
        if (lines.isEmpty()) {
            // The original backup JSON is returned untouched, so `clearBefore` has no effect on an
            // empty file.
            return DesktopImportResult(0, 0, 0, listOf(DesktopStrings.t("Пустой файл", "Empty file")), backupJson)
        }
        // Clearing happens before any row is parsed, so a replace import in which every row is
        // later skipped still leaves a cleared ledger.
        val ws = ImportWorkspace(if (clearBefore) ImportReplaceClearer.clear(backupJson) else backupJson)
        // The resolver gets every line, header included, and supplies the format, delimiter, date
        // pattern and column indexes used below.
        val resolved = CsvImportParser.resolveMappingForImport(lines, mapping)
        val delimiter = resolved.delimiter
        val dataLines = lines.drop(1)
        var imported = 0
        var skipped = 0
        val errors = mutableListOf<String>()
        val baseCur = ws.baseCurrency

        // A column that is unmapped (null) or past the end of a short row both read as an empty
        // string, so optional columns never throw here.
        fun cell(row: List<String>, col: Int?): String {
            if (col == null) return ""
            return row.getOrNull(col)?.trim().orEmpty()
        }

        // New accounts are created with the row's currency, or the ledger's base currency if none
        // is given; the workspace tracks how many it creates.
        fun ensure(name: String, currency: String = baseCur): DesktopAccount = ws.ensure(name, currency)

        // Any non-blank value other than exactly "0" marks the row void, so "1", "yes" and "true"
        // all count.
        fun isVoidRow(row: List<String>): Boolean {
            val col = resolved.voidCol ?: return false
            val raw = cell(row, col)
            return raw.isNotBlank() && raw != "0"
        }

        when (resolved.format) {
            CsvImportFormat.COINKEEPER -> {
                dataLines.forEachIndexed { index, line ->
                    try {
                        val row = CsvImportParser.parseLine(line, delimiter)
                        // A row whose date is empty or cannot be parsed is skipped without an
                        // error message.
                        val date = ImportDateParse.parse(cell(row, resolved.dateCol), resolved.datePattern)
                            ?: run {
                                skipped++
                                return@forEachIndexed
                            }
                        // A zero amount is skipped silently. For rows that are kept, only the
                        // absolute amount is written and the direction comes from the type column.
                        val signed = ImportAmounts.parse(cell(row, resolved.amountCol))
                        if (signed == 0.0) {
                            skipped++
                            return@forEachIndexed
                        }
                        // The type is matched by substring on the lowercased cell, and transfer is
                        // tested before income. For example, "Transfer (income)" is treated as a
                        // transfer.
                        val typeRaw = cell(row, resolved.typeCol).lowercase()
                        val fromAcc = cell(row, resolved.fromCol)
                        val toAcc = cell(row, resolved.toCol)
                        val cat = cell(row, resolved.categoryCol)
                        // Note and tags are joined, with blanks dropped. For example, note "lunch"
                        // and tags "work" give "lunch · work", and tags alone give just the tags.
                        val note = listOf(cell(row, resolved.noteCol), cell(row, resolved.tagsCol))
                            .filter { it.isNotBlank() }
                            .joinToString(" · ")
                        // This one currency is used for both accounts of a transfer row.
                        val cur = cell(row, resolved.currencyCol).ifBlank { baseCur }

                        val isTransfer = "transfer" in typeRaw || "перевод" in typeRaw
                        val isIncomeRow = "income" in typeRaw || "доход" in typeRaw || "пополн" in typeRaw
                        when {
                            isTransfer -> {
                                if (fromAcc.isNotBlank() && toAcc.isNotBlank()) {
                                    // The from and to columns decide the direction, and the
                                    // amount's sign is ignored.
                                    LedgerMutator.addTransferInto(
                                        ws.root, ensure(fromAcc, cur), ensure(toAcc, cur),
                                        kotlin.math.abs(signed), note, date
                                    )
                                    // Count 2 marks both trailing legs written for the transfer.
                                    if (isVoidRow(row)) markLastTxsVoid(ws.root, 2)
                                    imported++
                                } else {
                                    skipped++
                                }
                            }
                            isIncomeRow -> {
                                // An income row is credited to the first non-blank of: to account,
                                // from account, default account.
                                val target = toAcc.ifBlank { fromAcc }.ifBlank { defaultAccountName.orEmpty() }
                                if (target.isBlank()) {
                                    skipped++
                                } else {
                                    LedgerMutator.addSimpleInto(
                                        ws.root, TxWrite(
                                            account = ensure(target, cur),
                                            amount = kotlin.math.abs(signed),
                                            type = "INCOME",
                                            note = note,
                                            categoryName = cat,
                                            dateMs = date
                                        )
                                    )
                                    if (isVoidRow(row)) markLastTxsVoid(ws.root, 1)
                                    imported++
                                }
                            }
                            else -> {
                                // Every row that is neither transfer nor income, including one
                                // with a blank type, becomes an expense whatever the amount's
                                // sign. The account falls back from → to → default.
                                val account = fromAcc.ifBlank { toAcc }.ifBlank { defaultAccountName.orEmpty() }
                                if (account.isBlank()) {
                                    skipped++
                                } else {
                                    LedgerMutator.addSimpleInto(
                                        ws.root, TxWrite(
                                            account = ensure(account, cur),
                                            amount = kotlin.math.abs(signed),
                                            type = "EXPENSE",
                                            note = note,
                                            categoryName = cat,
                                            dateMs = date
                                        )
                                    )
                                    if (isVoidRow(row)) markLastTxsVoid(ws.root, 1)
                                    imported++
                                }
                            }
                        }
                    } catch (e: Exception) {
                        // The exception message is shown as is, so its text depends on which
                        // parser or mutator threw.
                        skipped++
                        errors += DesktopStrings.t("Строка ${index + 2}: ${e.message}", "Row ${index + 2}: ${e.message}")
                    }
                }
            }
            CsvImportFormat.ZENMONEY -> {
                dataLines.forEachIndexed { index, line ->
                    try {
                        val row = CsvImportParser.parseLine(line, delimiter)
                        val date = ImportDateParse.parse(cell(row, resolved.dateCol), resolved.datePattern)
                            ?: run {
                                skipped++
                                return@forEachIndexed
                            }
                        // ZenMoney rows carry separate outcome and income amounts and accounts,
                        // and the branch taken is chosen from which of them are filled.
                        val outAmt = ImportAmounts.parse(cell(row, resolved.outcomeAmountCol))
                        val inAmt = ImportAmounts.parse(cell(row, resolved.incomeAmountCol))
                        val outAcc = cell(row, resolved.outcomeAccountCol)
                        val inAcc = cell(row, resolved.incomeAccountCol)
                        val cat = cell(row, resolved.categoryCol)
                        val payee = cell(row, resolved.payeeCol)
                        val note = cell(row, resolved.noteCol)
                        when {
                            // A transfer needs both amounts positive and two different accounts,
                            // compared ignoring case. `inAmt` is passed as the received amount, so
                            // the legs can differ in currency. For example, out 100 from Cash and
                            // in 100 into "cash" is not a transfer; it falls through to an expense
                            // of 100 on Cash.
                            outAmt > 0 && inAmt > 0 && outAcc.isNotBlank() && inAcc.isNotBlank()
                                && !outAcc.equals(inAcc, true) -> {
                                LedgerMutator.addTransferInto(
                                    ws.root,
                                    ensure(outAcc, cell(row, resolved.outcomeCurrencyCol).ifBlank { baseCur }),
                                    ensure(inAcc, cell(row, resolved.incomeCurrencyCol).ifBlank { baseCur }),
                                    outAmt, note, date, inAmt
                                )
                                if (isVoidRow(row)) markLastTxsVoid(ws.root, 2)
                                imported++
                            }
                            // Expense is tested before income. A row with both amounts but only
                            // the outcome account filled becomes an expense, and one with only the
                            // income account filled becomes an income.
                            outAmt > 0 && outAcc.isNotBlank() -> {
                                LedgerMutator.addSimpleInto(
                                    ws.root, TxWrite(
                                        account = ensure(
                                            outAcc,
                                            cell(row, resolved.outcomeCurrencyCol).ifBlank { baseCur }
                                        ),
                                        amount = outAmt,
                                        type = "EXPENSE",
                                        note = note, categoryName = cat, payeeName = payee, dateMs = date
                                    )
                                )
                                if (isVoidRow(row)) markLastTxsVoid(ws.root, 1)
                                imported++
                            }
                            inAmt > 0 && inAcc.isNotBlank() -> {
                                LedgerMutator.addSimpleInto(
                                    ws.root, TxWrite(
                                        account = ensure(
                                            inAcc,
                                            cell(row, resolved.incomeCurrencyCol).ifBlank { baseCur }
                                        ),
                                        amount = inAmt,
                                        type = "INCOME",
                                        note = note, categoryName = cat, payeeName = payee, dateMs = date
                                    )
                                )
                                if (isVoidRow(row)) markLastTxsVoid(ws.root, 1)
                                imported++
                            }
                            else -> skipped++
                        }
                    } catch (e: Exception) {
                        skipped++
                        errors += DesktopStrings.t("Строка ${index + 2}: ${e.message}", "Row ${index + 2}: ${e.message}")
                    }
                }
            }
            CsvImportFormat.STANDARD -> {
                // Transaction ids of transfer legs still waiting for their opposite leg
                val pendingHalves = linkedMapOf<String, Long>()
                dataLines.forEachIndexed { index, line ->
                    try {
                        val row = CsvImportParser.parseLine(line, delimiter)
                        // When the accepted column is mapped, only a blank cell or exactly "1"
                        // lets the row through; any other value skips it without a message.
                        if (resolved.acceptedCol != null) {
                            val accepted = cell(row, resolved.acceptedCol)
                            if (accepted.isNotBlank() && accepted != "1") {
                                skipped++
                                return@forEachIndexed
                            }
                        }
                        val date = ImportDateParse.parse(cell(row, resolved.dateCol), resolved.datePattern)
                            ?: run {
                                skipped++
                                return@forEachIndexed
                            }
                        val signed = ImportAmounts.parse(cell(row, resolved.amountCol))
                        if (signed == 0.0) {
                            skipped++
                            return@forEachIndexed
                        }
                        // Of this branch's skip cases, only a missing account and a caught
                        // exception add an error message.
                        val accountName = cell(row, resolved.accountCol).ifBlank { defaultAccountName.orEmpty() }
                        if (accountName.isBlank()) {
                            skipped++
                            errors += DesktopStrings.t("Строка ${index + 2}: нет счёта", "Row ${index + 2}: no account")
                            return@forEachIndexed
                        }
                        val cur = cell(row, resolved.currencyCol).ifBlank { baseCur }
                        val account = ensure(accountName, cur)
                        // The type cell wins when it is recognised; otherwise the amount's sign
                        // decides, as in `csvRowType`.
                        val type = csvRowType(cell(row, resolved.typeCol), signed, resolved.negativeAmountIsExpense)
                        val category = cell(row, resolved.categoryCol)
                        val payee = cell(row, resolved.payeeCol)
                        val project = cell(row, resolved.projectCol)
                        val classification = cell(row, resolved.classificationCol)
                        val note = cell(row, resolved.noteCol)
                        val chequeNo = cell(row, resolved.chequeCol)
                        val status = parseReconcileStatus(cell(row, resolved.reconcileCol))

                        val write = TxWrite(
                            account = account,
                            amount = kotlin.math.abs(signed),
                            type = type,
                            note = note,
                            categoryName = category,
                            payeeName = payee,
                            projectName = project,
                            classificationName = classification,
                            chequeNumber = chequeNo,
                            reconcileStatus = status,
                            dateMs = date
                        )

                        // For a transfer category the category text becomes `transferNote`. This
                        // leg is written without category, payee, project, classification or note,
                        // unlike the `write` prepared above.
                        if (isTransferCategory(category)) {
                            val transferNote = category.trim()
                            val targetName = extractAccountFromTransferNote(transferNote)
                            if (targetName.isNotBlank()) {
                                // The counterpart account is created even if none of its own rows
                                // appear, so the transfer target exists in the ledger.
                                ensure(targetName, cur)
                            }
                            val abs = kotlin.math.abs(signed)
                            LedgerMutator.addSimpleInto(
                                ws.root, TxWrite(
                                    account = account,
                                    amount = abs,
                                    type = type,
                                    note = "",
                                    chequeNumber = chequeNo,
                                    reconcileStatus = status,
                                    dateMs = date
                                )
                            )
                            // If nothing is in the transactions array, the row ends here and is
                            // not counted as imported.
                            val half = lastTx(ws.root) ?: return@forEachIndexed
                            half.put("transferNote", transferNote)
                            val txId = half.optLong("id")
                            val dateKey = startOfDayMs(date)
                            val oppositeType = if (type == "EXPENSE") "INCOME" else "EXPENSE"
                            // `key1` matches a waiting leg from the counterpart account. For
                            // example, Cash with "На счёт Card", EXPENSE 100, waits as
                            // "d|100.0|EXPENSE|Cash|Card". Card with "Со счёта Cash", INCOME 100,
                            // then builds `key1` "d|100.0|EXPENSE|Cash|Card" and pairs with it.
                            // `key2` tries this account's name followed by its id instead.
                            val key1 = "$dateKey|$abs|$oppositeType|$targetName|${account.name}"
                            val key2 = "$dateKey|$abs|$oppositeType|${account.name}|${account.id}"
                            val key = listOf(key1, key2).firstOrNull { pendingHalves.containsKey(it) }
                            if (key != null) {
                                // The key was just found by `containsKey`, so `remove` returns the
                                // stored id. Removing it stops a third leg from pairing with the
                                // same half.
                                val prev = pendingHalves.remove(key)!!
                                linkTxPair(ws.root, txId, prev)
                            } else {
                                // An unmatched leg is stored under its own type, account and
                                // target, in the form that the counterpart's `key1` will build.
                                pendingHalves["$dateKey|$abs|$type|${account.name}|$targetName"] = txId
                            }
                            // The void flag covers only this single leg, never its paired half.
                            if (isVoidRow(row)) markLastTxsVoid(ws.root, 1)
                            imported++
                        } else {
                            LedgerMutator.addSimpleInto(ws.root, write)
                            if (isVoidRow(row)) markLastTxsVoid(ws.root, 1)
                            imported++
                        }
                    } catch (e: Exception) {
                        skipped++
                        errors += DesktopStrings.t("Строка ${index + 2}: ${e.message}", "Row ${index + 2}: ${e.message}")
                    }
                }
                // Runs after every row is read, so legs left in `pendingHalves` can still be
                // paired by day and amount.
                linkAllTransfers(ws.root)
            }
        }

        // Accounts created counts every account the workspace added, including transfer targets
        // created only by `ensure`.
        return DesktopImportResult(
            ws.accountsCreated,
            imported,
            skipped,
            errors,
            ImportOverdraft.enableForNegativeBalances(ws.json())
        )
    }

    /**
     * "ё" is replaced by "е" first, so both spellings match one entry. Transfer words map to
     * EXPENSE, and any other text gives null so the caller can fall back to the amount's sign.
     */
    internal fun parseCsvType(raw: String): String? = when (raw.trim().lowercase().replace('ё', 'е')) {
        "income", "доход", "credit", "+", "in", "приход" -> "INCOME"
        "expense", "расход", "outcome", "debit", "-", "out", "трата" -> "EXPENSE"
        "transfer", "перевод" -> "EXPENSE"
        else -> null
    }

    /**
     * Example: with `negativeAmountIsExpense` true, -50 gives EXPENSE and 50 gives INCOME. With it
     * false, both give EXPENSE. In `import`, zero amounts never reach here, because those rows are
     * skipped earlier.
     */
    internal fun csvRowType(typeCell: String, amountSigned: Double, negativeAmountIsExpense: Boolean): String =
        parseCsvType(typeCell) ?: when {
            negativeAmountIsExpense && amountSigned < 0 -> "EXPENSE"
            negativeAmountIsExpense && amountSigned > 0 -> "INCOME"
            else -> "EXPENSE"
        }

    /**
     * Checks the trimmed, lowercased category against Russian prefixes in both ё and е spellings
     * and against the English prefixes, so case in the file does not matter.
     */
    private fun isTransferCategory(category: String): Boolean {
        val c = category.trim().lowercase()
        return c.startsWith("со счёта") || c.startsWith("со счета") ||
            c.startsWith("from account") || c.startsWith("на счёт") || c.startsWith("на счет") ||
            c.startsWith("to account")
    }

    /**
     * Strips the first matching prefix, ignoring case, and trims the rest. For example, "на счёт
     * Card" gives "Card". Text with no prefix followed by a space is returned whole and trimmed.
     */
    private fun extractAccountFromTransferNote(note: String): String {
        val prefixes = listOf("На счёт ", "На счет ", "Со счёта ", "Со счета ", "To account ", "From account ")
        for (prefix in prefixes) {
            if (note.startsWith(prefix, ignoreCase = true)) {
                return note.substring(prefix.length).trim()
            }
        }
        return note.trim()
    }

    /**
     * Uses the JVM's default time zone and locale calendar, so the same instant can fall on
     * different days on different machines. This affects both the `pendingHalves` keys and the
     * grouping in `linkAllTransfers`.
     */
    private fun startOfDayMs(millis: Long): Long {
        val cal = java.util.Calendar.getInstance().apply {
            timeInMillis = millis
            set(java.util.Calendar.HOUR_OF_DAY, 0)
            set(java.util.Calendar.MINUTE, 0)
            set(java.util.Calendar.SECOND, 0)
            set(java.util.Calendar.MILLISECOND, 0)
        }
        return cal.timeInMillis
    }

    /**
     * Returns null when the array is missing, empty, or its last entry is not a JSON object.
     */
    private fun lastTx(root: JSONObject): JSONObject? {
        val arr = root.optJSONArray("transactions") ?: return null
        if (arr.length() == 0) return null
        return arr.optJSONObject(arr.length() - 1)
    }

    /**
     * Scans every transaction and makes each of the two ids point at the other; an id that is not
     * found is left unlinked.
     */
    private fun linkTxPair(root: JSONObject, idA: Long, idB: Long) {
        val arr = root.optJSONArray("transactions") ?: return
        for (i in 0 until arr.length()) {
            val obj = arr.optJSONObject(i) ?: continue
            val id = obj.optLong("id")
            when (id) {
                idA -> obj.put("linkedTransactionId", idB)
                idB -> obj.put("linkedTransactionId", idA)
            }
        }
    }

    /**
     * Links outgoing ("На счёт …" expense) and incoming ("Со счёта …" income) transfer legs
     * that share the same day and amount but belong to different accounts.
     */
    private fun linkAllTransfers(root: JSONObject) {
        val arr = root.optJSONArray("transactions") ?: return
        val list = (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
        // Groups by local day start and amount as printed by `optDouble`, for example
        // "1700000000000_100.0". Only legs in the same group can be linked.
        val grouped = list.groupBy { "${startOfDayMs(it.optLong("date"))}_${it.optDouble("amount")}" }
        for (txList in grouped.values) {
            // Only Russian-prefixed transfer notes are picked up here. Legs with English prefixes
            // are paired only through `pendingHalves` during the row loop.
            val outList = txList.filter {
                val note = it.optString("transferNote", "")
                (note.startsWith("На счёт ") || note.startsWith("На счет ")) &&
                    it.optString("type").equals("EXPENSE", true)
            }
            val inList = txList.filter {
                val note = it.optString("transferNote", "")
                (note.startsWith("Со счёта ") || note.startsWith("Со счета ")) &&
                    it.optString("type").equals("INCOME", true)
            }
            // In a group with several candidates, an outgoing leg keeps the incoming leg it is
            // already linked to, else takes the first unused incoming leg on another account that
            // no other outgoing leg holds.
            val used = mutableListOf<JSONObject>()
            // An incoming leg already linked to an outgoing leg of this group is not taken by a
            // different outgoing leg in the fallback search.
            val outIds = outList.map { it.optLong("id") }.toSet()
            for (out in outList) {
                // `Long.MIN_VALUE` stands in for a missing link, so an unlinked outgoing leg
                // matches no real id in the first search.
                val linkedId = out.optLong("linkedTransactionId", Long.MIN_VALUE)
                val incoming = inList.firstOrNull { it !in used && it.optLong("id") == linkedId }
                    ?: inList.firstOrNull {
                        it !in used && out.optLong("accountId") != it.optLong("accountId") &&
                            it.optLong("linkedTransactionId", 0L) !in outIds
                    }
                    ?: continue
                // Recording the leg in `used` keeps one incoming leg from being given to two
                // outgoing legs. The puts below overwrite any link set during the row loop.
                used += incoming
                val id1 = out.optLong("id")
                val id2 = incoming.optLong("id")
                out.put("linkedTransactionId", id2)
                incoming.put("linkedTransactionId", id1)
            }
        }
    }

    /**
     * Flags the last `count` entries. For example, with 5 transactions and count 2, indexes 3 and
     * 4 are flagged. A count larger than the array is clamped, so every entry is flagged, and a
     * zero or negative count does nothing.
     */
    private fun markLastTxsVoid(root: JSONObject, count: Int) {
        val arr = root.optJSONArray("transactions") ?: return
        val total = arr.length()
        if (total == 0 || count <= 0) return
        val from = (total - count).coerceAtLeast(0)
        for (i in from until total) {
            arr.optJSONObject(i)?.put("isVoid", true)
        }
    }
}

/*
 * Turns the lines of a CSV export into a column mapping. It recognises ZenMoney, CoinKeeper and
 * ANMoney header rows and falls back to alias search for any other layout. Both readPreview and
 * resolveMappingForImport strip a byte-order mark, pick the delimiter from the first line alone,
 * split that line with parseLine and pass the trimmed headers to guessMapping. Every header
 * comparison goes through normalizeHeader. The object holds no mutable state, so calls can come in
 * any order.
 */
package com.alsafen.desktop.ledger

/**
 * Parses CSV exports (standard, ANMoney, ZenMoney, CoinKeeper) with preview and column mapping.
 */
object CsvImportParser {
    /**
     * Aliases are normalised the same way as headers, so case, ё, spaces, dashes and underscores
     * in them don't matter, and findColumn also accepts them as substrings of a header.
     */
    private val ACCOUNT_ALIASES = listOf("account", "счёт", "счет", "account name", "wallet", "кошелёк", "кошелек")
    private val DATE_ALIASES = listOf("date", "дата", "datetime", "дата операции", "transaction date")
    private val AMOUNT_ALIASES = listOf("amount", "сумма", "sum", "value", "сумма операции")
    private val TYPE_ALIASES = listOf("type", "тип", "income/expense", "направление", "operation type")
    private val CATEGORY_ALIASES = listOf("category", "категория", "categories", "categoryname")
    private val PAYEE_ALIASES = listOf("payee", "контрагент", "получатель", "merchant", "place", "место")
    private val PROJECT_ALIASES = listOf("project", "проект", "classification1", "class1", "класс 1")
    /**
     * A header such as Classification1 contains the alias classification, so in the standard
     * fallback it can become both the project and the classification column.
     */
    private val CLASSIFICATION_ALIASES =
        listOf("classification2", "class2", "classification", "классификация", "класс 2", "class 2")
    private val CHEQUE_ALIASES = listOf("cheque", "check", "чек", "номер чека", "check number")
    private val RECONCILE_ALIASES = listOf("reconcile", "cleared", "сверка", "статус сверки", "status")
    private val TAGS_ALIASES = listOf("теги", "tags", "tag", "метки", "labels")
    private val NOTE_ALIASES = listOf(
        "note", "notes", "примечание", "комментарий", "комментарии", "comment", "description", "описание",
    )
    private val CURRENCY_ALIASES = listOf(
        "currency", "валюта", "curr", "ccy",
    )

    /**
     * Headers are trimmed but sample cells are not, and a blank first line still counts as the
     * header row; an empty list fails in require.
     */
    fun readPreview(lines: List<String>, maxSampleRows: Int = 4): CsvPreview {
        require(lines.isNotEmpty()) { "Empty CSV" }
        val headerLine = lines.first().removePrefix("\uFEFF")
        val delim = detectDelimiter(headerLine)
        val headers = parseLine(headerLine, delim).map { it.trim() }
        // Blank lines are dropped before sampling and counting, so a trailing newline adds no row.
        val dataLines = lines.drop(1).filter { it.isNotBlank() }
        val sample = dataLines.take(maxSampleRows).map { parseLine(it, delim) }
        val suggested = guessMapping(headers, delim)
        val preset = detectPreset(headers, suggested)
        return CsvPreview(headers, sample, suggested, preset, dataLines.size)
    }

    /**
     * The order matters when a header row fits several formats: ZenMoney, then CoinKeeper, then
     * ANMoney, and null for a plain standard layout.
     */
    private fun detectPreset(headers: List<String>, mapping: CsvColumnMapping): CsvImportPreset? {
        if (isLikelyZenMoneyHeaders(headers) || mapping.format == CsvImportFormat.ZENMONEY) {
            return CsvImportPreset.ZENMONEY
        }
        if (isLikelyCoinKeeperHeaders(headers) || mapping.format == CsvImportFormat.COINKEEPER) {
            return CsvImportPreset.COINKEEPER
        }
        if (isLikelyAnMoneyHeaders(headers)) return CsvImportPreset.ANMONEY
        if (mapping.acceptedCol != null && mapping.voidCol != null) return CsvImportPreset.ANMONEY
        return null
    }

    /** ZenMoney export. */
    fun isLikelyZenMoneyHeaders(headers: List<String>): Boolean {
        // All four names must be present after normalisation, for example Outcome_Account_Name;
        // extra columns are allowed.
        val set = headers.map { normalizeHeader(it) }.toSet()
        return set.contains("outcomeaccountname") &&
            set.contains("incomeaccountname") &&
            set.contains("outcome") &&
            set.contains("income")
    }

    /** CoinKeeper CSV: Тип, Из/From, В/To, Сумма, Дата. */
    fun isLikelyCoinKeeperHeaders(headers: List<String>): Boolean {
        // ZenMoney is ruled out first, so a row that fits both checks is never called CoinKeeper;
        // each group needs an exact normalised header, so Transaction Date would not count as the
        // date.
        if (isLikelyZenMoneyHeaders(headers)) return false
        val set = headers.map { normalizeHeader(it) }.toSet()
        val hasFrom = set.contains("из") || set.contains("from")
        val hasTo = set.contains("в") || set.contains("to")
        val hasType = set.contains("тип") || set.contains("type")
        val hasDate = set.contains("дата") || set.contains("date")
        val hasAmount = set.contains("сумма") || set.contains("amount")
        return hasFrom && hasTo && hasType && hasDate && hasAmount
    }

    /**
     * Re-derives the mapping from the header line at import time. For ZenMoney and CoinKeeper
     * headers the guessed mapping wins, and the user keeps only a non-blank date pattern. For
     * standard headers the user's mapping stays, but its format switches when the chosen columns
     * imply a two-account layout.
     */
    fun resolveMappingForImport(lines: List<String>, userMapping: CsvColumnMapping): CsvColumnMapping {
        if (lines.isEmpty()) return userMapping
        val headerLine = lines.first().removePrefix("\uFEFF")
        val delim = detectDelimiter(headerLine)
        val headers = parseLine(headerLine, delim).map { it.trim() }
        val zenGuess = guessMapping(headers, delim)
        return when (zenGuess.format) {
            CsvImportFormat.ZENMONEY -> {
                val pattern = userMapping.datePattern
                if (pattern.isNotBlank() && pattern != zenGuess.datePattern) {
                    zenGuess.copy(datePattern = pattern)
                } else {
                    zenGuess
                }
            }
            CsvImportFormat.COINKEEPER -> {
                val pattern = userMapping.datePattern
                if (pattern.isNotBlank() && pattern != zenGuess.datePattern) {
                    zenGuess.copy(datePattern = pattern)
                } else {
                    zenGuess
                }
            }
            CsvImportFormat.STANDARD -> {
                // From, to and type are checked before the ZenMoney pair, so a mapping with both
                // sets becomes COINKEEPER.
                if (userMapping.fromCol != null && userMapping.toCol != null && userMapping.typeCol != null) {
                    userMapping.copy(format = CsvImportFormat.COINKEEPER)
                } else if (userMapping.outcomeAccountCol != null && userMapping.incomeAccountCol != null) {
                    userMapping.copy(format = CsvImportFormat.ZENMONEY)
                } else {
                    userMapping.copy(format = userMapping.format)
                }
            }
        }
    }

    /** ANMoney export: a wide table with account, date and amount columns. */
    private fun isLikelyAnMoneyHeaders(headers: List<String>): Boolean {
        // The early exit at 10 and the final check at 13 mean only rows of 13 or more columns
        // pass.
        if (headers.size < 10) return false
        if (isLikelyZenMoneyHeaders(headers) || isLikelyCoinKeeperHeaders(headers)) return false
        // No normalised alias contains the bar, so a match never spans two headers, while any
        // header merely containing an alias counts.
        val joined = headers.joinToString("|") { normalizeHeader(it) }
        val hasAccount = ACCOUNT_ALIASES.any { joined.contains(normalizeHeader(it)) } ||
            normalizeHeader(headers[0]).let { it.contains("account") || it.contains("счет") || it.contains("счёт") }
        val hasDate = DATE_ALIASES.any { joined.contains(normalizeHeader(it)) }
        val hasAmount = AMOUNT_ALIASES.any { joined.contains(normalizeHeader(it)) }
        val wideEnough = headers.size >= 13
        return hasAccount && hasDate && hasAmount && wideEnough
    }

    /**
     * Quoted text is counted too. Tab wins any tie it takes part in if it occurs at all; otherwise
     * semicolon beats comma on ties, so a,b;c and a line with no delimiters both give ';'.
     */
    fun detectDelimiter(headerLine: String): Char {
        val sc = headerLine.count { it == ';' }
        val cc = headerLine.count { it == ',' }
        val tc = headerLine.count { it == '\t' }
        return when {
            tc >= sc && tc >= cc && tc > 0 -> '\t'
            sc >= cc -> ';'
            else -> ','
        }
    }

    /**
     * Splits one line, keeping delimiters inside quotes and dropping the quote characters
     * themselves. Fields are not trimmed; an empty line gives one empty field and a trailing
     * delimiter gives a trailing empty field. Quote state resets per call, so a quoted field
     * cannot continue onto the next line.
     */
    fun parseLine(line: String, delimiter: Char): List<String> {
        val out = mutableListOf<String>()
        val cur = StringBuilder()
        var inQuotes = false
        var i = 0
        while (i < line.length) {
            val ch = line[i]
            when {
                ch == '"' -> {
                    // A doubled quote inside quotes is one literal quote: a;"b;""c""" yields a and
                    // b;"c".
                    if (inQuotes && i + 1 < line.length && line[i + 1] == '"') {
                        cur.append('"')
                        i++
                    } else {
                        inQuotes = !inQuotes
                    }
                }
                ch == delimiter && !inQuotes -> {
                    out.add(cur.toString())
                    cur.clear()
                }
                else -> cur.append(ch)
            }
            i++
        }
        out.add(cur.toString())
        return out
    }

    /**
     * Branches run in the same order as detectPreset; the delimiter is only copied into the
     * result.
     */
    fun guessMapping(headers: List<String>, delimiter: Char = ';'): CsvColumnMapping {
        if (isLikelyZenMoneyHeaders(headers)) {
            // The generic account, amount and currency columns all point at the outcome side, and
            // currencyCol equals currencyOutCol.
            return CsvColumnMapping(
                outcomeAccountCol = findExact(headers, "outcomeaccountname"),
                incomeAccountCol = findExact(headers, "incomeaccountname"),
                outcomeAmountCol = findExact(headers, "outcome"),
                incomeAmountCol = findExact(headers, "income"),
                categoryCol = findExact(headers, "categoryname") ?: findColumn(headers, CATEGORY_ALIASES),
                payeeCol = findExact(headers, "payee") ?: findColumn(headers, PAYEE_ALIASES),
                noteCol = findExact(headers, "comment") ?: findColumn(headers, NOTE_ALIASES),
                currencyCol = findExact(headers, "outcomecurrencyshorttitle"),
                dateCol = findExact(headers, "date") ?: findColumn(headers, DATE_ALIASES),
                accountCol = findExact(headers, "outcomeaccountname"),
                amountCol = findExact(headers, "outcome"),
                outcomeCurrencyCol = findExact(headers, "outcomecurrencyshorttitle"),
                incomeCurrencyCol = findExact(headers, "incomecurrencyshorttitle"),
                format = CsvImportFormat.ZENMONEY,
                delimiter = delimiter,
                datePattern = "yyyy-MM-dd",
                hasHeader = false,
            )
        }
        if (isLikelyCoinKeeperHeaders(headers)) {
            // The source column doubles as the account, so fromCol and accountCol share an index.
            return CsvColumnMapping(
                fromCol = findExact(headers, "из", "from"),
                toCol = findExact(headers, "в", "to"),
                amountCol = findColumn(headers, AMOUNT_ALIASES),
                typeCol = findColumn(headers, TYPE_ALIASES),
                dateCol = findColumn(headers, DATE_ALIASES),
                categoryCol = findColumn(headers, CATEGORY_ALIASES),
                tagsCol = findExact(headers, "теги", "tags", "tag", "метки")
                    ?: findColumn(headers, TAGS_ALIASES),
                projectCol = findColumn(headers, PROJECT_ALIASES),
                noteCol = findColumn(headers, NOTE_ALIASES),
                currencyCol = findColumn(headers, CURRENCY_ALIASES),
                accountCol = findExact(headers, "из", "from"),
                format = CsvImportFormat.COINKEEPER,
                delimiter = delimiter,
                datePattern = "d.M.yyyy",
                hasHeader = false,
            )
        }
        val anMoney = isLikelyAnMoneyHeaders(headers)
        // Positions 3 to 9 map to cheque, payee, category, project, classification, reconcile and
        // note, 11 and 12 to accepted and void, and 10 is left unmapped. getOrNull(n)?.let { n }
        // keeps n only when the header row reaches it, which any row of 13 or more columns does.
        if (anMoney) {
            // ANMoney uses fixed column positions
            return CsvColumnMapping(
                accountCol = 0,
                dateCol = 1,
                amountCol = 2,
                payeeCol = headers.getOrNull(4)?.let { 4 },
                categoryCol = headers.getOrNull(5)?.let { 5 },
                projectCol = headers.getOrNull(6)?.let { 6 },
                classificationCol = headers.getOrNull(7)?.let { 7 },
                chequeCol = headers.getOrNull(3)?.let { 3 },
                reconcileCol = headers.getOrNull(8)?.let { 8 },
                noteCol = headers.getOrNull(9)?.let { 9 },
                acceptedCol = headers.getOrNull(11)?.let { 11 },
                voidCol = headers.getOrNull(12)?.let { 12 },
                format = CsvImportFormat.STANDARD,
                delimiter = delimiter,
                datePattern = "d.M.yyyy",
                hasHeader = true,
            )
        }
        // Account, date and amount fall back to positions 0, 1 and 2 when the row is wide enough:
        // Wallet, When, Total gives account 0 by alias, then date 1 and amount 2 by position.
        // guessDatePattern does its own alias lookup, so a date column found only by position gets
        // d.M.yyyy.
        val dateCol = findColumn(headers, DATE_ALIASES)
        return CsvColumnMapping(
            accountCol = findColumn(headers, ACCOUNT_ALIASES) ?: if (headers.isNotEmpty()) 0 else null,
            dateCol = dateCol ?: if (headers.size > 1) 1 else null,
            amountCol = findColumn(headers, AMOUNT_ALIASES) ?: if (headers.size > 2) 2 else null,
            typeCol = findColumn(headers, TYPE_ALIASES),
            categoryCol = findColumn(headers, CATEGORY_ALIASES),
            payeeCol = findColumn(headers, PAYEE_ALIASES),
            projectCol = findColumn(headers, PROJECT_ALIASES),
            classificationCol = findColumn(headers, CLASSIFICATION_ALIASES),
            chequeCol = findColumn(headers, CHEQUE_ALIASES),
            reconcileCol = findColumn(headers, RECONCILE_ALIASES),
            noteCol = findColumn(headers, NOTE_ALIASES),
            currencyCol = findColumn(headers, CURRENCY_ALIASES),
            format = CsvImportFormat.STANDARD,
            delimiter = delimiter,
            datePattern = guessDatePattern(headers, findColumn(headers, DATE_ALIASES)),
            hasHeader = true,
        )
    }

    /**
     * Date (YYYY-MM-DD) normalises to date(yyyymmdd) and selects ISO; a null or out-of-range
     * column gives d.M.yyyy.
     */
    private fun guessDatePattern(headers: List<String>, dateCol: Int?): String {
        val h = dateCol?.let { headers.getOrNull(it) }?.let { normalizeHeader(it) }.orEmpty()
        // normalized headers contain no spaces or dashes
        return if (h.contains("iso") || h.contains("yyyymmdd")) "yyyy-MM-dd" else "d.M.yyyy"
    }

    /**
     * ё becomes е after lowercasing, so Ё is folded too; brackets and tabs inside the text stay.
     */
    fun normalizeHeader(raw: String): String =
        raw.trim().removePrefix("\uFEFF").lowercase().replace('ё', 'е').replace("_", "").replace("-", "").replace(" ", "")

    /**
     * Returns the first column, in header order, that matches any alias. A match is equality, or
     * containment when the alias has at least three characters. So an earlier partial match beats
     * a later exact one.
     */
    private fun findColumn(headers: List<String>, aliases: List<String>): Int? {
        headers.forEachIndexed { idx, h ->
            val n = normalizeHeader(h)
            if (aliases.any { a ->
                    val na = normalizeHeader(a)
                    n == na || (na.length >= 3 && n.contains(na))
                }
            ) {
                return idx
            }
        }
        return null
    }

    /**
     * Only exact normalised matches count, so single-letter names such as в don't hit every header
     * containing that letter.
     */
    private fun findExact(headers: List<String>, vararg names: String): Int? {
        val set = names.map { normalizeHeader(it) }.toSet()
        headers.forEachIndexed { idx, h ->
            if (normalizeHeader(h) in set) return idx
        }
        return null
    }
}

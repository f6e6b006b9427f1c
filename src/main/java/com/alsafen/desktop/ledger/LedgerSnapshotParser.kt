/*
 * Turns a backup JSON string into an immutable LedgerSnapshot, reading each section (accounts,
 * payees, transactions, budgets, goals, schedules, templates, currencies, reports, import rules)
 * with defaults for missing fields. Parsing runs in a fixed order: accounts and payees are read
 * first so transactions, schedules and templates can look up account names, currencies and current
 * payee names. Account balances are then recomputed from opening balances plus the parsed
 * transactions, not taken from the backup. Besides returning the snapshot, parse also writes the
 * date format, category scope, classification label and fiscal calendar into shared global
 * holders, so each call replaces those settings for the whole desktop app.
 */
package com.alsafen.desktop.ledger

import com.alsafen.desktop.ui.DesktopStrings
import com.alsafen.desktop.ui.DesktopUiPrefs
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no state of its own; every call works only from its arguments and the globals it sets.
 */
object LedgerSnapshotParser {

    /** Разбирает JSON резервной копии; из остальных записей otherEntries берётся список книг. */
    fun parse(
        backupJson: String,
        otherEntries: Map<String, ByteArray> = emptyMap(),
    ): LedgerSnapshot {
        // Malformed JSON throws from the JSONObject constructor here, before any global setting is
        // touched.
        val root = JSONObject(backupJson)
        // Fallback chain for the base currency: baseCurrencyCode, then the older baseCurrency key,
        // then "RUB" when both are blank or absent.
        val base = root.optString("baseCurrencyCode").ifBlank { root.optString("baseCurrency").ifBlank { "RUB" } }

        // A missing accounts array becomes an empty one, so a backup without accounts yields an
        // empty list rather than an error.
        val accountsArr = root.optJSONArray("accounts") ?: JSONArray()
        val rawAccounts = buildList {
            for (i in 0 until accountsArr.length()) {
                // Array entries that are not JSON objects are skipped silently.
                val o = accountsArr.optJSONObject(i) ?: continue
                add(
                    DesktopAccount(
                        id = o.optLong("id"),
                        name = o.optString("name").ifBlank { DesktopStrings.t("Счёт ${o.optLong("id")}", "Account ${o.optLong("id")}") },
                        currencyCode = o.optString("currencyCode").ifBlank {
                            // Account currency falls back through currencyCode, currency,
                            // originalCurrency and finally the backup's base currency, so every
                            // account ends up with a non-blank code.
                            o.optString("currency").ifBlank { o.optString("originalCurrency").ifBlank { base } }
                        },
                        type = o.optString("type").ifBlank { "BANK" },
                        openingBalance = o.optDouble("openingBalance", 0.0),
                        isArchived = o.optBoolean("isArchived", false),
                        // Current balance starts at the opening balance; transactions are applied below.
                        balance = o.optDouble("openingBalance", 0.0),
                        isFavorite = o.optBoolean("isFavorite", false),
                        allowOverdraft = o.optBoolean("allowOverdraft", false),
                        excludeFromTotalBalance = o.optBoolean("excludeFromTotalBalance", false),
                        creditLimit = o.optDouble("creditLimit", 0.0),
                        sortOrder = o.optInt("sortOrder", 0),
                        color = o.optInt("color", 0),
                        creditInterestRateAnnual = o.optDouble("creditInterestRateAnnual", 0.0),
                        savingsInterestRateAnnual = o.optDouble("savingsInterestRateAnnual", 0.0),
                        lastSavingsInterestYearMonth = o.optString("lastSavingsInterestYearMonth", "")
                            .takeIf { it.isNotBlank() && it != "null" },
                        savingsInterestDayOfMonth = DesktopSavingsInterest
                            .normalizeInterestDay(o.optInt("savingsInterestDayOfMonth", 1)),
                        savingsInterestMethod = DesktopSavingsInterest
                            .normalizeMethod(o.optString("savingsInterestMethod", "ON_ACCRUAL_DAY")),
                        bankPushAliases = o.optString("bankPushAliases", "")
                            .takeIf { it.isNotBlank() && it != "null" },
                    ),
                )
            }
        }
        // Id-keyed lookups built from the parsed accounts; transactions use them for names and
        // currencies. With duplicate ids the later account in the array wins.
        val accountNames = rawAccounts.associate { it.id to it.name }
        val accountCurrency = rawAccounts.associate { it.id to it.currencyCode }

        // asObjectList and the other optXxx helpers are defined elsewhere; payees are parsed
        // before transactions because livePayeeName below depends on them.
        val payees = asObjectList(root.optJSONArray("payees")).map { o ->
            DesktopPayee(id = o.optLong("id"), name = o.optString("name"))
        }
        // Names are trimmed and blank ones dropped, so a payee with an empty name does not hide
        // the name stored on the transaction.
        val payeeNamesById = payees.associate { it.id to it.name.trim() }
            .filterValues { it.isNotBlank() }

        // Prefers the current name of the payee referenced by payeeId over the payeeName copied
        // into the row. Example: payeeId 4 maps to "Market" while the row stores "Shop", so the
        // result is "Market"; if id 4 is absent or blank, "Shop" is used.
        fun livePayeeName(o: JSONObject): String {
            val id = o.optLongOrNullSafe("payeeId")
            if (id != null) {
                payeeNamesById[id]?.let { return it }
            }
            // org.json optString returns an empty string for a missing key, so rows with neither a
            // known id nor a stored name get "".
            return o.optString("payeeName")
        }

        // Transactions are parsed before balances are computed; the balance pass further down
        // reads this list.
        val transactions = buildList {
            val txArr = root.optJSONArray("transactions") ?: JSONArray()
            for (i in 0 until txArr.length()) {
                val o = txArr.optJSONObject(i) ?: continue
                val accountId = o.optLong("accountId")
                val amount = o.optDouble("amount", 0.0)
                // A missing type is treated as EXPENSE, which matters for the balance pass where
                // only INCOME adds to the account.
                val typeName = o.optString("type").ifBlank { "EXPENSE" }
                // Blank category names are shown as an em dash placeholder.
                val categoryName = o.optString("categoryName").ifBlank { "—" }
                add(
                    DesktopTransaction(
                        id = o.optLong("id"),
                        amount = amount,
                        type = typeName,
                        accountId = accountId,
                        accountName = accountNames[accountId]
                            ?: o.optString("accountName").ifBlank {
                                // Name resolution order: the parsed account with this id, then the
                                // accountName stored on the row, then a localized placeholder.
                                DesktopStrings.t("Неизвестный счёт", "Unknown account")
                            },
                        categoryName = categoryName,
                        payeeName = livePayeeName(o),
                        note = o.optString("note") ?: "",
                        dateMs = o.optLong("date", 0L),
                        currencyCode = o.optString("originalCurrency").ifBlank {
                            // Transaction currency prefers originalCurrency, then the currency of
                            // its account, then the base currency when the account id is unknown.
                            accountCurrency[accountId] ?: base
                        },
                        linkedTransactionId = o.optLong("linkedTransactionId", 0L).takeIf { it > 0L },
                        isVoid = o.optBoolean("isVoid", false),
                        isExported = o.optBoolean("isExported", false),
                        isPending = o.optBoolean("isPending", false),
                        sourceTemplateId = o.optLongOrNullSafe("sourceTemplateId"),
                        bankImportDraft = o.optBoolean("bankImportDraft", false),
                        transferNote = o.optString("transferNote").takeIf { it.isNotBlank() },
                        attachmentPath = o.optString("attachmentPath").takeIf { it.isNotBlank() },
                        categoryId = o.optLongOrNull("categoryId"),
                        payeeId = o.optLongOrNull("payeeId"),
                        projectId = o.optLongOrNull("projectId"),
                        projectName = o.optString("projectName"),
                        classificationId = o.optLongOrNull("classificationId"),
                        classificationName = o.optString("classificationName"),
                        chequeNumber = o.optString("chequeNumber"),
                        reconcileStatus = o.optString("reconcileStatus").ifBlank { "NONE" },
                        capitalLabel = o.optString("capitalLabel").ifBlank { "OWN" },
                        debtDirection = o.optString("debtDirection").takeIf { it.isNotBlank() },
                        followUpMillis = o.optLongOrNull("followUpMillis"),
                        followUpNote = o.optString("followUpNote"),
                        splitGroupId = o.optString("splitGroupId").takeIf { it.isNotBlank() },
                        splitGroupNote = o.optString("splitGroupNote"),
                        isArchived = o.optBoolean("isArchived", false),
                        autoCreated = o.optBoolean("autoCreated", false),
                        amountInBaseCurrency = o.optDouble("amountInBaseCurrency", 0.0),
                    ),
                )
            }
        }.sortedWith(compareByDescending<DesktopTransaction> { it.dateMs }.thenByDescending { it.id })

        // Books come from the other backup entries, not from the JSON root.
        val books = parseBooks(otherEntries)

        // From here parse writes into shared global holders; code that reads them afterwards sees
        // the settings of the most recently parsed backup.
        val dateFormat = DesktopDateFormat.fromStorage(root.optString("dateFormat"))
        DesktopDateFormats.current = dateFormat
        DesktopCategoryScope.unified = DesktopCategoryScope.unifiedFromBackup(root)
        DesktopUiPrefs.bookClassificationLabel = DesktopUiPrefs.classificationLabelFromBackup(root)
        // The fiscal calendar is rebuilt from the re-serialized root rather than from the
        // JSONObject itself.
        DesktopFiscalCalendar.current = DesktopFiscalCalendar.fromBackup(root.toString())
        // Both rule sets are stored in the backup as JSON text inside string fields, so they are
        // decoded separately.
        val fieldFillRules = DesktopFieldFillRulesJson.decode(
            root.optString("bankImportFieldFillRulesJson"),
        )
        val bankProfiles = DesktopFieldFillRulesJson.decodeProfiles(
            root.optString("bankImportProfilesJson"),
        )
        // Without a reportSettings object the map is empty.
        val reportSettingsObj = root.optJSONObject("reportSettings")
        val reportSettings = if (reportSettingsObj != null) buildMap {
            for (k in reportSettingsObj.keys()) {
                // Only keys whose value is a JSON object are kept; scalar or array values under
                // reportSettings are ignored.
                reportSettingsObj.optJSONObject(k)?.let { put(k, DesktopReportSettings.fromJson(it)) }
            }
        } else {
            emptyMap()
        }

        // Budgets are parsed ahead of the snapshot because the limit history fallback below
        // derives entries from them.
        val parsedBudgets = asObjectList(root.optJSONArray("budgets")).map { o ->
            DesktopBudget(
                id = o.optLong("id"),
                categoryIds = run {
                    // A non-blank categoryIds string takes priority; otherwise a single categoryId
                    // is turned into text. Example: categoryId 12 with no categoryIds gives "12";
                    // neither field gives null.
                    val multi = o.optString("categoryIds").takeIf { it.isNotBlank() }
                    if (multi != null) multi else o.optLongOrNull("categoryId")?.toString()
                },
                projectId = o.optLongOrNull("projectId"),
                classificationId = o.optLongOrNull("classificationId"),
                payeeId = o.optLongOrNull("payeeId"),
                limitAmount = o.optDouble("limitAmount", 0.0),
                periodType = o.optString("periodType").ifBlank { "MONTH" },
                startDate = o.optLong("startDate", 0L),
                isRecurring = o.optBoolean("isRecurring", true),
                budgetType = o.optString("budgetType").ifBlank { "EXPENSE" },
            )
        }
        // Explicit limit history as stored in the backup.
        val budgetLimitHistoryRaw = asObjectList(root.optJSONArray("budgetLimitHistory")).map { o ->
            DesktopBudgetLimitHistory(
                id = o.optLong("id"),
                budgetId = o.optLong("budgetId"),
                fromDate = o.optLong("fromDate"),
                amount = o.optDouble("amount", 0.0),
            )
        }
        // When the backup has no history entries, one entry per budget is synthesized with id 0,
        // starting at the budget's startDate with its current limit. Example: budget 7 with limit
        // 500 and startDate S gives (0, 7, S, 500).
        val budgetLimitHistory = budgetLimitHistoryRaw.ifEmpty {
            parsedBudgets.map {
                DesktopBudgetLimitHistory(
                    id = 0L,
                    budgetId = it.id,
                    fromDate = it.startDate,
                    amount = it.limitAmount,
                )
            }
        }

        // The accounts argument is an immediately invoked labeled lambda that computes balances
        // from the transaction list.
        return LedgerSnapshot(
            accounts = accounts@{
                // Balances start from each account's opening balance, not from any stored balance.
                val balances = rawAccounts.associate { it.id to it.openingBalance }.toMutableMap()
                for (transaction in transactions) {
                    // Transactions for which countsInTotals() is false do not change balances.
                    if (!transaction.countsInTotals()) continue
                    // Only INCOME (case-insensitive) adds; every other type, including EXPENSE and
                    // any transfer type, subtracts the amount from its own account. Example:
                    // opening 100, INCOME 50, EXPENSE 20 gives 130.
                    val delta = if (transaction.type.equals("INCOME", ignoreCase = true)) {
                        transaction.amount
                    } else {
                        -transaction.amount
                    }
                    // A transaction whose accountId matches no account starts from 0.0 in the map,
                    // but that entry is never copied into the output below.
                    balances[transaction.accountId] = (balances[transaction.accountId] ?: 0.0) + delta
                }
                // Each account gets its computed balance; the opening-balance fallback applies
                // only if its id is missing from the map.
                rawAccounts.map { account -> account.copy(balance = balances[account.id] ?: account.openingBalance) }
            }(),
            transactions = transactions,
            baseCurrencyCode = base,
            dateFormat = dateFormat,
            categories = asObjectList(root.optJSONArray("categories")).map { o ->
                DesktopCategory(
                    id = o.optLong("id"),
                    name = o.optString("name"),
                    parentId = o.optLongOrNull("parentId"),
                    type = o.optString("type").ifBlank { "EXPENSE" },
                )
            },
            payees = payees,
            projects = asObjectList(root.optJSONArray("projects")).map { o ->
                DesktopProject(
                    id = o.optLong("id"),
                    name = o.optString("name"),
                    parentProjectId = o.optLongOrNull("parentProjectId"),
                )
            },
            classifications = asObjectList(root.optJSONArray("classifications")).map { o ->
                DesktopClassification(
                    id = o.optLong("id"),
                    name = o.optString("name"),
                    parentId = o.optLongOrNull("parentId"),
                )
            },
            budgets = parsedBudgets,
            budgetLimitHistory = budgetLimitHistory,
            goals = asObjectList(root.optJSONArray("goals")).map { o ->
                DesktopGoal(
                    id = o.optLong("id"),
                    name = o.optString("name"),
                    targetAmount = o.optDouble("targetAmount", 0.0),
                    accountId = o.optLongOrNull("accountId"),
                    deadlineMillis = o.optLongOrNull("deadlineMillis"),
                    isArchived = o.optBoolean("isArchived", false),
                    sortOrder = o.optInt("sortOrder", 0),
                )
            }.sortedWith(compareBy({ it.sortOrder }, { it.name })),
            scheduled = asObjectList(root.optJSONArray("scheduledTransactions")).map { o ->
                val startDateRaw = o.optLong("startDate", 0L)
                // nextDate is read before the constructor so startDate below can fall back to it.
                val nextDateRaw = o.optLong("nextDate", 0L)
                DesktopScheduled(
                    id = o.optLong("id"),
                    amount = o.optDouble("amount", 0.0),
                    type = o.optString("type").ifBlank { "EXPENSE" },
                    accountId = o.optLong("accountId"),
                    categoryName = o.optString("categoryName"),
                    payeeName = livePayeeName(o),
                    note = o.optString("note"),
                    nextDate = nextDateRaw,
                    isPaused = o.optBoolean("isPaused", false),
                    toAccountId = o.optLongOrNullSafe("toAccountId"),
                    categoryId = o.optLongOrNullSafe("categoryId"),
                    payeeId = o.optLongOrNullSafe("payeeId"),
                    projectId = o.optLongOrNullSafe("projectId"),
                    projectName = o.optStringOrEmpty("projectName"),
                    classificationId = o.optLongOrNullSafe("classificationId"),
                    classificationName = o.optStringOrEmpty("classificationName"),
                    recurrenceType = o.optString("recurrenceType").ifBlank { "NONE" }.uppercase(),
                    recurrenceInterval = o.optInt("recurrenceInterval", 1).coerceAtLeast(1),
                    dayOfMonth = o.optIntOrNullSafe("dayOfMonth"),
                    secondDayOfMonth = o.optIntOrNullSafe("secondDayOfMonth"),
                    startDate = if (startDateRaw > 0L) startDateRaw else nextDateRaw,
                    endDate = o.optLongOrNullSafe("endDate"),
                    weekendPolicy = o.optString("weekendPolicy").ifBlank { "DO_NOTHING" }.uppercase(),
                    createOffsetDays = o.optInt("createOffsetDays", 0),
                    remindOffsetDays = o.optInt("remindOffsetDays", 0),
                    notificationOffsetDays = o.optInt("notificationOffsetDays", 0),
                    isAutoCreated = o.optBoolean("isAutoCreated", false),
                    isApproximate = o.optBoolean("isApproximate", false),
                    partialThreshold = if (o.isNull("partialThreshold")) null else {
                        // optDouble without a default yields NaN for non-numeric values, which
                        // becomes null, so the threshold is either a real number or null.
                        o.optDouble("partialThreshold").takeIf { !it.isNaN() }
                    },
                )
            },
            quickTemplates = asObjectList(root.optJSONArray("quickTemplates")).map { o ->
                DesktopQuickTemplate(
                    id = o.optLong("id"),
                    name = o.optString("name").ifBlank { o.optString("title") },
                    amount = o.optDouble("amount", 0.0),
                    type = o.optString("type").ifBlank { "EXPENSE" },
                    accountId = o.optLong("accountId"),
                    toAccountId = o.optLongOrNullSafe("toAccountId"),
                    targetAmount = o.optDouble("targetAmount", 0.0).takeIf { it > 0.0 },
                    categoryId = o.optLongOrNullSafe("categoryId"),
                    categoryName = o.optString("categoryName"),
                    payeeId = o.optLongOrNullSafe("payeeId"),
                    payeeName = livePayeeName(o),
                    projectId = o.optLongOrNullSafe("projectId"),
                    projectName = o.optString("projectName"),
                    classificationId = o.optLongOrNullSafe("classificationId"),
                    classificationName = o.optString("classificationName"),
                    note = o.optString("note"),
                    sortOrder = o.optInt("sortOrder", 0),
                    capitalLabel = o.optString("capitalLabel").ifBlank { "OWN" },
                    debtDirection = o.optString("debtDirection").takeIf { it.isNotBlank() },
                    splitPartsJson = o.optString("splitPartsJson").takeIf { it.isNotBlank() },
                )
            }.sortedWith(
                compareBy<DesktopQuickTemplate> { it.sortOrder }
                    .thenBy { it.name.lowercase() },
            ),
            books = books,
            currencies = asObjectList(root.optJSONArray("currencies")).map { o ->
                val code = o.optString("currencyCode").ifBlank { o.optString("code") }
                // The code falls back to the older code key when currencyCode is blank.
                val name = o.optString("name")
                // The display symbol is resolved from the code and the stored symbol by the
                // currency catalog.
                val symbol = DesktopCurrencyCatalog.display(code, o.optString("symbol"))
                DesktopCurrency(
                    currencyCode = code,
                    name = name,
                    symbol = symbol,
                    exchangeRateToBase = o.optDouble("exchangeRateToBase", 1.0),
                    isBase = o.optBoolean("isBase", false),
                )
            },
            savedReports = asObjectList(root.optJSONArray("savedReports")).map { o ->
                val settingsJson = o.optJSONObject("settings")
                // Saved report ids are kept as strings; a missing or blank id ends up as "0"
                // through the optLong fallback.
                DesktopSavedReport(
                    id = o.optString("id").ifBlank { o.optLong("id").toString() },
                    name = o.optString("name"),
                    reportType = o.optString("reportType"),
                    note = o.optString("note"),
                    settings = settingsJson?.let { DesktopReportSettings.fromJson(it) },
                )
            },
            reportSettings = reportSettings,
            fieldFillRules = fieldFillRules,
            bankProfiles = bankProfiles,
            parseTemplates = DesktopParseTemplatesJson.decode(
                root.optString("bankImportTemplatesJson"),
            ),
            bankImportPushEnabled = root.optBoolean("bankImportPushEnabled", false),
            bankImportSmsEnabled = root.optBoolean("bankImportSmsEnabled", false),
        )
    }

    /**
     * Book list extraction is delegated to BooksMutator.list over the non-JSON backup entries.
     */
    private fun parseBooks(otherEntries: Map<String, ByteArray>): List<DesktopBookInfo> =
        BooksMutator.list(otherEntries)
}

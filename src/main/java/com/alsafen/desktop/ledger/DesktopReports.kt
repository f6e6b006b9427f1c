/*
 * Builds the desktop ledger's reports from a LedgerSnapshot and renders them as plain text, CSV or
 * HTML. Transactions pass through filterByRange, then forReports, then reportable, which apply
 * date, reconcile-status, settings and transfer filters in that order. The grouped reports bucket
 * the result by groupKey and sum each bucket into ReportRow lists, and the drill-down methods
 * rerun the same filters and groupKey to find the transactions behind a row. The remaining reports
 * wrap the output of other compute helpers into ReportRow lists, with a single placeholder row
 * when there is nothing to show.
 */
package com.alsafen.desktop.ledger

import com.alsafen.desktop.ui.DesktopStrings
import com.alsafen.desktop.ui.DisplaySort
import java.time.LocalDate

/**
 * Holds no state of its own; each call works only from its arguments, the snapshot and the
 * localized strings.
 */
object DesktopReports {
    /**
     * Selects the attribute that groupKey uses to bucket transactions; each value has its own
     * branch there.
     */
    enum class GroupBy { CATEGORY, PAYEE, PROJECT, CLASSIFICATION }

    /**
     * Both ends of the range are inclusive, so with range 1000..2000 a transaction at 2000 is
     * kept. The transaction's status is upper-cased before the lookup, so only upper-case entries
     * in reconcileStatuses can ever match.
     */
    fun filterByRange(
        snapshot: LedgerSnapshot,
        range: DateRange,
        reconcileStatuses: Set<String>? = null,
    ): List<DesktopTransaction> =
        snapshot.transactions.filter { tx ->
            val inRange = tx.dateMs in range.fromMs..range.toMs
            // A null or empty status set means no status filtering at all.
            val reconcileOk = reconcileStatuses.isNullOrEmpty() ||
                tx.reconcileStatus.uppercase() in reconcileStatuses
            inRange && reconcileOk
        }

    /**
     * Transactions are kept only if countsInTotals(). Transfer legs stay; the settings-based
     * filters, which drop them unless showTransfers is set, run only when settings are given.
     */
    fun forReports(
        snapshot: LedgerSnapshot,
        range: DateRange,
        reconcileStatuses: Set<String>? = null,
        settings: DesktopReportSettings? = null,
    ): List<DesktopTransaction> =
        filterByRange(snapshot, range, reconcileStatuses).filter { tx ->
            tx.countsInTotals() &&
                (settings == null || DesktopReportFilters.matches(tx, settings, snapshot))
        }

    /**
     * Used by every grouped report and drill-down, so the rows and their drill results come from
     * the same transactions. Because settings are never null when forReports is called from here,
     * DesktopReportFilters.matches always runs on this path.
     */
    internal fun reportable(
        snapshot: LedgerSnapshot,
        range: DateRange,
        reconcileStatuses: Set<String>? = null,
        settings: DesktopReportSettings? = null,
    ): List<DesktopTransaction> {
        // Without explicit settings, transfers are left out of reports.
        val effectiveSettings = settings ?: DesktopReportSettings(showTransfers = false)
        // An explicit argument wins; otherwise the settings' selection is used, and an empty
        // selection becomes null. For example, a null argument with a selection of {"R"} filters
        // to "R", while an empty selection lets every status through.
        val statuses = reconcileStatuses
            ?: effectiveSettings.selectedReconcileStatuses.takeIf { it.isNotEmpty() }
        // The extra filter drops any transaction with a non-null transferNote unless showTransfers
        // is set.
        return forReports(snapshot, range, statuses, effectiveSettings)
            .filter { tx -> effectiveSettings.showTransfers || tx.transferNote == null }
    }

    /**
     * When totalsOnly is false the same list is returned unchanged.
     */
    fun withTotalsOnly(rows: List<ReportRow>, totalsOnly: Boolean): List<ReportRow> =
        if (totalsOnly) rows.filter { it.isTotal } else rows

    /**
     * Each line is a fixed-width layout: a two-character marker ("* " for total rows), a
     * 40-character label column, two spaces, a 12-character right-aligned amount, a space and the
     * currency code.
     */
    fun toPlainText(title: String, periodLabel: String, rows: List<ReportRow>, itemHeader: String? = null): String = buildString {
        appendLine(title)
        if (periodLabel.isNotBlank()) appendLine(periodLabel)
        // The underline is never shorter than 8 characters: "Tax" gets 8 '=' signs, and a
        // 20-character title gets 20.
        appendLine("=".repeat(title.length.coerceAtLeast(8)))
        if (!itemHeader.isNullOrBlank()) {
            append("  ")
            // Padding and then taking keeps the column exactly 40 characters wide. Shorter text is
            // padded with spaces, and longer text is cut.
            append(itemHeader.padEnd(40).take(40))
            append("  ")
            append(DesktopStrings.t("Сумма", "Amount").padStart(12))
            appendLine()
        }
        rows.forEach { r ->
            val marker = if (r.isTotal) "* " else "  "
            append(marker)
            append(r.label.padEnd(40).take(40))
            append("  ")
            // The amount goes through cents before it is formatted with two decimals. padStart
            // never cuts, so a value wider than 12 characters pushes the currency to the right
            // instead.
            append("%.2f".format(DesktopExpenseTableBuilder.cents(r.amount)).padStart(12))
            append(' ')
            append(r.currency)
            appendLine()
        }
    }

    /**
     * Turns each period row from DesktopIncomeExpense.compute into one line that shows income,
     * expense and net. The row amount is the net, and the currency is always the base one. Both
     * total and average rows are flagged isTotal, so the exporters mark them.
     */
    fun incomeExpensePeriods(
        snapshot: LedgerSnapshot,
        range: DateRange,
        reconcileStatuses: Set<String>? = null,
        settings: DesktopReportSettings = DesktopReportSettings(),
    ): List<ReportRow> {
        val baseCurrency = snapshot.baseCurrencyCode
        return DesktopIncomeExpense.compute(snapshot, range, reconcileStatuses, settings).map { row ->
            ReportRow(
                label = "${row.label}: " +
                    DesktopStrings.t("доход ", "income ") + "%.2f".format(row.income) +
                    " · " + DesktopStrings.t("расход ", "expense ") + "%.2f".format(row.expense) +
                    " · " + DesktopStrings.t("итог ", "net ") + "%.2f".format(row.net),
                amount = row.net,
                currency = baseCurrency,
                isTotal = row.isTotal || row.isAverage,
            )
        }
    }

    /**
     * Returns the income rows first and the expense rows second. A transaction whose type is
     * neither INCOME nor EXPENSE (ignoring case) goes into neither map.
     */
    fun incomeExpense(
        snapshot: LedgerSnapshot,
        range: DateRange = DateRange.forPeriod(ReportPeriod.THIS_MONTH),
        groupBy: GroupBy = GroupBy.CATEGORY,
        reconcileStatuses: Set<String>? = null,
        settings: DesktopReportSettings? = null,
    ): Pair<List<ReportRow>, List<ReportRow>> {
        val txs = reportable(snapshot, range, reconcileStatuses, settings)
        val income = mutableMapOf<String, Pair<Double, String>>()
        val expense = mutableMapOf<String, Pair<Double, String>>()
        // Conversion happens only when settings are given and convertCurrency is true; null
        // settings always give per-currency buckets.
        val convert = settings?.convertCurrency == true
        val baseCurrency = snapshot.baseCurrencyCode
        txs.forEach { tx ->
            val key = groupKey(tx, groupBy, snapshot)
            val currency = if (convert) baseCurrency else reportCurrencyCode(snapshot, tx)
            // Without conversion, amounts are bucketed per group and currency.
            val bucketKey = if (convert) key else "$key|$currency"
            // Without conversion the absolute value is summed, so a stored amount of -50 adds 50.
            // With conversion the result of liveAmountInBase is added as it is.
            val amount = if (convert) snapshot.liveAmountInBase(tx) else kotlin.math.abs(tx.amount)
            // The infix `to` binds more loosely than `+`, so the running sum is increased first
            // and then paired with the currency. For example, amounts of 10 and 5 under "Food|USD"
            // give (15.0, "USD").
            when (tx.type.uppercase()) {
                "INCOME" -> income[bucketKey] = (income[bucketKey]?.first ?: 0.0) + amount to currency
                "EXPENSE" -> expense[bucketKey] = (expense[bucketKey]?.first ?: 0.0) + amount to currency
            }
        }
        // Both sides are shaped by the same helper and differ only in their total label.
        return incomeExpenseRows(convert, baseCurrency, income, DesktopStrings.t("Итого доходы", "Total income")) to
            incomeExpenseRows(convert, baseCurrency, expense, DesktopStrings.t("Итого расходы", "Total expenses"))
    }

    /**
     * Uses the same bucketing as incomeExpense but keeps only EXPENSE transactions (ignoring
     * case). With conversion, a Total row is always appended, so an empty result is a single Total
     * row of 0. Without conversion there is no total row, and an empty result becomes one "No
     * data" row.
     */
    fun expenseBy(
        snapshot: LedgerSnapshot,
        range: DateRange,
        groupBy: GroupBy,
        reconcileStatuses: Set<String>? = null,
        settings: DesktopReportSettings? = null,
    ): List<ReportRow> {
        val expense = mutableMapOf<String, Pair<Double, String>>()
        val convert = settings?.convertCurrency == true
        val baseCurrency = snapshot.baseCurrencyCode
        reportable(snapshot, range, reconcileStatuses, settings).filter { it.type.equals("EXPENSE", true) }
            .forEach { tx ->
                val key = groupKey(tx, groupBy, snapshot)
                val currency = if (convert) baseCurrency else reportCurrencyCode(snapshot, tx)
                val bucketKey = if (convert) key else "$key|$currency"
                val amount = if (convert) snapshot.liveAmountInBase(tx) else kotlin.math.abs(tx.amount)
                expense[bucketKey] = (expense[bucketKey]?.first ?: 0.0) + amount to currency
            }
        // Buckets are listed from the largest sum to the smallest.
        val body = expense.entries.sortedByDescending { it.value.first }.map { entry ->
            val label = if (convert) entry.key else entry.key.substringBefore('|')
            // The drill key equals the label, so drillTransactions can match it against groupKey
            // again.
            ReportRow(label, entry.value.first, entry.value.second, drillKey = label)
        }
        return if (convert) {
            body + ReportRow(
                label = DesktopStrings.t("Итого", "Total"),
                amount = expense.values.sumOf { it.first },
                currency = baseCurrency,
                isTotal = true,
            )
        } else {
            body.ifEmpty { listOf(ReportRow(DesktopStrings.t("Нет данных", "No data"), 0.0, baseCurrency)) }
        }
    }

    /**
     * Shapes the buckets of one side of incomeExpense into rows, the same way expenseBy does.
     */
    private fun incomeExpenseRows(
        convert: Boolean,
        baseCurrency: String,
        map: Map<String, Pair<Double, String>>,
        totalLabel: String,
    ): List<ReportRow> {
        val body = map.entries.sortedByDescending { it.value.first }.map { entry ->
            val label = if (convert) entry.key else entry.key.substringBefore('|')
            ReportRow(label, entry.value.first, entry.value.second, drillKey = label)
        }
        return if (convert) {
            // A total is added only in the converted case, where every bucket is in the base
            // currency.
            body + ReportRow(totalLabel, map.values.sumOf { it.first }, baseCurrency, isTotal = true)
        } else {
            body.ifEmpty { listOf(ReportRow(DesktopStrings.t("Нет данных", "No data"), 0.0, baseCurrency)) }
        }
    }

    /**
     * An explicit accountIds set overrides openOnly. Otherwise openOnly keeps only non-archived
     * accounts. Each balance group produces a header row (its total in base currency, flagged
     * isTotal), followed by one row per account in that account's own currency.
     */
    fun accountBalances(
        snapshot: LedgerSnapshot,
        openOnly: Boolean = true,
        date: LocalDate = LocalDate.now(),
        accountIds: Set<Long>? = null,
    ): List<ReportRow> {
        val ids = accountIds
            ?: snapshot.accounts.filter { if (openOnly) !it.isArchived else true }.map { it.id }.toSet()
        val state = DesktopAccountBalances.compute(snapshot, date, ids)
        val rows = buildList {
            state.groups.forEach { group ->
                add(ReportRow("— ${group.typeName} —", group.total, snapshot.baseCurrencyCode, isTotal = true))
                group.accounts.forEach { row ->
                    add(ReportRow(row.account.name, row.balance, row.account.currencyCode))
                }
            }
        }
        // ifEmpty is applied before the `+`, so the placeholder replaces only the group rows and
        // the capital row is always last.
        return rows.ifEmpty {
            listOf(ReportRow(DesktopStrings.t("Нет данных", "No data"), 0.0, snapshot.baseCurrencyCode))
        } + ReportRow(
            DesktopStrings.t("Капитал на ", "Capital on ") + state.dateLabel,
            state.totalCapital,
            snapshot.baseCurrencyCode,
            isTotal = true,
        )
    }

    /**
     * Rows come from DesktopBudgetUsage.compute(snapshot). The figures in the label are rounded to
     * whole numbers. The percent is a fraction times 100, with the decimals cut off, so 0.876
     * shows as "87%".
     */
    fun budgetUsage(
        snapshot: LedgerSnapshot,
        range: DateRange? = null,
    ): List<ReportRow> {
        val state = DesktopBudgetUsage.compute(snapshot)
        if (state.rows.isEmpty()) {
            return listOf(ReportRow(DesktopStrings.t("Нет данных", "No data"), 0.0, snapshot.baseCurrencyCode))
        }
        return state.rows.map { row ->
            ReportRow(
                label = "${row.dateLabel}: " +
                    DesktopStrings.t("план ", "plan ") + "%.0f".format(row.planAmount) +
                    " · " + DesktopStrings.t("факт ", "actual ") + "%.0f".format(row.factAmount) +
                    " · " + DesktopStrings.t("остаток ", "left ") + "%.0f".format(row.remaining) +
                    " · ${(row.percent * 100).toInt()}%",
                amount = row.factAmount,
                currency = snapshot.baseCurrencyCode,
            )
        }
    }

    /**
     * A header row carrying the period label (amount 0, isTotal) comes before the category rows.
     * The "left" figure is computed here as plan minus actual, so a plan of 100 and an actual of
     * 130 shows -30.00.
     */
    fun planFact(
        snapshot: LedgerSnapshot,
        periodType: DesktopBudgetPeriod = DesktopBudgetPeriod.MONTH,
        selectedDate: LocalDate = LocalDate.now(),
    ): List<ReportRow> {
        val baseCurrency = snapshot.baseCurrencyCode
        val state = DesktopPlanFact.compute(snapshot, periodType, selectedDate)
        if (state.rows.isEmpty()) {
            return listOf(
                ReportRow(
                    DesktopStrings.t("Нет бюджетов для план/факт", "No budgets for plan vs actual"),
                    0.0,
                    baseCurrency,
                ),
            )
        }
        return buildList {
            add(ReportRow(state.periodLabel, 0.0, baseCurrency, isTotal = true))
            state.rows.forEach { r ->
                add(
                    ReportRow(
                        label = "${r.categoryName}: " +
                            DesktopStrings.t("план ", "plan ") + "%.2f".format(r.planAmount) +
                            " · " + DesktopStrings.t("факт ", "actual ") + "%.2f".format(r.factAmount) +
                            " · " + DesktopStrings.t("остаток ", "left ") + "%.2f".format(r.planAmount - r.factAmount) +
                            " · ${(r.percent * 100).toInt()}%",
                        amount = r.factAmount,
                        currency = baseCurrency,
                    ),
                )
            }
        }
    }
    /**
     * Returns the reportable transactions whose recomputed groupKey equals drillKey. A null type
     * accepts every type; otherwise the type is compared ignoring case. Because unconverted labels
     * drop the currency suffix, a drill on "Food" returns Food transactions in every currency.
     */
    fun drillTransactions(
        snapshot: LedgerSnapshot,
        range: DateRange,
        groupBy: GroupBy,
        drillKey: String,
        type: String?,
        reconcileStatuses: Set<String>? = null,
        settings: DesktopReportSettings? = null,
    ): List<DesktopTransaction> =
        reportable(snapshot, range, reconcileStatuses, settings)
            .filter { tx ->
                val typeOk = type == null || tx.type.equals(type, true)
                typeOk && groupKey(tx, groupBy, snapshot) == drillKey
            }

    /**
     * Returns an empty list at once when the row has no transaction ids. A null column means the
     * whole range; otherwise the column's bounds are inclusive. Only ids that also pass reportable
     * are returned.
     */
    fun drillCell(
        snapshot: LedgerSnapshot,
        range: DateRange,
        row: DesktopTableRow,
        column: ReportPeriodColumn?,
        reconcileStatuses: Set<String>? = null,
        settings: DesktopReportSettings? = null,
    ): List<DesktopTransaction> {
        if (row.txIds.isEmpty()) return emptyList()
        val inRange = reportable(snapshot, range, reconcileStatuses, settings)
        return inRange.filter { tx ->
            tx.id in row.txIds && (column == null || tx.dateMs in column.fromMs..column.toMs)
        }
    }

    /**
     * Each branch tries the name resolved from the snapshot by id first. It then falls back to the
     * transaction's stored name if isMeaningfulName accepts it, and finally to "—". For example, a
     * resolved category with a blank path falls back to the stored categoryName.
     */
    private fun groupKey(tx: DesktopTransaction, groupBy: GroupBy, snapshot: LedgerSnapshot): String = when (groupBy) {
        GroupBy.CATEGORY -> {
            val id = DesktopReportFilters.resolveCategoryId(tx, snapshot.categories)
            id?.let { DesktopPathUtils.categoryPath(it, snapshot.categories).trim() }
                ?.takeIf(String::isNotEmpty)
                ?: tx.categoryName.trim()
                    .takeIf(DesktopReportFilters::isMeaningfulName)
                ?: "—"
        }
        // Payees are flat, so the payee's own name from the snapshot list is used instead of a
        // path.
        GroupBy.PAYEE -> {
            val id = DesktopReportFilters.resolvePayeeId(tx, snapshot.payees)
            id?.let { pid -> snapshot.payees.find { it.id == pid }?.name?.trim() }
                ?.takeIf(String::isNotEmpty)
                ?: tx.payeeName.trim()
                    .takeIf(DesktopReportFilters::isMeaningfulName)
                ?: "—"
        }
        // A blank project path falls back to the project's own name before the stored name is
        // tried.
        GroupBy.PROJECT -> {
            val id = DesktopReportFilters.resolveProjectId(tx, snapshot.projects)
            id?.let { pid -> DesktopPathUtils.projectPath(pid, snapshot.projects).ifBlank {
                snapshot.projects.find { it.id == pid }?.name.orEmpty()
            }.trim() }?.takeIf(String::isNotEmpty)
                ?: tx.projectName.trim()
                    .takeIf(DesktopReportFilters::isMeaningfulName)
                ?: "—"
        }
        // Follows the same order as projects: the path, then the classification's own name, then
        // the stored name.
        GroupBy.CLASSIFICATION -> {
            val id = DesktopReportFilters.resolveClassificationId(tx, snapshot.classifications)
            id?.let { DesktopPathUtils.classificationPath(it, snapshot.classifications).ifBlank {
                snapshot.classifications.find { c -> c.id == it }?.name.orEmpty()
            }.trim() }?.takeIf(String::isNotEmpty)
                ?: tx.classificationName.trim()
                    .takeIf(DesktopReportFilters::isMeaningfulName)
                ?: "—"
        }
    }

    /**
     * The account's currency comes first, then the transaction's currency, then the base code.
     * Codes taken from the account or transaction are trimmed and upper-cased, so " usd " becomes
     * "USD"; the base code is returned as it is.
     */
    private fun reportCurrencyCode(snapshot: LedgerSnapshot, tx: DesktopTransaction): String {
        val accountCurrency = snapshot.accounts.find { it.id == tx.accountId }?.currencyCode?.trim().orEmpty()
        if (accountCurrency.isNotEmpty()) return accountCurrency.uppercase()
        val txCurrency = tx.currencyCode.trim().uppercase()
        return if (txCurrency.isNotBlank()) txCurrency else snapshot.baseCurrencyCode
    }

    /**
     * A zero or negative timestamp is shown as "—".
     */
    fun formatDate(ms: Long): String = if (ms <= 0L) "—" else DesktopDateFormats.formatMillis(ms)

    fun periodLabel(period: ReportPeriod): String = DesktopReportPeriods.shortLabel(period)

    fun capitalChange(
        snapshot: LedgerSnapshot,
        range: DateRange,
        settings: DesktopReportSettings? = null,
    ): List<ReportRow> {
        val baseCurrency = snapshot.baseCurrencyCode
        // Null settings become default settings here, so this report does not apply the
        // showTransfers=false default used by reportable.
        val effectiveSettings = settings ?: DesktopReportSettings()
        val rows = DesktopCapitalChange.compute(snapshot, range, effectiveSettings)
        if (rows.isEmpty()) {
            return listOf(ReportRow(DesktopStrings.t("Нет данных", "No data"), 0.0, baseCurrency))
        }
        return rows.map { row ->
            ReportRow(
                label = row.label,
                amount = row.capital,
                currency = baseCurrency,
                isTotal = row.isStart,
            )
        }
    }

    /**
     * With no accountId, the first account in DisplaySort.sortedByName order is used. Both the
     * case of no accounts and a null forecast give the same single message row. Otherwise three
     * rows are returned: the current balance, the average daily change, and the projected balance
     * as the total row.
     */
    fun forecast(
        snapshot: LedgerSnapshot,
        accountId: Long? = null,
        days: Int = 30,
    ): List<ReportRow> {
        val accId = accountId ?: DisplaySort.sortedByName(snapshot.accounts) { it.name }.firstOrNull()?.id
        ?: return listOf(
            ReportRow(
                DesktopStrings.t("Нет счетов для прогноза", "No accounts for forecast"),
                0.0,
                snapshot.baseCurrencyCode,
            ),
        )
        val state = DesktopForecast.compute(snapshot, accId, days)
            ?: return listOf(
                ReportRow(
                    DesktopStrings.t("Нет счетов для прогноза", "No accounts for forecast"),
                    0.0,
                    snapshot.baseCurrencyCode,
                ),
            )
        val currencyCode = state.currencyCode
        // The forecast uses the balance of the last point, or the current balance when there are
        // no points.
        val lastBalance = state.points.lastOrNull()?.balance ?: state.currentBalance
        return listOf(
            ReportRow(
                DesktopStrings.t(
                    "Текущий баланс (${state.accountName})",
                    "Current balance (${state.accountName})",
                ),
                state.currentBalance,
                currencyCode,
            ),
            ReportRow(
                DesktopStrings.t("Среднедневное изменение", "Average daily change"),
                state.averageDailyChange,
                currencyCode,
            ),
            ReportRow(
                DesktopStrings.t("Прогноз через $days дн", "Forecast in $days days"),
                lastBalance,
                currencyCode,
                isTotal = true,
            ),
        )
    }

    /**
     * Produces semicolon-separated lines: the title, an optional period, a header, then one line
     * per row. The item header falls back to "Item"; the ";Amount;Currency" suffix is added
     * without escaping.
     */
    fun toCsv(title: String, periodLabel: String, rows: List<ReportRow>, itemHeader: String? = null): String =
        buildString {
            appendLine(DesktopReportExport.escapeCsv(title))
            if (periodLabel.isNotBlank()) appendLine(DesktopReportExport.escapeCsv(periodLabel))
            appendLine(
                DesktopReportExport.escapeCsv(itemHeader?.takeIf { it.isNotBlank() } ?: DesktopStrings.t("Статья", "Item")) +
                    DesktopStrings.t(";Сумма;Валюта", ";Amount;Currency"),
            )
            rows.forEach { r ->
                appendLine(DesktopReportExport.escapeCsv(r.label) + ";" + DesktopReportExport.escapeCsv("%.2f".format(DesktopExpenseTableBuilder.cents(r.amount))) + ";" + DesktopReportExport.escapeCsv(r.currency))
            }
        }

    fun transactionsToCsv(title: String, periodLabel: String, txs: List<DesktopTransaction>): String =
        buildString {
            // Line breaks inside text fields are flattened to spaces.
            fun esc(s: String): String = DesktopReportExport.escapeCsv(s.replace('\n', ' '))

            appendLine(DesktopReportExport.escapeCsv(title))
            if (periodLabel.isNotBlank()) appendLine(DesktopReportExport.escapeCsv(periodLabel))
            appendLine(
                DesktopStrings.t(
                    "Дата;Счёт;Контрагент;Категория;Проект;Сумма;Примечание",
                    "Date;Account;Payee;Category;Project;Amount;Note",
                ),
            )
            txs.forEach { tx ->
                val signed = when {
                    tx.type.equals("INCOME", true) -> tx.amount
                    tx.type.equals("EXPENSE", true) -> -tx.amount
                    else -> tx.amount
                }
                appendLine(
                    esc(tx.dateLabel) + ";" + esc(tx.accountName) + ";" +
                        esc(tx.payeeName) + ";" + esc(tx.categoryName) + ";" +
                        esc(tx.projectName) + ";" + DesktopReportExport.escapeCsv("%.2f".format(signed)) + ";" +
                        esc(tx.note),
                )
            }
        }

    /**
     * Produces a self-contained page with inline CSS and one table row per ReportRow. Titles,
     * labels and currencies go through escapeHtml, and total rows get the bold "total" class.
     */
    fun toHtml(title: String, periodLabel: String, rows: List<ReportRow>, itemHeader: String? = null): String =
        buildString {
            appendLine("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>${escapeHtml(title)}</title>")
            appendLine("<style>")
            appendLine("body{font-family:sans-serif;margin:24px;color:#111}")
            appendLine("h1{font-size:20px;margin:0 0 4px}")
            appendLine(".period{color:#555;margin:0 0 16px}")
            appendLine("table{border-collapse:collapse;width:100%;font-size:13px}")
            appendLine("th,td{border:1px solid #ccc;padding:6px 8px;text-align:left}")
            appendLine("th{background:#f3f3f3}")
            appendLine("td.num{text-align:right;font-variant-numeric:tabular-nums}")
            appendLine(".total{font-weight:700}")
            appendLine("</style></head><body>")
            appendLine("<h1>${escapeHtml(title)}</h1>")
            if (periodLabel.isNotBlank()) appendLine("<p class=\"period\">${escapeHtml(periodLabel)}</p>")
            val thItem = escapeHtml(itemHeader?.takeIf { it.isNotBlank() } ?: DesktopStrings.t("Статья", "Item"))
            appendLine("<table><thead><tr><th>$thItem</th><th class=\"num\">${DesktopStrings.t("Сумма", "Amount")}</th><th>${DesktopStrings.t("Валюта", "Currency")}</th></tr></thead><tbody>")
            rows.forEach { r ->
                val cls = if (r.isTotal) " class=\"total\"" else ""
                appendLine(
                    "<tr$cls><td>${escapeHtml(r.label)}</td>" +
                        "<td class=\"num\">${"%.2f".format(DesktopExpenseTableBuilder.cents(r.amount))}</td>" +
                        "<td>${escapeHtml(r.currency)}</td></tr>",
                )
            }
            appendLine("</tbody></table></body></html>")
        }

    /**
     * Uses the same sign rule as transactionsToCsv. Amounts here are formatted directly, without
     * cents.
     */
    fun transactionsToHtml(title: String, periodLabel: String, txs: List<DesktopTransaction>): String =
        buildString {
            appendLine("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>${escapeHtml(title)}</title>")
            appendLine("<style>body{font-family:sans-serif;margin:24px;color:#111}")
            appendLine("h1{font-size:20px}.period{color:#555}")
            appendLine("table{border-collapse:collapse;width:100%;font-size:12px}")
            appendLine("th,td{border:1px solid #ccc;padding:4px 6px}th{background:#f3f3f3}</style></head><body>")
            appendLine("<h1>${escapeHtml(title)}</h1>")
            if (periodLabel.isNotBlank()) appendLine("<p class=\"period\">${escapeHtml(periodLabel)}</p>")
            appendLine(
                "<table><thead><tr><th>${DesktopStrings.t("Дата", "Date")}</th><th>${DesktopStrings.t("Счёт", "Account")}</th><th>${DesktopStrings.payee()}</th>" +
                    "<th>${DesktopStrings.category()}</th><th>${DesktopStrings.project()}</th><th>${DesktopStrings.amount()}</th><th>${DesktopStrings.note()}</th></tr></thead><tbody>",
            )
            txs.forEach { tx ->
                val signed = when {
                    tx.type.equals("INCOME", true) -> tx.amount
                    tx.type.equals("EXPENSE", true) -> -tx.amount
                    else -> tx.amount
                }
                appendLine(
                    "<tr><td>${escapeHtml(tx.dateLabel)}</td><td>${escapeHtml(tx.accountName)}</td>" +
                        "<td>${escapeHtml(tx.payeeName)}</td><td>${escapeHtml(tx.categoryName)}</td>" +
                        "<td>${escapeHtml(tx.projectName)}</td><td>${"%.2f".format(signed)}</td>" +
                        "<td>${escapeHtml(tx.note)}</td></tr>",
                )
            }
            appendLine("</tbody></table></body></html>")
        }

    /**
     * Ampersands are replaced first. If they were replaced last, the "&lt;" produced for "<" would
     * turn into "&amp;lt;".
     */
    private fun escapeHtml(s: String): String = s
        .replace("&", "&amp;")
        .replace("<", "&lt;")
        .replace(">", "&gt;")
        .replace("\"", "&quot;")

}

/*
 * Builds a table of signed amounts per period column for the desktop ledger report, either as a
 * category tree or as payee, project or classification groups, with subtotal and total rows.
 * `build` picks the period columns and the reportable transactions, creates a `Ctx` holding the
 * snapshot, columns and settings, and dispatches on the grouping. `Ctx` buckets each transaction
 * into a column and a currency key; `categoryReport` and `axisReport` lay out category rows
 * through `standardRows` or `pairedRows` and then append totals. Income is stored positive and
 * every other type negative, so a net is a plain sum. Rows flagged as totals or headers are
 * skipped when totals are summed, so nothing is counted twice. Every cell is rounded to cents
 * before the table is returned.
 */
package com.alsafen.desktop.ledger

import com.alsafen.desktop.ui.DesktopStrings
import com.alsafen.desktop.ui.DisplaySort

/**
 * Holds no state; each `build` call creates its own `Ctx`, so separate calls share nothing.
 */
object DesktopExpenseTableBuilder {

    /**
     * Returns an empty table when no period columns exist; otherwise every row has one value per
     * column. Optional arguments pass a null reconcile filter and default report settings to
     * `DesktopReports.reportable`.
     */
    fun build(
        snapshot: LedgerSnapshot,
        range: DateRange,
        groupBy: DesktopReports.GroupBy,
        reconcileStatuses: Set<String>? = null,
        settings: DesktopReportSettings = DesktopReportSettings(),
    ): DesktopExpenseTable {
        val columns = DesktopReportColumns.columns(range, settings.grouping)
        // No columns means there are no cells to fill, so no total rows are produced either.
        if (columns.isEmpty()) return DesktopExpenseTable(emptyList(), emptyList())
        // Unless `showTransfers` is set, only INCOME and EXPENSE types (case-insensitive) survive.
        // Any other type that gets through is treated as an outflow by `amount`.
        val txs = DesktopReports.reportable(snapshot, range, reconcileStatuses, settings)
            .filter { tx ->
                settings.showTransfers ||
                    tx.type.equals("INCOME", true) ||
                    tx.type.equals("EXPENSE", true)
            }
        val ctx = Ctx(snapshot, columns, settings)
        val rows = when (groupBy) {
            DesktopReports.GroupBy.CATEGORY -> ctx.categoryReport(txs)
            // Payees are ordered by descending signed total, then by name. For example, a payee
            // that nets +500 comes before one at +20, and both come before one at −300.
            DesktopReports.GroupBy.PAYEE ->
                ctx.axisReport(txs, ctx.groups(txs,
                    { DesktopReportFilters.resolvePayeeId(it, snapshot.payees) },
                    { snapshot.payees.firstOrNull { p -> p.id == it }?.name?.trim().orEmpty() },
                    { it.payeeName })
                    .sortedWith(
                        compareByDescending<Group> { g -> g.txs.sumOf { ctx.amount(it) } }
                            .then(DisplaySort.byName { it.name })
                    ))
            // The project's path is the display name; the plain project name is used only when the
            // path comes back blank.
            DesktopReports.GroupBy.PROJECT ->
                ctx.axisReport(txs, ctx.groups(txs,
                    { DesktopReportFilters.resolveProjectId(it, snapshot.projects) },
                    { id ->
                        DesktopPathUtils.projectPath(id, snapshot.projects).ifBlank {
                            snapshot.projects.firstOrNull { p -> p.id == id }?.name.orEmpty()
                        }.trim()
                    },
                    { it.projectName }).sortedWith(DisplaySort.byName { it.name }))
            DesktopReports.GroupBy.CLASSIFICATION ->
                ctx.axisReport(txs, ctx.groups(txs,
                    { DesktopReportFilters.resolveClassificationId(it, snapshot.classifications) },
                    { id ->
                        DesktopPathUtils.classificationPath(id, snapshot.classifications).ifBlank {
                            snapshot.classifications.firstOrNull { c -> c.id == id }?.name.orEmpty()
                        }.trim()
                    },
                    { it.classificationName }).sortedWith(DisplaySort.byName { it.name }))
        }
        // Rounding happens once here, after all sums are built, so intermediate totals keep full
        // precision.
        return DesktopExpenseTable(columns, rows.map(::cleanRow))
    }

    /**
     * Null cells stay null, so header and placeholder rows remain blank instead of showing zeros.
     */
    private fun cleanRow(r: DesktopTableRow): DesktopTableRow {
        fun c(v: Double?) = v?.let(::cents)
        return r.copy(values = r.values.map(::c), total = c(r.total))
    }

    /**
     * Rounds to two decimals with `Math.round`. For example, 1.006 becomes 100.6, which rounds to
     * 101 and gives 1.01.
     */
    fun cents(v: Double): Double =
        (Math.round(v * 100.0) / 100.0).let { if (it == 0.0) 0.0 else it }

    /**
     * A category with its child subtree, as built by `Ctx.tree`.
     */
    class Node(val cat: DesktopCategory, val children: List<Node>)

    /**
     * Sibling categories with the same name merged into one node; `ids` holds every merged
     * category id.
     */
    private class Merged(val name: String, val ids: List<Long>, val children: List<Merged>)

    private enum class RowType { INCOME, EXPENSE, NORMAL, GRAND_TOTAL }

    /**
     * NORMAL rows map to the PLAIN row kind and GRAND_TOTAL rows map to NET.
     */
    private fun kind(type: RowType) = when (type) {
        RowType.INCOME -> DesktopTableRowKind.INCOME
        RowType.EXPENSE -> DesktopTableRowKind.EXPENSE
        RowType.NORMAL -> DesktopTableRowKind.PLAIN
        RowType.GRAND_TOTAL -> DesktopTableRowKind.NET
    }

    /**
     * Compares the rounded value, so a sum of 0.004 gives NORMAL rather than INCOME.
     */
    private fun pairedRowType(sum: Double): RowType = when {
        cents(sum) > 0.0 -> RowType.INCOME
        cents(sum) < 0.0 -> RowType.EXPENSE
        else -> RowType.NORMAL
    }

    /**
     * Judged after rounding each cell, so a cell of 0.003 counts as zero.
     */
    private fun nonZero(values: DoubleArray) = values.any { cents(it) != 0.0 }

    /**
     * Per-build context shared by every row builder. All arrays it creates have length `n`, one
     * slot per period column.
     */
    class Ctx(
        val snapshot: LedgerSnapshot,
        val columns: List<ReportPeriodColumn>,
        val settings: DesktopReportSettings,
    ) {
        /**
         * With `convert` on, every amount is in base currency and all rows share the empty
         * currency key.
         */
        val n = columns.size
        val convert = settings.convertCurrency
        val showZero = settings.showZeroBalance

        /**
         * The sign comes only from the transaction type, never from the stored amount. For
         * example, an EXPENSE of 12.5 or −12.5 both give −12.5, and an INCOME of either gives
         * +12.5.
         */
        fun amount(tx: DesktopTransaction): Double {
            val raw = if (convert) {
                snapshot.liveAmountInBase(tx)
            } else {
                Math.abs(tx.amount)
            }
            val v = cents(Math.abs(raw))
            return if (tx.type.equals("INCOME", true)) v else -v
        }

        /**
         * Resolves the currency bucket in this order: account currency, then transaction currency,
         * then base currency. The result is normalized and may end up empty.
         */
        fun curKey(tx: DesktopTransaction): String {
            if (convert) return ""
            val acc = snapshot.accounts.firstOrNull { it.id == tx.accountId }
            val code = DesktopReportCurrencyKey.normalize(acc?.currencyCode)
            if (code.isNotEmpty()) return code
            val fromTx = DesktopReportCurrencyKey.normalize(tx.currencyCode)
            return fromTx.ifBlank {
                DesktopReportCurrencyKey.normalize(snapshot.baseCurrencyCode)
            }
        }

        /**
         * May fall outside `0 until n`; every caller skips such transactions.
         */
        fun idx(tx: DesktopTransaction) = DesktopReportColumns.periodIndex(tx.dateMs, columns)
        fun sym(cur: String) = DesktopCapital.symbolFor(cur, snapshot)

        private val cats = snapshot.categories
        private val byId = cats.associateBy { it.id }
        private val nameCmp = DisplaySort.byName<DesktopCategory> { it.name }

        /**
         * Each category appears in the tree at most once, because `seen` blocks revisits.
         * Categories whose parent chain loops without reaching a root are never reached and are
         * left out.
         */
        private fun tree(): List<Node> {
            val kids = cats.groupBy { it.parentId }
            val seen = mutableSetOf<Long>()
            fun build(c: DesktopCategory): Node? {
                if (!seen.add(c.id)) return null
                val children = kids[c.id].orEmpty().mapNotNull(::build)
                return Node(c, children)
            }
            // Roots are categories with no parent, or with a parent id missing from the snapshot.
            return cats.filter { it.parentId?.let(byId::containsKey) != true }
                .mapNotNull(::build)
        }

        /**
         * `isHeader` overrides the kind derived from `type`, so header rows always get the HEADER
         * kind.
         */
        private fun row(
            name: String, level: Int, type: RowType, values: List<Double?>,
            total: Double?, drill: String? = null, expandable: Boolean = false,
            isTotal: Boolean = false, isHeader: Boolean = false,
            currency: String? = null, txIds: Set<Long> = emptySet(),
        ) = DesktopTableRow(
            name, level,
            if (isHeader) DesktopTableRowKind.HEADER else kind(type),
            values, total, drill,
            expandable,
            isHeader, isTotal,
            currency, txIds,
        )

        /**
         * Collects the transaction ids behind data rows of one currency, or of every currency when
         * `anyCurrency` is set. Totals and headers are excluded because they only repeat ids
         * already on data rows.
         */
        private fun idsOf(rows: List<DesktopTableRow>, cur: String?, anyCurrency: Boolean = false) =
            rows.filter { !it.isTotal && !it.isHeader && (anyCurrency || it.currency == cur) }
                .flatMap { it.txIds }.toSet()

        /**
         * The currency symbol is added only when the category spans more than one non-empty
         * currency key.
         */
        private fun nameWithCur(name: String, cur: String, curCount: Int) =
            if (cur.isNotEmpty() && curCount > 1) "$name (${sym(cur)})" else name

        /**
         * Drill keys join levels with "|". For example, a group "Acme" and a category "Food" give
         * "Acme|Food".
         */
        private fun drillOf(groupDrill: String?, name: String) =
            if (groupDrill != null) "$groupDrill|$name" else name

        // Totals grouped by currency key, order-preserving
        private fun sumByCurrency(rows: List<DesktopTableRow>): LinkedHashMap<String?, DoubleArray> {
            // Buckets keep first-seen currency order, and `i < n` ignores any surplus values.
            val map = LinkedHashMap<String?, DoubleArray>()
            for (r in rows) {
                if (r.isTotal || r.isHeader) continue
                val a = map.getOrPut(r.currency) { DoubleArray(n) }
                r.values.forEachIndexed { i, v -> if (v != null && i < n) a[i] += v }
            }
            return map
        }

        private fun groupedTotals(
            source: List<DesktopTableRow>, baseName: String, level: Int,
            type: RowType = RowType.GRAND_TOTAL, drill: String? = null,
        ): List<DesktopTableRow> {
            val map = sumByCurrency(source)
            // When there are no data rows, one all-zero bucket with a null currency is used, so a
            // total row is always emitted.
            val buckets = map.ifEmpty { linkedMapOf<String?, DoubleArray>(null to DoubleArray(n)) }
            return buckets.map { (cur, a) ->
                val name = if (buckets.size > 1 && !cur.isNullOrEmpty()) {
                    "$baseName (${sym(cur)})"
                } else {
                    baseName
                }
                row(
                    name,
                    level,
                    type,
                    a.toList(),
                    a.sum(),
                    drill = drill,
                    expandable = drill != null,
                    isTotal = true,
                    currency = cur,
                    txIds = idsOf(source, cur),
                )
            }
        }

        /**
         * Builds one subtotal row per currency for a parent category, from its full subtree sums.
         * `type` chooses the row kind from each bucket's sum.
         */
        private fun subtotals(
            byCur: Map<String, DoubleArray>, baseName: String, level: Int,
            type: (Double) -> RowType, drill: String?,
            idsBy: Map<String, Set<Long>> = emptyMap(),
        ): List<DesktopTableRow> {
            // With `showZero` off, a bucket needs a non-zero cell and a non-zero rounded sum. For
            // example, cells [5, −5] are dropped. With `showZero` on, only buckets whose cells are
            // all zero are dropped, so [5, −5] is kept.
            val buckets = byCur
                .filterValues { a -> showZero || nonZero(a) }
                .filterValues { a -> !(cents(a.sum()) == 0.0 && (!showZero || !nonZero(a))) }
            return buckets.map { (cur, a) ->
                val name = if (buckets.size > 1 && cur.isNotEmpty()) "$baseName (${sym(cur)})" else baseName
                val sum = a.sum()
                row(
                    name,
                    level,
                    type(sum),
                    a.toList(),
                    sum,
                    drill = drill,
                    expandable = true,
                    isTotal = true,
                    currency = cur.takeIf { it.isNotEmpty() },
                    txIds = idsBy[cur].orEmpty(),
                )
            }
        }

        /**
         * Uses the Russian or English label through `DesktopStrings.t`.
         */
        private fun totalFor(name: String) =
            DesktopStrings.t("Итого для $name", "Total for $name")

        /**
         * Lays out income rows, the income total, expense rows, the expense total, and then the
         * net.
         */
        fun categoryReport(txs: List<DesktopTransaction>): List<DesktopTableRow> {
            val incomeRows = mutableListOf<DesktopTableRow>()
            val expenseRows = mutableListOf<DesktopTableRow>()

            // In paired mode, rows are split by their kind, so zero and NORMAL rows land in the
            // expense section. In standard mode, rows follow the type of their root category.
            if (settings.showPairedCategories || DesktopCategoryScope.unified) {
                pairedRows(txs, baseLevel = 0, groupDrill = null) { r ->
                    if (r.kind == DesktopTableRowKind.INCOME) incomeRows += r else expenseRows += r
                }
            } else {
                standardRows(txs, baseLevel = 0, groupDrill = null, categoryReport = true) { r, inc ->
                    if (inc) incomeRows += r else expenseRows += r
                }
            }

            // Transactions whose category can't be resolved but still carry a meaningful name
            val unresolved = txs.filter {
                DesktopReportFilters.resolveCategoryId(it, cats) == null &&
                    DesktopReportFilters.isMeaningfulName(it.categoryName)
            }
            // Names are grouped after trimming and lowercasing; the spelling shown comes from the
            // first transaction in each group.
            val byName = unresolved.groupBy { it.categoryName.trim().lowercase() }
            for (key in byName.keys.sortedWith(DisplaySort.byName { it })) {
                val list = byName.getValue(key)
                val display = list.first().categoryName.trim()
                val byCur = LinkedHashMap<String, DoubleArray>()
                val idsCur = LinkedHashMap<String, MutableSet<Long>>()
                for (tx in list) {
                    val i = idx(tx)
                    if (i !in 0 until n) continue
                    byCur.getOrPut(curKey(tx)) { DoubleArray(n) }[i] += amount(tx)
                    idsCur.getOrPut(curKey(tx)) { mutableSetOf() }.add(tx.id)
                }
                for ((cur, a) in byCur) {
                    if (!nonZero(a) && !showZero) continue
                    // A name group counts as income only when every one of its transactions is
                    // INCOME; any mix goes to the expense section.
                    val isInc = list.all { it.type.equals("INCOME", true) }
                    val baseName = if (!convert && byCur.size > 1 && cur.isNotEmpty()) {
                        "$display (${sym(cur)})"
                    } else {
                        display
                    }
                    val r = row(baseName, 0, if (isInc) RowType.INCOME else RowType.EXPENSE,
                        a.toList(), a.sum(), drill = display, currency = cur.takeIf { it.isNotEmpty() },
                        txIds = idsCur[cur].orEmpty())
                    if (isInc) incomeRows += r else expenseRows += r
                }
            }

            val out = mutableListOf<DesktopTableRow>()
            val incLabel = DesktopStrings.t("Всего доходов", "Total income")
            val expLabel = DesktopStrings.t("Всего расходов", "Total expenses")
            val netLabel = DesktopStrings.t("Чистая прибыль", "Net profit")

            // Without conversion, the section totals are split per currency. `totalsBy` skips rows
            // with no currency, while `groupedTotals` for the net does not.
            if (!convert) {
                val inc = totalsBy(incomeRows)
                val exp = totalsBy(expenseRows)
                out += incomeRows
                // An empty `inc` map emits no income total row at all. The converted branch below
                // always emits one.
                inc.forEach { (cur, a) ->
                    out += row(if (inc.size == 1) incLabel else "$incLabel (${sym(cur)})",
                        0, RowType.INCOME, a.toList(), a.sum(), isTotal = true, currency = cur,
                        txIds = idsOf(incomeRows, cur))
                }
                out += expenseRows
                exp.forEach { (cur, a) ->
                    out += row(if (exp.size == 1) expLabel else "$expLabel (${sym(cur)})",
                        0, RowType.EXPENSE, a.toList(), a.sum(), isTotal = true, currency = cur,
                        txIds = idsOf(expenseRows, cur))
                }
                // Expenses are already negative, so the net per currency is the sum of all data
                // rows.
                out += groupedTotals(incomeRows + expenseRows, netLabel, 0)
            } else {
                val inc = totals(incomeRows)
                val exp = totals(expenseRows)
                out += incomeRows
                out += row(incLabel, 0, RowType.INCOME, inc.toList(), inc.sum(), isTotal = true,
                    txIds = idsOf(incomeRows, null, anyCurrency = true))
                out += expenseRows
                out += row(expLabel, 0, RowType.EXPENSE, exp.toList(), exp.sum(), isTotal = true,
                    txIds = idsOf(expenseRows, null, anyCurrency = true))
                // For example, income [100, 50] plus expenses [−30, −80] gives a net of [70, −30]
                // with a total of 40.
                val net = DoubleArray(n) { inc[it] + exp[it] }
                out += row(netLabel, 0, RowType.GRAND_TOTAL, net.toList(), net.sum(), isTotal = true,
                    txIds = idsOf(incomeRows + expenseRows, null, anyCurrency = true))
            }
            return out
        }

        /**
         * Total rows are skipped, so subtotals are not added twice. Placeholder rows carry null
         * values and add nothing.
         */
        private fun totalsBy(rows: List<DesktopTableRow>): LinkedHashMap<String, DoubleArray> {
            val m = LinkedHashMap<String, DoubleArray>()
            for (r in rows) {
                val cur = r.currency ?: continue
                if (r.isTotal) continue
                val a = m.getOrPut(cur) { DoubleArray(n) }
                r.values.forEachIndexed { i, v -> if (v != null) a[i] += v }
            }
            return m
        }

        /**
         * Sums every non-total row into one array, ignoring currency.
         */
        private fun totals(rows: List<DesktopTableRow>): DoubleArray {
            val a = DoubleArray(n)
            rows.filter { !it.isTotal }.forEach { r -> r.values.forEachIndexed { i, v -> if (v != null) a[i] += v } }
            return a
        }

        /**
         * Groups by a case-insensitive display name. The canonical name comes from the resolved
         * id, then the stored name, and a stored name is used only if meaningful when there is no
         * id. Transactions left with a blank name join no group. Groups keep the order in which
         * they were first seen.
         */
        fun groups(
            txs: List<DesktopTransaction>,
            resolveId: (DesktopTransaction) -> Long?,
            nameOfId: (Long) -> String,
            storedName: (DesktopTransaction) -> String,
        ): List<Group> {
            val map = LinkedHashMap<String, Group>()
            for (tx in txs) {
                val resolved = resolveId(tx)
                val name = if (resolved != null) {
                    val canonical = nameOfId(resolved)
                    if (canonical.isNotBlank()) canonical else storedName(tx).trim()
                } else if (DesktopReportFilters.isMeaningfulName(storedName(tx))) {
                    storedName(tx).trim()
                } else ""
                if (name.isNotBlank()) {
                    // The first spelling seen becomes the group name; later transactions only join
                    // its list.
                    map.getOrPut(name.lowercase()) { Group(name, mutableListOf()) }.txs += tx
                }
            }
            return map.values.toList()
        }

        /**
         * In flat mode each group gives one row per currency. In nested mode each group gets a
         * header, category rows, a group total, and finally a grand total.
         */
        fun axisReport(txs: List<DesktopTransaction>, groups: List<Group>): List<DesktopTableRow> {
            val totalLabel = DesktopStrings.t("Итого", "Total")
            val out = mutableListOf<DesktopTableRow>()

            if (!settings.showNestedCategories) {
                for (g in groups) {
                    val byCur = LinkedHashMap<String, DoubleArray>()
                    val idsCur = LinkedHashMap<String, MutableSet<Long>>()
                    for (tx in g.txs) {
                        val i = idx(tx)
                        if (i !in 0 until n) continue
                        byCur.getOrPut(curKey(tx)) { DoubleArray(n) }[i] += amount(tx)
                        idsCur.getOrPut(curKey(tx)) { mutableSetOf() }.add(tx.id)
                    }
                    for ((cur, a) in byCur) {
                        if (!nonZero(a) && !showZero) continue
                        val baseName = if (!convert && byCur.size > 1 && cur.isNotEmpty()) {
                            "${g.name} (${sym(cur)})"
                        } else {
                            g.name
                        }
                        out += row(baseName, 0, RowType.NORMAL, a.toList(), a.sum(),
                            drill = g.name, currency = cur.takeIf { it.isNotEmpty() },
                            txIds = idsCur[cur].orEmpty())
                    }
                }
                // A snapshot copy is passed because `out` is appended to while its rows are being
                // totalled.
                out += groupedTotals(out.toList(), totalLabel, 0)
                return out
            }

            for (g in groups) {
                // Header values are null; its ids cover only the group's transactions that fall in
                // a period column.
                out += row(g.name, 0, RowType.NORMAL, List(n) { null }, null, drill = g.name,
                    isHeader = true,
                    txIds = g.txs.filter { idx(it) in 0 until n }.map { it.id }.toSet())

                val catRows = mutableListOf<DesktopTableRow>()
                if (settings.showPairedCategories || DesktopCategoryScope.unified) {
                    pairedRows(g.txs, baseLevel = 1, groupDrill = g.name) { catRows += it }
                } else {
                    standardRows(g.txs, baseLevel = 1, groupDrill = g.name, categoryReport = false) { row, _ ->
                        catRows += row
                    }
                }
                catRows += unresolvedInGroup(g)
                out += catRows
                // Group totals sit at level 1 with the group as drill key, so they are expandable.
                out += groupedTotals(catRows, totalFor(g.name), 1, drill = g.name)
            }
            // Headers and per-group totals are flagged and skipped by `sumByCurrency`, so the
            // grand total counts only data rows.
            out += groupedTotals(out.toList(), totalLabel, 0)
            return out
        }

        /**
         * Within a group, transactions with no resolvable category are grouped by their stored
         * name; those without a meaningful name go under the "No category" label.
         */
        private fun unresolvedInGroup(g: Group): List<DesktopTableRow> {
            val unresolved = g.txs.filter { DesktopReportFilters.resolveCategoryId(it, cats) == null }
            if (unresolved.isEmpty()) return emptyList()
            val unlabeled = DesktopStrings.t("Без категории", "No category")
            val rows = mutableListOf<DesktopTableRow>()
            val groups = unresolved.groupBy {
                it.categoryName.trim().takeIf(DesktopReportFilters::isMeaningfulName)?.lowercase()
                    ?: unlabeled.lowercase()
            }
            for (key in groups.keys.sortedWith(DisplaySort.byName { it })) {
                val list = groups.getValue(key)
                val display = list.first().categoryName.trim().takeIf(DesktopReportFilters::isMeaningfulName)
                    ?: unlabeled
                val byCur = LinkedHashMap<String, DoubleArray>()
                val idsCur = LinkedHashMap<String, MutableSet<Long>>()
                for (tx in list) {
                    val i = idx(tx)
                    if (i !in 0 until n) continue
                    byCur.getOrPut(curKey(tx)) { DoubleArray(n) }[i] += amount(tx)
                    idsCur.getOrPut(curKey(tx)) { mutableSetOf() }.add(tx.id)
                }
                for ((cur, a) in byCur) {
                    if (!nonZero(a) && !showZero) continue
                    // INCOME only if every transaction is INCOME, EXPENSE only if every one is
                    // EXPENSE; mixed lists or other types give NORMAL.
                    val type = when {
                        list.all { it.type.equals("INCOME", true) } -> RowType.INCOME
                        list.all { it.type.equals("EXPENSE", true) } -> RowType.EXPENSE
                        else -> RowType.NORMAL
                    }
                    val baseName = if (!convert && byCur.size > 1 && cur.isNotEmpty()) {
                        "$display (${sym(cur)})"
                    } else {
                        display
                    }
                    rows += row(baseName, 1, type, a.toList(), a.sum(),
                        drill = "${g.name}|$display", currency = cur.takeIf { it.isNotEmpty() },
                        txIds = idsCur[cur].orEmpty())
                }
            }
            return rows
        }

        /**
         * Emits a category tree without merging names; `emit` receives each row and whether its
         * root is an income category.
         */
        private fun standardRows(
            txs: List<DesktopTransaction>,
            baseLevel: Int,
            groupDrill: String?,
            categoryReport: Boolean,
            emit: (DesktopTableRow, income: Boolean) -> Unit,
        ) {
            // own: sums booked directly on a category; full: sums including all descendants
            val own = mutableMapOf<Long, MutableMap<String, DoubleArray>>()
            // `full` accumulates a transaction into its own category and every ancestor. The id
            // maps mirror the sums so drill-down can list the exact transactions.
            val full = mutableMapOf<Long, MutableMap<String, DoubleArray>>()
            val ownIds = mutableMapOf<Long, MutableMap<String, MutableSet<Long>>>()
            val fullIds = mutableMapOf<Long, MutableMap<String, MutableSet<Long>>>()

            for (tx in txs) {
                val i = idx(tx)
                if (i !in 0 until n) continue
                // Transactions outside any column, with no resolvable category, or whose category
                // is missing from the snapshot are not counted here.
                val cid = DesktopReportFilters.resolveCategoryId(tx, cats) ?: continue
                if (!byId.containsKey(cid)) continue
                val a = amount(tx)
                val cur = curKey(tx)
                own.getOrPut(cid) { mutableMapOf() }.getOrPut(cur) { DoubleArray(n) }[i] += a
                ownIds.getOrPut(cid) { mutableMapOf() }.getOrPut(cur) { mutableSetOf() }.add(tx.id)
                // Climbs the parent chain; `seen` stops loops and the `byId` check stops at
                // missing parents. For example, 10 in Groceries under Food adds 10 to
                // own[Groceries], full[Groceries] and full[Food].
                var w: Long? = cid
                val seen = mutableSetOf<Long>()
                while (w != null && byId.containsKey(w) && seen.add(w)) {
                    full.getOrPut(w) { mutableMapOf() }.getOrPut(cur) { DoubleArray(n) }[i] += a
                    fullIds.getOrPut(w) { mutableMapOf() }.getOrPut(cur) { mutableSetOf() }.add(tx.id)
                    w = byId[w]?.parentId
                }
            }

            // Emits the category's rows, then its children sorted by name, then its subtotals, so
            // each subtotal follows its subtree.
            fun emitCat(c: DesktopCategory, level: Int, isIncomeRoot: Boolean, children: List<Node>) {
                val o = own[c.id].orEmpty()
                val f = full[c.id].orEmpty()
                val curs = (o.keys + f.keys)
                val hasChildren = children.isNotEmpty()
                // The row kind comes from the category's own type, while routing comes from the
                // root through `isIncomeRoot`.
                val type = if (c.type.equals("INCOME", true)) RowType.INCOME else RowType.EXPENSE

                for (cur in curs) {
                    val ow = o[cur] ?: DoubleArray(n)
                    val fu = f[cur] ?: DoubleArray(n)
                    val hasOwn = nonZero(ow)
                    // Outside the category report, a leaf needs non-zero subtree sums or
                    // `showZero`; otherwise own amounts also count.
                    val show = if (!hasChildren && !categoryReport) nonZero(fu) || showZero
                    else hasOwn || nonZero(fu) || showZero
                    if (!show) continue
                    val name = nameWithCur(c.name, cur, curs.size)
                    // A parent with nothing booked directly becomes an expandable blank row whose
                    // ids cover the whole subtree.
                    if (hasChildren && !hasOwn) {
                        emit(
                            row(
                                name,
                                level,
                                type,
                                List(n) { null },
                                null,
                                drill = drillOf(groupDrill, c.name),
                                expandable = true,
                                currency = cur.takeIf { it.isNotEmpty() },
                                txIds = fullIds[c.id]?.get(cur).orEmpty(),
                            ),
                            isIncomeRoot,
                        )
                    } else {
                        emit(
                            row(
                                name,
                                level,
                                type,
                                ow.toList(),
                                ow.sum(),
                                drill = drillOf(groupDrill, c.name),
                                currency = cur.takeIf { it.isNotEmpty() },
                                txIds = ownIds[c.id]?.get(cur).orEmpty(),
                            ),
                            isIncomeRoot,
                        )
                    }
                }

                for (child in children.sortedWith { a, b -> nameCmp.compare(a.cat, b.cat) }) {
                    emitCat(child.cat, level + 1, isIncomeRoot, child.children)
                }

                // Subtotals come from `full`, which already includes the parent's own amounts.
                if (hasChildren) {
                    subtotals(f, totalFor(c.name), level + 1, { type }, drillOf(groupDrill, c.name),
                        idsBy = fullIds[c.id].orEmpty()).forEach { emit(it, isIncomeRoot) }
                }
            }

            // All income roots are emitted before the others, and each set is sorted by name.
            val roots = tree()
            roots.filter { it.cat.type.equals("INCOME", true) }.sortedWith { a, b -> nameCmp.compare(a.cat, b.cat) }
                .forEach { emitCat(it.cat, baseLevel, true, it.children) }
            roots.filter { !it.cat.type.equals("INCOME", true) }.sortedWith { a, b -> nameCmp.compare(a.cat, b.cat) }
                .forEach { emitCat(it.cat, baseLevel, false, it.children) }
        }

        /**
         * Emits a name-merged category tree. Each row's kind comes from the sign of its subtree
         * sum, not from the category type.
         */
        private fun pairedRows(
            txs: List<DesktopTransaction>,
            baseLevel: Int,
            groupDrill: String?,
            emit: (DesktopTableRow) -> Unit,
        ) {
            val own = mutableMapOf<Long, MutableMap<String, DoubleArray>>()
            val ownIds = mutableMapOf<Long, MutableMap<String, MutableSet<Long>>>()
            // Records every category with an in-range transaction, even when its amounts cancel to
            // zero.
            val active = mutableSetOf<Long>()
            for (tx in txs) {
                val i = idx(tx)
                if (i !in 0 until n) continue
                val cid = DesktopReportFilters.resolveCategoryId(tx, cats) ?: continue
                if (!byId.containsKey(cid)) continue
                active += cid
                own.getOrPut(cid) { mutableMapOf() }.getOrPut(curKey(tx)) { DoubleArray(n) }[i] += amount(tx)
                ownIds.getOrPut(cid) { mutableMapOf() }.getOrPut(curKey(tx)) { mutableSetOf() }.add(tx.id)
            }

            // Categories sharing a name (e.g. income and expense twins) are merged into one row
            val visitedIds = mutableSetOf<Long>()
            // Merges siblings whose names match exactly (case-sensitive) and pools their children
            // before merging again one level down.
            fun groupByName(nodes: List<Node>): List<Merged> =
                nodes.groupBy { it.cat.name }.map { (name, same) ->
                    val kids = same.flatMap { it.children }.filter { visitedIds.add(it.cat.id) }
                    Merged(name, same.map { it.cat.id }, if (kids.isNotEmpty()) groupByName(kids) else emptyList())
                }.sortedWith(DisplaySort.byName { it.name })

            val roots = groupByName(tree())
            // `Merged` is a plain class, so these caches are keyed by identity; each node's
            // subtree is summed once.
            val fullCache = mutableMapOf<Merged, MutableMap<String, DoubleArray>>()
            val fullIdsCache = mutableMapOf<Merged, MutableMap<String, MutableSet<Long>>>()

            // True when any merged id, or any id further down, had an in-range transaction.
            fun hasActivity(m: Merged): Boolean = m.ids.any { it in active } || m.children.any(::hasActivity)

            fun fullOf(m: Merged): MutableMap<String, DoubleArray> = fullCache.getOrPut(m) {
                val res = mutableMapOf<String, DoubleArray>()
                for (id in m.ids) own[id]?.forEach { (cur, a) ->
                    val d = res.getOrPut(cur) { DoubleArray(n) }
                    for (i in 0 until n) d[i] += a[i]
                }
                for (ch in m.children) fullOf(ch).forEach { (cur, a) ->
                    val d = res.getOrPut(cur) { DoubleArray(n) }
                    for (i in 0 until n) d[i] += a[i]
                }
                res
            }

            fun fullIdsOf(m: Merged): MutableMap<String, MutableSet<Long>> = fullIdsCache.getOrPut(m) {
                val res = mutableMapOf<String, MutableSet<Long>>()
                for (id in m.ids) ownIds[id]?.forEach { (cur, s) ->
                    res.getOrPut(cur) { mutableSetOf() }.addAll(s)
                }
                for (ch in m.children) fullIdsOf(ch).forEach { (cur, s) ->
                    res.getOrPut(cur) { mutableSetOf() }.addAll(s)
                }
                res
            }

            // Own amounts add up every merged id, so income and expense twins show their net in
            // one row.
            fun emitMerged(m: Merged, level: Int) {
                val ownBy = mutableMapOf<String, DoubleArray>()
                for (id in m.ids) own[id]?.forEach { (cur, a) ->
                    val d = ownBy.getOrPut(cur) { DoubleArray(n) }
                    for (i in 0 until n) d[i] += a[i]
                }
                val fullBy = fullOf(m)
                val curs = (ownBy.keys + fullBy.keys)
                val hasChildren = m.children.isNotEmpty()
                val hasOwnTx = m.ids.any { it in active }
                val act = hasActivity(m)
                for (cur in curs) {
                    val ow = ownBy[cur] ?: DoubleArray(n)
                    val fu = fullBy[cur] ?: DoubleArray(n)
                    // Taken together, a row appears when its subtree has a non-zero cell, when the
                    // node itself has transactions, or when `showZero` is on and the subtree had
                    // any activity.
                    val show = nonZero(fu) || hasOwnTx ||
                        (hasChildren && act && (nonZero(fu) || hasOwnTx)) ||
                        (cents(fu.sum()) == 0.0 && act && showZero)
                    if (!show) continue
                    // For example, Salary income of 100 merged with a Salary expense of −30 sums
                    // to 70, so the row is INCOME.
                    val type = pairedRowType(fu.sum())
                    val name = nameWithCur(m.name, cur, curs.size)
                    // A parent without its own transactions becomes an expandable blank row whose
                    // ids cover the subtree.
                    if (hasChildren && !hasOwnTx) {
                        emit(
                            row(
                                name,
                                level,
                                type,
                                List(n) { null },
                                null,
                                drill = drillOf(groupDrill, m.name),
                                expandable = true,
                                currency = cur.takeIf { it.isNotEmpty() },
                                txIds = fullIdsOf(m)[cur].orEmpty(),
                            )
                        )
                    } else {
                        emit(
                            row(
                                name,
                                level,
                                type,
                                ow.toList(),
                                ow.sum(),
                                drill = drillOf(groupDrill, m.name),
                                currency = cur.takeIf { it.isNotEmpty() },
                                txIds = m.ids.flatMap { ownIds[it]?.get(cur).orEmpty() }.toSet(),
                            )
                        )
                    }
                }
                // Children come already sorted by `groupByName`; each subtotal follows its
                // subtree.
                for (c in m.children) emitMerged(c, level + 1)
                if (hasChildren) {
                    subtotals(fullBy, totalFor(m.name), level + 1, ::pairedRowType, drillOf(groupDrill, m.name),
                        idsBy = fullIdsOf(m)).forEach(emit)
                }
            }

            roots.forEach { emitMerged(it, baseLevel) }
        }
    }

    /**
     * A payee, project or classification bucket; `txs` is filled by `Ctx.groups`.
     */
    data class Group(val name: String, val txs: MutableList<DesktopTransaction>)
}

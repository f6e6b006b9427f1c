/*
 * Decides whether ledger transactions count toward a budget and which limit applies on a given
 * date. matchesJournal first filters by totals, date range, excluded accounts and income or
 * expense type, then hands off to matches. matches checks the category list through
 * matchesCategory, then the project, classification and payee axes. Category matching walks the
 * snapshot's category tree: descendantIds finds unselected child categories whose names veto a
 * payee, and isAncestorOf lets a payee name match a selected category below the transaction's own
 * category.
 */
package com.alsafen.desktop.ledger

import com.alsafen.desktop.ui.DesktopStrings

object DesktopBudgetMatch {

    /**
     * A categoryIds string with no parsable number counts as no category axis, so such a budget
     * can still be general.
     */
    fun hasAxes(b: DesktopBudget): Boolean =
        parseCategoryIds(b) != null || b.projectId != null || b.classificationId != null || b.payeeId != null

    fun isGeneral(b: DesktopBudget): Boolean = !hasAxes(b)

    /** Лимит, действовавший на дату [onDateMillis]. */
    fun limitOn(
        b: DesktopBudget,
        history: List<DesktopBudgetLimitHistory>,
        onDateMillis: Long,
    ): Double {
        val rows = history.filter { it.budgetId == b.id }
        if (rows.isEmpty()) return b.limitAmount
        // The latest row whose fromDate is on or before the date wins. For example, rows from 1000
        // and 5000 with date 3000 give the 1000 row. A date before every row falls back to
        // limitAmount.
        val effective = rows.asSequence()
            .filter { it.fromDate <= onDateMillis }
            .maxByOrNull { it.fromDate }
        return effective?.amount ?: b.limitAmount
    }

    fun parseCategoryIds(b: DesktopBudget): List<Long>? {
        val raw = b.categoryIds ?: return null
        // Blank or non-numeric pieces are dropped, so "3, x,7" gives [3, 7], and an empty result
        // becomes null.
        val ids = raw.split(',').mapNotNull { it.trim().toLongOrNull() }
        return ids.takeIf { it.isNotEmpty() }
    }

    /** Проверка операции по категориям бюджета и, при необходимости, по проекту, классификации и получателю. */
    fun matches(
        tx: DesktopTransaction,
        b: DesktopBudget,
        snapshot: LedgerSnapshot,
        requireProjectAndClassification: Boolean = true,
    ): Boolean {
        parseCategoryIds(b)?.let { selectedIds ->
            if (!matchesCategory(tx, selectedIds, snapshot.categories)) return false
        }
        // When this is false, only categories are checked and the other three axes are ignored.
        if (requireProjectAndClassification) {
            b.projectId?.let { if (tx.projectId != it) return false }
            b.classificationId?.let { if (tx.classificationId != it) return false }
            b.payeeId?.let { if (tx.payeeId != it) return false }
        }
        return true
    }

    /**
     * Как [matches], но дополнительно учитывает попадание в диапазон дат, исключённые из итогов счета
     * и тип операции (доход или расход).
     */
    fun matchesJournal(
        tx: DesktopTransaction,
        b: DesktopBudget,
        snapshot: LedgerSnapshot,
        rangeStart: Long,
        rangeEnd: Long,
        isIncome: Boolean,
    ): Boolean {
        if (!tx.countsInTotals()) return false
        // The range includes both ends.
        if (tx.dateMs !in rangeStart..rangeEnd) return false
        val excluded = snapshot.accounts.asSequence()
            .filter { it.excludeFromTotalBalance }
            .mapTo(HashSet()) { it.id }
        // Transactions on accounts flagged excludeFromTotalBalance never count.
        if (tx.accountId in excluded) return false
        val wantType = if (isIncome) "INCOME" else "EXPENSE"
        if (!tx.type.equals(wantType, ignoreCase = true)) return false
        // This always runs the full axis check, because requireProjectAndClassification keeps its
        // default.
        return matches(tx, b, snapshot)
    }

    fun matchesCategoryIds(
        tx: DesktopTransaction,
        selectedIds: List<Long>,
        categories: List<DesktopCategory>,
    ): Boolean = matchesCategory(tx, selectedIds, categories)

    /**
     * Подпись с итогом в базовой валюте [snapshot.baseCurrencyCode].
     * null — если валюта всех операций совпадает с базовой.
     */
    fun baseTotalNote(snapshot: LedgerSnapshot, txs: List<DesktopTransaction>): String? {
        val base = snapshot.baseCurrencyCode.trim().uppercase()
        val multi = txs.any { tx ->
            val acc = snapshot.accounts.firstOrNull { it.id == tx.accountId }
            // The account's currency takes precedence over the transaction's own code, and a blank
            // code never counts as a different currency.
            val code = acc?.currencyCode?.trim()?.uppercase() ?: tx.currencyCode.trim().uppercase()
            code.isNotEmpty() && code != base
        }
        if (!multi) return null
        // Each amount is converted with liveAmountInBase, so mixed currencies add up in the base
        // currency.
        val sum = txs.sumOf { snapshot.liveAmountInBase(it) }
        return DesktopStrings.t(
            "итого в базовой валюте %.2f %s".format(sum, base),
            "total in base currency %.2f %s".format(sum, base),
        )
    }

    private fun matchesCategory(
        tx: DesktopTransaction,
        selectedIds: List<Long>,
        categories: List<DesktopCategory>,
    ): Boolean {
        val idSet = selectedIds.toSet()
        val byId = categories.associateBy { it.id }
        val selected = idSet.mapNotNull { byId[it] }
        // Selected IDs with no known category are ignored. If none are known, nothing matches.
        if (selected.isEmpty()) return false

        // Имена потомков выбранных категорий, которые сами не выбраны.
        val caveatNames = idSet
            .flatMap { selId -> descendantIds(selId, categories).filter { it !in idSet } }
            .mapNotNull { byId[it]?.name }
            .filter { DesktopReportFilters.isMeaningfulName(it) }
            .map { it.trim().lowercase() }
            .toSet()

        val txName = tx.payeeName.trim().lowercase()
        val leaf = tx.categoryId
        // A transaction filed directly under a selected category matches unless its payee name
        // equals, ignoring case and padding, the name of an unselected child category.
        if (leaf != null && leaf in idSet) {
            // Получатель с именем невыбранного потомка исключает операцию.
            if (txName.isNotEmpty() && txName in caveatNames) return false
            return true
        }

        // Иначе — по совпадению имени получателя с именем выбранной категории, если категория операции
        // отсутствует, совпадает с ней или является её предком.
        for (cat in selected) {
            // For example, with Cafe (id 2) selected under Food (id 1), a transaction in category
            // 1 with payee "Cafe" matches, because 1 is an ancestor of 2.
            if (tx.payeeName.trim().equals(cat.name.trim(), ignoreCase = true) &&
                (leaf == null || leaf == cat.id || isAncestorOf(leaf, cat.id, byId))
            ) return true
        }
        return false
    }

    private fun descendantIds(rootId: Long, categories: List<DesktopCategory>): Set<Long> {
        // This is a breadth-first walk over parentId links. out.add skips IDs already seen, and
        // rootId appears only if a child link leads back to it.
        val byParent = categories.groupBy { it.parentId }
        val out = LinkedHashSet<Long>()
        val queue = ArrayDeque<Long>()
        queue.add(rootId)
        while (queue.isNotEmpty()) {
            val id = queue.removeFirst()
            byParent[id]?.forEach { ch ->
                if (out.add(ch.id)) queue.add(ch.id)
            }
        }
        return out
    }

    private fun isAncestorOf(ancestorId: Long, descendantId: Long, byId: Map<Long, DesktopCategory>): Boolean {
        // The walk starts at the parent, so a category is never its own ancestor. It stops at a
        // null or unknown parent ID.
        var cur = byId[descendantId]?.parentId
        while (cur != null) {
            if (cur == ancestorId) return true
            cur = byId[cur]?.parentId
        }
        return false
    }
}

/*
 * Decides whether one desktop transaction passes the report settings by chaining account, payee,
 * project, classification, category, transfer, type and free-text checks, where any failed check
 * returns false at once. Each reference check first resolves the transaction's stored id against
 * the snapshot lists. When that id is absent or no longer listed, it falls back to trimmed,
 * case-insensitive comparisons of names or of DesktopPathUtils paths. Placeholder names like «без
 * категории» are never used for name matching. The object keeps no state and reads only its
 * arguments.
 */
package com.alsafen.desktop.ledger

/**
 * Единая логика фильтра отчётов для рабочего стола.
 */
object DesktopReportFilters {

    /** Транзакция проходит все выбранные в [settings] фильтры. */
    fun matches(
        tx: DesktopTransaction,
        settings: DesktopReportSettings,
        snapshot: LedgerSnapshot
    ): Boolean {
        // An empty selection set switches a filter off; the payee, project, classification and
        // category checks below follow the same rule.
        if (settings.selectedAccountIds.isNotEmpty() &&
            tx.accountId !in settings.selectedAccountIds
        ) {
            return false
        }
        if (settings.selectedPayeeIds.isNotEmpty() &&
            !matchesAnyPayee(tx, settings.selectedPayeeIds, snapshot.payees)
        ) {
            return false
        }
        if (settings.selectedProjectIds.isNotEmpty() &&
            !matchesAnyProject(tx, settings.selectedProjectIds, snapshot.projects)
        ) {
            return false
        }
        if (settings.selectedClassificationIds.isNotEmpty() &&
            !matchesAnyClassification(tx, settings.selectedClassificationIds, snapshot.classifications)
        ) {
            return false
        }
        if (settings.selectedCategoryIds.isNotEmpty()) {
            val inTree = matchesAnyCategory(tx, settings.selectedCategoryIds, snapshot.categories)
            // When showNoCategory is on, a row with a null categoryId and a blank or placeholder
            // name also passes. For example, categoryId null with name "Uncategorized" passes even
            // though no selected category matches.
            val noCat = settings.showNoCategory &&
                tx.categoryId == null &&
                !isMeaningfulName(tx.categoryName)
            if (!inTree && !noCat) return false
        }
        // A non-null transferNote is what marks a row as a transfer here.
        if (!settings.showTransfers && tx.transferNote != null) {
            return false
        }
        if (!passesTypeFlags(tx.type, settings.showIncomeInPicker, settings.showExpenseInPicker)) {
            return false
        }
        val q = settings.textFilter.trim()
        if (q.isNotEmpty()) {
            // The fields are joined with spaces and lowercased, so a query can span neighbouring
            // fields. For example, note "coffee" and payeeName "shop" together match the query
            // "Coffee Shop".
            val haystack = listOf(
                tx.note,
                tx.payeeName,
                tx.categoryName,
                tx.projectName,
                tx.classificationName
            ).joinToString(" ").lowercase()
            if (!haystack.contains(q.lowercase())) return false
        }
        return true
    }

    /**
     * Only INCOME and EXPENSE, in any case, can be hidden by the flags; every other type string
     * passes.
     */
    fun passesTypeFlags(type: String, showIncome: Boolean, showExpense: Boolean): Boolean =
        when {
            type.equals("INCOME", ignoreCase = true) -> showIncome
            type.equals("EXPENSE", ignoreCase = true) -> showExpense
            else -> true
        }

    /** Имя справочника пригодно для выбора по id (не пустое и не заглушка «без …»). */
    fun isMeaningfulName(name: String?): Boolean {
        // Null and blank names become an empty string and are rejected, as are "—", the literal
        // text "null" and the listed placeholders, all compared after trimming and lowercasing.
        val t = name?.trim().orEmpty()
        if (t.isEmpty() || t == "—") return false
        if (t.equals("null", ignoreCase = true)) return false
        val lower = t.lowercase()
        val placeholders = setOf(
            "без категории", "без контрагента", "без проекта", "без классификации",
            "no category", "no payee", "no project", "no classification", "uncategorized"
        )
        return lower !in placeholders
    }

    private fun namesEqual(a: String?, b: String?): Boolean {
        val left = a?.trim().orEmpty()
        val right = b?.trim().orEmpty()
        // An empty left side never matches, so two blank names are not treated as equal.
        return left.isNotEmpty() && left.equals(right, ignoreCase = true)
    }

    /**
     * Контрагент строки: сначала по [payeeId], иначе по совпадению имени в справочнике.
     */
    fun resolvePayeeId(tx: DesktopTransaction, payees: List<DesktopPayee>): Long? {
        // The stored id is used only while it still exists in the list; otherwise resolution falls
        // back to the name. Among duplicate names the lowest id wins, e.g. two payees named "Shop"
        // with ids 7 and 3 resolve to 3.
        tx.payeeId?.let { id ->
            if (payees.any { it.id == id }) return id
        }
        if (!isMeaningfulName(tx.payeeName)) return null
        return payees
            .filter { namesEqual(it.name, tx.payeeName) }
            .minByOrNull { it.id }
            ?.id
    }

    fun resolveProjectId(tx: DesktopTransaction, projects: List<DesktopProject>): Long? {
        tx.projectId?.let { id ->
            if (projects.any { it.id == id }) return id
        }
        if (!isMeaningfulName(tx.projectName)) return null
        // isMeaningfulName has already rejected null, so projectName is non-null here.
        val stored = tx.projectName!!.trim()
        // A full path match is tried before a plain name match, so a name stored as a path
        // resolves to that exact nested node rather than to any node with the same leaf name.
        projects.firstOrNull { project ->
            DesktopPathUtils.projectPath(project.id, projects).equals(stored, ignoreCase = true)
        }?.let { return it.id }
        return projects
            .filter { namesEqual(it.name, stored) }
            .minByOrNull { it.id }
            ?.id
    }

    fun resolveClassificationId(
        tx: DesktopTransaction,
        items: List<DesktopClassification>
    ): Long? {
        tx.classificationId?.let { id ->
            if (items.any { it.id == id }) return id
        }
        if (!isMeaningfulName(tx.classificationName)) return null
        val stored = tx.classificationName!!.trim()
        items.firstOrNull { item ->
            DesktopPathUtils.classificationPath(item.id, items).equals(stored, ignoreCase = true)
        }?.let { return it.id }
        return items
            .filter { namesEqual(it.name, stored) }
            .minByOrNull { it.id }
            ?.id
    }

    fun resolveCategoryId(
        tx: DesktopTransaction,
        categories: List<DesktopCategory>
    ): Long? {
        tx.categoryId?.let { id ->
            if (categories.any { it.id == id }) return id
        }
        if (!isMeaningfulName(tx.categoryName)) return null
        val stored = tx.categoryName!!.trim()
        val txType = tx.type.uppercase().takeIf {
            it == "INCOME" || it == "EXPENSE"
        }
        // Candidates are narrowed to categories of the transaction's type, falling back to the
        // whole list when none exist. Paths are still built from the full list, so parent
        // categories outside the pool still take part.
        val pool = txType?.let { t ->
            categories.filter { it.type.equals(t, ignoreCase = true) }.ifEmpty { categories }
        } ?: categories
        pool.firstOrNull { category ->
            DesktopPathUtils.categoryPath(category.id, categories).equals(stored, ignoreCase = true)
        }?.let { return it.id }
        return pool
            .filter { namesEqual(it.name, stored) }
            .minByOrNull { it.id }
            ?.id
    }

    private fun matchesAnyPayee(
        tx: DesktopTransaction,
        selected: Set<Long>,
        payees: List<DesktopPayee>
    ): Boolean {
        // 1) Основной путь: резолвим id и проверяем пересечение.
        val resolved = resolvePayeeId(tx, payees)
        if (resolved != null && resolved in selected) return true
        // 2) Строковый фолбэк: если имя выбранного контрагента совпадает
        //    с payeeName транзакции, считаем это матчем.
        if (!isMeaningfulName(tx.payeeName)) return false
        // A row that resolved to an unselected payee still matches when a selected payee shares
        // its name, e.g. duplicates with ids 3 and 7 where only 7 is selected.
        return selected.any { id -> namesEqual(payees.firstOrNull { it.id == id }?.name, tx.payeeName) }
    }

    private fun matchesAnyProject(
        tx: DesktopTransaction,
        selected: Set<Long>,
        projects: List<DesktopProject>
    ): Boolean {
        val resolved = resolveProjectId(tx, projects)
        if (resolved != null) {
            // Прямое попадание или выбранный проект с тем же путём.
            if (resolved in selected) return true
            // A resolved id never falls through to the stored-name comparison below. It matches
            // only by being selected or by sharing its path with a selected project.
            val resolvedPath = DesktopPathUtils.projectPath(resolved, projects)
            return selected.any { id ->
                namesEqual(DesktopPathUtils.projectPath(id, projects), resolvedPath)
            }
        }
        if (!isMeaningfulName(tx.projectName)) return false
        val stored = tx.projectName!!.trim()
        return selected.any { id ->
            namesEqual(DesktopPathUtils.projectPath(id, projects), stored) ||
                namesEqual(projects.firstOrNull { it.id == id }?.name, stored)
        }
    }

    private fun matchesAnyClassification(
        tx: DesktopTransaction,
        selected: Set<Long>,
        items: List<DesktopClassification>
    ): Boolean {
        val resolved = resolveClassificationId(tx, items)
        if (resolved != null && resolved in selected) return true
        if (!isMeaningfulName(tx.classificationName)) return false
        val stored = tx.classificationName!!.trim()
        // A selected classification matches by its full path or by its own name, compared against
        // the trimmed stored text.
        return selected.any { id ->
            namesEqual(DesktopPathUtils.classificationPath(id, items), stored) ||
                namesEqual(items.firstOrNull { it.id == id }?.name, stored)
        }
    }

    /** Совпадение категории по id, по резолву и по пути категории. */
    private fun matchesAnyCategory(
        tx: DesktopTransaction,
        allowedIds: Set<Long>,
        categories: List<DesktopCategory>
    ): Boolean {
        if (tx.categoryId != null && tx.categoryId in allowedIds) return true
        // Once resolution succeeds, its answer is final, and the path scan below runs only for
        // rows that resolve to nothing.
        resolveCategoryId(tx, categories)?.let { return it in allowedIds }
        if (!isMeaningfulName(tx.categoryName)) return false
        val stored = tx.categoryName!!.trim()
        return categories.any { c ->
            c.id in allowedIds &&
                DesktopPathUtils.categoryPath(c.id, categories).equals(stored, ignoreCase = true)
        }
    }
}

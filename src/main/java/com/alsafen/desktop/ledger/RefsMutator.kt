/*
 * Holds stateless editors for a backup JSON document: each public function parses the backup
 * string, changes one section (categories, payees, projects, classifications, budgets, goals,
 * scheduled templates or saved reports) and returns it re-serialized. Callers must chain calls by
 * passing each returned string into the next call; nothing is kept between calls. Reference
 * upserts reject same-named siblings with DuplicateRefNameException, and the ensure functions look
 * a record up, create it if missing and then look it up again to learn its id. Deletes clear the
 * reference from transactions and keep a name snapshot, and scheduled-template edits also rewrite
 * or drop that template's pending drafts.
 */
package com.alsafen.desktop.ledger

import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale
import java.util.UUID

/**
 * Pure справочники, бюджеты, цели, шаблоны и отчёты: на входе и выходе — JSON бэкапа.
 */
object RefsMutator {

    /** Тот же узел по id, уже с этим именем → не считаем дублем сиблинга. */
    private fun keepsOwnName(arr: JSONArray, id: Long?, name: String): Boolean =
        id != null && arr.asObjectList().any {
            // When the record with this id already carries this name, the caller may skip the
            // sibling check.
            it.optLong("id") == id && RefNames.same(it.optString("name"), name)
        }

    /** Тот же узел по id остаётся того же типа и под тем же родителем. */
    private fun keepsOwnPlace(arr: JSONArray, id: Long?, kind: String, parentId: Long?): Boolean =
        id != null && arr.asObjectList().any {
            // Both the type and the parent must match, with a blank stored type read as EXPENSE,
            // so moving or retyping a node does not count as keeping its place.
            it.optLong("id") == id &&
                it.optString("type").ifBlank { "EXPENSE" }.equals(kind, ignoreCase = true) &&
                it.optLongOrNullSafe("parentId") == parentId
        }

    fun upsertCategory(
        backupJson: String, id: Long?, name: String, type: String, parentId: Long?,
    ): String {
        // A blank name fails here with IllegalArgumentException before anything is parsed.
        require(name.isNotBlank())
        val root = JSONObject(backupJson)
        // A backup with no categories array gets an empty one attached, so the insert below writes
        // into the root.
        val arr = root.optJSONArray("categories") ?: JSONArray().also { root.put("categories", it) }
        // The duplicate test uses this defaulted kind, while the edit branch below stores the raw
        // type argument.
        val kind = type.ifBlank { "EXPENSE" }
        // Правила узла живут только среди ИХ сиблингов: одноимённая категория
        // в другой ветке/другого типа не считается блокирующим дублем.
        if (!(keepsOwnName(arr, id, name) && keepsOwnPlace(arr, id, kind, parentId)) && arr.asObjectList().any {
                (id == null || it.optLong("id") != id) &&
                    RefNames.same(it.optString("name"), name) &&
                    (it.optString("type").ifBlank { "EXPENSE" }
                        .equals(kind, ignoreCase = true)) &&
                    it.optLongOrNullSafe("parentId") == parentId
            }
        ) throw DuplicateRefNameException()
        // replaceArrayItem returning true means a record with this id existed and was edited in
        // place. An unknown id falls through and a new record is appended with a fresh id, not the
        // requested one.
        if (id != null && replaceArrayItem(arr, id) { o ->
                o.put("name", RefNames.clean(name))
                o.put("type", type)
                o.put("parentId", parentId ?: JSONObject.NULL)
            }
        ) return root.toString()
        // The new id comes from nextArrayId, so a caller that needs it must look it up afterwards,
        // as findCategoryId does for ensureCategory.
        arr.put(
            JSONObject()
                .put("id", nextArrayId(arr))
                .put("name", RefNames.clean(name))
                .put("type", type.ifBlank { "EXPENSE" })
                .put("parentId", parentId ?: JSONObject.NULL),
        )
        return root.toString()
    }

    /**
     * Finds the first category that has this name, type and parent. The stored type is compared as
     * written, with no blank-to-EXPENSE default, and a null parentId matches only root nodes.
     */
    fun findCategoryId(backupJson: String, name: String, type: String, parentId: Long?): Long? {
        val arr = JSONObject(backupJson).optJSONArray("categories") ?: return null
        val n = name.trim()
        val t = type.ifBlank { "EXPENSE" }
        return arr.asObjectList()
            .firstOrNull {
                RefNames.same(it.optString("name"), n) &&
                    it.optString("type").equals(t, ignoreCase = true) &&
                    it.optLongOrNullSafe("parentId") == parentId
            }?.optLong("id")
    }

    /**
     * Returns the unchanged backup and the existing id when a match is found. Otherwise it returns
     * the new backup and the id of the inserted node.
     */
    fun ensureCategory(
        backupJson: String, name: String, type: String, parentId: Long?,
    ): Pair<String, Long> {
        // The early return hands back the original string, so a caller can tell that nothing
        // changed by comparing references.
        findCategoryId(backupJson, name, type, parentId)?.let { return backupJson to it }
        val json = upsertCategory(backupJson, null, name, type, parentId)
        // The second lookup recovers the id that upsertCategory assigned but does not return.
        val id = findCategoryId(json, name, type, parentId)
            ?: error(LedgerMessages.categoryNotFound(name))
        return json to id
    }

    /**
     * Создать (найти) узел-«зеркало» для [sourceId]: та же цепочка имён,
     * но с парным типом (EXPENSE ↔ INCOME). Иной тип — бэкап без изменений.
     */
    fun mirrorCategory(backupJson: String, sourceId: Long): String {
        // Returns the input string unchanged when there are no categories or the source type is
        // neither INCOME nor EXPENSE. An unknown sourceId raises an error instead.
        val root = JSONObject(backupJson)
        val arr = root.optJSONArray("categories") ?: return backupJson
        val src = arr.asObjectList().firstOrNull { it.optLong("id") == sourceId }
            ?: error(LedgerMessages.categoryNotFound(sourceId))
        val srcType = src.optString("type").ifBlank { "EXPENSE" }.uppercase(Locale.ROOT)
        val targetType = when (srcType) {
            "INCOME" -> "EXPENSE"
            "EXPENSE" -> "INCOME"
            else -> return backupJson
        }
        // Цепочка: корень → ... → src.
        val path = ArrayList<JSONObject>()
        // Walks up through parentId links and prepends each node, so path runs from the root down
        // to src. A parent id with no matching record ends the walk at that point.
        var cur: JSONObject? = src
        while (cur != null) {
            path.add(0, cur)
            val pid = cur.optLongOrNullSafe("parentId")
            cur = pid?.let { id -> arr.asObjectList().firstOrNull { it.optLong("id") == id } }
        }
        // Each created level changes the JSON, so json is reassigned and the next level is looked
        // up in the updated text.
        var json = backupJson
        var parentId: Long? = null
        // parentId carries the mirrored id of the previous level. For EXPENSE Food > Cafe, this
        // finds or creates INCOME Food at the root, then INCOME Cafe under that new Food.
        for (node in path) {
            val nodeName = node.optString("name")
            parentId = findCategoryId(json, nodeName, targetType, parentId)
                ?: run {
                    json = upsertCategory(json, null, nodeName, targetType, parentId)
                    findCategoryId(json, nodeName, targetType, parentId)
                        ?: error(LedgerMessages.categoryNotFound(nodeName))
                }
        }
        return json
    }

    /** Ссылки в txs снимаются (id→null, непустое имя-снимок сохраняется). */
    fun deleteCategory(backupJson: String, id: Long): String {
        // The name is read before the record is removed so it can still be written into the
        // transactions as a snapshot.
        val root = JSONObject(backupJson)
        val arr = root.optJSONArray("categories") ?: return backupJson
        // An id that is not present yields an empty name. The remove and detach steps still run,
        // and detach then leaves the name fields alone.
        val name = arr.asObjectList().firstOrNull { it.optLong("id") == id }?.optString("name") ?: ""
        root.put("categories", removeArrayIds(arr, setOf(id)))
        // Only the transactions array is touched. Scheduled templates and quick templates that
        // point at this category keep their categoryId.
        detachRefFromTxs(root, "categoryId", "categoryName", id, name)
        return root.toString()
    }

    /** Category editor "add": with [peerOperation] the paired EXPENSE/INCOME node is made as well. */
    fun addCategory(backupJson: String, name: String, category: String, parentCategoryId: Long?, peerOperation: Boolean): String {
        // A duplicate name under the same parent throws here, before any mirror is attempted.
        val json = upsertCategory(backupJson, null, name, category, parentCategoryId)
        if (!peerOperation) return json
        // If the lookup fails, the category is still added but no mirror is made.
        val id = findCategoryId(json, name, category, parentCategoryId) ?: return json
        return mirrorCategory(json, id)
    }

    /**
     * Mirroring uses the edited id, so after a rename the mirror chain is found or built under the
     * new name, and any old mirror stays as it was.
     */
    fun editCategory(backupJson: String, id: Long, name: String, category: String, parentCategoryId: Long?, peerOperation: Boolean): String {
        val json = upsertCategory(backupJson, id, name, category, parentCategoryId)
        return if (peerOperation) mirrorCategory(json, id) else json
    }

    /**
     * Deletes one id at a time. Each step parses and serializes the whole backup, and ids that are
     * not found are skipped without an error.
     */
    fun deleteCategories(backupJson: String, ids: Set<Long>): String = ids.fold(backupJson) { json, id -> deleteCategory(json, id) }

    fun parse(backupJson: String): LedgerSnapshot = LedgerSnapshotParser.parse(backupJson)

    // ---------- payees ----------

    fun upsertPayee(backupJson: String, id: Long?, name: String): String {
        // Payees are flat: the duplicate test below covers every payee, not only siblings.
        require(name.isNotBlank())
        val root = JSONObject(backupJson)
        val arr = root.optJSONArray("payees") ?: JSONArray().also { root.put("payees", it) }
        if (!keepsOwnName(arr, id, name) && arr.asObjectList().any {
                (id == null || it.optLong("id") != id) && RefNames.same(it.optString("name"), name)
            }
        ) throw DuplicateRefNameException()
        // A rename also rewrites the payeeName snapshot in transactions, scheduled transactions
        // and quick templates, so those records show the new name without a lookup.
        if (id != null && replaceArrayItem(arr, id) { it.put("name", RefNames.clean(name)) }) {
            // переименование → снимок payeeName в проводках тоже обновляем
            for (k in listOf("transactions", "scheduledTransactions", "quickTemplates")) {
                root.optJSONArray(k).asObjectList().forEach { o ->
                    if (o.optLongOrNullSafe("payeeId") == id) o.put("payeeName", RefNames.clean(name))
                }
            }
            return root.toString()
        }
        arr.put(JSONObject().put("id", nextArrayId(arr)).put("name", RefNames.clean(name)))
        return root.toString()
    }

    /**
     * Case and spacing rules are those of RefNames.same. With excludeId null, every payee is
     * compared.
     */
    fun isDuplicatePayee(backupJson: String, name: String, excludeId: Long?): Boolean =
        JSONObject(backupJson).optJSONArray("payees").asObjectList().any {
            it.optLong("id") != excludeId && RefNames.same(it.optString("name"), name)
        }

    fun addPayee(backupJson: String, name: String): String = upsertPayee(backupJson, null, name)

    fun renamePayee(backupJson: String, id: Long, name: String): String = upsertPayee(backupJson, id, name)

    /**
     * Uses RefNames.same for the lookup, the same test as the duplicate check in upsertPayee, so
     * the upsert below does not throw for a name missed here.
     */
    fun ensurePayee(backupJson: String, name: String): Pair<String, Long> {
        val n = name.trim()
        require(n.isNotBlank())
        val root = JSONObject(backupJson)
        // A missing payees array is read as empty. It is created by upsertPayee only when a payee
        // is inserted.
        val arr = root.optJSONArray("payees") ?: JSONArray()
        val existing = arr.asObjectList().firstOrNull { RefNames.same(it.optString("name"), n) }
        if (existing != null) return backupJson to existing.optLong("id")
        val json = upsertPayee(backupJson, null, n)
        // first throws NoSuchElementException if the inserted payee cannot be matched by name
        // again.
        val id = JSONObject(json).optJSONArray("payees").asObjectList()
            .first { RefNames.same(it.optString("name"), n) }.optLong("id")
        return json to id
    }

    /**
     * Mirrors deleteCategory: the name is captured first, then the record is removed and its
     * transactions are detached.
     */
    fun deletePayee(backupJson: String, id: Long): String {
        val root = JSONObject(backupJson)
        val arr = root.optJSONArray("payees") ?: return backupJson
        val name = arr.asObjectList().firstOrNull { it.optLong("id") == id }?.optString("name") ?: ""
        root.put("payees", removeArrayIds(arr, setOf(id)))
        detachRefFromTxs(root, "payeeId", "payeeName", id, name)
        return root.toString()
    }

    // ---------- projects / classifications (id+name) ----------

    fun upsertProject(backupJson: String, id: Long?, name: String, parentId: Long?): String {
        // Projects are unique by name within the same parentProjectId. The same name under
        // different parents is allowed.
        require(name.isNotBlank()); val root = JSONObject(backupJson)
        val arr = root.optJSONArray("projects") ?: JSONArray().also { root.put("projects", it) }
        // Unlike categories, only keepsOwnName is checked, so an edit that keeps its name skips
        // the sibling check even when it moves to a new parent.
        if (!keepsOwnName(arr, id, name) && arr.asObjectList().any {
                (id == null || it.optLong("id") != id) && RefNames.same(it.optString("name"), name) &&
                    it.optLongOrNullSafe("parentProjectId") == parentId
            }
        ) throw DuplicateRefNameException()
        // Projects store their parent under parentProjectId, not parentId.
        if (id != null && replaceArrayItem(arr, id) { o ->
                o.put("name", RefNames.clean(name)); o.put("parentProjectId", parentId ?: JSONObject.NULL)
            }
        ) return root.toString()
        val obj = JSONObject().put("id", nextArrayId(arr)).put("name", RefNames.clean(name))
            .put("parentProjectId", parentId ?: JSONObject.NULL)
        arr.put(obj)
        return root.toString()
    }

    fun ensureProject(backupJson: String, name: String, parentId: Long?): Pair<String, Long> {
        // The name is trimmed before both the lookup and the insert, so leading or trailing spaces
        // do not create a second project.
        val n = name.trim(); require(n.isNotBlank())
        val arr = JSONObject(backupJson).optJSONArray("projects") ?: JSONArray()
        val existing = arr.asObjectList().firstOrNull {
            RefNames.same(it.optString("name"), n) && it.optLongOrNullSafe("parentProjectId") == parentId
        }
        if (existing != null) return backupJson to existing.optLong("id")
        val json = upsertProject(backupJson, null, n, parentId)
        // Re-reading by name and parent finds the just-inserted record, because the duplicate rule
        // makes that pair unique.
        val id = JSONObject(json).optJSONArray("projects").asObjectList()
            .first { RefNames.same(it.optString("name"), n) && it.optLongOrNullSafe("parentProjectId") == parentId }
            .optLong("id")
        return json to id
    }

    fun deleteProject(backupJson: String, id: Long): String {
        val root = JSONObject(backupJson)
        val arr = root.optJSONArray("projects") ?: return backupJson
        val name = arr.asObjectList().firstOrNull { it.optLong("id") == id }?.optString("name") ?: ""
        // removeArrayIds removes only this id. Child projects keep their parentProjectId.
        root.put("projects", removeArrayIds(arr, setOf(id)))
        detachRefFromTxs(root, "projectId", "projectName", id, name)
        return root.toString()
    }

    fun upsertClassification(backupJson: String, id: Long?, name: String, parentId: Long?): String {
        // Same rules as projects, but the parent link is the parentId field.
        require(name.isNotBlank()); val root = JSONObject(backupJson)
        val arr = root.optJSONArray("classifications") ?: JSONArray().also { root.put("classifications", it) }
        if (!keepsOwnName(arr, id, name) && arr.asObjectList().any {
                (id == null || it.optLong("id") != id) && RefNames.same(it.optString("name"), name) &&
                    it.optLongOrNullSafe("parentId") == parentId
            }
        ) throw DuplicateRefNameException()
        if (id != null && replaceArrayItem(arr, id) { o ->
                o.put("name", RefNames.clean(name)); o.put("parentId", parentId ?: JSONObject.NULL)
            }
        ) return root.toString()
        val obj = JSONObject().put("id", nextArrayId(arr)).put("name", RefNames.clean(name))
            .put("parentId", parentId ?: JSONObject.NULL)
        arr.put(obj)
        return root.toString()
    }

    /**
     * Finds or creates a classification under parentId and returns the backup and its id. Failure
     * modes match ensureProject.
     */
    fun ensureClassification(backupJson: String, name: String, parentId: Long?): Pair<String, Long> {
        val n = name.trim(); require(n.isNotBlank())
        val arr = JSONObject(backupJson).optJSONArray("classifications") ?: JSONArray()
        val existing = arr.asObjectList().firstOrNull {
            RefNames.same(it.optString("name"), n) && it.optLongOrNullSafe("parentId") == parentId
        }
        if (existing != null) return backupJson to existing.optLong("id")
        val json = upsertClassification(backupJson, null, n, parentId)
        val id = JSONObject(json).optJSONArray("classifications").asObjectList()
            .first { RefNames.same(it.optString("name"), n) && it.optLongOrNullSafe("parentId") == parentId }
            .optLong("id")
        return json to id
    }

    fun deleteClassification(backupJson: String, id: Long): String {
        val root = JSONObject(backupJson)
        // Returns the original backup when there is no classifications array.
        val arr = root.optJSONArray("classifications") ?: return backupJson
        val name = arr.asObjectList().firstOrNull { it.optLong("id") == id }?.optString("name") ?: ""
        root.put("classifications", removeArrayIds(arr, setOf(id)))
        detachRefFromTxs(root, "classificationId", "classificationName", id, name)
        return root.toString()
    }

    // ---------- budgets ----------

    fun upsertBudget(
        backupJson: String,
        id: Long?,
        limitAmount: Double,
        periodType: String,
        budgetType: String,
        categoryIds: String?,
        startDate: Long = System.currentTimeMillis(),
        projectId: Long? = null,
        classificationId: Long? = null,
        payeeId: Long? = null,
        isRecurring: Boolean = true,
        limitEffectiveFrom: Long? = null,
    ): String {
        // Zero and negative limits throw IllegalArgumentException.
        require(limitAmount > 0)
        val root = JSONObject(backupJson)
        val arr = root.optJSONArray("budgets") ?: JSONArray().also { root.put("budgets", it) }
        // A limit-history array is created on demand, because every successful upsert appends or
        // corrects a history row.
        val history = root.optJSONArray("budgetLimitHistory") ?: JSONArray().also {
            root.put("budgetLimitHistory", it)
        }
        // Дата вступления лимита в силу; по умолчанию — дата заведения бюджета.
        val fromDate = limitEffectiveFrom ?: startDate
        // The edit path stores periodType and budgetType as given, without the MONTH and EXPENSE
        // defaults used for new budgets, and leaves categoryId untouched.
        if (id != null && replaceArrayItem(arr, id) { o ->
                o.put("limitAmount", limitAmount); o.put("periodType", periodType)
                o.put("budgetType", budgetType)
                o.put("categoryIds", categoryIds ?: JSONObject.NULL)
                o.put("startDate", startDate)
                o.put("projectId", projectId ?: JSONObject.NULL)
                o.put("classificationId", classificationId ?: JSONObject.NULL)
                o.put("payeeId", payeeId ?: JSONObject.NULL)
                o.put("isRecurring", isRecurring)
            }
        ) {
            // Runs only after a successful edit, so a changed limit gets a history row dated
            // fromDate.
            appendBudgetHistory(history, fromDate, limitAmount, id)
            return root.toString()
        }
        // newId is kept because the history row below must point at the inserted budget.
        val newId = nextArrayId(arr)
        // New budgets get categoryId null and use categoryIds instead.
        val obj = JSONObject().put("id", newId).put("limitAmount", limitAmount)
            .put("periodType", periodType.ifBlank { "MONTH" })
            .put("budgetType", budgetType.ifBlank { "EXPENSE" })
            .put("categoryIds", categoryIds ?: JSONObject.NULL)
            .put("categoryId", JSONObject.NULL)
            .put("projectId", projectId ?: JSONObject.NULL)
            .put("classificationId", classificationId ?: JSONObject.NULL)
            .put("payeeId", payeeId ?: JSONObject.NULL)
            .put("startDate", startDate)
            .put("isRecurring", isRecurring)
        arr.put(obj)
        appendBudgetHistory(history, fromDate, limitAmount, newId)
        return root.toString()
    }

    /** Append снимок лимита; дубль (тот же budgetId+fromDate) — коррекция суммы
     * на месте, чтобы семантика «лимит на дату» не плодила строк-двойников. */
    private fun appendBudgetHistory(history: JSONArray, fromDate: Long, limitAmount: Double, budgetId: Long) {
        // Rows are matched on budgetId and fromDate. Saving budget 5 twice with the same fromDate
        // of 1000 and limits 300, then 400, leaves one row with amount 400.
        val dup = history.asObjectList().find {
            it.optLong("budgetId") == budgetId && it.optLong("fromDate") == fromDate
        }
        // New rows take ids from the history array itself, separate from budget ids.
        if (dup != null) dup.put("amount", limitAmount) else history.put(
            JSONObject().put("id", nextArrayId(history)).put("budgetId", budgetId)
                .put("fromDate", fromDate).put("amount", limitAmount),
        )
    }

    fun deleteBudget(backupJson: String, id: Long): String {
        val root = JSONObject(backupJson)
        val arr = root.optJSONArray("budgets") ?: return backupJson
        // An unknown id still filters the history, which removes nothing.
        root.put("budgets", removeArrayIds(arr, setOf(id)))
        // История лимитов удалённого бюджета тоже убирается.
        root.optJSONArray("budgetLimitHistory")?.let { hist ->
            val kept = JSONArray()
            // Rebuilding the array keeps the other budgets' rows in their original order.
            hist.asObjectList().filter { it.optLong("budgetId") != id }.forEach { kept.put(it) }
            root.put("budgetLimitHistory", kept)
        }
        return root.toString()
    }

    // ---------- goals ----------

    fun upsertGoal(
        backupJson: String,
        id: Long?,
        name: String,
        targetAmount: Double,
        accountId: Long?,
        isArchived: Boolean,
    ): String {
        // Goals have no duplicate-name check. Only a blank name or a target of zero or less is
        // rejected.
        require(name.isNotBlank() && targetAmount > 0)
        val root = JSONObject(backupJson)
        val arr = root.optJSONArray("goals") ?: JSONArray().also { root.put("goals", it) }
        // Edits change only the name, target, account and archive flag. deadlineMillis, color and
        // sortOrder keep their stored values.
        if (id != null && replaceArrayItem(arr, id) { o ->
                o.put("name", RefNames.clean(name)); o.put("targetAmount", targetAmount)
                o.put("accountId", accountId ?: JSONObject.NULL); o.put("isArchived", isArchived)
            }
        ) return root.toString()
        // New goals start with no deadline and color and sortOrder set to 0.
        val obj = JSONObject().put("id", nextArrayId(arr)).put("name", RefNames.clean(name))
            .put("targetAmount", targetAmount).put("accountId", accountId ?: JSONObject.NULL)
            .put("deadlineMillis", JSONObject.NULL).put("color", 0).put("sortOrder", 0)
            .put("isArchived", isArchived)
        arr.put(obj)
        return root.toString()
    }

    /**
     * Goal deletion touches only the goals array. Nothing in transactions is detached.
     */
    fun deleteGoal(backupJson: String, id: Long): String {
        val root = JSONObject(backupJson)
        val arr = root.optJSONArray("goals") ?: return backupJson
        root.put("goals", removeArrayIds(arr, setOf(id)))
        return root.toString()
    }

    // ---------- scheduled ----------

    /**
     * Сохранить шаблон [s] и синхронизировать с ним его pending-черновики.
     */
    fun upsertScheduled(
        backupJson: String,
        s: DesktopScheduled,
    ): String {
        // nextDate is computed once and used both for the template record and for the pending
        // drafts.
        val root = JSONObject(backupJson)
        val arr = root.optJSONArray("scheduledTransactions")
            ?: JSONArray().also { root.put("scheduledTransactions", it) }
        // DesktopRecurrence decides the first due date from the template's schedule settings.
        val nextDate = DesktopRecurrence.resolveInitialNextDate(s)
        // An id of zero or less always inserts. A positive id that is not found is inserted with
        // that same id, not with a fresh one.
        val id = if (s.id > 0L && replaceArrayItem(arr, s.id) { o -> putScheduledFields(s, nextDate, o) }) {
            s.id
        } else {
            val newId = if (s.id > 0L) s.id else nextArrayId(arr)
            val o = JSONObject().put("id", newId)
            putScheduledFields(s, nextDate, o)
            arr.put(o)
            newId
        }
        // Pending шаблона (sourceTemplateId) получают новые поля и курс на момент правки.
        refreshPendingFromTemplate(root, id, s.copy(nextDate = nextDate))
        return root.toString()
    }

    /**
     * Синхронизировать существующие pending от шаблона [templateId] с актуальным
     * [s] (тот же счёт/категория/сумма/пояснение).
     */
    private fun refreshPendingFromTemplate(root: JSONObject, templateId: Long, s: DesktopScheduled) {
        // Transactions without sourceTemplateId read as 0 here, so this guard keeps an unsaved
        // template from matching untagged pending rows.
        if (templateId <= 0L) return
        val txArr = root.optJSONArray("transactions") ?: return
        val accounts = root.optJSONArray("accounts")
        // The currency is taken from the template's account, then the backup's base currency, then
        // the RUB literal when both are blank.
        val currency = accounts?.asObjectList()
            ?.firstOrNull { it.optLong("id") == s.accountId }
            ?.optString("currencyCode")?.ifBlank { null }
            ?: root.optString("baseCurrencyCode").ifBlank { "RUB" }
        // One rate is computed for all drafts. For amount 100 and rate 0.5, amountInBaseCurrency
        // becomes 50.
        val rateToBase = LedgerMutator.rateToBase(root, currency)
        txArr.asObjectList()
            .filter { it.optBoolean("isPending", false) && it.optLong("sourceTemplateId", 0L) == templateId }
            .forEach { o ->
                o.put("amount", s.amount)
                o.put("type", s.type)
                o.put("accountId", s.accountId)
                o.put("categoryId", s.categoryId ?: JSONObject.NULL)
                // Blank name snapshots are written as JSON null, unlike putScheduledFields, which
                // stores them as plain strings.
                o.put("categoryName", s.categoryName.takeIf { it.isNotBlank() } ?: JSONObject.NULL)
                o.put("payeeId", s.payeeId ?: JSONObject.NULL)
                o.put("payeeName", s.payeeName.takeIf { it.isNotBlank() } ?: JSONObject.NULL)
                o.put("projectId", s.projectId ?: JSONObject.NULL)
                o.put("projectName", s.projectName.takeIf { it.isNotBlank() } ?: JSONObject.NULL)
                o.put("classificationId", s.classificationId ?: JSONObject.NULL)
                o.put("classificationName", s.classificationName.takeIf { it.isNotBlank() } ?: JSONObject.NULL)
                o.put("note", s.note)
                // Drafts of transfer templates get a fixed Russian note, and the others get null.
                o.put(
                    "transferNote",
                    if (s.toAccountId != null) "По шаблону" else JSONObject.NULL,
                )
                // Every draft of the template is moved to the same nextDate, whatever date it had
                // before.
                o.put("date", s.nextDate)
                o.put("originalCurrency", currency)
                o.put("amountInBaseCurrency", s.amount * rateToBase)
                o.put("exchangeRateUsed", rateToBase)
            }
    }

    /** Пауза = тумблер `isPaused`; при паузе уже заведённые pending-черновики
     * этого шаблона убираются. */
    fun setScheduledPaused(backupJson: String, id: Long, paused: Boolean): String {
        val root = JSONObject(backupJson)
        val arr = root.optJSONArray("scheduledTransactions") ?: return backupJson
        // The replace result is ignored: with an unknown id the flag is not stored anywhere, but
        // drafts tagged with that id are still removed.
        replaceArrayItem(arr, id) { it.put("isPaused", paused) }
        // Unpausing only clears the flag and does not recreate the removed drafts.
        if (paused) removePendingForTemplate(root, id)
        return root.toString()
    }

    fun deleteScheduled(backupJson: String, id: Long): String {
        val root = JSONObject(backupJson)
        val arr = root.optJSONArray("scheduledTransactions") ?: return backupJson
        // Removing the template happens before the drafts are cleared. Each step works on its own
        // array, so the order does not matter.
        root.put("scheduledTransactions", removeArrayIds(arr, setOf(id)))
        // Проведённые остаются; pending-черновики удалённого шаблона уходят
        // (тот же инвариант, что у паузы).
        removePendingForTemplate(root, id)
        return root.toString()
    }

    /** Убрать не-проведённые pending-черновики шаблона [templateId]. Только
     * `isPending=true` — уже проведённое остаётся. */
    private fun removePendingForTemplate(root: JSONObject, templateId: Long) {
        // No positive-id guard here: templateId 0 would remove pending rows that have no
        // sourceTemplateId.
        val txArr = root.optJSONArray("transactions") ?: return
        // Builds a new array instead of removing in place, so the indexes of the remaining rows
        // stay valid while the list is being read.
        val kept = JSONArray()
        txArr.asObjectList().filterNot {
            it.optBoolean("isPending", false) && it.optLong("sourceTemplateId", 0L) == templateId
        }.forEach { kept.put(it) }
        root.put("transactions", kept)
    }

    // ---------- saved reports ----------

    /**
     * Сохранение снимка отчёта с настройками [settings]; null — без настроек
     * (у новой записи пустой объект). При совпадении id — перезапись снимка на месте.
     */
    fun upsertSavedReport(
        backupJson: String,
        id: String?,
        name: String,
        reportType: String,
        note: String = "",
        settings: DesktopReportSettings? = null,
    ): String {
        require(name.isNotBlank())
        val root = JSONObject(backupJson)
        val arr = root.optJSONArray("savedReports") ?: JSONArray().also { root.put("savedReports", it) }
        // A null or blank id creates a new record under a random UUID. A given id that does not
        // match any record is used as the new record's id.
        val rid = id?.ifBlank { null } ?: UUID.randomUUID().toString()
        // Entries that are not objects are skipped when searching for a match.
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            if (o.savedReportId() == rid) {
                o.put("name", RefNames.clean(name))
                o.put("reportType", reportType)
                o.put("note", note)
                // Null settings on an edit keep the stored settings, while a new record gets an
                // empty object.
                if (settings != null) o.put("settings", settings.toJsonObject())
                return root.toString()
            }
        }
        val settingsJson = settings?.toJsonObject() ?: JSONObject()
        arr.put(
            JSONObject().put("id", rid).put("name", RefNames.clean(name))
                .put("reportType", reportType).put("note", note)
                .put("settings", settingsJson),
        )
        return root.toString()
    }

    // ---------- настройки отчёта ----------

    /** id снимка строкой; числовой id старых записей — его текстовая форма. */
    private fun JSONObject.savedReportId(): String =
        optString("id").ifBlank { optLong("id").toString() }

    /** Сохранить настройки в карту по ТИПУ (живой «последний» снимок). */
    fun putReportTypeSettings(backupJson: String, type: String, settings: DesktopReportSettings): String {
        // These per-type settings are separate from saved snapshots: one entry per report type,
        // replaced on each call.
        val root = JSONObject(backupJson)
        val map = root.optJSONObject("reportSettings") ?: JSONObject().also {
            root.put("reportSettings", it)
        }
        // The stored copy always has reportType equal to the map key, even if settings named
        // another type.
        map.put(type, settings.copy(reportType = type).toJsonObject())
        return root.toString()
    }

    /** Перезаписать настройки снимка [id]. */
    fun updateSavedReportSettings(
        backupJson: String,
        id: String,
        settings: DesktopReportSettings,
    ): String {
        val root = JSONObject(backupJson)
        // An unknown id, or a backup with no savedReports, returns the input string unchanged.
        val arr = root.optJSONArray("savedReports") ?: return backupJson
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            if (o.savedReportId() == id) {
                o.put("settings", settings.toJsonObject())
                return root.toString()
            }
        }
        return backupJson
    }

    fun deleteSavedReport(backupJson: String, id: String): String {
        val root = JSONObject(backupJson)
        val arr = root.optJSONArray("savedReports") ?: return backupJson
        val kept = JSONArray()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            // Entries that are not objects are not copied, so a delete also drops them from the
            // array.
            if (o.savedReportId() != id) kept.put(o)
        }
        root.put("savedReports", kept)
        return root.toString()
    }

    // ---------- internal ----------

    private fun detachRefFromTxs(
        root: JSONObject, idField: String, nameField: String, id: Long, keepName: String,
    ) {
        // Only transactions are scanned. Scheduled and template rows that reference the id are
        // left alone.
        val txArr = root.optJSONArray("transactions") ?: return
        txArr.asObjectList().forEach { o ->
            if (o.optLongOrNullSafe(idField) == id) {
                o.put(idField, JSONObject.NULL)
                // The name is written only when keepName is non-blank, so a blank snapshot leaves
                // any existing name field as it was.
                if (keepName.isNotBlank()) o.put(nameField, keepName)
            }
        }
    }

    /**
     * Writes every template field except id, so the edit and insert paths in upsertScheduled
     * produce the same shape. Nullable ids and numbers become JSON null, but name strings are
     * stored as given.
     */
    private fun putScheduledFields(s: DesktopScheduled, nextDate: Long, o: JSONObject) {
        o.put("amount", s.amount); o.put("type", s.type); o.put("accountId", s.accountId)
        o.put("categoryName", s.categoryName); o.put("payeeName", s.payeeName); o.put("note", s.note)
        o.put("nextDate", nextDate); o.put("isPaused", s.isPaused)
        o.put("toAccountId", s.toAccountId ?: JSONObject.NULL)
        o.put("categoryId", s.categoryId ?: JSONObject.NULL)
        o.put("payeeId", s.payeeId ?: JSONObject.NULL)
        o.put("projectId", s.projectId ?: JSONObject.NULL); o.put("projectName", s.projectName)
        o.put("classificationId", s.classificationId ?: JSONObject.NULL)
        o.put("classificationName", s.classificationName)
        // Параметры расписания.
        o.put("recurrenceType", s.recurrenceType)
        o.put("recurrenceInterval", s.recurrenceInterval)
        o.put("dayOfMonth", s.dayOfMonth ?: JSONObject.NULL)
        o.put("secondDayOfMonth", s.secondDayOfMonth ?: JSONObject.NULL)
        o.put("startDate", s.startDate)
        o.put("endDate", s.endDate ?: JSONObject.NULL)
        o.put("weekendPolicy", s.weekendPolicy)
        o.put("createOffsetDays", s.createOffsetDays)
        o.put("remindOffsetDays", s.remindOffsetDays)
        o.put("notificationOffsetDays", s.notificationOffsetDays)
        o.put("isAutoCreated", s.isAutoCreated)
        o.put("isApproximate", s.isApproximate)
        o.put("partialThreshold", s.partialThreshold ?: JSONObject.NULL)
    }
}

package com.alsafen.desktop.ledger

import org.json.JSONArray
import org.json.JSONObject

/**
 * Each function parses the backup JSON and returns new JSON text. The passed string is never
 * modified in place.
 */
object LedgerMutator {

    /**
     * Применить быстрый шаблон: разворачивает шаблон в транзакцию; перевод — через `addTransfer`,
     * шаблон со сплит-долями — через `SplitMutator`, расход/доход — через общие мутаторы
     * (категория/плательщик/проект/класс/капитал/долг берутся из шаблона).
     */
    fun applyQuickTemplate(backupJson: String, templateId: Long): String {
        val root = JSONObject(backupJson)
        val templates = root.optJSONArray("quickTemplates")
            ?: throw IllegalStateException(LedgerMessages.noTemplates())
        // The first template with a matching id wins. A template without an id reads as 0.
        val t = (0 until templates.length()).firstNotNullOfOrNull {
            templates.optJSONObject(it)?.takeIf { o -> o.optLong("id") == templateId }
        } ?: throw IllegalArgumentException(LedgerMessages.templateNotFound(templateId))
        val accountId = t.optLong("accountId")
        val accounts = root.optJSONArray("accounts") ?: JSONArray()
        val account = (0 until accounts.length()).firstNotNullOfOrNull {
            accounts.optJSONObject(it)?.takeIf { o -> o.optLong("id") == accountId }
        }?.let { DesktopAccount(it.optLong("id"), it.optString("name"), it.optString("currencyCode").ifBlank { it.optString("currency").ifBlank { "RUB" } }) }
            ?: throw IllegalArgumentException(LedgerMessages.templateAccountNotFound())
        // Счёт шаблона и счёт назначения должны быть открыты.
        requireOpenAccount(root, account.id, account.name)
        // The destination must be open even when the template is not a transfer.
        optLongOrNull(t, "toAccountId")?.let { requireOpenAccount(root, it) }
        val txArr = root.optJSONArray("transactions") ?: JSONArray()
        val dateMs = DesktopJournalDate.next(txArr)
        val type = t.optString("type").ifBlank { "EXPENSE" }
        val toAccountId = optLongOrNull(t, "toAccountId")
        // Overdraft checks use a snapshot of the unchanged input, taken before anything is
        // written.
        val snap = LedgerSnapshotParser.parse(backupJson)

        // Перевод: счёт назначения из шаблона, проверка овердрафта счёта списания, затем addTransfer.
        if (type.equals("TRANSFER", ignoreCase = true) && toAccountId != null) {
            // A TRANSFER template without toAccountId does not take this branch. It continues to
            // the split and single-amount paths.
            val to = (0 until accounts.length())
                .firstNotNullOfOrNull { accounts.optJSONObject(it)?.takeIf { o -> o.optLong("id") == toAccountId } }
                ?.let { DesktopAccount(it.optLong("id"), it.optString("name"), it.optString("currencyCode").ifBlank { it.optString("currency").ifBlank { "RUB" } }) }
                ?: throw IllegalArgumentException(LedgerMessages.templateDestAccountNotFound())
            // Overdraft is checked against the source amount. targetAmount plays no part in it.
            DesktopOverdraft.forTransfer(snap, account.id, t.optDouble("amount", 0.0), dateMs)
                ?.let { throw IllegalStateException(DesktopOverdraft.message(it)) }
            val amount = t.optDouble("amount", 0.0)
            return addTransfer(
                backupJson, account, to, amount, t.optString("note"), dateMs,
                targetAmount = t.optDouble("targetAmount", 0.0).takeIf { it > 0 },
                classificationId = optLongOrNull(t, "classificationId"),
                classificationName = t.optString("classificationName"),
            )
        }

        // Шаблон с ≥2 сплит-долями разворачивается сплит-мутатором, сохраняя строки с их
        // классификацией; овердрафт проверяется по долям. Капитал и долг передаются в addSplit.
        val label = t.optString("capitalLabel").ifBlank { "OWN" }
        // A blank debtDirection is passed as null.
        val debtDir = t.optString("debtDirection").takeIf { it.isNotBlank() }
        val splitParts = t.optString("splitPartsJson").takeIf { it.isNotBlank() }?.let {
            decodeQuickTemplateSplit(it, type)
        }
        // A split needs at least two parts with a positive amount. For example, parts [50, 0, 30]
        // count as two. A single accepted part, or invalid split JSON, falls through to the plain
        // path with the template's own amount.
        if (splitParts != null && splitParts.second.size >= 2) {
            val (splitType, parts) = splitParts
            DesktopOverdraft.forSplit(snap, account.id, parts.map { it.amount }, splitType, dateMs)
                ?.let { throw IllegalStateException(DesktopOverdraft.message(it, split = true)) }
            return SplitMutator.addSplit(
                backupJson, account, splitType,
                payeeId = optLongOrNull(t, "payeeId"), payeeName = t.optString("payeeName"),
                classificationId = optLongOrNull(t, "classificationId"),
                classificationName = t.optString("classificationName"),
                dateMs = dateMs, note = t.optString("note"), parts = parts,
                capitalLabel = label, debtDirection = debtDir,
            )
        }
        val amount = t.optDouble("amount", 0.0)
        val write = TxWrite(
            account = account, amount = amount, type = type, note = t.optString("note"),
            categoryId = optLongOrNull(t, "categoryId"), categoryName = t.optString("categoryName"),
            payeeId = optLongOrNull(t, "payeeId"), payeeName = t.optString("payeeName"),
            projectId = optLongOrNull(t, "projectId"), projectName = t.optString("projectName"),
            classificationId = optLongOrNull(t, "classificationId"), classificationName = t.optString("classificationName"),
            dateMs = dateMs, capitalLabel = label, debtDirection = debtDir,
        )
        // Доход на овердрафт не проверяется.
        if (!type.equals("INCOME", ignoreCase = true)) {
            DesktopOverdraft.forExpense(snap, account.id, write.amount, type, dateMs)
                ?.let { throw IllegalStateException(DesktopOverdraft.message(it)) }
        }
        // Any type other than INCOME, in any letter case, is written as an expense.
        return if (type.equals("INCOME", ignoreCase = true)) addIncome(backupJson, write) else addExpense(backupJson, write)
    }

    /**
     * Удалить быстрый шаблон. Без массива шаблонов JSON возвращается без изменений;
     * неизвестный id — ошибка. Прочие шаблоны остаются в массиве.
     */
    fun deleteQuickTemplate(backupJson: String, templateId: Long): String {
        val root = JSONObject(backupJson)
        // Without a template array, even an unknown id returns the input unchanged and raises no
        // error.
        val arr = root.optJSONArray("quickTemplates") ?: return backupJson
        val kept = JSONArray()
        var removed = false
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            // Every template with this id is dropped, including duplicates.
            if (o.optLong("id") == templateId) removed = true else kept.put(o)
        }
        if (!removed) throw IllegalArgumentException(LedgerMessages.templateNotFound(templateId))
        root.put("quickTemplates", kept)
        return root.toString()
    }

    /**
     * Создать/обновить быстрый шаблон.
     * `id > 0` и шаблон с таким id найден → обновление на месте (id сохраняется); иначе
     * создание с новым id, а при `sortOrder <= 0` → следующий = max+1. Пустое/пробельное
     * имя → ошибка.
     */
    fun upsertQuickTemplate(backupJson: String, t: DesktopQuickTemplate): String {
        if (t.name.isBlank()) throw IllegalArgumentException(LedgerMessages.templateNameEmpty())
        val root = JSONObject(backupJson)
        // A new array is attached to root first, so the appends below end up in the output.
        val arr = root.optJSONArray("quickTemplates") ?: JSONArray().also { root.put("quickTemplates", it) }
        // Обновление существующего (id сохраняется) либо создание с новым id.
        if (t.id > 0L) {
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                // Only the first template with this id is updated. If no template has it, a new
                // template is created with a fresh id, not with t.id.
                if (o.optLong("id") != t.id) continue
                upsertQuickTemplatePutFields(t, o)
                return root.toString()
            }
        }
        // Создание: найти максимальный sortOrder (для авто sortOrder = max+1).
        var maxSort = 0
        for (i in 0 until arr.length()) {
            // maxSort starts at 0, so negative orders are ignored. For example, orders 3 and 7
            // give 8, and an empty array gives 1.
            val s = arr.optJSONObject(i)?.optInt("sortOrder", 0) ?: 0
            if (s > maxSort) maxSort = s
        }
        val o = JSONObject().put("id", nextArrayId(arr))
        upsertQuickTemplatePutFields(t, o)
        // sortOrder <= 0 → авто (максимум + 1).
        if (t.sortOrder <= 0) o.put("sortOrder", maxSort + 1)
        arr.put(o)
        return root.toString()
    }

    // Разбор splitPartsJson шаблона: доли с суммой <= 0 пропускаются; тип берётся из первой
    // принятой доли (пустой → fallbackType). Невалидный JSON → fallbackType и пустой список.
    private fun decodeQuickTemplateSplit(json: String, fallbackType: String): Pair<String, List<SplitLine>> {
        val arr = runCatching { JSONArray(json) }.getOrNull() ?: return fallbackType to emptyList()
        var firstType = fallbackType
        val lines = buildList {
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val amount = o.optDouble("amount", 0.0)
                if (amount <= 0.0) continue
                // The split type comes from the first accepted part, not the first array entry. A
                // part with amount 0 is skipped before its type is read.
                if (isEmpty()) firstType = o.optString("type").ifBlank { fallbackType }
                add(
                    SplitLine(
                        amount,
                        optLongOrNullSafe(o, "categoryId"),
                        o.optString("categoryName"),
                        optLongOrNullSafe(o, "projectId"),
                        o.optString("projectName"),
                        o.optString("note"),
                        classificationId = optLongOrNullSafe(o, "classificationId"),
                        classificationName = o.optString("classificationName"),
                        hasClassification = o.optBoolean("hasClassification", false),
                    )
                )
            }
        }
        return firstType to lines
    }

}

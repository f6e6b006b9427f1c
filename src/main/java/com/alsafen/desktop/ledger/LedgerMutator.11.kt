package com.alsafen.desktop.ledger

import java.time.Instant
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject

/**
 * Хелперы изменения JSON-данных леджера: транзакции, счета, шаблоны и расписания.
 */
object LedgerMutator {

    /**
     * Works on local calendar dates in the system zone, so the result is always local midnight.
     * For example, 15:30 with MONTHLY and interval 1 gives 00:00 on the same day next month.
     * Unknown types step by months, and ONCE/NONE step by days.
     */
    private fun advanceDate(fromMs: Long, recurrence: String, interval: Int): Long {
        val zone = ZoneId.systemDefault()
        val date = Instant.ofEpochMilli(fromMs).atZone(zone).toLocalDate()
        val next = when (recurrence.uppercase()) {
            "DAILY" -> date.plusDays(interval.toLong())
            "WEEKLY" -> date.plusWeeks(interval.toLong())
            "YEARLY", "ANNUAL" -> date.plusYears(interval.toLong())
            "ONCE", "NONE" -> date.plusDays(interval.toLong())
            else -> date.plusMonths(interval.toLong())
        }
        return next.atStartOfDay(zone).toInstant().toEpochMilli()
    }

    private fun txObjectById(txArr: JSONArray, id: Long): JSONObject? {
        for (i in 0 until txArr.length()) {
            val o = txArr.optJSONObject(i) ?: continue
            // A missing id reads as 0, so a search for 0 matches the first entry without an id.
            if (o.optLong("id") == id) return o
        }
        return null
    }

    /**
     * Копия транзакции с новыми [newId] и [newDate]: сбрасывает флаги отмены, экспорта, автосоздания
     * и bank-import, а также связь с другой транзакцией. При [clearSplitGroup] убирает и принадлежность к сплиту.
     */
    private fun cloneForNewRow(
        src: JSONObject,
        newId: Long,
        newDate: Long,
        clearSplitGroup: Boolean = true,
    ): JSONObject {
        // Rebuilding from the string gives a separate tree, so edits to the clone never reach
        // nested objects of src.
        val clone = JSONObject(src.toString())
        clone.put("id", newId)
        clone.put("date", newDate)
        clone.put("isVoid", false)
        clone.put("isExported", false)
        clone.put("autoCreated", false)
        clone.put("bankImportDraft", false)
        clone.put("bankImportFingerprint", JSONObject.NULL)
        clone.put("linkedTransactionId", JSONObject.NULL)
        if (clearSplitGroup) {
            clone.put("splitGroupId", JSONObject.NULL)
            clone.put("splitGroupNote", JSONObject.NULL)
        }
        return clone
    }

    // ---------- Helpers ----------

    private fun nextId(arr: JSONArray): Long {
        var maxId = 0L
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val id = o.optLong("id", 0)
            if (id > maxId) maxId = id
        }
        // Ids of 0 or less are ignored, and an empty array gives 1. New ids are always the maximum
        // plus one, so gaps left by removed rows are never reused.
        return maxId + 1
    }

    private fun nextAccountId(arr: JSONArray): Long {
        var maxId = 0L
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val id = o.optLong("id", 0)
            if (id > maxId) maxId = id
        }
        return maxId + 1
    }

    /**
     * Создаёт одну ногу трансфера. payee и project берутся из [refs], категория не заполняется.
     */
    private fun transferLeg(
        base: String?,
        note: String,
        refs: TransferRefs,
        classificationId: Long?,
        classificationName: String,
        id: Long,
        counterpartId: Long,
        amount: Double,
        type: String,
        account: DesktopAccount,
        now: Double,
        time: Long,
    ): JSONObject = baseTx(
            id,
            amount,
            type,
            account,
            base!!,
            note,
            null,
            "",
            refs.payeeId,
            refs.payeeName,
            refs.projectId,
            refs.projectName,
            classificationId,
            classificationName,
            time,
            counterpartId,
            "",
            "NONE",
            originalAmount = now,
        )

    private fun retargetTransaction(tx: JSONObject, root: JSONObject, toAccountId: Long, clearDebtLabel: Boolean) {
        // The currency is read before accountId changes. It falls back to originalCurrency when
        // the old account has none.
        val sourceCurrency = accountCurrency(root, tx.optLong("accountId")) ?: tx.optString("originalCurrency").takeIf { it.isNotBlank() }
        tx.put("accountId", toAccountId)
        // A DEBT label becomes OWN, with the debt direction dropped, only when clearDebtLabel is
        // set.
        if (clearDebtLabel && tx.optString("capitalLabel").equals("DEBT", ignoreCase = true)) {
            tx.put("capitalLabel", "OWN")
            tx.put("debtDirection", JSONObject.NULL)
        }
        refreshCurrencyFields(root, tx, sourceCurrency)
    }

    private fun pauseScheduled(o: JSONObject) {
        // Long.MAX_VALUE keeps the schedule after every real date, which is the same value the
        // pause checks below test for.
        o.put("nextDate", Long.MAX_VALUE)
        o.put("isPaused", true)
    }

    private fun setNextAndPause(next: Long, end: Boolean, parsed: DesktopScheduled, o: JSONObject) {
        o.put("nextDate", next)
        // isPaused is only set here, never cleared, so a schedule that is already paused stays
        // paused.
        if (end || parsed.isPaused) o.put("isPaused", true)
    }

    private fun accountById(accountsArr: JSONArray, id: Long): DesktopAccount? {
        for (i in 0 until accountsArr.length()) {
            val o = accountsArr.optJSONObject(i) ?: continue
            if (o.optLong("id") == id) {
                // The currency falls back from currencyCode to currency, then to RUB.
                return DesktopAccount(
                    id = id,
                    name = o.optString("name"),
                    currencyCode = o.optString("currencyCode").ifBlank { o.optString("currency").ifBlank { "RUB" } },
                )
            }
        }
        return null
    }

    private fun applyConfirmedNextDate(parsed: DesktopScheduled?, source: JSONObject) {
        // A missing or non-positive nextDate counts as confirmed now.
        val confirmedDate = source.optLong("nextDate").takeIf { it > 0L } ?: System.currentTimeMillis()
        if (parsed == null) {
            // With no parsed schedule, it advances one step by the stored type, MONTHLY when
            // blank, and never pauses.
            source.put("nextDate", advanceDate(confirmedDate, source.optString("recurrenceType").ifBlank { "MONTHLY" }, 1))
            return
        }
        val next = DesktopRecurrence.calculateNextDate(confirmedDate, parsed)
        val once = parsed.recurrenceType == "NONE"
        val end = parsed.endDate
        // A one-shot schedule keeps the confirmed date and pauses. A recurring one pauses when no
        // next date exists or the next date passes endDate.
        source.put("nextDate", if (once) confirmedDate else next)
        if (once || next == Long.MAX_VALUE || end != null && next > end) source.put("isPaused", true)
    }

    private fun pendingIdForTemplate(json: String, templateId: Long): Long? {
        val root = JSONObject(json)
        val transactions = root.optJSONArray("transactions") ?: JSONArray()
        for (i in 0 until transactions.length()) {
            val transaction = transactions.optJSONObject(i) ?: continue
            // Only pending transactions count, and the first match wins.
            if (!transaction.optBoolean("isPending", false)) continue
            if (transaction.optLongOrNullSafe("sourceTemplateId") == templateId) return transaction.optLong("id")
        }
        return null
    }

    private fun applyTemplateNextDate(parsed: DesktopScheduled, data: JSONObject) {
        // The parsed date is stored as is, without advancing it.
        data.put("nextDate", parsed.nextDate)
    }

    private fun accountInRoot(root: JSONObject, id: Long): DesktopAccount? {
        val accounts = root.optJSONArray("accounts") ?: return null
        for (i in 0 until accounts.length()) {
            val account = accounts.optJSONObject(i) ?: continue
            if (account.optLong("id") != id) continue
            return DesktopAccount(id, account.optString("name"), account.optString("currencyCode").ifBlank { account.optString("currency").ifBlank { "RUB" } })
        }
        return null
    }

    private fun applyPendingNextDate(date: Long, parsed: DesktopScheduled, scheduled: JSONObject) {
        // The next date is counted from the start of that local day, while a one-shot schedule
        // keeps date unchanged.
        val base = DesktopRecurrence.startOfLocalDay(date)
        val next = DesktopRecurrence.calculateNextDate(base, parsed)
        val once = parsed.recurrenceType == "NONE"
        val end = parsed.endDate
        scheduled.put("nextDate", if (once) date else next)
        if (once || next == Long.MAX_VALUE || end != null && next > end) scheduled.put("isPaused", true)
    }

    private fun putQuickTemplateFields(template: DesktopQuickTemplate, target: JSONObject) {
        target.put("name", template.name.trim())
        target.put("amount", template.amount)
        target.put("type", template.type.ifBlank { "EXPENSE" })
        target.put("accountId", template.accountId)
        target.put("toAccountId", template.toAccountId ?: JSONObject.NULL)
        target.put("targetAmount", template.targetAmount ?: JSONObject.NULL)
        target.put("categoryId", template.categoryId ?: JSONObject.NULL)
        // Blank names are stored as JSON null rather than empty strings, matching the absent ids.
        target.put("categoryName", template.categoryName.ifBlank { JSONObject.NULL })
        target.put("payeeId", template.payeeId ?: JSONObject.NULL)
        target.put("payeeName", template.payeeName.ifBlank { JSONObject.NULL })
        target.put("projectId", template.projectId ?: JSONObject.NULL)
        target.put("projectName", template.projectName.ifBlank { JSONObject.NULL })
        target.put("classificationId", template.classificationId ?: JSONObject.NULL)
        target.put("classificationName", template.classificationName.ifBlank { JSONObject.NULL })
        target.put("note", template.note)
        target.put("sortOrder", template.sortOrder)
        target.put("capitalLabel", template.capitalLabel.ifBlank { "OWN" })
        target.put("debtDirection", template.debtDirection?.takeIf { it.isNotBlank() } ?: JSONObject.NULL)
        target.put("splitPartsJson", template.splitPartsJson?.takeIf { it.isNotBlank() } ?: JSONObject.NULL)
    }

    private fun findOrCreateNamedMatch(it: JSONObject): Boolean {
        return true
    }

    private fun findOrCreateNamedNoOp(it: JSONObject) {
    }

}

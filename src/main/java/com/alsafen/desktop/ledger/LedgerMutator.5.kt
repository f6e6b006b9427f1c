package com.alsafen.desktop.ledger

import java.util.Calendar
import org.json.JSONArray
import org.json.JSONObject

class LedgerMutator {

    /**
     * Авто-синхронизация шаблонов. Для каждого шаблона:
     *  1. выравнивает [DesktopScheduled.nextDate] так, чтобы он не устарел;
     *  2. если включено авто-создание (и это не approximate-шаблон сверх порога) и срок
     *     наступил с учётом `createOffsetDays` — подтверждает уже созданную pending-операцию
     *     или сам шаблон (создаёт завершённую операцию);
     *  3. если осталось ≤ `remindOffsetDays` дней — создаёт (если ещё нет)
     *     зеркальную блокировку-pending на ту же дату.
     */
    fun syncScheduledTransactions(backupJson: String, nowMs: Long = System.currentTimeMillis()): String {
        val snap = LedgerSnapshotParser.parse(backupJson)
        // Paused templates are excluded, as are those whose nextDate is 0 or Long.MAX_VALUE; if
        // none remain, the input is returned untouched.
        val templates = snap.scheduled.filter { !it.isPaused && it.nextDate > 0L && it.nextDate != Long.MAX_VALUE }
        if (templates.isEmpty()) return backupJson
        val today = Calendar.getInstance().apply {
            timeInMillis = nowMs
            set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
        }.timeInMillis
        val dayMillis = 24L * 60 * 60 * 1000

        var json = backupJson
        var changed = false

        // id pending-операции, уже созданной по шаблону, если она есть
        fun pendingFor(templateId: Long): Long? =
            JSONObject(json).optJSONArray("transactions")?.asObjectList()?.firstOrNull {
                it.optBoolean("isPending", false) && optLongOrNullSafe(it, "sourceTemplateId") == templateId
            }?.optLong("id")

        for (rawTemplate in templates) {
            // Templates touching a closed period are left entirely alone: no realignment, no
            // confirmation, no pending.
            if (scheduledTouchesClosed(JSONObject(json), rawTemplate.id)) continue

            // 1. выравнивание даты
            val template = DesktopRecurrence.ensureAlignedNextDate(rawTemplate, nowMs)
            if (template.nextDate != rawTemplate.nextDate) {
                val root = JSONObject(json)
                val arr = root.optJSONArray("scheduledTransactions")
                if (arr != null) {
                    replaceArrayItem(arr, template.id) { it.put("nextDate", template.nextDate) }
                    json = root.toString()
                    changed = true
                }
            }

            // 2. авто-создание операции
            if (template.isAutoCreated) {
                // An approximate template whose amount exceeds partialThreshold is never
                // auto-confirmed. It still falls through to step 3 and gets a reminder pending.
                val skipAutoCreate = template.isApproximate &&
                    template.partialThreshold != null &&
                    template.amount > template.partialThreshold!!
                val due = nowMs + template.createOffsetDays * dayMillis
                if (!skipAutoCreate && DesktopRecurrence.isDueOnOrBefore(
                        template.nextDate, template.createOffsetDays, nowMs
                    )
                ) {
                    val existingPending = pendingFor(template.id)
                    json = if (existingPending != null) {
                        // useToday = false keeps the confirmed entry on its scheduled day rather
                        // than the run day.
                        confirmPendingFull(json, existingPending, useToday = false)
                    } else {
                        confirmScheduled(json, template.id, useToday = false)
                    }
                    changed = true
                    // The confirmation already consumed this occurrence and advanced nextDate, so
                    // the reminder step must not run for it.
                    continue
                }
            }

            // 3. создание pending-блокировки в окне напоминания
            if (template.remindOffsetDays >= 0) {
                val inWindow = DesktopRecurrence.isDueOnOrBefore(
                    template.nextDate, template.remindOffsetDays, nowMs
                )
                if (inWindow && pendingFor(template.id) == null) {
                    json = insertPendingFromScheduled(json, template)
                    changed = true
                }
            }
        }
        // Returns the caller's own string when nothing was written, so an unchanged ledger is
        // never re-serialized and callers can compare by identity.
        return if (changed) json else backupJson
    }

    /** Pending-блокировка ровно по шаблону. */
    private fun insertPendingFromScheduled(backupJson: String, template: DesktopScheduled): String {
        val root = JSONObject(backupJson)
        val account = root.optJSONArray("accounts")?.let { accountsArr ->
            (0 until accountsArr.length()).firstNotNullOfOrNull { idx ->
                accountsArr.optJSONObject(idx)?.takeIf { it.optLong("id") == template.accountId }
            }
        }?.let { account ->
            DesktopAccount(
                id = template.accountId,
                name = account.optString("name"),
                currencyCode = account.optString("currencyCode").ifBlank {
                    account.optString("currency").ifBlank { "RUB" }
                }
            )
        } ?: return backupJson
        val txArr = root.optJSONArray("transactions") ?: JSONArray().also {
            root.put("transactions", it)
        }
        val baseCur = root.optString("baseCurrencyCode").ifBlank { account.currencyCode }
        val rate = rateToBase(root, account.currencyCode)
        val pendingId = nextId(txArr)
        val o = baseTx(
            id = pendingId,
            amount = template.amount,
            typeRaw = template.type.ifBlank { "EXPENSE" },
            account = account,
            baseCurrencyCode = baseCur,
            note = template.note,
            categoryId = template.categoryId,
            categoryName = template.categoryName,
            payeeId = template.payeeId,
            payeeName = template.payeeName,
            projectId = template.projectId,
            projectName = template.projectName,
            classificationId = template.classificationId,
            classificationName = template.classificationName,
            dateMs = template.nextDate,
            linkedTransactionId = null,
            "",
            "NONE",
            rate = rate
        )
        o.put("isPending", true)
        o.put("sourceTemplateId", template.id)
        // Transfer pendings stay unlinked; the incoming leg is only created on confirmation.
        if (template.toAccountId != null) {
            o.put("transferNote", "По шаблону")
            o.put("linkedTransactionId", JSONObject.NULL)
        }
        txArr.put(o)
        return root.toString()
    }

    fun confirmPendingFull(backupJson: String, txId: Long, useToday: Boolean): String {
        val root = JSONObject(backupJson)
        val txArr = root.optJSONArray("transactions") ?: throw IllegalStateException(
            LedgerMessages.noTransactions()
        )
        val tx = (0 until txArr.length()).firstNotNullOfOrNull { i ->
            txArr.optJSONObject(i)?.takeIf { it.optLong("id") == txId }
        } ?: throw IllegalArgumentException(LedgerMessages.txNotFound(txId))
        if (!tx.optBoolean("isPending", false)) {
            throw IllegalArgumentException(LedgerMessages.txNotPending())
        }
        val dayMs = if (useToday) System.currentTimeMillis() else tx.optLong("date")
        // The entry being confirmed is excluded so its own old timestamp does not push the new one
        // later.
        val timestamp = if (useToday) DesktopJournalDate.next(txArr, setOf(txId))
            else DesktopJournalDate.appendAfterLatestOnDay(txArr, dayMs, setOf(txId))
        val accountCurrency = accountCurrency(root, tx.optLong("accountId"))
            ?: tx.optString("originalCurrency").ifBlank { root.optString("baseCurrencyCode").ifBlank { "RUB" } }
        val rate = rateToBase(root, accountCurrency)
        val amount = tx.optDouble("amount", 0.0)
        tx.put("isPending", false)
        tx.put("date", timestamp)
        tx.put("originalCurrency", accountCurrency)
        // Base amount is recomputed at the current rate, e.g. 100 at rate 90 gives 9000.
        tx.put("amountInBaseCurrency", amount * rate)
        tx.put("exchangeRateUsed", rate)
        // Для трансфера (нога шаблона) при подтверждении завершаем ВТОРУЮ ногу —
        // входящий доход на счёт-получатель.
        // Исходящая нога перетипизируется в EXPENSE в пользу получателя.
        completePendingTransferLeg(root, txArr, tx, txId, timestamp, amount, rate)
        val templateId = optLongOrNullSafe(tx, "sourceTemplateId")
        advanceTemplateAfterPending(root, templateId, timestamp)
        return root.toString()
    }

    /**
     * Если pending-операция — нога перевода шаблона (есть sourceTemplateId и задан
     * toAccountId шаблона), подтверждение порождает вторую ногу на счёт-получатель.
     */
    private fun completePendingTransferLeg(
        root: JSONObject,
        txArr: JSONArray,
        out: JSONObject,
        outId: Long,
        timestamp: Long,
        amount: Double,
        fromRate: Double
    ) {
        fun account(id: Long): DesktopAccount? {
            val arr = root.optJSONArray("accounts") ?: return null
            val o = (0 until arr.length()).firstNotNullOfOrNull { i -> arr.optJSONObject(i)?.takeIf { it.optLong("id") == id } }
                ?: return null
            return DesktopAccount(
                id = o.optLong("id"),
                name = o.optString("name"),
                currencyCode = o.optString("currencyCode").ifBlank { o.optString("currency").ifBlank { "RUB" } }
            )
        }

        // An already linked leg means the transfer was completed before, so no second incoming leg
        // is created.
        if (out.optLong("linkedTransactionId", 0L) > 0L) return // уже сведена
        val templateId = optLongOrNullSafe(out, "sourceTemplateId") ?: return
        val schedArr = root.optJSONArray("scheduledTransactions") ?: return
        val template = schedArr.asObjectList().firstOrNull { it.optLong("id") == templateId } ?: return
        val toAccountId = optLongOrNullSafe(template, "toAccountId") ?: return
        val fromAccountId = out.optLong("accountId")
        // A transfer onto the same account would only duplicate money, so no leg is made.
        if (toAccountId == fromAccountId) return
        val fromAccount = account(fromAccountId) ?: return
        val toAccount = account(toAccountId) ?: return
        val inId = nextId(txArr)
        val toRate = rateToBase(root, toAccount.currencyCode)
        // Converts through the base currency: 100 at fromRate 90 and toRate 100 gives 90 received.
        val receivedAmount = amount * fromRate / toRate
        val classificationId = optLongOrNullSafe(out, "classificationId")
        val classificationName = out.optString("classificationName")
        val note = out.optString("note")
        val baseCur = root.optString("baseCurrencyCode").ifBlank { fromAccount.currencyCode }
        // второй ноге категория, получатель и проект не передаются
        val incoming = baseTx(
            id = inId,
            amount = receivedAmount,
            typeRaw = "INCOME",
            account = toAccount,
            baseCurrencyCode = baseCur,
            note = note,
            categoryId = null,
            categoryName = "",
            payeeId = null,
            payeeName = "",
            projectId = null,
            projectName = "",
            classificationId = classificationId,
            classificationName = classificationName,
            dateMs = timestamp + 1L,
            linkedTransactionId = outId,
            "",
            "NONE",
            rate = toRate
        )
        // The incoming leg is dated timestamp + 1 ms so it always sorts right after the outgoing
        // one.
        incoming.put("transferNote", "Со счёта " + fromAccount.name)
        // исходящая нога становится EXPENSE и получает ссылку на входящую
        out.put("type", "EXPENSE")
        out.put("transferNote", "На счёт " + toAccount.name)
        out.put("linkedTransactionId", inId)
        txArr.put(incoming)
    }

    private fun advanceTemplateAfterPending(root: JSONObject, templateId: Long?, timestamp: Long) {
        if (templateId == null || templateId <= 0L) return
        val schedArr = root.optJSONArray("scheduledTransactions") ?: return
        // Reparses the whole root to get a typed template. Aligning from timestamp + 1 moves
        // nextDate strictly past the occurrence just confirmed.
        val parsed = LedgerSnapshotParser.parse(root.toString()).scheduled.firstOrNull { it.id == templateId } ?: return
        replaceArrayItem(schedArr, templateId) { o ->
            o.put("nextDate", DesktopRecurrence.ensureAlignedNextDate(parsed, timestamp + 1L).nextDate)
        }
    }

    fun confirmPendingPartial(
        backupJson: String,
        txId: Long,
        partialAmount: Double,
        useToday: Boolean
    ): String {
        // Written as !(x > 0) so NaN is rejected as well as zero and negatives.
        if (!(partialAmount > 0.0)) {
            throw IllegalArgumentException(LedgerMessages.partialAmountPositive())
        }
        val root = JSONObject(backupJson)
        val txArr = root.optJSONArray("transactions") ?: throw IllegalStateException(
            LedgerMessages.noTransactions()
        )
        val source = (0 until txArr.length())
            .mapNotNull { i -> txArr.optJSONObject(i)?.let { i to it } }
            .firstOrNull { it.second.optLong("id") == txId }
            ?: throw IllegalArgumentException(LedgerMessages.txNotFound(txId))
        val (sourceIndex, sourceTx) = source
        if (!sourceTx.optBoolean("isPending", false)) {
            throw IllegalArgumentException(LedgerMessages.txNotPending())
        }

        val pendingAmount = sourceTx.optDouble("amount", 0.0)
        // Example: pending 1000, paid 400, leaving 600 pending. Overpaying gives a negative
        // remainder and closes the pending.
        val remainingAmount = pendingAmount - partialAmount
        val dayMs = if (useToday) System.currentTimeMillis() else sourceTx.optLong("date")
        val timestamp = if (useToday) DesktopJournalDate.next(txArr, setOf(txId))
            else DesktopJournalDate.appendAfterLatestOnDay(txArr, dayMs, setOf(txId))
        val accountCurrency = accountCurrency(root, sourceTx.optLong("accountId"))
            ?: sourceTx.optString("originalCurrency").ifBlank { root.optString("baseCurrencyCode").ifBlank { "RUB" } }
        val rate = rateToBase(root, accountCurrency)

        val paidId = nextId(txArr)
        // Copied through toString so edits to the paid entry never touch the source.
        val paidTx = JSONObject(sourceTx.toString()).also {
            it.put("id", paidId)
            it.put("amount", partialAmount)
            it.put("isPending", false)
            it.put("date", timestamp)
            it.put("originalCurrency", accountCurrency)
            it.put("amountInBaseCurrency", partialAmount * rate)
            it.put("exchangeRateUsed", rate)
        }
        val templateId = optLongOrNullSafe(sourceTx, "sourceTemplateId")
        // Appended before the transfer leg so nextId gives the incoming leg a different id.
        // sourceTemplateId must still be set during the leg lookup and is cleared only afterwards.
        txArr.put(paidTx)
        // Нога перевода шаблона — вторая нога рождается от фактически проведённой суммы.
        completePendingTransferLeg(root, txArr, paidTx, paidId, timestamp, partialAmount, rate)
        // Оплаченная часть не повторяется при генерации следующего pending.
        paidTx.put("sourceTemplateId", JSONObject.NULL)

        // A remainder of one cent or less counts as fully paid. While a remainder stays, the
        // template is not advanced and the pending keeps blocking new ones.
        if (remainingAmount > 0.01) {
            sourceTx.put("amount", remainingAmount)
            sourceTx.put("amountInBaseCurrency", remainingAmount * rate)
        } else {
            // sourceIndex stays valid because new entries were only appended after it.
            txArr.remove(sourceIndex)
            advanceTemplateAfterPending(root, templateId, timestamp)
        }
        return root.toString()
    }
}

package com.alsafen.desktop.ledger

import org.json.JSONArray
import org.json.JSONObject

object LedgerMutator {

    /** Добавляет пару ног перевода по шаблону [sched]: исходящую со счёта [from] и входящую на счёт [to]. */
    private fun addScheduledTransferFromTemplate(
        backupJson: String,
        from: DesktopAccount,
        to: DesktopAccount,
        sched: JSONObject,
        dateMs: Long,
    ): String {
        val root = JSONObject(backupJson)
        val txArr = root.optJSONArray("transactions") ?: JSONArray().also { root.put("transactions", it) }
        val amount = sched.optDouble("amount", 0.0)
        // A missing or zero amount in the template fails here, before any id is taken.
        require(amount > 0.0) { "amount must be > 0" }
        val idOut = nextId(txArr)
        // The two legs take consecutive ids and each stores the other's id as its link.
        val idIn = idOut + 1L
        // With no base currency in the file, the source account's currency is used as base.
        val base = root.optString("baseCurrencyCode").ifBlank { from.currencyCode }
        val fromRateToBase = rateToBase(root, from.currencyCode)
        val toRateToBase = rateToBase(root, to.currencyCode)
        // Credited amount converts through the base currency. For example, 100 at a rate to base
        // of 90, credited to an account with rate 1, gives 100 * 90 / 1 = 9000.
        val creditedAmount = amount * fromRateToBase / toRateToBase
        val note = optStringOrEmpty(sched, "note")
        val schedType = sched.optString("type").ifBlank { "TRANSFER" }
        // Расходный тип шаблона записывается как TRANSFER, прочие типы сохраняются.
        val transferLegType = if (schedType.equals("TRANSFER", true) || schedType.equals("EXPENSE", true)) "TRANSFER" else schedType
        val out =
            baseTx(
                idOut,
                amount,
                transferLegType,
                from,
                base,
                note,
                optLongOrNullSafe(sched, "categoryId"),
                optStringOrEmpty(sched, "categoryName"),
                optLongOrNullSafe(sched, "payeeId"),
                optStringOrEmpty(sched, "payeeName"),
                optLongOrNullSafe(sched, "projectId"),
                optStringOrEmpty(sched, "projectName"),
                optLongOrNullSafe(sched, "classificationId"),
                optStringOrEmpty(sched, "classificationName"),
                dateMs,
                idIn,
                "",
                "NONE",
                accountRateToBase = fromRateToBase,
            ).put("transferNote", "По шаблону")
        val inc =
            baseTx(
                idIn,
                creditedAmount,
                "INCOME",
                to,
                base,
                note,
                null,
                "",
                null,
                "",
                null,
                "",
                optLongOrNullSafe(sched, "classificationId"),
                optStringOrEmpty(sched, "classificationName"),
                dateMs,
                idOut,
                "",
                "NONE",
                accountRateToBase = toRateToBase,
            ).put("transferNote", "Со счёта ${from.name}")
        // The outgoing leg is appended before the incoming one, so it comes first in the array.
        txArr.put(out)
        txArr.put(inc)
        return root.toString()
    }

    /** Строит пару ног перевода: расход со счёта [from] и поступление на счёт [to], связанные друг с другом. */
    private fun transferLegs(
        root: JSONObject,
        idOut: Long,
        idIn: Long,
        from: DesktopAccount,
        to: DesktopAccount,
        // Сумма, вышедшая со счёта-источника (в валюте источника).
        amount: Double,
        // Сумма, зачисленная на счёт-приёмник (в валюте приёмника). null или ≤ 0 →
        // сумма пересчитывается по курсам счетов: amount * fromRate / toRate.
        targetAmount: Double?,
        note: String,
        dateMs: Long,
        classificationId: Long?,
        classificationName: String,
        refs: TransferRefs = TransferRefs(),
    ): Pair<JSONObject, JSONObject> {
        val base = root.optString("baseCurrencyCode").ifBlank { from.currencyCode }
        val fromRateToBase = rateToBase(root, from.currencyCode)
        val toRateToBase = rateToBase(root, to.currencyCode)
        // A null or non-positive targetAmount falls back to the rate conversion. A positive one is
        // used as given, even if it disagrees with the rates.
        val creditedAmount = targetAmount?.takeIf { it > 0.0 } ?: (amount * fromRateToBase / toRateToBase)
        val out =
            transferLegsLeg(
                base,
                note,
                refs,
                classificationId,
                classificationName,
                id = idOut,
                linked = idIn,
                sum = amount,
                type = "EXPENSE",
                acc = from,
                rate = fromRateToBase,
                date = dateMs,
            ).put("transferNote", "На счёт ${to.name}")
        val inc =
            transferLegsLeg(base, note, refs, classificationId, classificationName, idIn, idOut, creditedAmount, "INCOME", to, toRateToBase, dateMs + 1).put("transferNote", "Со счёта ${from.name}")
        return out to inc
    }

    fun updateTransaction(
        backupJson: String,
        id: Long,
        write: TxWrite,
    ): String {
        require(write.amount > 0.0) { "amount must be > 0" }
        val root = JSONObject(backupJson)
        val w = resolveRefs(root, write)
        // With no transactions array, the input comes back unchanged instead of raising not-found.
        val txArr = root.optJSONArray("transactions") ?: return backupJson
        for (i in 0 until txArr.length()) {
            val o = txArr.optJSONObject(i) ?: continue
            if (o.optLong("id") != id) continue
            val oldAccountId = o.optLong("accountId")
            // The closed-account check runs before the write, so a rejected change leaves the row
            // untouched.
            requireOpenIfChanged(root, oldAccountId = oldAccountId, newAccountId = w.account.id, name = w.account.name)
            applyWriteToObject(o, w, rateToBase(root, w.account.currencyCode))
            return root.toString()
        }
        // Reached only when no row has the id.
        throw IllegalStateException(LedgerMessages.txNotFound(id))
    }

    fun updateTransaction(
        backupJson: String,
        id: Long,
        amount: Double,
        note: String,
        categoryName: String,
        payeeName: String,
        dateMs: Long,
        accountId: Long,
    ): String {
        val root = JSONObject(backupJson)
        val accounts = root.optJSONArray("accounts") ?: JSONArray()
        val account =
            (0 until accounts.length()).firstNotNullOfOrNull { i ->
                val acc = accounts.optJSONObject(i) ?: return@firstNotNullOfOrNull null
                if (acc.optLong("id") == accountId) {
                    DesktopAccount(
                        accountId,
                        acc.optString("name"),
                        acc.optString("currencyCode").ifBlank { acc.optString("currency").ifBlank { "RUB" } },
                    )
                } else {
                    null
                }
            } ?: throw IllegalArgumentException(LedgerMessages.accountNotFound(accountId))
        return updateTransaction(
            backupJson,
            id,
            TxWrite(
                account = account,
                amount = amount,
                type = "EXPENSE",
                note = note,
                categoryName = categoryName,
                payeeName = payeeName,
                dateMillis = dateMs,
            ),
        )
    }

    /**
     * Ставит отметки сверки, аннулирования и выгрузки операции вместе со связанной ногой и частями её разбивки;
     * напоминание сохраняется только у самой операции. Перед записью проверяет, не уйдут ли счета в минус.
     */
    fun updateTransactionMarks(
        backupJson: String,
        id: Long,
        reconcileStatus: String,
        isVoid: Boolean,
        isExported: Boolean,
        followUpMillis: Long?,
        followUpNote: String?,
    ): String {
        val root = JSONObject(backupJson)
        val txArr = root.optJSONArray("transactions") ?: return backupJson
        val origin =
            (0 until txArr.length()).firstNotNullOfOrNull { i ->
                val o = txArr.optJSONObject(i) ?: return@firstNotNullOfOrNull null
                if (o.optLong("id") == id) o else null
            } ?: throw IllegalStateException(LedgerMessages.txNotFound(id))

        val idsAffected = mutableSetOf<Long>().also { it += id }
        val linkedUid = origin.optLong("linkedTransactionId", 0L)
        if (linkedUid > 0L) idsAffected += linkedUid

        // A blank splitGroupId counts as no group. optString returns "" for a missing key, so
        // matching on "" would sweep in every ungrouped row.
        val sgid = origin.optString("splitGroupId").ifBlank { null }
        if (sgid != null) {
            (0 until txArr.length()).forEach { i ->
                val o = txArr.optJSONObject(i) ?: return@forEach
                if (o.optString("splitGroupId") == sgid) {
                    idsAffected += o.optLong("id")
                }
            }
        }

        // The snapshot is parsed from the unmodified input, so the overdraft check compares the
        // new slices against the current state.
        val snapshot = LedgerSnapshotParser.parse(backupJson)
        // Affected rows get a slice only when they stay counted: not being voided and not pending.
        // Voiding them drops them from the check.
        val newSlices =
            snapshot.transactions
                .filter { it.id in idsAffected }
                .map { t ->
                    DesktopOverdraft.Slice(
                        t.id,
                        t.accountId,
                        t.amount,
                        t.type.uppercase(),
                        t.dateMs,
                    ) to (!isVoid && !t.isPending())
                }.filter { it.second }
                .map { it.first }
        // The check runs before any mark is written, so a throw leaves nothing applied.
        val overdraftError = DesktopOverdraft.detect(snapshot, idsAffected, newSlices)
        if (overdraftError != null) {
            throw IllegalStateException(DesktopOverdraft.message(overdraftError))
        }

        // A blank status is stored as "NONE".
        val status = reconcileStatus.ifBlank { "NONE" }
        val note = followUpNote?.trim().orEmpty()
        (0 until txArr.length()).forEach { i ->
            val o = txArr.optJSONObject(i) ?: return@forEach
            val oid = o.optLong("id")
            if (oid !in idsAffected) return@forEach
            o.put("reconcileStatus", status)
            o.put("isVoid", isVoid)
            o.put("isExported", isExported)
            // The follow-up is kept only on the requested operation. Linked and split rows always
            // have theirs cleared.
            if (oid == id) {
                // A null or non-positive time clears the reminder instead of storing it.
                if (followUpMillis != null && followUpMillis > 0L) {
                    o.put("followUpMillis", followUpMillis)
                } else {
                    o.put("followUpMillis", JSONObject.NULL)
                }
                if (note.isNotEmpty()) {
                    o.put("followUpNote", note)
                } else {
                    o.put("followUpNote", JSONObject.NULL)
                }
            } else {
                o.put("followUpMillis", JSONObject.NULL)
                o.put("followUpNote", JSONObject.NULL)
            }
        }
        return root.toString()
    }

    /** Сбрасывает напоминание (followUpMillis/followUpNote → null) у операции с данным id. */
    fun clearFollowUp(
        backupJson: String,
        id: Long,
    ): String {
        val root = JSONObject(backupJson)
        val txArr = root.optJSONArray("transactions") ?: return backupJson
        for (i in 0 until txArr.length()) {
            val o = txArr.optJSONObject(i) ?: continue
            // Only the first row with this id is changed.
            if (o.optLong("id") == id) {
                o.put("followUpMillis", JSONObject.NULL)
                o.put("followUpNote", JSONObject.NULL)
                return root.toString()
            }
        }
        throw IllegalStateException(LedgerMessages.txNotFound(id))
    }

    /** Разархивирует операцию вместе со связанной ногой и, если задан splitGroupId, со всей группой разбивки. */
    fun unarchiveTransaction(
        backupJson: String,
        tx: DesktopTransaction,
    ): String {
        val root = JSONObject(backupJson)
        val txArr = root.optJSONArray("transactions") ?: return backupJson
        // Only the given operation's own split group is expanded. The linked leg's group is not
        // looked up.
        val uids = mutableSetOf(tx.id)
        tx.linkedTransactionId?.let { uids += it }
        val sgid = tx.splitGroupId
        (0 until txArr.length()).forEach { i ->
            val o = txArr.optJSONObject(i) ?: return@forEach
            // A blank group id is skipped for the same reason: it would match every row without a
            // splitGroupId.
            if (sgid != null && sgid.isNotBlank()) {
                if (o.optString("splitGroupId") == sgid) {
                    uids += o.optLong("id")
                }
            }
        }
        (0 until txArr.length()).forEach { i ->
            val o = txArr.optJSONObject(i) ?: return@forEach
            if (o.optLong("id") in uids) {
                // Every collected row is unarchived, including rows that were not archived.
                o.put("isArchived", false)
            }
        }
        return root.toString()
    }
}

package com.alsafen.desktop.ledger

import com.alsafen.desktop.ui.DesktopStrings
import org.json.JSONArray
import org.json.JSONObject

object LedgerMutator {
    // --- Transactions ---

    fun idsRemovedByDelete(snapshot: LedgerSnapshot, id: Long): Set<Long> {
        // An unknown id yields an empty set.
        val tx = snapshot.transactions.firstOrNull { it.id == id } ?: return emptySet()
        val group = tx.splitGroupId?.takeIf { it.isNotBlank() }
        return if (group != null) {
            snapshot.transactions.filter { it.splitGroupId == group }.map { it.id }.toSet()
        } else {
            val linked = tx.linkedTransactionId
            // A linkedTransactionId of zero or below counts as no link.
            if (linked != null && linked > 0L) setOf(id, linked) else setOf(id)
        }
    }

    /**
     * Unlike the single-id overload, a split member adds only its own id, so deleting selected
     * split rows leaves the rest of their group in place.
     */
    fun idsRemovedByDelete(snapshot: LedgerSnapshot, ids: Set<Long>): Set<Long> = buildSet {
        ids.forEach { id ->
            val tx = snapshot.transactions.firstOrNull { it.id == id } ?: return@forEach
            if (tx.splitGroupId != null && tx.splitGroupId.isNotBlank()) {
                add(id)
            } else {
                addAll(idsRemovedByDelete(snapshot, id))
            }
        }
    }

    fun deleteTransaction(backupJson: String, id: Long): String {
        val root = JSONObject(backupJson)
        val txArr = root.optJSONArray("transactions") ?: return backupJson
        val toRemove = mutableSetOf(id)
        var splitGroupId: String? = null
        for (i in 0 until txArr.length()) {
            val o = txArr.optJSONObject(i) ?: continue
            if (o.optLong("id") == id) {
                val linked = o.optLong("linkedTransactionId", 0L)
                if (linked > 0L) toRemove.add(linked)
                val gid = o.optString("splitGroupId").takeIf { it.isNotBlank() }
                if (gid != null) splitGroupId = gid
                // Only the first row with this id is examined; later duplicates add no links or
                // group.
                break
            }
        }
        if (splitGroupId != null) {
            for (i in 0 until txArr.length()) {
                val o = txArr.optJSONObject(i) ?: continue
                // Rows without splitGroupId read as "", which never equals the non-blank group id.
                if (o.optString("splitGroupId") == splitGroupId) {
                    toRemove.add(o.optLong("id"))
                }
            }
        }
        // Only the first removed pending row that has a sourceTemplateId advances a template; any
        // others leave their templates untouched.
        var pendingTemplateDate: Long? = null
        var pendingTemplateId: Long? = null
        for (i in 0 until txArr.length()) {
            val o = txArr.optJSONObject(i) ?: continue
            if (o.optLong("id") !in toRemove) continue
            if (!o.optBoolean("isPending", false)) continue
            val tid = optLongOrNullSafe(o, "sourceTemplateId") ?: continue
            pendingTemplateDate = o.optLong("date")
            pendingTemplateId = tid
            break
        }
        val kept = JSONArray()
        for (i in 0 until txArr.length()) {
            // Non-object entries are also dropped from the rewritten array.
            val o = txArr.optJSONObject(i) ?: continue
            if (o.optLong("id") in toRemove) continue
            kept.put(o)
        }
        // The array is replaced before advancing so the reparse inside advanceAfterPendingDeleted
        // no longer sees the removed rows.
        root.put("transactions", kept)
        val tid = pendingTemplateId
        val td = pendingTemplateDate
        if (tid != null && td != null) {
            advanceAfterPendingDeleted(root, td, tid)
        }
        return root.toString()
    }

    fun advanceAfterPendingDeleted(root: JSONObject, pendingDate: Long, templateId: Long) {
        // Template ids of zero or below count as no template.
        if (templateId <= 0L) return
        val arr = root.optJSONArray("scheduledTransactions") ?: return
        val parsed = LedgerSnapshotParser.parse(root.toString()).scheduled.firstOrNull { it.id == templateId } ?: return
        // A one-off template has no later occurrence, so it is deactivated rather than moved.
        if (parsed.recurrenceType == "NONE") {
            replaceArrayItem(arr, templateId) { o ->
                o.put("isActive", false)
            }
            return
        }
        val next = DesktopRecurrence.nextAfterPendingDeleted(pendingDate, parsed)
        // Long.MAX_VALUE means no further occurrence; nextDate is still written, and the template
        // is paused when it has no next date or has run past endDate.
        val shouldPause = next == Long.MAX_VALUE || (parsed.endDate != null && next > parsed.endDate)
        replaceArrayItem(arr, templateId) { o ->
            o.put("nextDate", next)
            if (shouldPause) o.put("isActive", false)
        }
    }

    // --- Scheduled confirmation ---

    fun confirmScheduled(
        backupJson: String,
        scheduledId: Long,
        useToday: Boolean = true,
    ): String {
        val root = JSONObject(backupJson)
        val arr = root.optJSONArray("scheduledTransactions") ?: error(LedgerMessages.noScheduled())
        val sched = requireNotNull((0 until arr.length()).firstNotNullOfOrNull { i ->
            val o = arr.optJSONObject(i) ?: return@firstNotNullOfOrNull null
            if (o.optLong("id") == scheduledId) o else null
        }) { LedgerMessages.scheduledNotFound(scheduledId) }

        requireScheduledAccountsOpen(root, sched)

        val isApproximate = sched.optBoolean("isApproximate", false)
        val threshold = if (sched.has("partialThreshold") && !sched.isNull("partialThreshold")) {
            sched.optDouble("partialThreshold")
        } else {
            null
        }
        // An approximate template whose amount exceeds partialThreshold is returned unchanged,
        // with nothing recorded.
        if (isApproximate && threshold != null && sched.optDouble("amount", 0.0) > threshold) {
            return backupJson
        }

        var pendingTxId: Long? = null
        root.optJSONArray("transactions")?.let { txArr ->
            for (i in 0 until txArr.length()) {
                val o = txArr.optJSONObject(i) ?: continue
                if (!o.optBoolean("isPending", false)) continue
                val sourceTemplateId = optLongOrNullSafe(o, "sourceTemplateId")
                if (sourceTemplateId == scheduledId) {
                    pendingTxId = o.optLong("id")
                    break
                }
            }
        }
        val existingPendingId = pendingTxId
        // An existing pending row for this template is confirmed instead of creating a second
        // transaction.
        if (existingPendingId != null) {
            return confirmPendingFull(backupJson, existingPendingId, useToday = useToday)
        }

        val accounts = root.optJSONArray("accounts") ?: JSONArray()
        val accountId = sched.optLong("accountId")
        val account = requireNotNull(accountById(accounts, accountId)) { LedgerMessages.scheduledAccountNotFound() }
        val type = sched.optString("type").ifBlank { "EXPENSE" }
        val txArr = root.optJSONArray("transactions") ?: JSONArray()
        val dateMs = if (useToday) {
            DesktopJournalDate.next(txArr)
        } else {
            val scheduledDate = sched.optLong("nextDate")
            // A nextDate of zero or below, or the Long.MAX_VALUE sentinel, falls back to the
            // current time.
            val pickedDay = if (scheduledDate > 0L && scheduledDate != Long.MAX_VALUE) {
                scheduledDate
            } else {
                System.currentTimeMillis()
            }
            DesktopJournalDate.resolveForPickedDay(txArr, pickedDay)
        }

        val toAccountId = optLongOrNullSafe(sched, "toAccountId")
        val toAccount = toAccountId?.let { accountById(accounts, it) }
        // Ids present before the insert let stampAutoCreated find the new rows by difference.
        val idsBefore = buildSet {
            for (i in 0 until txArr.length()) {
                val o = txArr.optJSONObject(i) ?: continue
                add(o.optLong("id"))
            }
        }

        // A transfer is written only when the target account exists and differs from the source;
        // otherwise any type other than INCOME is written as an expense.
        val before = if (toAccount != null && toAccount.id != account.id) {
            addScheduledTransferFromTemplate(backupJson, account, toAccount, sched, dateMs)
        } else {
            val write = TxWrite(
                account = account,
                amount = sched.optDouble("amount", 0.0),
                type = type,
                note = optStringOrEmpty(sched, "note"),
                categoryId = optLongOrNullSafe(sched, "categoryId"),
                categoryName = optStringOrEmpty(sched, "categoryName"),
                payeeId = optLongOrNullSafe(sched, "payeeId"),
                payeeName = optStringOrEmpty(sched, "payeeName"),
                projectId = optLongOrNullSafe(sched, "projectId"),
                projectName = optStringOrEmpty(sched, "projectName"),
                classificationId = optLongOrNullSafe(sched, "classificationId"),
                classificationName = optStringOrEmpty(sched, "classificationName"),
                dateMillis = dateMs,
            )
            if (type.equals("INCOME", ignoreCase = true)) {
                addIncome(backupJson, write)
            } else {
                addExpense(backupJson, write)
            }
        }
        val j = stampAutoCreated(
            before,
            idsBefore,
            isAutoCreated = sched.optBoolean("isAutoCreated", false),
            incomingTransferLeg = toAccount != null && toAccount.id != account.id,
        )

        // The result is reparsed so onScheduledConfirmed sees the template as stored after the
        // insert.
        val updated = JSONObject(j)
        val arr2 = updated.optJSONArray("scheduledTransactions") ?: return j
        val newNext = LedgerSnapshotParser.parse(updated.toString()).scheduled.firstOrNull { it.id == scheduledId }
        replaceArrayItem(arr2, scheduledId) { o ->
            onScheduledConfirmed(newNext, o)
        }
        return updated.toString()
    }

    private fun stampAutoCreated(
        json: String,
        idsBefore: Set<Long>,
        isAutoCreated: Boolean,
        incomingTransferLeg: Boolean,
    ): String {
        if (!isAutoCreated) return json
        val root = JSONObject(json)
        val txArr = root.optJSONArray("transactions") ?: return json
        val autoPrefix = DesktopStrings.t("[Авто] ", "[Auto] ")
        for (i in 0 until txArr.length()) {
            val o = txArr.optJSONObject(i) ?: continue
            if (o.optLong("id") in idsBefore) continue
            o.put("autoCreated", true)
            // Every new row is marked autoCreated, but only the INCOME leg of a transfer gets the
            // note prefix.
            if (incomingTransferLeg && o.optString("type").equals("INCOME", ignoreCase = true)) {
                o.put("note", autoPrefix + optStringOrEmpty(o, "note"))
            }
        }
        return root.toString()
    }

}

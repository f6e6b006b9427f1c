package com.alsafen.desktop.ledger

import org.json.JSONArray
import org.json.JSONObject

object LedgerMutator {

    /** Append one simple EXPENSE row; returns the new backup JSON. */
    fun addExpense(
        backupJson: String,
        write: TxWrite,
    ): String = addSimpleChecked(backupJson, write.copy(type = "EXPENSE"))

    /** Append one simple INCOME row; returns the new backup JSON. */
    fun addIncome(
        backupJson: String,
        write: TxWrite,
    ): String = addSimpleChecked(backupJson, write.copy(type = "INCOME"))

    /** True when [accountId] is an archived (closed) account in [root]. */
    internal fun isAccountClosed(root: JSONObject, accountId: Long): Boolean {
        // With no accounts array or no matching id, the account counts as open. The first entry
        // with a matching id decides. An entry without an id reads as 0.
        val arr = root.optJSONArray("accounts") ?: return false
        for (i in 0 until arr.length()) {
            val a = arr.optJSONObject(i) ?: continue
            if (a.optLong("id") == accountId) return a.optBoolean("isArchived", false)
        }
        return false
    }

    /** Name of the account with [accountId] in [root], or [fallback] when unknown. */
    private fun accountNameIn(root: JSONObject, accountId: Long, fallback: String): String {
        val arr = root.optJSONArray("accounts") ?: return fallback
        for (i in 0 until arr.length()) {
            val a = arr.optJSONObject(i) ?: continue
            if (a.optLong("id") == accountId) {
                // An account with a blank or missing name falls back to the caller's name.
                return a.optString("name").ifBlank { fallback }
            }
        }
        return fallback
    }

    /**
     * @throws IllegalStateException with [LedgerMessages.accountClosed] when [accountId] is a
     * closed account.
     */
    internal fun requireOpenAccount(root: JSONObject, accountId: Long, name: String = "") {
        if (isAccountClosed(root, accountId)) {
            throw IllegalStateException(
                LedgerMessages
                    .accountClosed(accountNameIn(root, accountId, name)).toString()
            )
        }
    }

    /**
     * Require the target account open, but allow a legacy row to KEEP a now-closed account. Only a
     * genuine ACCOUNT CHANGE away onto a closed account throws; a save that leaves [accountId]
     * unchanged is allowed.
     * @param oldAccountId the leg's current accountId, or null when the row is brand new.
     */
    internal fun requireOpenIfChanged(
        root: JSONObject,
        oldAccountId: Long?,
        newAccountId: Long,
        name: String = "",
    ) {
        // A null old id means a new row and always goes through the open-account check. Keeping
        // the same account returns early, even when that account is closed.
        if (oldAccountId != null && oldAccountId == newAccountId) return
        requireOpenAccount(root, newAccountId, name)
    }

    /** Find a scheduled rule by id in [root]'s scheduledTransactions, or null. */
    private fun scheduledJson(root: JSONObject, scheduledId: Long): JSONObject? {
        val arr = root.optJSONArray("scheduledTransactions") ?: return null
        for (i in 0 until arr.length()) {
            val s = arr.optJSONObject(i) ?: continue
            if (s.optLong("id") == scheduledId) return s
        }
        return null
    }

    /** True when a scheduled rule's [scheduledId] touches an archived account (source or target). */
    internal fun scheduledTouchesClosed(root: JSONObject, scheduledId: Long): Boolean {
        val sched = scheduledJson(root, scheduledId) ?: return false
        if (isAccountClosed(root, sched.optLong("accountId"))) return true
        // toAccountId is optional and is checked only when present.
        optLongOrNullSafe(sched, "toAccountId")?.let { if (isAccountClosed(root, it)) return true }
        return false
    }

    /** Throw if a saved scheduled rule's own account(s) are archived. */
    private fun requireScheduledAccountsOpen(root: JSONObject, sched: JSONObject) {
        requireOpenAccount(root, sched.optLong("accountId"))
        optLongOrNullSafe(sched, "toAccountId")?.let { requireOpenAccount(root, it) }
    }

    /** Shared guard + append for the simple EXPENSE/INCOME desktop writers. */
    private fun addSimpleChecked(
        backupJson: String,
        write: TxWrite,
    ): String {
        val root = JSONObject(backupJson)
        // The check runs before the append, so a closed account leaves root untouched.
        requireOpenAccount(root, write.account.id, write.account.name)
        addSimpleInto(root, write)
        return root.toString()
    }

    // -------------------------------------------------------------------------
    // Positional API. Delegate to TxWrite.
    // -------------------------------------------------------------------------

    fun addExpense(
        backupJson: String,
        account: DesktopAccount,
        amount: Double,
        note: String,
        categoryName: String,
        payeeName: String,
        dateMs: Long = System.currentTimeMillis(),
    ): String = addSimple(
        backupJson,
        TxWrite(account, amount, "EXPENSE", note, categoryName = categoryName, payeeName = payeeName, dateMs = dateMs),
    )

    fun addIncome(
        backupJson: String,
        account: DesktopAccount,
        amount: Double,
        note: String,
        categoryName: String,
        payeeName: String,
        dateMs: Long = System.currentTimeMillis(),
    ): String = addSimple(
        backupJson,
        TxWrite(account, amount, "INCOME", note, categoryName = categoryName, payeeName = payeeName, dateMs = dateMs),
    )

    // -------------------------------------------------------------------------
    // Desktop transfer writer.
    // -------------------------------------------------------------------------

    /**
     * Record a transfer as a pair of legs: one out of [from] and one into [to], both built by
     * [transferLegs]. Both accounts must be open.
     */
    fun addTransfer(
        backupJson: String,
        from: DesktopAccount,
        to: DesktopAccount,
        amount: Double,
        note: String,
        dateMs: Long = System.currentTimeMillis(),
        targetAmount: Double? = null,
        classificationId: Long? = null,
        classificationName: String = "",
        refs: TransferRefs = TransferRefs(),
    ): String {
        val root = JSONObject(backupJson)
        // Both accounts are checked before anything is appended, so a closed account throws with
        // root unchanged.
        requireOpenAccount(root, from.id, from.name)
        requireOpenAccount(root, to.id, to.name)
        addTransferInto(root, from, to, amount, note, dateMs, targetAmount, classificationId, classificationName, resolveTransferRefs(root, refs))
        return root.toString()
    }

    /**
     * Edit an existing linked transfer in place: the OUT leg and its existing IN leg are updated
     * by id instead of delete + re-add, which keeps `linkedTransactionId` and the original tx ids.
     *
     * [legId] may be the OUT or IN leg; we always resolve and update the pair. Returns the updated
     * backup JSON.
     *
     * @throws IllegalStateException when there are no transactions, the leg is missing, or the
     * requested leg is not part of a linked transfer.
     */
    fun updateTransfer(
        backupJson: String,
        legId: Long,
        from: DesktopAccount,
        to: DesktopAccount,
        amount: Double,
        note: String,
        dateMs: Long,
        targetAmount: Double? = null,
        classificationId: Long? = null,
        classificationName: String = "",
        refs: TransferRefs = TransferRefs(),
    ): String {
        // A NaN amount also fails here, because NaN > 0 is false.
        require(amount > 0) { "amount must be > 0" }
        require(from.id != to.id) { LedgerMessages.transferAccountsDiffer() }
        val root = JSONObject(backupJson) // mutate over the SAME root
        val r = resolveTransferRefs(root, refs)
        val txArr = root.optJSONArray("transactions") ?: error(LedgerMessages.noTransactions())
        val leg = txObjectById(txArr, legId) ?: error(LedgerMessages.txNotFound(legId))
        // A missing or non-positive linkedTransactionId means the row is not a linked transfer, so
        // the edit is refused.
        val linkedId = leg.optLong("linkedTransactionId", 0L).takeIf { it > 0L }
            ?: error(LedgerMessages.transferOtherLegNotFound())
        // The OUT and IN roles follow the stored leg's type. For example, editing INCOME leg 12
        // linked to 11 gives idA = 11 and idB = 12. Any non-INCOME type is treated as the OUT leg.
        val legIsIncome = leg.optString("type").equals("INCOME", ignoreCase = true)
        val idA = if (legIsIncome) linkedId else legId // OUT (expense)
        val idB = if (legIsIncome) legId else linkedId // IN (income)
        // Closed-account guard, but let a LEGACY leg keep its original (now-closed) account: only
        // throw if this edit CHANGES an account onto a closed one (see requireOpenIfChanged).
        val oldFromId = txObjectById(txArr, idA)?.optLong("accountId")
        // If a leg row is missing, its old id is null, so the target account is checked as it
        // would be for a new row.
        val oldToId = txObjectById(txArr, idB)?.optLong("accountId")
        requireOpenIfChanged(root, oldFromId, from.id, from.name)
        requireOpenIfChanged(root, oldToId, to.id, to.name)
        // The legs are rebuilt with the existing ids, so linkedTransactionId and the tx ids stay
        // as they were.
        val (newExpense, newIncome) = transferLegs(root, idA, idB, from, to, amount, targetAmount, note, dateMs, classificationId, classificationName, r)
        // Each leg is replaced at its own index, so row order is kept and rows other than idA and
        // idB are left as they are. If either id is missing from the array, that leg is never
        // written.
        for (i in 0 until txArr.length()) {
            val t = txArr.optJSONObject(i) ?: continue
            val id = t.optLong("id")
            val replacement = when (id) {
                idA -> newExpense
                idB -> newIncome
                else -> continue
            }
            // Carry over the per-row state that the rebuilt legs don't set.
            for (field in arrayOf("reconcileStatus", "attachmentPath", "bankImportFingerprint", "isExported", "isVoid")) {
                if (t.has(field) && !t.isNull(field)) replacement.put(field, t.get(field))
            }
            txArr.put(i, replacement)
        }
        return root.toString()
    }

    /**
     * Mutate [root] by appending the transfer pair. The pair is built by [transferLegs], the same
     * builder the edit path uses.
     */
    internal fun addTransferInto(
        root: JSONObject,
        from: DesktopAccount,
        to: DesktopAccount,
        amount: Double,
        note: String,
        dateMs: Long,
        targetAmount: Double? = null,
        classificationId: Long? = null,
        classificationName: String = "",
        refs: TransferRefs = TransferRefs(),
    ): Pair<JSONObject, JSONObject> {
        require(amount > 0) { "amount must be > 0" }
        require(from.id != to.id) { LedgerMessages.transferAccountsDiffer() }
        // A backup without a transactions array gets an empty one, so the first transfer can still
        // be written.
        val txArr = root.optJSONArray("transactions") ?: JSONArray().also { root.put("transactions", it) }
        // The IN leg always takes the id right after the OUT leg; for example, OUT 40 gives IN 41.
        val idOut = nextId(txArr)
        val idIn = idOut + 1

        val r = resolveTransferRefs(root, refs)
        val cName = classificationName.trim()
        // An explicit id wins over the name. Otherwise a trimmed, non-blank name is found or
        // created. A blank name with no id leaves the transfer unclassified.
        val cId = classificationId
            ?: cName.takeIf { it.isNotEmpty() }
                ?.let { findOrCreatePath(root, "classifications", "parentId", it) }
        // When only an id is given, the stored name is looked up and falls back to empty if the id
        // is unknown.
        val cName2 = if (cId != null && cName.isEmpty()) nameById(root, "classifications", cId).orEmpty() else cName
        val (out, inc) = transferLegs(root, idOut, idIn, from, to, amount, targetAmount, note, dateMs, cId, cName2, r)
        // The OUT leg is appended before the IN leg.
        txArr.put(out)
        txArr.put(inc)
        return out to inc
    }

}

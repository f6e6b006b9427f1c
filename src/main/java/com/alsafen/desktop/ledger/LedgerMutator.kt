/*
 * Edits a ledger backup held as JSON text. Most entry points parse the string into a fresh
 * org.json tree, run account and overdraft checks where needed, change the tree and return it
 * serialised again, so callers keep working on strings. Rows in the root's "transactions" array
 * refer to each other through linkedTransactionId (the two legs of a transfer) and splitGroupId
 * (the parts of one split), so most edits first collect the whole set of affected ids and then
 * change every row in that set. New rows are built by baseTx with a fixed key set, take ids from
 * nextId (highest id plus one) and get base-currency amounts from rateToBase. Scheduled rules
 * create pending rows, are confirmed fully or partly, and then have their nextDate moved on
 * through DesktopRecurrence. Quick templates, accounts and savings interest use the same parse,
 * change, serialise cycle.
 */
package com.alsafen.desktop.ledger

import com.alsafen.desktop.ui.DesktopStrings
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.util.Calendar
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Хелперы изменения JSON-данных леджера: транзакции, счета, шаблоны и расписания.
 * Each function parses the backup JSON and returns new JSON text. The passed string is never
 * modified in place.
 */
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
        // A missing accounts array, or an id that matches no account, counts as open, so
        // requireOpenAccount lets unknown ids through. Only an isArchived of true on the first
        // matching account reports closed.
        val arr = root.optJSONArray("accounts") ?: return false
        for (i in 0 until arr.length()) {
            val a = arr.optJSONObject(i) ?: continue
            if (a.optLong("id") == accountId) return a.optBoolean("isArchived", false)
        }
        return false
    }

    /** Name of the account with [accountId] in [root], or [fallback] when unknown. */
    private fun accountNameIn(root: JSONObject, accountId: Long, fallback: String): String {
        // Used only to build the closed-account message. The stored name wins over the caller's
        // name. A blank stored name or an unknown id returns [fallback], which is empty when a
        // caller passes only an id.
        val arr = root.optJSONArray("accounts") ?: return fallback
        for (i in 0 until arr.length()) {
            val a = arr.optJSONObject(i) ?: continue
            if (a.optLong("id") == accountId) {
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
        // Writers call this before they change the tree, so a throw leaves the caller's JSON as it
        // was. The exception text is LedgerMessages.accountClosed rendered with toString().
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
        // Example: a row on closed account 5 that is saved again with account 5 returns here
        // without a check. The same row moved to closed account 6, or a brand-new row (old id
        // null) on account 5, falls through and throws.
        if (oldAccountId != null && oldAccountId == newAccountId) return
        requireOpenAccount(root, newAccountId, name)
    }

    /** Find a scheduled rule by id in [root]'s scheduledTransactions, or null. */
    private fun scheduledJson(root: JSONObject, scheduledId: Long): JSONObject? {
        // Linear scan of scheduledTransactions. The first object with a matching id is returned as
        // the live node, so a caller that edits it edits the tree.
        val arr = root.optJSONArray("scheduledTransactions") ?: return null
        for (i in 0 until arr.length()) {
            val s = arr.optJSONObject(i) ?: continue
            if (s.optLong("id") == scheduledId) return s
        }
        return null
    }

    /** True when a scheduled rule's [scheduledId] touches an archived account (source or target). */
    internal fun scheduledTouchesClosed(root: JSONObject, scheduledId: Long): Boolean {
        // syncScheduledTransactions uses this to skip a rule quietly, where
        // requireScheduledAccountsOpen would throw. An unknown rule id reports false, and the
        // target account is checked only when the rule has a toAccountId.
        val sched = scheduledJson(root, scheduledId) ?: return false
        if (isAccountClosed(root, sched.optLong("accountId"))) return true
        optLongOrNullSafe(sched, "toAccountId")?.let { if (isAccountClosed(root, it)) return true }
        return false
    }

    /** Throw if a saved scheduled rule's own account(s) are archived. */
    private fun requireScheduledAccountsOpen(root: JSONObject, sched: JSONObject) {
        // Checks the same two accounts as scheduledTouchesClosed but throws on the first closed
        // one, source first. No fallback name is passed, so the message carries only the stored
        // account name.
        requireOpenAccount(root, sched.optLong("accountId"))
        optLongOrNullSafe(sched, "toAccountId")?.let { requireOpenAccount(root, it) }
    }

    /** Shared guard + append for the simple EXPENSE/INCOME desktop writers. */
    private fun addSimpleChecked(
        backupJson: String,
        write: TxWrite,
    ): String {
        // Parses, checks the write's account, appends through addSimpleInto and serialises. The
        // amount and reference checks run inside addSimpleInto, after the closed-account check, so
        // a closed account is reported even when the amount is also invalid.
        val root = JSONObject(backupJson)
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

    /**
     * The positional overloads build a TxWrite with a fixed type and go through addSimple, which
     * does the same open-account check and append as addSimpleChecked. Only names are passed, so
     * resolveRefs turns each non-blank name into an existing or newly created entry.
     */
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
        // Both accounts are checked before anything changes. Payee and project are resolved on the
        // same root, so newly created entries reach the returned JSON together with the legs.
        // addTransferInto resolves the refs again, finds the ids already set and creates nothing
        // more.
        val root = JSONObject(backupJson)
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
        // These checks run before parsing, so a bad amount or identical accounts fail without
        // reading the JSON.
        require(amount > 0) { "amount must be > 0" }
        require(from.id != to.id) { LedgerMessages.transferAccountsDiffer() }
        val root = JSONObject(backupJson) // mutate over the SAME root
        // Payee and project names are resolved, and created if new, on this root before the leg
        // lookup. If a later check throws, the whole root is discarded, so those creations never
        // reach the caller.
        val r = resolveTransferRefs(root, refs)
        val txArr = root.optJSONArray("transactions") ?: error(LedgerMessages.noTransactions())
        val leg = txObjectById(txArr, legId) ?: error(LedgerMessages.txNotFound(legId))
        // A leg without a positive linkedTransactionId is not part of a linked pair and cannot be
        // edited here. A zero, missing or negative link all fail in the same way.
        val linkedId = leg.optLong("linkedTransactionId", 0L).takeIf { it > 0L }
            ?: error(LedgerMessages.transferOtherLegNotFound())
        // The given leg's type decides the orientation: an INCOME leg is the IN side and any other
        // type is the OUT side. Example: legId 41 of type INCOME linked to 40 gives idA 40 (OUT)
        // and idB 41 (IN).
        val legIsIncome = leg.optString("type").equals("INCOME", ignoreCase = true)
        val idA = if (legIsIncome) linkedId else legId // OUT (expense)
        val idB = if (legIsIncome) legId else linkedId // IN (income)
        // Closed-account guard, but let a LEGACY leg keep its original (now-closed) account: only
        // throw if this edit CHANGES an account onto a closed one (see requireOpenIfChanged).
        val oldFromId = txObjectById(txArr, idA)?.optLong("accountId")
        // If a leg id no longer resolves, its old account is null. requireOpenIfChanged then
        // treats the target as new and requires it to be open.
        val oldToId = txObjectById(txArr, idB)?.optLong("accountId")
        requireOpenIfChanged(root, oldFromId, from.id, from.name)
        requireOpenIfChanged(root, oldToId, to.id, to.name)
        // Both legs are rebuilt from scratch with their original ids, so any field that
        // transferLegs does not set takes the baseTx default. Classification is stored exactly as
        // passed and is not resolved by name on this path.
        val (newExpense, newIncome) = transferLegs(root, idA, idB, from, to, amount, targetAmount, note, dateMs, classificationId, classificationName, r)
        // One pass over the array replaces each of the two ids at its current index, so journal
        // position and ids of the pair stay the same.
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
                // Only present, non-null values are copied over. An old row without an
                // attachmentPath therefore keeps the null written by baseTx.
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
        // The caller must already have checked that both accounts are open. This function checks
        // only the amount and that the accounts differ, then writes into the given root. It
        // returns the two new objects, which are the same nodes now stored in the array.
        require(amount > 0) { "amount must be > 0" }
        require(from.id != to.id) { LedgerMessages.transferAccountsDiffer() }
        val txArr = root.optJSONArray("transactions") ?: JSONArray().also { root.put("transactions", it) }
        // idOut is the highest existing id plus one and idIn is the next, so both are free.
        // Example: ids 3 and 7 give 8 for the OUT leg and 9 for the IN leg.
        val idOut = nextId(txArr)
        val idIn = idOut + 1

        val r = resolveTransferRefs(root, refs)
        val cName = classificationName.trim()
        val cId = classificationId
            ?: cName.takeIf { it.isNotEmpty() }
                ?.let { findOrCreatePath(root, "classifications", "parentId", it) }
        // An id given without a name gets the stored classification name, and an unknown id leaves
        // the name empty. A name given without an id is resolved, or created, as a path under
        // classifications.
        val cName2 = if (cId != null && cName.isEmpty()) nameById(root, "classifications", cId).orEmpty() else cName
        val (out, inc) = transferLegs(root, idOut, idIn, from, to, amount, targetAmount, note, dateMs, cId, cName2, r)
        txArr.put(out)
        txArr.put(inc)
        return out to inc
    }

    /** Добавляет пару ног перевода по шаблону [sched]: исходящую со счёта [from] и входящую на счёт [to]. */
    private fun addScheduledTransferFromTemplate(
        backupJson: String,
        from: DesktopAccount,
        to: DesktopAccount,
        sched: JSONObject,
        dateMs: Long,
    ): String {
        // Called only from confirmScheduled, for a rule whose target account exists and differs
        // from its source; both accounts were checked there. Unlike transferLegs, the OUT leg
        // carries the rule's category, payee and project, and the credited amount always comes
        // from rates, never from a stored target amount.
        val root = JSONObject(backupJson)
        val txArr = root.optJSONArray("transactions") ?: JSONArray().also { root.put("transactions", it) }
        val amount = sched.optDouble("amount", 0.0)
        // A missing or zero amount in the rule fails here, before any row is added.
        require(amount > 0.0) { "amount must be > 0" }
        val idOut = nextId(txArr)
        val idIn = idOut + 1L
        val base = root.optString("baseCurrencyCode").ifBlank { from.currencyCode }
        val fromRateToBase = rateToBase(root, from.currencyCode)
        val toRateToBase = rateToBase(root, to.currencyCode)
        // Both rates point to the base currency, so the amount passes through base. Example: 100
        // from a currency at rate 2 into one at rate 4 credits 100 * 2 / 4 = 50.
        val creditedAmount = amount * fromRateToBase / toRateToBase
        val note = optStringOrEmpty(sched, "note")
        val schedType = sched.optString("type").ifBlank { "TRANSFER" }
        // Расходный тип шаблона записывается как TRANSFER, прочие типы сохраняются.
        val transferLegType = if (schedType.equals("TRANSFER", true) || schedType.equals("EXPENSE", true)) "TRANSFER" else schedType
        // The OUT leg is linked to idIn and the IN leg to idOut from the start, so the pair is
        // complete in one write. Both legs share dateMs, while transferLegs puts its IN leg one
        // millisecond later. A rule of type EXPENSE or blank gives an OUT leg typed TRANSFER; a
        // rule of type INCOME keeps INCOME.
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
                rateToBase = fromRateToBase,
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
                rateToBase = toRateToBase,
            ).put("transferNote", "Со счёта ${from.name}")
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
        // Base currency falls back to the source account's currency when the backup has none. Each
        // leg stores its own account's rate, so amountInBaseCurrency is computed per leg.
        val base = root.optString("baseCurrencyCode").ifBlank { from.currencyCode }
        val fromRateToBase = rateToBase(root, from.currencyCode)
        val toRateToBase = rateToBase(root, to.currencyCode)
        // A positive targetAmount wins; otherwise the credit is converted through base. Example:
        // 100 out at rate 90 into an account at rate 100 credits 90. With targetAmount 95, the IN
        // leg gets 95 and the OUT leg still gets 100.
        val creditedAmount = targetAmount?.takeIf { it > 0.0 } ?: (amount * fromRateToBase / toRateToBase)
        val out =
            transferLeg(
                base,
                note,
                refs,
                classificationId,
                classificationName,
                id = idOut,
                counterpartId = idIn,
                amount = amount,
                type = "EXPENSE",
                account = from,
                now = fromRateToBase,
                time = dateMs,
            ).put("transferNote", "На счёт ${to.name}")
        // The IN leg is dated one millisecond after the OUT leg, so a sort by date keeps the
        // withdrawal ahead of the deposit. Its transfer note names the source account, while the
        // OUT leg's note names the target.
        val inc =
            transferLeg(base, note, refs, classificationId, classificationName, idIn, idOut, creditedAmount, "INCOME", to, toRateToBase, dateMs + 1).put("transferNote", "Со счёта ${from.name}")
        return out to inc
    }

    /**
     * Edits one row in place by id. The amount must be positive, and names are turned into ids
     * first, which may add categories, payees, projects or classifications. A missing transactions
     * array returns the input unchanged, and an unknown id throws. Moving onto a closed account
     * throws, but keeping an already closed account is allowed.
     */
    fun updateTransaction(
        backupJson: String,
        id: Long,
        write: TxWrite,
    ): String {
        require(write.amount > 0.0) { "amount must be > 0" }
        val root = JSONObject(backupJson)
        val w = resolveRefs(root, write)
        val txArr = root.optJSONArray("transactions") ?: return backupJson
        for (i in 0 until txArr.length()) {
            val o = txArr.optJSONObject(i) ?: continue
            if (o.optLong("id") != id) continue
            val oldAccountId = o.optLong("accountId")
            requireOpenIfChanged(root, oldAccountId = oldAccountId, newAccountId = w.account.id, name = w.account.name)
            // The rate is looked up for the new account's currency. Switching to an account in
            // another currency therefore recomputes amountInBaseCurrency from the entered amount;
            // the amount itself is not converted.
            applyWriteToObject(o, w, rateToBase(root, w.account.currencyCode))
            return root.toString()
        }
        throw IllegalStateException(LedgerMessages.txNotFound(id))
    }

    /**
     * Positional form. It builds the DesktopAccount from the stored account, with currency falling
     * back from currencyCode to currency to RUB. It keeps the row's type only when that type is
     * INCOME; any other type, or an unknown row, is sent as EXPENSE, so a stored TRANSFER row is
     * rewritten to EXPENSE. The JSON is parsed here only for these lookups, and the original
     * string is passed on to be parsed again.
     */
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
                type = if (root.optJSONArray("transactions")?.let { txObjectById(it, id) }?.optString("type").equals("INCOME", true)) "INCOME" else "EXPENSE",
                note = note,
                categoryName = categoryName,
                payeeName = payeeName,
                dateMs = dateMs,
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

        // The affected set is the row itself, its linked leg when linkedTransactionId is positive,
        // and every row that shares its non-blank splitGroupId. All of these get the same
        // reconcile, void and export marks.
        val idsAffected = mutableSetOf<Long>().also { it += id }
        val linkedUid = origin.optLong("linkedTransactionId", 0L)
        if (linkedUid > 0L) idsAffected += linkedUid

        val sgid = origin.optString("splitGroupId").ifBlank { null }
        if (sgid != null) {
            (0 until txArr.length()).forEach { i ->
                val o = txArr.optJSONObject(i) ?: return@forEach
                if (o.optString("splitGroupId") == sgid) {
                    idsAffected += o.optLong("id")
                }
            }
        }

        // The untouched input is parsed into a typed snapshot, so the overdraft check sees the
        // state before any mark is written.
        val snapshot = LedgerSnapshotParser.parse(backupJson)
        // Each affected row becomes a Slice paired with whether it still counts: not voided by
        // this call and not pending. Only rows that count are kept. Example: voiding a transfer
        // leaves newSlices empty, so detect judges balances with both legs removed.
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
                    ) to (!isVoid && !t.isPending)
                }.filter { it.second }
                .map { it.first }
        // A non-null result aborts with its message before any row changes, so marks are written
        // only when the check passes.
        val overdraftError = DesktopOverdraft.detect(snapshot, idsAffected, newSlices)
        if (overdraftError != null) {
            throw IllegalStateException(DesktopOverdraft.message(overdraftError))
        }

        // A blank status is stored as NONE. The follow-up note is trimmed, and a blank note is
        // stored as JSON null.
        val status = reconcileStatus.ifBlank { "NONE" }
        val note = followUpNote?.trim().orEmpty()
        (0 until txArr.length()).forEach { i ->
            val o = txArr.optJSONObject(i) ?: return@forEach
            val oid = o.optLong("id")
            if (oid !in idsAffected) return@forEach
            o.put("reconcileStatus", status)
            o.put("isVoid", isVoid)
            o.put("isExported", isExported)
            // Only the row with the requested id keeps a reminder, and only when the time is
            // positive. Linked and split rows always get both reminder fields set to null, even if
            // they had reminders of their own.
            if (oid == id) {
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
        // A missing transactions array returns the input unchanged, while an id that matches no
        // row throws.
        val root = JSONObject(backupJson)
        val txArr = root.optJSONArray("transactions") ?: return backupJson
        for (i in 0 until txArr.length()) {
            val o = txArr.optJSONObject(i) ?: continue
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
        // The link and the group come from the typed [tx], not from the stored row. Ids with no
        // matching row are ignored, and nothing throws.
        val root = JSONObject(backupJson)
        val txArr = root.optJSONArray("transactions") ?: return backupJson
        val uids = mutableSetOf(tx.id)
        tx.linkedTransactionId?.let { uids += it }
        val sgid = tx.splitGroupId
        (0 until txArr.length()).forEach { i ->
            val o = txArr.optJSONObject(i) ?: return@forEach
            // The first pass only collects ids. The second pass then clears isArchived on every
            // collected row, wherever it sits in the array.
            if (sgid != null && sgid.isNotBlank()) {
                if (o.optString("splitGroupId") == sgid) {
                    uids += o.optLong("id")
                }
            }
        }
        (0 until txArr.length()).forEach { i ->
            val o = txArr.optJSONObject(i) ?: return@forEach
            if (o.optLong("id") in uids) {
                o.put("isArchived", false)
            }
        }
        return root.toString()
    }

  /**
   * A blank or null path is stored as JSON null; any other value is stored as given, untrimmed. An
   * unknown id throws, while a backup with no transactions array comes back unchanged.
   */
  fun setAttachmentPath(backupJson: String, transactionId: Long, attachmentPath: String?): String {
    val root = JSONObject(backupJson)
    val txArr = root.optJSONArray("transactions") ?: return backupJson
    for (i in 0 until txArr.length()) {
      val o = txArr.optJSONObject(i) ?: continue
      if (o.optLong("id") != transactionId) continue
      if (attachmentPath.isNullOrBlank()) {
        o.put("attachmentPath", JSONObject.NULL)
      } else {
        o.put("attachmentPath", attachmentPath)
      }
      return root.toString()
    }
    error(LedgerMessages.txNotFound(transactionId))
  }

  /**
   * Duplicate a transaction by creating copies with new IDs.
   * If the transaction is a transfer, duplicates both sides with linked IDs.
   * If a split group and wholeSplitGroup=true, duplicates all rows in the group.
   * New rows are appended in the journal after existing rows for the day [dayMillis].
   */
  fun duplicateTransaction(
      backupJson: String,
      id: Long,
      dayMillis: Long,
      wholeSplitGroup: Boolean = false,
  ): String {
    // The checks run first. The source row's account and, for a transfer, the other leg's account
    // must be open, and DesktopOverdraft.forDuplicate must accept the copy on [dayMillis]. Only
    // then is the new date computed and rows appended.
    val root = JSONObject(backupJson)
    val txArr = root.optJSONArray("transactions")
        ?: error(LedgerMessages.noTransactions())
    val src = txObjectById(txArr, id)
        ?: error(LedgerMessages.txNotFound(id))
    requireOpenAccount(root, src.optLong("accountId"))
    val linkedBefore = src.optLong("linkedTransactionId", 0L)
    if (linkedBefore > 0L) {
      txObjectById(txArr, linkedBefore)?.let { requireOpenAccount(root, it.optLong("accountId")) }
    }
    val snap = LedgerSnapshotParser.parse(backupJson)
    val srcTx = snap.transactions.firstOrNull { it.id == id }
        ?: error(LedgerMessages.txNotFound(id))
    DesktopOverdraft.forDuplicate(snap, srcTx, dayMillis, wholeSplitGroup)?.let { error(DesktopOverdraft.message(it)) }

    // One timestamp is computed for all new rows, after the latest row already on that day. Both
    // transfer clones and every split clone share it.
    val newDate = appendAfterLatestOnDay(txArr, dayMillis)

    val linkedId = src.optLong("linkedTransactionId", 0L)
    // Transfers are handled before split groups, so a linked row is always duplicated as a pair
    // and wholeSplitGroup has no effect on it.
    if (linkedId > 0L) {
      val linked = txObjectById(txArr, linkedId)
          ?: error(LedgerMessages.linkedTxNotFound())
      // OUT is the withdrawal row, IN is the deposit row.
      val outLeg = if (src.optString("type").equals("INCOME", true)) linked else src
      val inLeg = if (src.optString("type").equals("INCOME", true)) src else linked

      // The clones get two fresh consecutive ids and are linked crosswise after cloneForNewRow has
      // cleared the old link. Example: with max id 20, OUT becomes 21 linked to 22, and IN becomes
      // 22 linked to 21.
      val idOut = nextId(txArr)
      val idIn = idOut + 1L
      val outClone = cloneForNewRow(outLeg, idOut, newDate)
      val inClone = cloneForNewRow(inLeg, idIn, newDate)
      outClone.put("linkedTransactionId", idIn)
      inClone.put("linkedTransactionId", idOut)
      txArr.put(outClone)
      txArr.put(inClone)
      return root.toString()
    }

    val splitGroup = src.optString("splitGroupId").takeIf { it.isNotBlank() }
    if (splitGroup != null && wholeSplitGroup) {
      // Duplicate all rows in the split group
      val newGroup = UUID.randomUUID().toString()
      val parts = ArrayList<JSONObject>()
      for (i in 0 until txArr.length()) {
        val o = txArr.optJSONObject(i) ?: continue
        if (o.optString("splitGroupId") == splitGroup) parts.add(o)
      }
      // Ids are given out in array order from max+1, one per part. splitGroupNote is kept because
      // clearSplitGroup is false.
      var next = nextId(txArr)
      for (part in parts) {
        val c = cloneForNewRow(part, next++, newDate, false)
        c.put("splitGroupId", newGroup)
        txArr.put(c)
      }
      return root.toString()
    }

    // A single-row copy of a split part loses its group id and group note and becomes a standalone
    // row.
    txArr.put(cloneForNewRow(src, nextId(txArr), newDate, clearSplitGroup = true))
    return root.toString()
  }

  /**
   * Copy a transaction (or a whole split chunk when [wholeSplitGroup]) to [targetAccountId],
   * placed in the journal after existing rows on the **same day** as [newDate].
   * Transfers must duplicate instead.
   *
   * The copied rows are told to drop debt when the source account has
   * "exclude from total balance" enabled.
   */
  fun copyTransaction(
      backupJson: String,
      originalId: Long,
      targetAccountId: Long,
      newDate: Long,
      wholeSplitGroup: Boolean = false,
  ): String {
    val root = JSONObject(backupJson)
    val txArr = root.optJSONArray("transactions")
        ?: error(LedgerMessages.noTransactions())
    val src = txObjectById(txArr, originalId)
        ?: error(LedgerMessages.txNotFound(originalId))
    // A non-blank transferNote marks a transfer leg, including template-created legs not yet
    // linked. Such rows are refused with a message that points to duplicate, before any other
    // check.
    val transferNote = src.optString("transferNote", "")
    if (transferNote.isNotBlank()) {
      throw IllegalArgumentException(LedgerMessages.copyTransferViaDuplicate())
    }
    // Only the target account must be open. The copy's date and balances are checked by
    // DesktopOverdraft.forCopy against the unmodified snapshot.
    requireOpenAccount(root, targetAccountId)
    val snap = LedgerSnapshotParser.parse(backupJson)
    val srcTx = snap.transactions.firstOrNull { it.id == originalId }
        ?: error(LedgerMessages.txNotFound(originalId))
    DesktopOverdraft.forCopy(snap, srcTx, targetAccountId, newDate, wholeSplitGroup)?.let {
      error(DesktopOverdraft.message(it))
    }

    val date = appendAfterLatestOnDay(txArr, newDate)
    // dropDebt depends only on the source account's excludeFromTotalBalance flag.
    // retargetTransaction then clears the label only on rows actually labelled DEBT.
    val dropDebt = accountExcludedFromTotal(root, src.optLong("accountId"))
    val splitGroup = src.optString("splitGroupId").takeIf { it.isNotBlank() }
    if (splitGroup != null && wholeSplitGroup) {
      val newGroup = UUID.randomUUID().toString()
      val parts = ArrayList<JSONObject>()
      for (i in 0 until txArr.length()) {
        val o = txArr.optJSONObject(i) ?: continue
        if (o.optString("splitGroupId") == splitGroup) parts.add(o)
      }
      var next = nextId(txArr)
      for (part in parts) {
        val c = cloneForNewRow(part, next++, date, false)
        c.put("splitGroupId", newGroup)
        // Retargeting reads the source currency from the clone's old accountId before overwriting
        // it, then converts the amount to the target account's currency. All parts share one date
        // and the new group id.
        retargetTransaction(c, root, targetAccountId, dropDebt)
        txArr.put(c)
      }
      return root.toString()
    }

    // A single split part copied alone becomes standalone, as in duplicateTransaction.
    val c = cloneForNewRow(src, nextId(txArr), date, clearSplitGroup = true)
    retargetTransaction(c, root, targetAccountId, dropDebt)
    txArr.put(c)
    return root.toString()
  }

  /**
   * True when the account of [tx] is excluded from the total balance and the row,
   * or any row of its split group, carries the `DEBT` capital label.
   */
  fun copyDropsDebt(snapshot: LedgerSnapshot, tx: DesktopTransaction): Boolean {
    // Reads the typed snapshot, not the JSON. Example: on an excluded account, a split whose
    // second part is DEBT returns true even when [tx] itself is OWN. An account missing from the
    // snapshot returns false.
    val accountExcluded = snapshot.accounts
        .firstOrNull { it.id == tx.accountId }
        ?.excludeFromTotalBalance == true
    if (!accountExcluded) return false
    val group = tx.splitGroupId
    if (group.isNullOrBlank()) {
      return tx.capitalLabel.equals("DEBT", ignoreCase = true)
    }
    return snapshot.transactions.any { row ->
      row.splitGroupId == group && row.capitalLabel.equals("DEBT", ignoreCase = true)
    }
  }

  /**
   * A missing accounts array or an unknown id counts as not excluded, so dropDebt stays false.
   */
  private fun accountExcludedFromTotal(root: JSONObject, accountId: Long): Boolean {
    val arr = root.optJSONArray("accounts") ?: return false
    for (i in 0 until arr.length()) {
      val o = arr.optJSONObject(i) ?: continue
      if (o.optLong("id") == accountId) return o.optBoolean("excludeFromTotalBalance", false)
    }
    return false
  }

  /**
   * All date placement in this object goes through DesktopJournalDate. moveTransaction and the
   * pending confirmations pass the ids being re-dated as excludeIds.
   */
  private fun appendAfterLatestOnDay(
      txArr: JSONArray,
      dayMillis: Long,
      excludeIds: Set<Long> = emptySet(),
  ): Long =
      DesktopJournalDate.appendAfterLatestOnDay(txArr, dayMillis, excludeIds)

  /**
   * Move a transaction to a new account on a new day.
   */
  fun moveTransaction(
      backupJson: String,
      transactionId: Long,
      targetAccountId: Long,
      newDate: Long,
      wholeSplitGroup: Boolean = false,
  ): String {
    val root = JSONObject(backupJson)
    val txArr = root.optJSONArray("transactions")
        ?: error(LedgerMessages.noTransactions())
    val src = txObjectById(txArr, transactionId)
        ?: error(LedgerMessages.txNotFound(transactionId))
    // Transfer legs, recognised by a non-blank transferNote, cannot be moved at all.
    val transferNote = src.optString("transferNote", "")
    if (transferNote.isNotBlank()) {
      throw IllegalArgumentException(LedgerMessages.transferNotMoved())
    }
    // Moving within the same account is allowed even when that account is closed; any other target
    // must be open. No name is passed, so the message uses the stored account name.
    requireOpenIfChanged(root, src.optLong("accountId"), targetAccountId)
    val snap = LedgerSnapshotParser.parse(backupJson)
    val srcTx = snap.transactions.firstOrNull { it.id == transactionId }
        ?: error(LedgerMessages.txNotFound(transactionId))
    DesktopOverdraft.forMove(snap, srcTx, targetAccountId, newDate, wholeSplitGroup)?.let { error(DesktopOverdraft.message(it)) }
    val splitGroup = src.optString("splitGroupId").takeIf { it.isNotBlank() }

    // A whole-group move edits rows in place and keeps their ids and group membership. The group's
    // own ids are passed as excludeIds when the new date is computed.
    if (splitGroup != null && wholeSplitGroup) {
      val groupIds = mutableSetOf<Long>()
      for (i in 0 until txArr.length()) {
        val o = txArr.optJSONObject(i) ?: continue
        if (o.optString("splitGroupId") == splitGroup) groupIds.add(o.optLong("id"))
      }
      val date = appendAfterLatestOnDay(txArr, newDate, groupIds)
      for (i in 0 until txArr.length()) {
        val o = txArr.optJSONObject(i) ?: continue
        if (o.optString("splitGroupId") == splitGroup) {
          // The source currency is read before accountId changes. It comes from the current
          // account or, for an unknown account, from originalCurrency, and refreshCurrencyFields
          // uses it for the conversion. Every moved row also has autoCreated cleared.
          val fromCur = accountCurrency(root, o.optLong("accountId"))
              ?: o.optString("originalCurrency").takeIf { s -> s.isNotBlank() }
          o.put("accountId", targetAccountId)
          o.put("date", date)
          o.put("autoCreated", false)
          refreshCurrencyFields(root, o, fromCur)
        }
      }
      return root.toString()
    }

    // A single-row move edits the stored object in place. The row keeps its array position and its
    // split group id, even when wholeSplitGroup is false.
    val moving = setOf(transactionId)
    val fromCur = accountCurrency(root, src.optLong("accountId"))
        ?: src.optString("originalCurrency").takeIf { s -> s.isNotBlank() }
    src.put("accountId", targetAccountId)
    src.put("date", appendAfterLatestOnDay(txArr, newDate, moving))
    src.put("autoCreated", false)
    refreshCurrencyFields(root, src, fromCur)
    return root.toString()
  }

    // --- Transactions ---

    fun idsRemovedByDelete(snapshot: LedgerSnapshot, id: Long): Set<Long> {
        // Returns the ids that deleting [id] would remove, based on the typed snapshot. A row with
        // a non-blank group gives the whole split group; otherwise it gives the row plus its
        // positive linked leg. An unknown id gives an empty set. Example: row 10 linked to 11
        // gives {10, 11}.
        val tx = snapshot.transactions.firstOrNull { it.id == id } ?: return emptySet()
        val group = tx.splitGroupId?.takeIf { it.isNotBlank() }
        return if (group != null) {
            snapshot.transactions.filter { it.splitGroupId == group }.map { it.id }.toSet()
        } else {
            val linked = tx.linkedTransactionId
            if (linked != null && linked > 0L) setOf(id, linked) else setOf(id)
        }
    }

    /**
     * Bulk form: a selected split part adds only its own id, while other rows expand through the
     * single-id version. Ids missing from the snapshot are skipped.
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

    /**
     * Collects the row, its linked leg and, if it has a split group, every part of that group,
     * then rebuilds the array without them. An unknown id removes nothing but still returns the
     * JSON serialised again. A missing transactions array returns the input.
     */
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
                break
            }
        }
        if (splitGroupId != null) {
            for (i in 0 until txArr.length()) {
                val o = txArr.optJSONObject(i) ?: continue
                if (o.optString("splitGroupId") == splitGroupId) {
                    toRemove.add(o.optLong("id"))
                }
            }
        }
        // Only the first removed row that is pending and has a sourceTemplateId is remembered. Its
        // rule is advanced after the rows are gone, so advanceAfterPendingDeleted parses a ledger
        // without the deleted pending row.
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
        // The rebuilt array also leaves out non-object entries, because the loop skips them.
        val kept = JSONArray()
        for (i in 0 until txArr.length()) {
            val o = txArr.optJSONObject(i) ?: continue
            if (o.optLong("id") in toRemove) continue
            kept.put(o)
        }
        root.put("transactions", kept)
        val tid = pendingTemplateId
        val td = pendingTemplateDate
        if (tid != null && td != null) {
            advanceAfterPendingDeleted(root, td, tid)
        }
        return root.toString()
    }

    /**
     * Works on a root the caller already holds. The root is serialised and parsed once to get the
     * typed rule. A non-positive id, a missing array or an unknown rule does nothing.
     */
    fun advanceAfterPendingDeleted(root: JSONObject, pendingDate: Long, templateId: Long) {
        if (templateId <= 0L) return
        val arr = root.optJSONArray("scheduledTransactions") ?: return
        val parsed = LedgerSnapshotParser.parse(root.toString()).scheduled.firstOrNull { it.id == templateId } ?: return
        // A one-off rule (recurrenceType NONE) is paused and its nextDate left as it is. A
        // repeating rule gets the slot after the deleted occurrence from DesktopRecurrence.
        if (parsed.recurrenceType == "NONE") {
            replaceArrayItem(arr, templateId) { o ->
                o.put("isPaused", true)
            }
            return
        }
        val next = DesktopRecurrence.nextAfterPendingDeleted(pendingDate, parsed)
        // The rule is paused when that slot is Long.MAX_VALUE or later than endDate. The slot is
        // still stored as nextDate, so a paused rule keeps the date it would have used.
        val shouldPause = next == Long.MAX_VALUE || (parsed.endDate != null && next > parsed.endDate)
        replaceArrayItem(arr, templateId) { o ->
            o.put("nextDate", next)
            if (shouldPause) o.put("isPaused", true)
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

        // Closed source or target accounts throw before anything else, including the
        // approximate-amount shortcut below.
        requireScheduledAccountsOpen(root, sched)

        // An approximate rule whose amount exceeds its partialThreshold is not confirmed here; the
        // input is returned unchanged. Example: amount 120 with threshold 100 returns as is, while
        // amount 80, or no threshold, continues.
        val isApproximate = sched.optBoolean("isApproximate", false)
        val threshold = if (sched.has("partialThreshold") && !sched.isNull("partialThreshold")) {
            sched.optDouble("partialThreshold")
        } else {
            null
        }
        if (isApproximate && threshold != null && sched.optDouble("amount", 0.0) > threshold) {
            return backupJson
        }

        // If the rule already created a pending row, that row is confirmed instead of adding a new
        // one. confirmPendingFull also advances the rule, so this function returns right after it.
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
        if (existingPendingId != null) {
            return confirmPendingFull(backupJson, existingPendingId, useToday = useToday)
        }

        val accounts = root.optJSONArray("accounts") ?: JSONArray()
        val accountId = sched.optLong("accountId")
        // The rule's account must still exist; a missing one throws with the scheduled-account
        // message.
        val account = requireNotNull(accountById(accounts, accountId)) { LedgerMessages.scheduledAccountNotFound() }
        val type = sched.optString("type").ifBlank { "EXPENSE" }
        val txArr = root.optJSONArray("transactions") ?: JSONArray()
        // With useToday the row takes DesktopJournalDate.next. Otherwise the rule's nextDate is
        // the picked day, and the current time is used when nextDate is unset or Long.MAX_VALUE.
        val dateMs = if (useToday) {
            DesktopJournalDate.next(txArr)
        } else {
            val scheduledDate = sched.optLong("nextDate")
            val pickedDay = if (scheduledDate > 0L && scheduledDate != Long.MAX_VALUE) {
                scheduledDate
            } else {
                System.currentTimeMillis()
            }
            DesktopJournalDate.resolveForPickedDay(txArr, pickedDay)
        }

        val toAccountId = optLongOrNullSafe(sched, "toAccountId")
        val toAccount = toAccountId?.let { accountById(accounts, it) }
        // Recording the ids present before the insert lets stampAutoCreated find exactly the rows
        // this confirmation added.
        val idsBefore = buildSet {
            for (i in 0 until txArr.length()) {
                val o = txArr.optJSONObject(i) ?: continue
                add(o.optLong("id"))
            }
        }

        // A toAccountId that points at a different, existing account makes a transfer pair. An
        // unknown or identical target falls back to a single row, and any type other than INCOME
        // goes through addExpense, which forces type EXPENSE.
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
                dateMs = dateMs,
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

        // The result is reparsed so applyConfirmedNextDate sees the template as stored after the
        // insert.
        val updated = JSONObject(j)
        // If the result has no scheduledTransactions array, there is nothing to advance and the
        // new transactions are still returned.
        val arr2 = updated.optJSONArray("scheduledTransactions") ?: return j
        // newNext is null when the parser does not yield this rule. applyConfirmedNextDate then
        // falls back to one step of the stored recurrenceType.
        val newNext = LedgerSnapshotParser.parse(updated.toString()).scheduled.firstOrNull { it.id == scheduledId }
        replaceArrayItem(arr2, scheduledId) { o ->
            applyConfirmedNextDate(newNext, o)
        }
        return updated.toString()
    }

    private fun stampAutoCreated(
        json: String,
        idsBefore: Set<Long>,
        isAutoCreated: Boolean,
        incomingTransferLeg: Boolean,
    ): String {
        // Only rules flagged isAutoCreated mark their rows. Every row not in idsBefore gets
        // autoCreated true, and for a transfer the INCOME leg's note also gets the localized auto
        // prefix.
        if (!isAutoCreated) return json
        val root = JSONObject(json)
        val txArr = root.optJSONArray("transactions") ?: return json
        val autoPrefix = DesktopStrings.t("[Авто] ", "[Auto] ")
        for (i in 0 until txArr.length()) {
            val o = txArr.optJSONObject(i) ?: continue
            if (o.optLong("id") in idsBefore) continue
            o.put("autoCreated", true)
            if (incomingTransferLeg && o.optString("type").equals("INCOME", ignoreCase = true)) {
                o.put("note", autoPrefix + optStringOrEmpty(o, "note"))
            }
        }
        return root.toString()
    }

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
        // A typed snapshot picks the candidates up front, skipping paused rules and rules with no
        // usable nextDate. After that, the JSON string is threaded through each step, so later
        // rules see rows and dates written for earlier ones.
        val snap = LedgerSnapshotParser.parse(backupJson)
        val templates = snap.scheduled.filter { !it.isPaused && it.nextDate > 0L && it.nextDate != Long.MAX_VALUE }
        if (templates.isEmpty()) return backupJson
        val today = Calendar.getInstance().apply {
            timeInMillis = nowMs
            set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
        }.timeInMillis
        val dayMillis = 24L * 60 * 60 * 1000

        // changed decides the return value. If no step wrote anything, the exact input string is
        // returned, not a copy serialised again.
        var json = backupJson
        var changed = false

        // id pending-операции, уже созданной по шаблону, если она есть
        fun pendingFor(templateId: Long): Long? =
            JSONObject(json).optJSONArray("transactions")?.asObjectList()?.firstOrNull {
                it.optBoolean("isPending", false) && optLongOrNullSafe(it, "sourceTemplateId") == templateId
            }?.optLong("id")

        // pendingFor re-reads the current json on every call, so a pending row inserted earlier in
        // this loop is seen by later checks.
        for (rawTemplate in templates) {
            // Rules that touch a closed account are skipped without an error, so the other rules
            // still sync. The check runs on the current json.
            if (scheduledTouchesClosed(JSONObject(json), rawTemplate.id)) continue

            // 1. выравнивание даты
            val template = DesktopRecurrence.ensureAlignedNextDate(rawTemplate, nowMs)
            // The aligned nextDate is written back only when it moved. The aligned copy is then
            // used for the due checks below.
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
                // Approximate rules above their threshold are never auto-confirmed, matching the
                // shortcut in confirmScheduled. They can still get a pending row in step 3.
                val skipAutoCreate = template.isApproximate &&
                    template.partialThreshold != null &&
                    template.amount > template.partialThreshold!!
                val due = nowMs + template.createOffsetDays * dayMillis
                if (!skipAutoCreate && DesktopRecurrence.isDueOnOrBefore(
                        template.nextDate, template.createOffsetDays, nowMs
                    )
                ) {
                    // An existing pending row is confirmed on its own date (useToday false);
                    // otherwise the rule itself is confirmed on its nextDate. Both paths advance
                    // nextDate, and continue skips step 3 for this rule.
                    val existingPending = pendingFor(template.id)
                    json = if (existingPending != null) {
                        confirmPendingFull(json, existingPending, useToday = false)
                    } else {
                        confirmScheduled(json, template.id, useToday = false)
                    }
                    changed = true
                    continue
                }
            }

            // 3. создание pending-блокировки в окне напоминания
            if (template.remindOffsetDays >= 0) {
                // A negative remindOffsetDays turns reminders off. Inside the window, a rule with
                // no pending row gets exactly one, dated at the rule's nextDate; a rule that
                // already has one gets nothing new.
                val inWindow = DesktopRecurrence.isDueOnOrBefore(
                    template.nextDate, template.remindOffsetDays, nowMs
                )
                if (inWindow && pendingFor(template.id) == null) {
                    json = insertPendingFromScheduled(json, template)
                    changed = true
                }
            }
        }
        return if (changed) json else backupJson
    }

    /** Pending-блокировка ровно по шаблону. */
    private fun insertPendingFromScheduled(backupJson: String, template: DesktopScheduled): String {
        // Builds the account from the stored record. If the rule's account no longer exists,
        // nothing is inserted and the input comes back unchanged.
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
        // The pending row takes the next free id and the rule's own nextDate, not a journal
        // position; confirmation moves it later.
        val pendingId = nextId(txArr)
        val o = baseTx(
            id = pendingId,
            amount = template.amount,
            type = template.type.ifBlank { "EXPENSE" },
            account = account,
            baseCurrency = baseCur,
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
            linkedId = null,
            "",
            "NONE",
            rateToBase = rate
        )
        // isPending together with sourceTemplateId is the pair that pendingFor, confirmScheduled
        // and deleteTransaction use to find a rule's pending row.
        o.put("isPending", true)
        o.put("sourceTemplateId", template.id)
        // A transfer rule's pending row is a single, unlinked leg tagged with transferNote. The
        // incoming leg is created only on confirmation, by completePendingTransferLeg.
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
        // Confirming a row that is not pending is refused, so this call cannot re-stamp a row that
        // is already booked.
        if (!tx.optBoolean("isPending", false)) {
            throw IllegalArgumentException(LedgerMessages.txNotPending())
        }
        // With useToday the row takes the next journal slot. Otherwise it stays on its own day,
        // placed after that day's latest row while ignoring itself.
        val dayMs = if (useToday) System.currentTimeMillis() else tx.optLong("date")
        val timestamp = if (useToday) DesktopJournalDate.next(txArr, setOf(txId))
            else DesktopJournalDate.appendAfterLatestOnDay(txArr, dayMs, setOf(txId))
        // The currency falls back from the account to the row's originalCurrency, then the
        // backup's base code, then RUB. The base amount is recomputed at the currently stored
        // rate; for example, amount 50 at rate 2 gives 100.
        val accountCurrency = accountCurrency(root, tx.optLong("accountId"))
            ?: tx.optString("originalCurrency").ifBlank { root.optString("baseCurrencyCode").ifBlank { "RUB" } }
        val rate = rateToBase(root, accountCurrency)
        val amount = tx.optDouble("amount", 0.0)
        tx.put("isPending", false)
        tx.put("date", timestamp)
        tx.put("originalCurrency", accountCurrency)
        tx.put("amountInBaseCurrency", amount * rate)
        tx.put("exchangeRateUsed", rate)
        // Для трансфера (нога шаблона) при подтверждении завершаем ВТОРУЮ ногу —
        // входящий доход на счёт-получатель.
        // Исходящая нога перетипизируется в EXPENSE в пользу получателя.
        completePendingTransferLeg(root, txArr, tx, txId, timestamp, amount, rate)
        // The rule is advanced from the confirmed timestamp, after any transfer leg has been
        // added.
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

        // Runs only for an unlinked row whose rule has a toAccountId different from the row's
        // account, with both accounts still present. Every other case returns without change, so
        // plain expense and income rules are untouched.
        if (out.optLong("linkedTransactionId", 0L) > 0L) return // уже сведена
        val templateId = optLongOrNullSafe(out, "sourceTemplateId") ?: return
        val schedArr = root.optJSONArray("scheduledTransactions") ?: return
        val template = schedArr.asObjectList().firstOrNull { it.optLong("id") == templateId } ?: return
        val toAccountId = optLongOrNullSafe(template, "toAccountId") ?: return
        val fromAccountId = out.optLong("accountId")
        if (toAccountId == fromAccountId) return
        val fromAccount = account(fromAccountId) ?: return
        val toAccount = account(toAccountId) ?: return
        val inId = nextId(txArr)
        val toRate = rateToBase(root, toAccount.currencyCode)
        // The received amount is converted from the row's rate to the target's rate. Example: 100
        // at rate 3 into an account at rate 1.5 gives 200.
        val receivedAmount = amount * fromRate / toRate
        val classificationId = optLongOrNullSafe(out, "classificationId")
        val classificationName = out.optString("classificationName")
        val note = out.optString("note")
        val baseCur = root.optString("baseCurrencyCode").ifBlank { fromAccount.currencyCode }
        // второй ноге категория, получатель и проект не передаются
        val incoming = baseTx(
            id = inId,
            amount = receivedAmount,
            type = "INCOME",
            account = toAccount,
            baseCurrency = baseCur,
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
            linkedId = outId,
            "",
            "NONE",
            rateToBase = toRate
        )
        incoming.put("transferNote", "Со счёта " + fromAccount.name)
        // исходящая нога становится EXPENSE и получает ссылку на входящую
        out.put("type", "EXPENSE")
        out.put("transferNote", "На счёт " + toAccount.name)
        // The two rows are linked crosswise here, which makes a later call on the same row return
        // early at the link check.
        out.put("linkedTransactionId", inId)
        txArr.put(incoming)
    }

    private fun advanceTemplateAfterPending(root: JSONObject, templateId: Long?, timestamp: Long) {
        // A missing or non-positive template id means the row was not created from a rule, so
        // there is nothing to advance.
        if (templateId == null || templateId <= 0L) return
        val schedArr = root.optJSONArray("scheduledTransactions") ?: return
        // Reparses the whole root to get a typed template. The next slot after the template's
        // occurrence moves nextDate strictly past the occurrence just confirmed.
        val parsed = LedgerSnapshotParser.parse(root.toString()).scheduled.firstOrNull { it.id == templateId } ?: return
        replaceArrayItem(schedArr, templateId) { o ->
            o.put("nextDate", DesktopRecurrence.nextAfterSkipping(parsed.nextDate, parsed, timestamp + 1L))
        }
    }

    fun confirmPendingPartial(
        backupJson: String,
        txId: Long,
        partialAmount: Double,
        useToday: Boolean
    ): String {
        // The negated comparison also rejects NaN, which a plain partialAmount <= 0.0 test would
        // let through.
        if (!(partialAmount > 0.0)) {
            throw IllegalArgumentException(LedgerMessages.partialAmountPositive())
        }
        val root = JSONObject(backupJson)
        val txArr = root.optJSONArray("transactions") ?: throw IllegalStateException(
            LedgerMessages.noTransactions()
        )
        // The index is kept with the object so the source can later be removed by position. The
        // paid row is appended at the end, so that index stays valid.
        val source = (0 until txArr.length())
            .mapNotNull { i -> txArr.optJSONObject(i)?.let { i to it } }
            .firstOrNull { it.second.optLong("id") == txId }
            ?: throw IllegalArgumentException(LedgerMessages.txNotFound(txId))
        val (sourceIndex, sourceTx) = source
        if (!sourceTx.optBoolean("isPending", false)) {
            throw IllegalArgumentException(LedgerMessages.txNotPending())
        }

        val pendingAmount = sourceTx.optDouble("amount", 0.0)
        val remainingAmount = pendingAmount - partialAmount
        // Dating and currency fallback follow confirmPendingFull. The paid row receives the new
        // timestamp, and the pending row keeps its date.
        val dayMs = if (useToday) System.currentTimeMillis() else sourceTx.optLong("date")
        val timestamp = if (useToday) DesktopJournalDate.next(txArr, setOf(txId))
            else DesktopJournalDate.appendAfterLatestOnDay(txArr, dayMs, setOf(txId))
        val accountCurrency = accountCurrency(root, sourceTx.optLong("accountId"))
            ?: sourceTx.optString("originalCurrency").ifBlank { root.optString("baseCurrencyCode").ifBlank { "RUB" } }
        val rate = rateToBase(root, accountCurrency)

        val paidId = nextId(txArr)
        // The paid part is a full copy of the pending row with its own id, the paid amount and
        // booked state. Note, category, split fields and all other fields come along unchanged.
        val paidTx = JSONObject(sourceTx.toString()).also {
            it.put("id", paidId)
            it.put("amount", partialAmount)
            it.put("isPending", false)
            it.put("date", timestamp)
            it.put("originalCurrency", accountCurrency)
            it.put("amountInBaseCurrency", partialAmount * rate)
            it.put("exchangeRateUsed", rate)
        }
        // Read from the pending row before anything changes. It is needed to advance the rule if
        // the pending row is used up.
        val templateId = optLongOrNullSafe(sourceTx, "sourceTemplateId")
        txArr.put(paidTx)
        // Нога перевода шаблона — вторая нога рождается от фактически проведённой суммы.
        completePendingTransferLeg(root, txArr, paidTx, paidId, timestamp, partialAmount, rate)
        // Оплаченная часть не повторяется при генерации следующего pending.
        paidTx.put("sourceTemplateId", JSONObject.NULL)

        // A remainder above 0.01 keeps the pending row with the reduced amount, the same id and
        // the same date. Example: pending 100 with 60 paid leaves 40. A payment of 99.995 leaves
        // 0.005, so the row is removed and the rule advances; overpaying also removes it.
        if (remainingAmount > 0.01) {
            sourceTx.put("amount", remainingAmount)
            sourceTx.put("amountInBaseCurrency", remainingAmount * rate)
        } else {
            txArr.remove(sourceIndex)
            advanceTemplateAfterPending(root, templateId, timestamp)
        }
        return root.toString()
    }

    /**
     * Turns a ledger row into a quick template. Transfers are detected by a link or a non-blank
     * transferNote and are saved from the source side: accountId is where money leaves and
     * toAccountId is where it arrives.
     */
    fun saveQuickTemplateFromTransaction(
        backupJson: String,
        tx: DesktopTransaction,
        name: String,
        wholeSplitGroup: Boolean = false,
    ): String {
        val trimmed = name.trim()
        require(trimmed.isNotBlank()) { LedgerMessages.templateNameEmpty() }
        val root = JSONObject(backupJson)
        val arr = root.optJSONArray("quickTemplates") ?: JSONArray().also { root.put("quickTemplates", it) }
        // New templates go after all existing ones. sortOrder is the highest existing value, never
        // below 0, plus one, so an empty list starts at 1.
        val maxSort = (0 until arr.length()).maxOfOrNull { arr.optJSONObject(it)?.optInt("sortOrder", 0) ?: 0 }?.coerceAtLeast(0) ?: 0
        val linkedId = tx.linkedTransactionId
        val txAsTransfer = linkedId != null || !tx.transferNote.isNullOrBlank()
        val type = if (txAsTransfer) "TRANSFER" else tx.type.ifBlank { "EXPENSE" }
        var accountId = tx.accountId
        var toAccountId: Long? = null
        var amount = tx.amount
        var targetAmount: Double? = null
        // For a linked pair, the other leg supplies the second account. Example: saving the INCOME
        // leg (account 2, amount 90) linked to an OUT leg (account 1, amount 100) stores accountId
        // 1, toAccountId 2, amount 100 and targetAmount 90. targetAmount is then dropped when both
        // currencies match or the source currency is unknown.
        if (txAsTransfer && linkedId != null) {
            val txArr = root.optJSONArray("transactions") ?: JSONArray()
            val linked = txObjectById(txArr, linkedId)
            val linkedAccountId = linked?.optLong("accountId")?.takeIf { it > 0L }
            val linkedAmount = linked?.optDouble("amount", 0.0) ?: 0.0
            if (tx.type.equals("INCOME", ignoreCase = true) && linkedAccountId != null) {
                accountId = linkedAccountId
                toAccountId = tx.accountId
                amount = linkedAmount
                targetAmount = tx.amount
            } else {
                toAccountId = linkedAccountId
                targetAmount = linkedAmount
            }
            val originCurrency = accountCurrency(root, accountId)
            val targetCurrency = toAccountId?.let { accountCurrency(root, it) }
            // A target amount is only kept when both sides use different currencies.
            if (originCurrency == null || originCurrency.equals(targetCurrency, ignoreCase = true)) {
                targetAmount = null
            }
        } else if (txAsTransfer) {
            // Without a link, the other account is found by the name parsed from transferNote,
            // matched without regard to case. An incoming leg tries the incoming wording first,
            // then the outgoing one. If no account has that name, an incoming leg stays on its own
            // account with no target.
            val noteSaysOutgoing = !tx.type.equals("INCOME", ignoreCase = true)
            val otherName = TxCardFormat.parseOtherAccountName(tx.transferNote.orEmpty(), noteSaysOutgoing)
                ?: if (!noteSaysOutgoing) TxCardFormat.parseOtherAccountName(tx.transferNote.orEmpty(), true) else null
            val otherId = otherName?.let { findAccountIdByName(root, it) }
            if (noteSaysOutgoing) {
                toAccountId = otherId
            } else {
                if (otherId != null) {
                    accountId = otherId
                    toAccountId = tx.accountId
                }
            }
        }
        val entry = JSONObject()
            .put("id", arr.nextArrayId())
            .put("name", trimmed)
            .put("amount", amount)
            .put("type", type)
            .put("accountId", accountId)
            .put("toAccountId", toAccountId ?: JSONObject.NULL)
            .put("categoryId", tx.categoryId ?: JSONObject.NULL)
            .put("categoryName", tx.categoryName.takeIf { it.isNotBlank() && it != "—" } ?: JSONObject.NULL)
            .put("payeeId", tx.payeeId ?: JSONObject.NULL)
            .put("payeeName", tx.payeeName.takeIf { it.isNotBlank() } ?: JSONObject.NULL)
            .put("projectId", tx.projectId ?: JSONObject.NULL)
            .put("projectName", tx.projectName.takeIf { it.isNotBlank() } ?: JSONObject.NULL)
            .put("classificationId", tx.classificationId ?: JSONObject.NULL)
            .put("classificationName", tx.classificationName.takeIf { it.isNotBlank() } ?: JSONObject.NULL)
            .put("note", tx.note)
            .put("sortOrder", maxSort + 1)
            .put("capitalLabel", tx.capitalLabel.ifBlank { "OWN" })
            .put("debtDirection", tx.debtDirection?.takeIf { it.isNotBlank() } ?: JSONObject.NULL)
            .put("splitPartsJson", if (wholeSplitGroup) encodeSplitPartsFromTx(root, tx) ?: JSONObject.NULL else JSONObject.NULL)
            .put("targetAmount", targetAmount ?: JSONObject.NULL)
        arr.put(entry)
        return root.toString()
    }

    private fun encodeSplitPartsFromTx(root: JSONObject, tx: DesktopTransaction): String? {
        // Builds an array of part objects from the current split group. Groups with fewer than two
        // rows give null, so the template stores no split.
        val gid = tx.splitGroupId?.takeIf { it.isNotBlank() } ?: return null
        val txArr = root.optJSONArray("transactions") ?: return null
        val parts = JSONArray()
        for (i in 0 until txArr.length()) {
            val t = txArr.optJSONObject(i) ?: continue
            if (t.optString("splitGroupId") != gid) continue
            parts.put(
                JSONObject()
                    .put("amount", t.optDouble("amount", 0.0))
                    .put("type", t.optString("type").ifBlank { "EXPENSE" })
                    .put("categoryId", t.optLongOrNullSafe("categoryId") ?: JSONObject.NULL)
                    .put("categoryName", t.optString("categoryName").takeIf { it.isNotBlank() } ?: JSONObject.NULL)
                    .put("projectId", t.optLongOrNullSafe("projectId") ?: JSONObject.NULL)
                    .put("projectName", t.optString("projectName").takeIf { it.isNotBlank() } ?: JSONObject.NULL)
                    .put("note", t.optString("note"))
                    .put("classificationId", t.optLongOrNullSafe("classificationId") ?: JSONObject.NULL)
                    .put("classificationName", t.optString("classificationName").takeIf { it.isNotBlank() } ?: JSONObject.NULL)
                    .put("hasClassification", t.optLongOrNullSafe("classificationId") != null)
            )
        }
        return if (parts.length() >= 2) parts.toString() else null
    }

    /**
     * Применить быстрый шаблон: разворачивает шаблон в транзакцию; перевод — через `addTransfer`,
     * шаблон со сплит-долями — через `SplitMutator`, расход/доход — через общие мутаторы
     * (категория/плательщик/проект/класс/капитал/долг берутся из шаблона).
     */
    fun applyQuickTemplate(backupJson: String, templateId: Long): String {
        val root = JSONObject(backupJson)
        val templates = root.optJSONArray("quickTemplates")
            ?: throw IllegalStateException(LedgerMessages.noTemplates())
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
        // The destination account is checked whenever the template has one, even when its type is
        // not TRANSFER.
        optLongOrNull(t, "toAccountId")?.let { requireOpenAccount(root, it) }
        val txArr = root.optJSONArray("transactions") ?: JSONArray()
        // Every path uses the next journal timestamp. All overdraft checks use the snapshot parsed
        // from the untouched input.
        val dateMs = DesktopJournalDate.next(txArr)
        val type = t.optString("type").ifBlank { "EXPENSE" }
        val toAccountId = optLongOrNull(t, "toAccountId")
        val snap = LedgerSnapshotParser.parse(backupJson)

        // Перевод: счёт назначения из шаблона, проверка овердрафта счёта списания, затем addTransfer.
        if (type.equals("TRANSFER", ignoreCase = true) && toAccountId != null) {
            val to = (0 until accounts.length())
                .firstNotNullOfOrNull { accounts.optJSONObject(it)?.takeIf { o -> o.optLong("id") == toAccountId } }
                ?.let { DesktopAccount(it.optLong("id"), it.optString("name"), it.optString("currencyCode").ifBlank { it.optString("currency").ifBlank { "RUB" } }) }
                ?: throw IllegalArgumentException(LedgerMessages.templateDestAccountNotFound())
            // Only the source account is checked for overdraft. A stored targetAmount is applied
            // only when it is positive.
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
        val debtDir = t.optString("debtDirection").takeIf { it.isNotBlank() }
        // A stored split with at least two valid parts is written by SplitMutator. If skipping
        // non-positive amounts leaves fewer than two parts, the template falls through to a single
        // row with its total amount.
        val splitParts = t.optString("splitPartsJson").takeIf { it.isNotBlank() }?.let {
            decodeQuickTemplateSplit(it, type)
        }
        if (splitParts != null && splitParts.second.size >= 2) {
            val (splitType, parts) = splitParts
            DesktopOverdraft.forSplit(snap, account.id, parts.map { it.amount }, splitType, dateMs)
                ?.let { throw IllegalStateException(DesktopOverdraft.message(it, isSplitTotal = true)) }
            return SplitMutator.addSplit(
                backupJson, account, splitType,
                payeeId = optLongOrNull(t, "payeeId"), payeeName = t.optString("payeeName"),
                classificationId = optLongOrNull(t, "classificationId"),
                classificationName = t.optString("classificationName"),
                dateMs = dateMs, groupNote = t.optString("note"), lines = parts,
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
        // A template typed TRANSFER without a destination reaches this line and goes through
        // addExpense, which stores it as an EXPENSE row. A zero amount makes addSimpleInto throw.
        return if (type.equals("INCOME", ignoreCase = true)) addIncome(backupJson, write) else addExpense(backupJson, write)
    }

    /**
     * Удалить быстрый шаблон. Без массива шаблонов JSON возвращается без изменений;
     * неизвестный id — ошибка. Прочие шаблоны остаются в массиве.
     */
    fun deleteQuickTemplate(backupJson: String, templateId: Long): String {
        val root = JSONObject(backupJson)
        val arr = root.optJSONArray("quickTemplates") ?: return backupJson
        val kept = JSONArray()
        var removed = false
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            // Every entry with the id is dropped, non-object entries are dropped too, and the rest
            // keep their order.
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
        val arr = root.optJSONArray("quickTemplates") ?: JSONArray().also { root.put("quickTemplates", it) }
        // Обновление существующего (id сохраняется) либо создание с новым id.
        if (t.id > 0L) {
            // A positive id that matches nothing is not reused; the template is created with a
            // fresh id from the array.
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                if (o.optLong("id") != t.id) continue
                putQuickTemplateFields(t, o)
                return root.toString()
            }
        }
        // Создание: найти максимальный sortOrder (для авто sortOrder = max+1).
        var maxSort = 0
        for (i in 0 until arr.length()) {
            val s = arr.optJSONObject(i)?.optInt("sortOrder", 0) ?: 0
            if (s > maxSort) maxSort = s
        }
        // putQuickTemplateFields writes the caller's sortOrder, which is replaced only when it is
        // not positive. Example: existing orders 2 and 5 with sortOrder 0 give 6.
        val o = JSONObject().put("id", nextArrayId(arr))
        putQuickTemplateFields(t, o)
        // sortOrder <= 0 → авто (максимум + 1).
        if (t.sortOrder <= 0) o.put("sortOrder", maxSort + 1)
        arr.put(o)
        return root.toString()
    }

    // Разбор splitPartsJson шаблона: доли с суммой <= 0 пропускаются; тип берётся из первой
    // принятой доли (пустой → fallbackType). Невалидный JSON → fallbackType и пустой список.
    private fun decodeQuickTemplateSplit(json: String, fallbackType: String): Pair<String, List<SplitLine>> {
        // Example: parts with amounts 0, 30 (INCOME) and 20 drop the zero part, take INCOME as the
        // type from the 30 part and return two lines.
        val arr = runCatching { JSONArray(json) }.getOrNull() ?: return fallbackType to emptyList()
        var firstType = fallbackType
        val lines = buildList {
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val amount = o.optDouble("amount", 0.0)
                if (amount <= 0.0) continue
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

    /**
     * Creates or updates an account. A positive id that matches updates every listed field in
     * place and leaves id, sortOrder and capitalRole untouched. No match, or a null or
     * non-positive id, appends a new account with the next id and the next sortOrder.
     */
    fun upsertAccount(
        backupJson: String,
        id: Long?,
        name: String,
        currencyCode: String,
        type: String,
        openingBalance: Double,
        isArchived: Boolean,
        isFavorite: Boolean = false,
        allowOverdraft: Boolean = false,
        excludeFromTotalBalance: Boolean = false,
        creditLimit: Double = 0.0,
        color: Int = 0,
        creditInterestRateAnnual: Double = 0.0,
        savingsInterestRateAnnual: Double = 0.0,
        lastSavingsInterestYearMonth: String? = null,
        savingsInterestDayOfMonth: Int = 1,
        savingsInterestMethod: String = "ON_ACCRUAL_DAY",
        bankPushAliases: String? = null,
    ): String {
        require(name.isNotBlank()) { LedgerMessages.accountNameEmpty() }
        val root = JSONObject(backupJson)
        val arr = root.optJSONArray("accounts") ?: JSONArray().also { root.put("accounts", it) }
        // Aliases are trimmed, and a blank value is stored as JSON null, on both update and
        // create.
        val aliasesValue = bankPushAliases?.trim()?.takeIf { it.isNotEmpty() }
        if (id != null && id > 0L) {
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                if (id == o.optLong("id")) {
                    o.put("name", name.trim())
                    o.put("currency", currencyCode)
                    o.put("currencyCode", currencyCode)
                    o.put("type", type)
                    o.put("openingBalance", openingBalance)
                    o.put("isArchived", isArchived)
                    o.put("isFavorite", isFavorite)
                    o.put("allowOverdraft", allowOverdraft)
                    o.put("excludeFromTotalBalance", excludeFromTotalBalance)
                    o.put("creditLimit", creditLimit)
                    o.put("color", color)
                    // Each interest rate applies only to its own account type and is clamped at 0.
                    // Example: a BANK account saved with credit rate 12 stores 0, and a CREDIT
                    // account saved with -3 stores 0.
                    o.put(
                        "creditInterestRateAnnual",
                        if (type.equals("CREDIT", true)) creditInterestRateAnnual.coerceAtLeast(0.0) else 0.0,
                    )
                    o.put(
                        "savingsInterestRateAnnual",
                        if (type.equals("SAVINGS", true)) savingsInterestRateAnnual.coerceAtLeast(0.0) else 0.0,
                    )
                    // For SAVINGS, the last accrual month is the passed value or else the stored
                    // one, ignoring a literal "null" string. Changing to another type resets all
                    // three savings fields to their defaults.
                    if (type.equals("SAVINGS", true)) {
                        val keep = lastSavingsInterestYearMonth
                            ?: o.optString("lastSavingsInterestYearMonth", "").takeIf { it.isNotBlank() && it != "null" }
                        if (keep.isNullOrBlank()) o.put("lastSavingsInterestYearMonth", JSONObject.NULL)
                        else o.put("lastSavingsInterestYearMonth", keep)
                        o.put(
                            "savingsInterestDayOfMonth",
                            DesktopSavingsInterest.normalizeInterestDay(savingsInterestDayOfMonth),
                        )
                        o.put(
                            "savingsInterestMethod",
                            DesktopSavingsInterest.normalizeMethod(savingsInterestMethod),
                        )
                    } else {
                        o.put("lastSavingsInterestYearMonth", JSONObject.NULL)
                        o.put("savingsInterestDayOfMonth", 1)
                        o.put("savingsInterestMethod", "ON_ACCRUAL_DAY")
                    }
                    if (aliasesValue == null) {
                        o.put("bankPushAliases", JSONObject.NULL)
                    } else {
                        o.put("bankPushAliases", aliasesValue)
                    }
                    return root.toString()
                }
            }
        }
        // A new account always starts with no accrual month, capitalRole OWN and a sortOrder one
        // above the current maximum, or 1 for an empty list.
        val newId = nextAccountId(arr)
        var maxSort = 0
        for (i in 0 until arr.length()) {
            val sort = arr.optJSONObject(i)?.optInt("sortOrder", 0) ?: 0
            if (sort > maxSort) maxSort = sort
        }
        val created = JSONObject()
            .put("id", newId).put("name", name.trim()).put("type", type)
            .put("currency", currencyCode).put("currencyCode", currencyCode).put("openingBalance", openingBalance)
            .put("isArchived", isArchived).put("color", color).put("creditLimit", creditLimit)
            .put("isFavorite", isFavorite).put("allowOverdraft", allowOverdraft)
            .put(
                "creditInterestRateAnnual",
                if (type.equals("CREDIT", true)) creditInterestRateAnnual.coerceAtLeast(0.0) else 0.0,
            )
            .put(
                "savingsInterestRateAnnual",
                if (type.equals("SAVINGS", true)) savingsInterestRateAnnual.coerceAtLeast(0.0) else 0.0,
            )
            .put("lastSavingsInterestYearMonth", JSONObject.NULL)
            .put(
                "savingsInterestDayOfMonth",
                if (type.equals("SAVINGS", true)) {
                    DesktopSavingsInterest.normalizeInterestDay(savingsInterestDayOfMonth)
                } else 1,
            )
            .put(
                "savingsInterestMethod",
                if (type.equals("SAVINGS", true)) {
                    DesktopSavingsInterest.normalizeMethod(savingsInterestMethod)
                } else "ON_ACCRUAL_DAY",
            )
            .put("capitalRole", "OWN").put("excludeFromTotalBalance", excludeFromTotalBalance)
            .put("sortOrder", maxSort + 1)
        if (aliasesValue == null) created.put("bankPushAliases", JSONObject.NULL)
        else created.put("bankPushAliases", aliasesValue)
        arr.put(created)
        return root.toString()
    }

    /**
     * @param forceAccountId run for this account only, bypasses day-of-month gate.
     * @param forceSameMonth allow re-accrual for the forced account when its last accrual period already equals this month.
     */
    fun accrueSavingsInterestDue(
        backupJson: String,
        forceAccountId: Long? = null,
        forceSameMonth: Boolean = false,
        today: LocalDate = LocalDate.now(),
    ): Pair<String, Int> {
        // Posts one INCOME row of interest per eligible SAVINGS account and returns the new JSON
        // with the number of rows posted. Account flags come from the input parse. Balances come
        // from a snapshot of the running json, so each account is judged on the JSON after earlier
        // postings.
        val root = JSONObject(backupJson)
        val accounts = root.optJSONArray("accounts") ?: return backupJson to 0
        // period is YearMonth's text form of [today]. It is compared with
        // lastSavingsInterestYearMonth and written back after posting.
        val period = YearMonth.from(today).toString()
        var posted = 0
        var json = backupJson
        for (i in 0 until accounts.length()) {
            val o = accounts.optJSONObject(i) ?: continue
            val id = o.optLong("id")
            val type = o.optString("type")
            if (!type.equals("SAVINGS", true)) continue
            if (o.optBoolean("isArchived", false)) continue
            val rate = o.optDouble("savingsInterestRateAnnual", 0.0)
            if (rate <= 0.0) continue
            // A forced run skips all other accounts and ignores the accrual day. An unforced run
            // posts only on the account's normalized accrual day.
            if (forceAccountId != null && forceAccountId != id) continue
            if (forceAccountId == null) {
                val day = DesktopSavingsInterest.normalizeInterestDay(
                    o.optInt("savingsInterestDayOfMonth", 1),
                )
                if (!DesktopSavingsInterest.isAccrualDay(day, today)) continue
            }
            val last = o.optString("lastSavingsInterestYearMonth", "").takeIf {
                it.isNotBlank() && it != "null"
            }
            // An account already accrued for this period is skipped unless forceSameMonth is set
            // and a forced id is given; the filter above already ensures that id matches this
            // account.
            if (last == period) {
                if (!forceSameMonth) continue
                if (forceAccountId == null || forceAccountId != id) continue
            }
            val snap = LedgerSnapshotParser.parse(json)
            val acc = snap.accounts.firstOrNull { it.id == id } ?: continue
            val method = DesktopSavingsInterest.normalizeMethod(
                o.optString("savingsInterestMethod", "ON_ACCRUAL_DAY"),
            )
            val day = DesktopSavingsInterest.normalizeInterestDay(
                o.optInt("savingsInterestDayOfMonth", 1),
            )
            // The booked history for computeInterest: only non-pending, non-void rows of this
            // account, with INCOME positive and every other type negative, each dated by local
            // day.
            val txs = snap.transactions
                .filter { it.accountId == id && !it.isPending && !it.isVoid }
                .map { tx ->
                    val signedAmt = if (tx.type.equals("INCOME", true)) tx.amount else -tx.amount
                    DesktopSavingsInterest.SignedTx(
                        DesktopSavingsInterest.millisToLocalDate(tx.dateMs),
                        signedAmt,
                    )
                }
            val amount = DesktopSavingsInterest.computeInterest(
                method,
                rate,
                acc.balance,
                acc.openingBalance,
                txs,
                last,
                day,
                today,
            )
            // Zero or negative interest posts nothing and leaves the period unmarked, so the
            // account is tried again on a later run.
            if (amount <= 0.0) continue
            val note = DesktopSavingsInterest.interestNote(period)
            val catName = DesktopSavingsInterest.interestCategoryName()
            json = addIncome(
                json,
                TxWrite(acc, amount, "INCOME", note, categoryName = catName),
            )
            // The period is marked only after the income row is written, on the json that already
            // contains it.
            json = markSavingsPeriod(json, id, period)
            posted++
        }
        return json to posted
    }

    fun revalueInvestment(
        backupJson: String,
        account: DesktopAccount,
        newValue: Double,
        quantity: Double? = null,
        asset: String = "",
    ): Pair<String, Double> {
        // The adjustment is the difference to the current balance, rounded to cents. Example:
        // balance 1000 and newValue 1234.567 give 234.57. A difference under half a cent returns
        // the input and 0.0.
        val delta = kotlin.math.round((newValue - account.balance) * 100.0) / 100.0
        if (kotlin.math.abs(delta) < 0.005) return backupJson to 0.0
        val label = DesktopStrings.t("Переоценка", "Revaluation")
        val a = asset.trim().uppercase()
        // With a positive quantity, the note shows quantity, asset, unit price to two decimals and
        // currency. A quantity of 10.0 prints as 10 after stripTrailingZeros, and a blank asset
        // leaves a double space that replace collapses.
        val note = if (quantity != null && quantity > 0.0) {
            val q = java.math.BigDecimal(quantity).stripTrailingZeros().toPlainString()
            val price = newValue / quantity
            String.format(
                java.util.Locale.US, "%s: %s %s × %.2f %s",
                label, q, a, price, account.currencyCode,
            ).replace("  ", " ")
        } else {
            if (a.isNotBlank()) "$label: $a" else label
        }
        val w = TxWrite(
            account, kotlin.math.abs(delta), if (delta > 0.0) "INCOME" else "EXPENSE", note, categoryName = label,
        )
        // A rise is booked as INCOME and a fall as EXPENSE, both for the absolute delta. The
        // signed delta is returned with the JSON.
        val json = if (delta > 0.0) addIncome(backupJson, w) else addExpense(backupJson, w)
        return json to delta
    }

    /**
     * An unknown account, or no accounts array, returns the input unchanged with no error.
     */
    fun markSavingsPeriod(backupJson: String, accountId: Long, period: String): String {
        val root = JSONObject(backupJson)
        val accounts = root.optJSONArray("accounts") ?: return backupJson
        for (i in 0 until accounts.length()) {
            val o = accounts.optJSONObject(i) ?: continue
            if (o.optLong("id") == accountId) {
                o.put("lastSavingsInterestYearMonth", period)
                return root.toString()
            }
        }
        return backupJson
    }

    /**
     * Debt input becomes a negative opening balance: 500 becomes -500, while -500 and 0 pass
     * through unchanged.
     */
    fun signedOpeningFromDebtInput(debtAmount: Double): Double =
        if (debtAmount > 0) -debtAmount else debtAmount

    /**
     * Inverse for the editor on credit accounts: -500 shows as 500. Non-credit accounts and
     * non-negative values show unchanged.
     */
    fun openingAmountForEditorField(openingBalance: Double, isCredit: Boolean): Double =
        if (isCredit && openingBalance < 0) -openingBalance else openingBalance

    /** Delete an account and its transactions; links pointing at removed transactions are cleared. */
    fun deleteAccount(backupJson: String, accountId: Long): String {
        // An unknown account throws before anything changes. Every row on the account is removed,
        // and links from surviving rows to removed rows are set to null. A transfer leg on another
        // account therefore stays as an unlinked row.
        val root = JSONObject(backupJson)
        val accounts = root.optJSONArray("accounts") ?: return backupJson
        val kept = JSONArray()
        var found = false
        for (i in 0 until accounts.length()) {
            val a = accounts.optJSONObject(i) ?: continue
            if (a.optLong("id") == accountId) found = true else kept.put(a)
        }
        if (!found) error(LedgerMessages.accountNotFound(accountId))
        root.put("accounts", kept)

        val txArr = root.optJSONArray("transactions")
        if (txArr != null) {
            val removeIds = HashSet<Long>()
            for (i in 0 until txArr.length()) {
                val t = txArr.optJSONObject(i) ?: continue
                if (t.optLong("accountId") == accountId) removeIds.add(t.optLong("id"))
            }
            val newArr = JSONArray()
            for (i in 0 until txArr.length()) {
                val t = txArr.optJSONObject(i) ?: continue
                if (t.optLong("id") in removeIds) continue
                if (t.optLong("linkedTransactionId", 0L) in removeIds) {
                    t.put("linkedTransactionId", JSONObject.NULL)
                }
                newArr.put(t)
            }
            root.put("transactions", newArr)
        }
        return root.toString()
    }

    /** Reassign sortOrder inside an account's type group after moving it by delta positions. */
    fun moveAccount(backupJson: String, accountId: Long, delta: Int): String {
        // Reorders only within the account's type group, where a blank type counts as BANK, sorted
        // by sortOrder and then name. Example: A, B and C with orders 0, 1 and 2, with C moved by
        // -1, give A 0, C 1 and B 2. A move past either end, an unknown id or a delta of 0 returns
        // the input.
        if (delta == 0) return backupJson
        val root = JSONObject(backupJson)
        val accounts = root.optJSONArray("accounts") ?: return backupJson
        val rows = (0 until accounts.length()).mapNotNull { accounts.optJSONObject(it) }
        val index = rows.indexOfFirst { it.optLong("id") == accountId }
        if (index < 0) return backupJson

        val type = rows[index].optString("type").ifBlank { "BANK" }
        val sorted = rows.filter { it.optString("type").ifBlank { "BANK" }.equals(type, ignoreCase = true) }
            .sortedWith(compareBy<JSONObject> { it.optInt("sortOrder", 0) }.thenBy { it.optString("name") })
        val currentPosition = sorted.indexOfFirst { it.optLong("id") == accountId }
        val targetPosition = currentPosition + delta
        if (currentPosition < 0 || targetPosition !in sorted.indices) return backupJson

        val mutable = sorted.toMutableList()
        val moved = mutable.removeAt(currentPosition)
        mutable.add(targetPosition, moved)
        mutable.forEachIndexed { sortOrder, account ->
            if (account.optInt("sortOrder", 0) != sortOrder) account.put("sortOrder", sortOrder)
        }
        return root.toString()
    }

    /**
     * Fills in ids from names, creating payees or projects as needed, and names from ids. A payee
     * or project ends up with no id and an empty name only when both id and name were empty.
     */
    private fun resolveTransferRefs(root: JSONObject, t: TransferRefs): TransferRefs {
        var pid = t.payeeId
        val pname = t.payeeName.trim()
        if (pid == null && pname.isNotBlank()) pid = findOrCreateNamed(root, "payees", pname)
        var prid = t.projectId
        val prname = t.projectName.trim()
        if (prid == null && prname.isNotBlank()) prid = findOrCreatePath(root, "projects", "parentProjectId", prname)
        return TransferRefs(
            pid,
            if (pid != null) pname.ifBlank { nameById(root, "payees", pid).orEmpty() } else "",
            prid,
            if (prid != null) prname.ifBlank { nameById(root, "projects", prid).orEmpty() } else "",
        )
    }

    /**
     * Applies the same resolution to all four reference kinds of a TxWrite. Categories are matched
     * and created by type, so an EXPENSE and an INCOME category with the same name stay separate.
     * When both an id and a name are given, they are kept exactly as passed.
     */
    private fun resolveRefs(root: JSONObject, write: TxWrite): TxWrite {
        var cid = write.categoryId; var cname = write.categoryName.trim()
        if (cid == null && cname.isNotBlank()) {
            cid = findOrCreatePath(root, "categories", "parentId", cname, write.type.ifBlank { "EXPENSE" })
        } else if (cid != null && cname.isBlank()) cname = nameById(root, "categories", cid).orEmpty()

        var pid = write.payeeId; var pname = write.payeeName.trim()
        if (pid == null && pname.isNotBlank()) pid = findOrCreateNamed(root, "payees", pname)
        else if (pid != null && pname.isBlank()) pname = nameById(root, "payees", pid).orEmpty()

        var prid = write.projectId; var prname = write.projectName.trim()
        if (prid == null && prname.isNotBlank()) prid = findOrCreatePath(root, "projects", "parentProjectId", prname)
        else if (prid != null && prname.isBlank()) prname = nameById(root, "projects", prid).orEmpty()

        var kid = write.classificationId; var kname = write.classificationName.trim()
        if (kid == null && kname.isNotBlank()) kid = findOrCreatePath(root, "classifications", "parentId", kname)
        else if (kid != null && kname.isBlank()) kname = nameById(root, "classifications", kid).orEmpty()

        return write.copy(
            categoryId = cid, categoryName = cname,
            payeeId = pid, payeeName = pname,
            projectId = prid, projectName = prname,
            classificationId = kid, classificationName = kname,
        )
    }

    /**
     * Runs the same steps as addSimpleChecked; the positional overloads use this one.
     */
    private fun addSimple(backupJson: String, write: TxWrite): String {
        val root = JSONObject(backupJson)
        requireOpenAccount(root, write.account.id, write.account.name)
        addSimpleInto(root, write)
        return root.toString()
    }

    /** Appends a single transaction built from [write] to the root's transactions. */
    internal fun addSimpleInto(root: JSONObject, write: TxWrite) {
        // The amount must be positive. References are resolved before the row is built, so the new
        // row carries ids even when only names were given. Blank types are stored as EXPENSE.
        require(write.amount > 0.0) { "amount must be > 0" }
        val w = resolveRefs(root, write)
        val txArr = root.optJSONArray("transactions") ?: JSONArray().also { root.put("transactions", it) }
        val base = root.optString("baseCurrencyCode").ifBlank { w.account.currencyCode }
        txArr.put(
            baseTx(
                id = nextId(txArr), amount = w.amount, type = w.type.ifBlank { "EXPENSE" }, account = w.account,
                baseCurrency = base, note = w.note, categoryId = w.categoryId, categoryName = w.categoryName,
                payeeId = w.payeeId, payeeName = w.payeeName, projectId = w.projectId, projectName = w.projectName,
                classificationId = w.classificationId, classificationName = w.classificationName, dateMs = w.dateMs, linkedId = null,
                chequeNumber = w.chequeNumber, reconcileStatus = w.reconcileStatus, capitalLabel = w.capitalLabel,
                debtDirection = w.debtDirection, rateToBase = rateToBase(root, w.account.currencyCode),
            ),
        )
    }

    /**
     * Writes over the existing row. Fields not written here, such as split group, link, transfer
     * note, pending state, attachment and isVoid, keep their values. A write type other than
     * INCOME or EXPENSE leaves the stored type as it is.
     */
    private fun applyWriteToObject(o: JSONObject, w: TxWrite, rateToBase: Double) {
        if (w.type.equals("INCOME", true) || w.type.equals("EXPENSE", true)) o.put("type", w.type.uppercase())
        o.put("bankImportDraft", false)
        // Fingerprints containing '#' are dropped.
        val fp = o.optString("bankImportFingerprint").ifBlank { null }
        // A stored fingerprint that contains # is cleared on edit; one without # is kept.
        if (fp != null && fp.contains('#')) o.put("bankImportFingerprint", JSONObject.NULL)
        o.put("amount", w.amount)
        o.put("amountInBaseCurrency", w.amount * rateToBase)
        o.put("exchangeRateUsed", rateToBase)
        o.put("note", w.note)
        o.put("date", w.dateMs)
        o.put("accountId", w.account.id)
        o.put("originalCurrency", w.account.currencyCode)
        putNullableId(o, "categoryId", w.categoryId)
        putNullableName(o, "categoryName", w.categoryName)
        putNullableId(o, "payeeId", w.payeeId)
        putNullableName(o, "payeeName", w.payeeName)
        putNullableId(o, "projectId", w.projectId)
        putNullableName(o, "projectName", w.projectName)
        putNullableId(o, "classificationId", w.classificationId)
        putNullableName(o, "classificationName", w.classificationName)
        if (w.chequeNumber.isBlank()) o.put("chequeNumber", JSONObject.NULL) else o.put("chequeNumber", w.chequeNumber)
        o.put("reconcileStatus", w.reconcileStatus.ifBlank { "NONE" })
        o.put("capitalLabel", w.capitalLabel.ifBlank { "OWN" })
        if (w.debtDirection.isNullOrBlank()) o.put("debtDirection", JSONObject.NULL) else o.put("debtDirection", w.debtDirection)
    }

    /**
     * Names are matched through RefNames.same. The prefer filter narrows the hits unless it
     * matches none of them, and the lowest id wins. With no hit, a new entry with the cleaned name
     * and the next id is appended, and extra may add fields to it.
     */
    private fun findOrCreateNamed(
        root: JSONObject,
        arrayKey: String,
        name: String,
        prefer: (JSONObject) -> Boolean = { false },
        extra: (JSONObject) -> Unit = {},
    ): Long {
        val arr = root.optJSONArray(arrayKey) ?: JSONArray().also { root.put(arrayKey, it) }
        val preferred = (0 until arr.length())
            .mapNotNull { arr.optJSONObject(it) }
            .filter { RefNames.same(it.optString("name"), name) }
            .let { hits -> hits.filter(prefer).ifEmpty { hits } }
            .minOfOrNull { it.optLong("id") }
        if (preferred != null) return preferred
        val id = nextArrayId(arr)
        arr.put(
            JSONObject()
                .put("id", id)
                .put("name", RefNames.clean(name))
                .also { extra(it) },
        )
        return id
    }

    /**
     * Path resolution: each segment is matched by name within the chain of parent ids.
     * Do NOT merge a child like "Utility Bills" into an unrelated root category with the same name.
     */
    internal fun findOrCreatePath(
        root: JSONObject,
        arrayKey: String,
        parentKey: String,
        path: String,
        type: String? = null,
    ): Long? {
        // Example: a path that RefNames.pathParts splits into [A, B] looks for A with no parent,
        // then for B whose parent is A's id. A missing segment and every segment after it are
        // created under the previous one. Returns the last segment's id, or null for an empty
        // path.
        val parts = RefNames.pathParts(path)
        if (parts.isEmpty()) return null
        val arr = root.optJSONArray(arrayKey) ?: JSONArray().also { root.put(arrayKey, it) }
        var parent: Long? = null
        for (part in parts) {
            // Match name + same parent + same type (when a type is given).
            val hit = asObjectList(arr).filter { item ->
                val itemType = item.optString("type").ifBlank { "EXPENSE" }
                // Items without a type count as EXPENSE, so an untyped entry matches an EXPENSE
                // lookup. When no type is given, any type matches, and a newly created entry
                // stores no type.
                RefNames.same(item.optString("name"), part) &&
                    optLongOrNullSafe(item, parentKey) == parent &&
                    (type == null || itemType.equals(type, ignoreCase = true))
            }.minOfOrNull { it.optLong("id") }
            if (hit != null) {
                parent = hit
            } else {
                val nid = nextArrayId(arr)
                val o = JSONObject().put("id", nid).put("name", part)
                o.put(parentKey, parent ?: JSONObject.NULL)
                if (type != null) o.put("type", type)
                arr.put(o)
                parent = nid
            }
        }
        return parent
    }

    /**
     * Returns the first matching entry's name, which may be empty. Returns null only when the
     * array or the id is missing.
     */
    private fun nameById(root: JSONObject, arrayKey: String, id: Long): String? {
        val arr = root.optJSONArray(arrayKey) ?: return null
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            if (o.optLong("id") == id) return o.optString("name")
        }
        return null
    }

    /**
     * Ids of 0 or below are stored as JSON null, the same as no id.
     */
    private fun putNullableId(o: JSONObject, key: String, id: Long?) {
        if (id != null && id > 0L) o.put(key, id) else o.put(key, JSONObject.NULL)
    }

    private fun putNullableName(o: JSONObject, key: String, name: String) {
        if (name.isBlank()) o.put(key, JSONObject.NULL) else o.put(key, name)
    }

    /**
     * Builds a transaction object with a fixed set of keys: booked rather than pending, not in a
     * split, unlinked unless linkedId is given, with no transfer note or attachment. Example:
     * amount 100 at rateToBase 90 stores amountInBaseCurrency 9000 and exchangeRateUsed 90.
     */
    private fun baseTx(
        id: Long,
        amount: Double,
        type: String,
        account: DesktopAccount,
        baseCurrency: String,
        note: String,
        categoryId: Long?,
        categoryName: String,
        payeeId: Long?,
        payeeName: String,
        projectId: Long?,
        projectName: String,
        classificationId: Long?,
        classificationName: String,
        dateMs: Long,
        linkedId: Long?,
        chequeNumber: String,
        reconcileStatus: String,
        capitalLabel: String = "OWN",
        debtDirection: String? = null,
        rateToBase: Double = 1.0,
    ): JSONObject {
        return JSONObject()
            .put("id", id)
            .put("amount", amount)
            .put("type", type)
            .put("accountId", account.id)
            .put("categoryId", categoryId ?: JSONObject.NULL)
            .put("payeeId", payeeId ?: JSONObject.NULL)
            .put("projectId", projectId ?: JSONObject.NULL)
            .put("classificationId", classificationId ?: JSONObject.NULL)
            .put("note", note)
            .put("transferNote", JSONObject.NULL)
            .put("date", dateMs)
            .put("linkedTransactionId", linkedId ?: JSONObject.NULL)
            .put("splitGroupId", JSONObject.NULL)
            .put("splitGroupNote", JSONObject.NULL)
            .put("categoryName", categoryName.ifBlank { JSONObject.NULL })
            .put("projectName", projectName.ifBlank { JSONObject.NULL })
            .put("payeeName", payeeName.ifBlank { JSONObject.NULL })
            .put("classificationName", classificationName.ifBlank { JSONObject.NULL })
            .put("isPending", false)
            .put("sourceTemplateId", JSONObject.NULL)
            .put("autoCreated", false)
            .put("bankImportDraft", false)
            .put("bankImportFingerprint", JSONObject.NULL)
            .put("originalCurrency", account.currencyCode)
            .put("amountInBaseCurrency", amount * rateToBase)
            .put("exchangeRateUsed", rateToBase)
            .put("isVoid", false)
            .put("chequeNumber", chequeNumber.ifBlank { JSONObject.NULL })
            .put("reconcileStatus", reconcileStatus.ifBlank { "NONE" })
            .put("capitalLabel", capitalLabel.ifBlank { "OWN" })
            .put("debtDirection", debtDirection?.takeIf { it.isNotBlank() } ?: JSONObject.NULL)
            .put("attachmentPath", JSONObject.NULL)
    }

    /** Exchange rate from [currencyCode] to the base currency; 1.0 when it is the base or unknown. */
    internal fun rateToBase(root: JSONObject, currencyCode: String): Double {
        // The base comes from baseCurrencyCode, or else baseCurrency. Example: with base RUB and
        // USD listed at exchangeRateToBase 90, the result is 90. A blank code, the base itself, an
        // unlisted code or a rate of 0 or below give 1.0.
        val base = root.optString("baseCurrencyCode").ifBlank { root.optString("baseCurrency") }
        if (currencyCode.isBlank() || currencyCode.equals(base, ignoreCase = true)) return 1.0
        val arr = root.optJSONArray("currencies") ?: return 1.0
        for (i in 0 until arr.length()) {
            val c = arr.optJSONObject(i) ?: continue
            val code = c.optString("currencyCode").ifBlank { c.optString("code") }
            if (code.equals(currencyCode, ignoreCase = true)) {
                return c.optDouble("exchangeRateToBase", 1.0).takeIf { it > 0.0 } ?: 1.0
            }
        }
        return 1.0
    }

    /**
     * Prefers currencyCode, then currency. Returns null when neither is set or the account is
     * unknown, whereas accountById falls back to RUB.
     */
    private fun accountCurrency(root: JSONObject, accountId: Long): String? {
        val arr = root.optJSONArray("accounts") ?: return null
        for (i in 0 until arr.length()) {
            val a = arr.optJSONObject(i) ?: continue
            if (a.optLong("id") == accountId) {
                return a.optString("currencyCode").ifBlank { a.optString("currency") }
                    .takeIf { it.isNotBlank() }
            }
        }
        return null
    }

    /**
     * Matches the stored name exactly, ignoring case. With several matches, the first one in the
     * array wins.
     */
    private fun findAccountIdByName(root: JSONObject, name: String): Long? {
        val arr = root.optJSONArray("accounts") ?: return null
        for (i in 0 until arr.length()) {
            val a = arr.optJSONObject(i) ?: continue
            if (a.optString("name").equals(name, ignoreCase = true)) return a.optLong("id")
        }
        return null
    }

    /**
     * Recompute the multi-currency converted fields on [o] for its account's currency:
     * convert the amount from the prior currency to the account's one.
     */
    private fun refreshCurrencyFields(root: JSONObject, o: JSONObject, fromCurrency: String?) {
        // Example: amount 50 moved from a currency at rate 2 to one at rate 4 becomes 25, with
        // amountInBaseCurrency 100. When the currency is unchanged, only the base fields are
        // refreshed. An unknown target account leaves the row untouched.
        val code = accountCurrency(root, o.optLong("accountId")) ?: return
        val fromCode = fromCurrency?.takeIf { it.isNotBlank() }
            ?: o.optString("originalCurrency").takeIf { it.isNotBlank() } ?: code
        val fromRate = rateToBase(root, fromCode)
        val toRate = rateToBase(root, code)
        var amount = o.optDouble("amount", 0.0)
        if (!fromCode.equals(code, ignoreCase = true) && toRate != 0.0) {
            amount = amount * fromRate / toRate
            o.put("amount", amount)
        }
        o.put("originalCurrency", code)
        o.put("amountInBaseCurrency", amount * toRate)
        o.put("exchangeRateUsed", toRate)
    }

    /**
     * Used when a confirmed rule could not be parsed. Adds one interval in the given unit and
     * lands at local start of day. ONCE and NONE add days, and any other unknown unit, including
     * MONTHLY, adds months.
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

    /**
     * Returns the first match by id, or null; callers treat null as a missing row.
     */
    private fun txObjectById(txArr: JSONArray, id: Long): JSONObject? {
        for (i in 0 until txArr.length()) {
            val o = txArr.optJSONObject(i) ?: continue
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
        // The clone is a deep copy made through text, so edits to it never reach [src]. Fields not
        // reset here, such as reconcileStatus and attachmentPath, are copied as they are.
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
        // Returns the highest id plus one, ignoring non-object entries and ids of 0 or below; an
        // empty array gives 1. Example: ids 12 and 5 give 13.
        var maxId = 0L
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val id = o.optLong("id", 0)
            if (id > maxId) maxId = id
        }
        return maxId + 1
    }

    /**
     * Applies the same highest-plus-one rule to the accounts array.
     */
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
            rateToBase = now,
        )

    /**
     * The source currency must be read before accountId is overwritten, because
     * refreshCurrencyFields needs the old currency to convert from. Only DEBT rows are relabelled
     * to OWN, only when clearDebtLabel is set, and their debtDirection is cleared as well.
     */
    private fun retargetTransaction(tx: JSONObject, root: JSONObject, toAccountId: Long, clearDebtLabel: Boolean) {
        val sourceCurrency = accountCurrency(root, tx.optLong("accountId")) ?: tx.optString("originalCurrency").takeIf { it.isNotBlank() }
        tx.put("accountId", toAccountId)
        if (clearDebtLabel && tx.optString("capitalLabel").equals("DEBT", ignoreCase = true)) {
            tx.put("capitalLabel", "OWN")
            tx.put("debtDirection", JSONObject.NULL)
        }
        refreshCurrencyFields(root, tx, sourceCurrency)
    }

    private fun pauseScheduled(o: JSONObject) {
        o.put("nextDate", Long.MAX_VALUE)
        o.put("isPaused", true)
    }

    private fun setNextAndPause(next: Long, end: Boolean, parsed: DesktopScheduled, o: JSONObject) {
        o.put("nextDate", next)
        if (end || parsed.isPaused) o.put("isPaused", true)
    }

    /**
     * An unknown id gives null. The currency falls back from currencyCode to currency to RUB.
     */
    private fun accountById(accountsArr: JSONArray, id: Long): DesktopAccount? {
        for (i in 0 until accountsArr.length()) {
            val o = accountsArr.optJSONObject(i) ?: continue
            if (o.optLong("id") == id) {
                return DesktopAccount(
                    id = id,
                    name = o.optString("name"),
                    currencyCode = o.optString("currencyCode").ifBlank { o.optString("currency").ifBlank { "RUB" } },
                )
            }
        }
        return null
    }

    /**
     * The rule's stored nextDate is taken as the occurrence just confirmed, or the current time
     * when it is unset. One-off rules keep that date and are paused. Repeating rules move to the
     * calculated next date and are paused when it is Long.MAX_VALUE or later than endDate.
     */
    private fun applyConfirmedNextDate(parsed: DesktopScheduled?, source: JSONObject) {
        val confirmedDate = source.optLong("nextDate").takeIf { it > 0L } ?: System.currentTimeMillis()
        if (parsed == null) {
            source.put("nextDate", advanceDate(confirmedDate, source.optString("recurrenceType").ifBlank { "MONTHLY" }, 1))
            return
        }
        val next = DesktopRecurrence.calculateNextDate(confirmedDate, parsed)
        val once = parsed.recurrenceType == "NONE"
        val end = parsed.endDate
        source.put("nextDate", if (once) confirmedDate else next)
        if (once || next == Long.MAX_VALUE || end != null && next > end) source.put("isPaused", true)
    }

    private fun pendingIdForTemplate(json: String, templateId: Long): Long? {
        val root = JSONObject(json)
        val transactions = root.optJSONArray("transactions") ?: JSONArray()
        for (i in 0 until transactions.length()) {
            val transaction = transactions.optJSONObject(i) ?: continue
            if (!transaction.optBoolean("isPending", false)) continue
            if (transaction.optLongOrNullSafe("sourceTemplateId") == templateId) return transaction.optLong("id")
        }
        return null
    }

    private fun applyTemplateNextDate(parsed: DesktopScheduled, data: JSONObject) {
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
        val base = DesktopRecurrence.startOfLocalDay(date)
        val next = DesktopRecurrence.calculateNextDate(base, parsed)
        val once = parsed.recurrenceType == "NONE"
        val end = parsed.endDate
        scheduled.put("nextDate", if (once) date else next)
        if (once || next == Long.MAX_VALUE || end != null && next > end) scheduled.put("isPaused", true)
    }

    /**
     * Overwrites every template field from [template] but never touches id. Blank names, null ids
     * and blank split JSON are stored as JSON null, a blank type as EXPENSE and a blank label as
     * OWN.
     */
    private fun putQuickTemplateFields(template: DesktopQuickTemplate, target: JSONObject) {
        target.put("name", template.name.trim())
        target.put("amount", template.amount)
        target.put("type", template.type.ifBlank { "EXPENSE" })
        target.put("accountId", template.accountId)
        target.put("toAccountId", template.toAccountId ?: JSONObject.NULL)
        target.put("targetAmount", template.targetAmount ?: JSONObject.NULL)
        target.put("categoryId", template.categoryId ?: JSONObject.NULL)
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

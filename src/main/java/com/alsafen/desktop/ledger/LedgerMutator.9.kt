package com.alsafen.desktop.ledger

import org.json.JSONArray
import org.json.JSONObject

object LedgerMutator {

    /** Delete an account and its transactions; links pointing at removed transactions are cleared. */
    fun deleteAccount(backupJson: String, accountId: Long): String {
        val root = JSONObject(backupJson)
        val accounts = root.optJSONArray("accounts") ?: return backupJson
        val kept = JSONArray()
        var found = false
        for (i in 0 until accounts.length()) {
            val a = accounts.optJSONObject(i) ?: continue
            if (a.optLong("id") == accountId) found = true else kept.put(a)
        }
        // This throws IllegalStateException, and the input string is returned to no one. A backup
        // with no accounts array is returned unchanged instead.
        if (!found) error(LedgerMessages.accountNotFound(accountId))
        root.put("accounts", kept)

        val txArr = root.optJSONArray("transactions")
        if (txArr != null) {
            // Two passes are needed so that a link to a removed transaction is cleared even when
            // that transaction comes later in the array.
            val removeIds = HashSet<Long>()
            for (i in 0 until txArr.length()) {
                val t = txArr.optJSONObject(i) ?: continue
                if (t.optLong("accountId") == accountId) removeIds.add(t.optLong("id"))
            }
            val newArr = JSONArray()
            for (i in 0 until txArr.length()) {
                val t = txArr.optJSONObject(i) ?: continue
                if (t.optLong("id") in removeIds) continue
                // The key is kept and set to JSON null rather than removed.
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
        if (delta == 0) return backupJson
        val root = JSONObject(backupJson)
        val accounts = root.optJSONArray("accounts") ?: return backupJson
        val rows = (0 until accounts.length()).mapNotNull { accounts.optJSONObject(it) }
        val index = rows.indexOfFirst { it.optLong("id") == accountId }
        if (index < 0) return backupJson

        // A blank type counts as BANK, and group membership ignores case.
        val type = rows[index].optString("type").ifBlank { "BANK" }
        val sorted = rows.filter { it.optString("type").ifBlank { "BANK" }.equals(type, ignoreCase = true) }
            .sortedWith(compareBy<JSONObject> { it.optInt("sortOrder", 0) }.thenBy { it.optString("name") })
        val currentPosition = sorted.indexOfFirst { it.optLong("id") == accountId }
        val targetPosition = currentPosition + delta
        // A move past either end of the group is a no-op and returns the input unchanged.
        if (currentPosition < 0 || targetPosition !in sorted.indices) return backupJson

        val mutable = sorted.toMutableList()
        val moved = mutable.removeAt(currentPosition)
        mutable.add(targetPosition, moved)
        // The whole group is renumbered from 0, and only changed values are written. For example,
        // A(0), B(1), C(2) moved by -1 for C becomes A=0, C=1, B=2.
        mutable.forEachIndexed { sortOrder, account ->
            if (account.optInt("sortOrder", 0) != sortOrder) account.put("sortOrder", sortOrder)
        }
        // The group rows are the same objects held in root, so the renumbering above already shows
        // in the serialized output.
        return root.toString()
    }

    private fun resolveTransferRefs(root: JSONObject, t: TransferRefs): TransferRefs {
        var pid = t.payeeId
        val pname = t.payeeName.trim()
        if (pid == null && pname.isNotBlank()) pid = findOrCreateNamed(root, "payees", pname)
        var prid = t.projectId
        val prname = t.projectName.trim()
        if (prid == null && prname.isNotBlank()) prid = findOrCreatePath(root, "projects", "parentProjectId", prname)
        // Names are emptied when no id could be resolved.
        return TransferRefs(
            pid,
            if (pid != null) pname.ifBlank { nameById(root, "payees", pid).orEmpty() } else "",
            prid,
            if (prid != null) prname.ifBlank { nameById(root, "projects", prid).orEmpty() } else "",
        )
    }

    private fun resolveRefs(root: JSONObject, write: TxWrite): TxWrite {
        var cid = write.categoryId; var cname = write.categoryName.trim()
        // A missing id with a name finds or creates the entry, and new categories take the
        // transaction type. An id with a blank name fills the name from the lookup.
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

    private fun addSimple(backupJson: String, write: TxWrite): String {
        val root = JSONObject(backupJson)
        addSimpleInto(root, write)
        return root.toString()
    }

    /** Appends a single transaction built from [write] to the root's transactions. */
    internal fun addSimpleInto(root: JSONObject, write: TxWrite) {
        // This check runs before resolveRefs, so a rejected amount leaves root without any newly
        // created payee, category, project or classification.
        require(write.amount > 0.0) { "amount must be > 0" }
        val w = resolveRefs(root, write)
        val txArr = root.optJSONArray("transactions") ?: JSONArray().also { root.put("transactions", it) }
        // Without a base currency, the account currency is used.
        val base = root.optString("baseCurrencyCode").ifBlank { w.account.currencyCode }
        txArr.put(
            baseTx(
                id = nextId(txArr), amount = w.amount, type = w.type.ifBlank { "EXPENSE" }, account = w.account,
                base = base, note = w.note, categoryId = w.categoryId, categoryName = w.categoryName,
                payeeId = w.payeeId, payeeName = w.payeeName, projectId = w.projectId, projectName = w.projectName,
                classificationId = w.classificationId, classificationName = w.classificationName, dateMs = w.dateMs, linkedId = null,
                chequeNumber = w.chequeNumber, reconcileStatus = w.reconcileStatus, capitalLabel = w.capitalLabel,
                debtDirection = w.debtDirection, rateToBase = rateToBase(root, w.account.currencyCode),
            ),
        )
    }

    private fun applyWriteToObject(o: JSONObject, w: TxWrite, rateToBase: Double) {
        // Only INCOME or EXPENSE overwrite the stored type. Any other value keeps the existing
        // type.
        if (w.type.equals("INCOME", true) || w.type.equals("EXPENSE", true)) o.put("type", w.type.uppercase())
        o.put("bankImportDraft", false)
        // Fingerprints containing '#' are dropped.
        val fp = o.optString("bankImportFingerprint").ifBlank { null }
        if (fp != null && fp.contains('#')) o.put("bankImportFingerprint", JSONObject.NULL)
        o.put("amount", w.amount)
        // For example, an amount of 50.0 at rate 1.1 stores 55.0.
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
        // A blank cheque number is stored as JSON null, not as an empty string.
        if (w.chequeNumber.isBlank()) o.put("chequeNumber", JSONObject.NULL) else o.put("chequeNumber", w.chequeNumber)
        o.put("reconcileStatus", w.reconcileStatus.ifBlank { "NONE" })
        o.put("capitalLabel", w.capitalLabel.ifBlank { "OWN" })
        if (w.debtDirection.isNullOrBlank()) o.put("debtDirection", JSONObject.NULL) else o.put("debtDirection", w.debtDirection)
    }
}

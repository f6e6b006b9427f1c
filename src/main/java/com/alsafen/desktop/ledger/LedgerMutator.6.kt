package com.alsafen.desktop.ledger

import org.json.JSONArray
import org.json.JSONObject

object LedgerMutator {

    fun saveQuickTemplateFromTransaction(
        backupJson: String,
        tx: DesktopTransaction,
        name: String,
        wholeSplitGroup: Boolean = false,
    ): String {
        val trimmed = name.trim()
        // A blank or whitespace-only name throws IllegalArgumentException before the backup is
        // parsed.
        require(trimmed.isNotBlank()) { LedgerMessages.templateNameEmpty() }
        val root = JSONObject(backupJson)
        val arr = root.optJSONArray("quickTemplates") ?: JSONArray().also { root.put("quickTemplates", it) }
        // Negative or missing sort orders count as 0, so the new template is always placed after
        // every existing one, and the first one gets 1.
        val maxSort = (0 until arr.length()).maxOfOrNull { arr.optJSONObject(it)?.optInt("sortOrder", 0) ?: 0 }?.coerceAtLeast(0) ?: 0
        val linkedId = tx.linkedTransactionId
        val txAsTransfer = linkedId != null || !tx.transferNote.isNullOrBlank()
        val type = if (txAsTransfer) "TRANSFER" else tx.type.ifBlank { "EXPENSE" }
        var accountId = tx.accountId
        var toAccountId: Long? = null
        var amount = tx.amount
        var targetAmount: Double? = null
        if (txAsTransfer && linkedId != null) {
            val txArr = root.optJSONArray("transactions") ?: JSONArray()
            val linked = txObjectById(txArr, linkedId)
            // A missing or zero account id on the linked transaction counts as no linked account.
            val linkedAccountId = linked?.optLong("accountId")?.takeIf { it > 0L }
            val linkedAmount = linked?.optDouble("amount", 0.0) ?: 0.0
            // On the income side of a linked pair the template is flipped so it always runs from
            // the paying account to the receiving one, and the two amounts swap with it.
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
            val noteSaysOutgoing = !tx.type.equals("INCOME", ignoreCase = true)
            val otherName = TxCardFormat.parseOtherAccountName(tx.transferNote.orEmpty(), noteSaysOutgoing)
                ?: if (!noteSaysOutgoing) TxCardFormat.parseOtherAccountName(tx.transferNote.orEmpty(), true) else null
            val otherId = otherName?.let { findAccountIdByName(root, it) }
            if (noteSaysOutgoing) {
                toAccountId = otherId
            } else {
                // If the other account name matches nothing, an incoming transfer keeps its own
                // account as the source and toAccountId stays null.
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
            .put("categoryName", tx.categoryName.takeIf { it.isNotBlank() } ?: JSONObject.NULL)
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
        // The whole backup is returned as a new string; the input string is left unchanged.
        return root.toString()
    }

    private fun encodeSplitPartsFromTx(root: JSONObject, tx: DesktopTransaction): String? {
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
            )
        }
        // A group with fewer than two parts is not a real split, so the template is stored without
        // parts.
        return if (parts.length() >= 2) parts.toString() else null
    }
}

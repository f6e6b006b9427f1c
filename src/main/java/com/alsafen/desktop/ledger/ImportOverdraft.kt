/*
 * Parses the backup twice: once as raw JSON to edit the account entries and once through
 * LedgerSnapshotParser to read the transactions grouped by account. Each account's balance is
 * replayed and the flag is set on the JSON entry.
 */
package com.alsafen.desktop.ledger

import org.json.JSONArray
import org.json.JSONObject

/**
 * Enables overdraft on any account whose balance (opening balance plus non-void,
 * non-pending income minus expenses) ends below zero.
 */
object ImportOverdraft {
    fun enableForNegativeBalances(backupJson: String): String {
        val root = JSONObject(backupJson)
        val snap = LedgerSnapshotParser.parse(backupJson)
        val byAccount = snap.transactions.groupBy { it.accountId }
        val array = root.optJSONArray("accounts") ?: return backupJson
        var changed = false
        for (i in 0 until array.length()) {
            val o = array.optJSONObject(i) ?: continue
            // Accounts that already allow overdraft are left untouched.
            if (o.optBoolean("allowOverdraft", false)) continue
            val id = o.optLong("id")
            var bal = o.optDouble("openingBalance", 0.0)
            byAccount[id].orEmpty().forEach { tx ->
                if (tx.isVoid || tx.isPending) return@forEach
                // Types other than INCOME and EXPENSE do not change the balance here.
                when (tx.type.uppercase()) {
                    "INCOME" -> bal += tx.amount
                    "EXPENSE" -> bal -= tx.amount
                }
            }
            // The tolerance keeps rounding residue such as -0.00003 from counting as negative.
            if (bal < -0.0001) {
                o.put("allowOverdraft", true)
                changed = true
            }
        }
        // When no account was flagged, the original string is returned without re-serialising it.
        return if (changed) root.toString() else backupJson
    }
}

/*
 * Decides whether a confirmed auto-transaction's changed amount should be offered as the new
 * amount of the scheduled template it came from, and writes that amount back into the JSON text.
 * offerAfterConfirm finds the transaction and its template by id, filters out the cases where no
 * offer applies, and returns a rounded Offer. applyAmount then takes that template id and amount.
 */
package com.alsafen.desktop.ledger

import java.math.BigDecimal
import java.math.RoundingMode
import org.json.JSONArray
import org.json.JSONObject

/**
 * Предложение обновить сумму шаблона после подтверждения авто‑транзакции.
 */
object DesktopTemplateAmountUpdate {

    /**
     * Amounts closer than half a cent count as equal, e.g. 100.004 and 100.0.
     */
    private const val EPS = 0.005

    data class Offer(
        val templateId: Long,
        val templateAmount: Double,
        val newAmount: Double,
        val currencyCode: String
    )

    /**
     * [jsonAfterConfirm] — снимок данных после подтверждения.
     * [amountBeforeEdit] — сумма транзакции до правки.
     */
    fun offerAfterConfirm(jsonAfterConfirm: String, txId: Long, amountBeforeEdit: Double): Offer? {
        val root = runCatching { JSONObject(jsonAfterConfirm) }.getOrNull() ?: return null
        val tx = root.optJSONArray("transactions").find(txId) ?: return null
        /**
         * A missing or non-positive sourceTemplateId gives no offer.
         */
        val templateId = tx.optLong("sourceTemplateId", 0L).takeIf { it > 0L } ?: return null
        val tpl = root.optJSONArray("scheduledTransactions").find(templateId) ?: return null

        if (tpl.optBoolean("isApproximate", false)) return null
        /**
         * The text "null" is also treated as no split group, since org.json's optString returns it
         * for a JSON null.
         */
        if (tx.optString("splitGroupId", "").let { it.isNotBlank() && it != "null" }) return null

        val newAmount = kotlin.math.abs(tx.optDouble("amount", 0.0))
        val templateAmount = kotlin.math.abs(tpl.optDouble("amount", 0.0))
        if (newAmount.isNaN() || newAmount.isInfinite() || newAmount < EPS) return null
        /**
         * No offer when the edit did not change the magnitude, e.g. -500.0 before and 500.0 after.
         */
        if (kotlin.math.abs(newAmount - kotlin.math.abs(amountBeforeEdit)) < EPS) return null
        if (kotlin.math.abs(newAmount - templateAmount) < EPS) return null

        val tplCur = accountCurrency(root, tpl.optLong("accountId"))
        val txCur = accountCurrency(root, tx.optLong("accountId"))
            ?: tx.optString("originalCurrency").takeIf { it.isNotBlank() }

        /**
         * Blocks the offer only when both currencies are known and differ after normalising.
         */
        if (tplCur != null && txCur != null && norm(tplCur) != norm(txCur)) return null

        val rounded = round2(newAmount)
        return Offer(
            templateId = templateId,
            templateAmount = templateAmount,
            newAmount = rounded,
            currencyCode = tplCur ?: txCur ?: "RUB"
        )
    }

    fun applyAmount(backupJson: String, templateId: Long, newAmount: Double): String {
        // Unlike offerAfterConfirm, malformed JSON throws here, while an unknown template returns
        // the input unchanged.
        val root = JSONObject(backupJson)
        val tpl = root.optJSONArray("scheduledTransactions").find(templateId) ?: return backupJson
        val v = round2(kotlin.math.abs(newAmount))
        // Keeps the template's sign, so a stored -450.0 with new amount 512.345 becomes -512.35.
        val signed = if (tpl.optDouble("amount", 0.0) < 0) -v else v
        tpl.put("amount", signed)
        return root.toString()
    }

    /**
     * BigDecimal.valueOf uses the double's decimal text, so 2.675 rounds to 2.68.
     */
    fun round2(v: Double): Double =
        BigDecimal.valueOf(v).setScale(2, RoundingMode.HALF_UP).toDouble()

    private fun norm(c: String): String {
        val u = c.trim().uppercase()
        return if (u == "RUR" || u == "₽") "RUB" else u
    }

    private fun JSONArray?.find(id: Long): JSONObject? {
        if (this == null) return null
        for (i in 0 until length()) {
            val o = optJSONObject(i) ?: continue
            // optLong yields 0 for a missing id, so an id of 0 matches the first entry that has no
            // id.
            if (o.optLong("id") == id) return o
        }
        return null
    }

    private fun accountCurrency(root: JSONObject, accountId: Long): String? {
        val acc = root.optJSONArray("accounts").find(accountId) ?: return null
        // Reads currencyCode and falls back to currency; null if both are blank.
        return acc.optString("currencyCode")
            .ifBlank { acc.optString("currency") }
            .takeIf { it.isNotBlank() }
    }
}

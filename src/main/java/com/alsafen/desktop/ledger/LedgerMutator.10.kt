package com.alsafen.desktop.ledger

import org.json.JSONArray
import org.json.JSONObject

object LedgerMutator {

    private fun findOrCreateNamed(
        root: JSONObject,
        arrayKey: String,
        name: String,
        prefer: (JSONObject) -> Boolean = { false },
        extra: (JSONObject) -> Unit = {},
    ): Long {
        val arr = root.optJSONArray(arrayKey) ?: JSONArray().also { root.put(arrayKey, it) }
        // Among same-name entries, those passing prefer win, or all of them if none pass. The
        // lowest id is chosen so repeated calls resolve to the same entry.
        val preferred = (0 until arr.length())
            .mapNotNull { arr.optJSONObject(it) }
            .filter { RefNames.same(it.optString("name"), name) }
            .let { hits -> hits.filter(prefer).ifEmpty { hits } }
            .minOfOrNull { it.optLong("id") }
        // An existing match is returned as-is; extra is applied only to newly created entries.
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
        val parts = RefNames.pathParts(path)
        // An empty path creates nothing, not even the array.
        if (parts.isEmpty()) return null
        val arr = root.optJSONArray(arrayKey) ?: JSONArray().also { root.put(arrayKey, it) }
        var parent: Long? = null
        for (part in parts) {
            // Match name + same parent + same type (when a type is given).
            val hit = asObjectList(arr).filter { item ->
                val itemType = item.optString("type").ifBlank { "EXPENSE" }
                RefNames.same(item.optString("name"), part) &&
                    optLongOrNullSafe(item, parentKey) == parent &&
                    (type == null || itemType.equals(type, ignoreCase = true))
            }.minOfOrNull { it.optLong("id") }
            if (hit != null) {
                parent = hit
            } else {
                val nid = nextArrayId(arr)
                val o = JSONObject().put("id", nid).put("name", part)
                // Root segments are stored with an explicit JSON null parent, so they compare
                // equal to the initial null parent.
                o.put(parentKey, parent ?: JSONObject.NULL)
                if (type != null) o.put("type", type)
                arr.put(o)
                parent = nid
            }
        }
        // Returns the id of the last segment, the leaf.
        return parent
    }

    private fun nameById(root: JSONObject, arrayKey: String, id: Long): String? {
        val arr = root.optJSONArray(arrayKey) ?: return null
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            // optLong yields 0 when "id" is absent, so looking up id 0 can match an entry that has
            // no id.
            if (o.optLong("id") == id) return o.optString("name")
        }
        return null
    }

    private fun putNullableId(o: JSONObject, key: String, id: Long?) {
        // Ids of zero or below are stored as null rather than as a reference.
        if (id != null && id > 0L) o.put(key, id) else o.put(key, JSONObject.NULL)
    }

    private fun putNullableName(o: JSONObject, key: String, name: String) {
        if (name.isBlank()) o.put(key, JSONObject.NULL) else o.put(key, name)
    }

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
        // Reads the baseCurrencyCode key first and falls back to the baseCurrency key.
        val base = root.optString("baseCurrencyCode").ifBlank { root.optString("baseCurrency") }
        if (currencyCode.isBlank() || currencyCode.equals(base, ignoreCase = true)) return 1.0
        val arr = root.optJSONArray("currencies") ?: return 1.0
        for (i in 0 until arr.length()) {
            val c = arr.optJSONObject(i) ?: continue
            val code = c.optString("currencyCode").ifBlank { c.optString("code") }
            if (code.equals(currencyCode, ignoreCase = true)) {
                // Missing, zero or negative rates fall back to 1.0, so a bad entry never zeroes or
                // flips amounts.
                return c.optDouble("exchangeRateToBase", 1.0).takeIf { it > 0.0 } ?: 1.0
            }
        }
        return 1.0
    }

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

    private fun findAccountIdByName(root: JSONObject, name: String): Long? {
        val arr = root.optJSONArray("accounts") ?: return null
        for (i in 0 until arr.length()) {
            val a = arr.optJSONObject(i) ?: continue
            // The first case-insensitive name match wins.
            if (a.optString("name").equals(name, ignoreCase = true)) return a.optLong("id")
        }
        return null
    }

    /**
     * Recompute the multi-currency converted fields on [o] for its account's currency:
     * convert the amount from the prior currency to the account's one.
     */
    private fun refreshCurrencyFields(root: JSONObject, o: JSONObject, fromCurrency: String?) {
        // When the account or its currency cannot be found, the transaction is left completely
        // untouched.
        val code = accountCurrency(root, o.optLong("accountId")) ?: return
        // The source currency is the explicit argument, then the stored originalCurrency, then the
        // account's own code. The last case means no conversion.
        val fromCode = fromCurrency?.takeIf { it.isNotBlank() }
            ?: o.optString("originalCurrency").takeIf { it.isNotBlank() } ?: code
        val fromRate = rateToBase(root, fromCode)
        val toRate = rateToBase(root, code)
        var amount = o.optDouble("amount", 0.0)
        // Converts through the base currency: amount × fromRate gives base units, and dividing by
        // toRate gives account units. With a from-rate of 2.0 and a to-rate of 0.5, 100 becomes
        // 400, and the base amount stays 200 either way.
        if (!fromCode.equals(code, ignoreCase = true) && toRate != 0.0) {
            amount = amount * fromRate / toRate
            o.put("amount", amount)
        }
        o.put("originalCurrency", code)
        o.put("amountInBaseCurrency", amount * toRate)
        o.put("exchangeRateUsed", toRate)
    }

}

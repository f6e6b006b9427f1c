package com.alsafen.desktop.ledger

import com.alsafen.desktop.ui.DesktopStrings
import java.time.LocalDate
import java.time.YearMonth
import org.json.JSONArray
import org.json.JSONObject

class LedgerMutator {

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
        val aliasesValue = bankPushAliases?.trim()?.takeIf { it.isNotEmpty() }
        // A null, zero or negative id, or an id not found in the array, falls through to creating
        // a new account with a freshly allocated id rather than the one passed.
        if (id != null && id > 0L) {
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                if (id == o.optLong("id")) {
                    o.put("name", name.trim())
                    o.put("currency", currencyCode)
                    // Both keys carry the same code.
                    o.put("currencyCode", currencyCode)
                    o.put("type", type)
                    o.put("openingBalance", openingBalance)
                    o.put("isArchived", isArchived)
                    o.put("isFavorite", isFavorite)
                    o.put("allowOverdraft", allowOverdraft)
                    o.put("excludeFromTotalBalance", excludeFromTotalBalance)
                    o.put("creditLimit", creditLimit)
                    o.put("color", color)
                    // Each rate is kept only for its matching type and clamped at zero; every
                    // other type stores 0.0.
                    o.put(
                        "creditInterestRateAnnual",
                        if (type.equals("CREDIT", true)) creditInterestRateAnnual.coerceAtLeast(0.0) else 0.0,
                    )
                    o.put(
                        "savingsInterestRateAnnual",
                        if (type.equals("SAVINGS", true)) savingsInterestRateAnnual.coerceAtLeast(0.0) else 0.0,
                    )
                    if (type.equals("SAVINGS", true)) {
                        // An explicit period wins; otherwise the stored one is kept. The string
                        // "null" counts as absent because optString renders a JSON null that way.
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
                        // Non-savings accounts get the savings fields reset to defaults so a type
                        // change leaves no stale accrual state.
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
        val newId = nextAccountId(arr)
        // Starting at 0 means an empty array gives sortOrder 1 and negative sort orders are
        // ignored.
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
        val root = JSONObject(backupJson)
        // With no accounts array the input is returned unchanged with 0 posted.
        val accounts = root.optJSONArray("accounts") ?: return backupJson to 0
        // Period in "yyyy-MM" form, compared as a string with the stored last period.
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
            if (forceAccountId != null && forceAccountId != id) continue
            // A forced account bypasses the day-of-month gate.
            if (forceAccountId == null) {
                val day = DesktopSavingsInterest.normalizeInterestDay(
                    o.optInt("savingsInterestDayOfMonth", 1),
                )
                if (!DesktopSavingsInterest.isAccrualDay(day, today)) continue
            }
            val last = o.optString("lastSavingsInterestYearMonth", "").takeIf {
                it.isNotBlank() && it != "null"
            }
            if (last == period) {
                if (!forceSameMonth) continue
                // forceSameMonth re-accrues only the forced account; without a forced id, an
                // account already accrued this period is always skipped.
                if (forceAccountId == null || forceAccountId != id) continue
            }
            // Parsed from the running json rather than root, so the snapshot includes income
            // already posted earlier in this loop.
            val snap = LedgerSnapshotParser.parse(json)
            val acc = snap.accounts.firstOrNull { it.id == id } ?: continue
            val method = DesktopSavingsInterest.normalizeMethod(
                o.optString("savingsInterestMethod", "ON_ACCRUAL_DAY"),
            )
            val day = DesktopSavingsInterest.normalizeInterestDay(
                o.optInt("savingsInterestDayOfMonth", 1),
            )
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
            // Nothing is posted and the period is not marked when the result is zero or negative,
            // so a later run in the same month can still accrue.
            if (amount <= 0.0) continue
            val note = DesktopSavingsInterest.interestNote(period)
            val catName = DesktopSavingsInterest.interestCategoryName()
            json = addIncome(
                json,
                TxWrite(acc, amount, "INCOME", note, categoryName = catName),
            )
            // Marked after posting, so a second run for the same period skips this account unless
            // it is forced.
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
        // Rounded to cents, e.g. 1050.004 - 1000 gives 50.0. Differences under half a cent post
        // nothing and report 0.0.
        val delta = kotlin.math.round((newValue - account.balance) * 100.0) / 100.0
        if (kotlin.math.abs(delta) < 0.005) return backupJson to 0.0
        val label = DesktopStrings.t("Переоценка", "Revaluation")
        val a = asset.trim().uppercase()
        val note = if (quantity != null && quantity > 0.0) {
            // stripTrailingZeros prints 2.0 as "2".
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
        val json = if (delta > 0.0) addIncome(backupJson, w) else addExpense(backupJson, w)
        return json to delta
    }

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
        // An unknown account id leaves the JSON unchanged.
        return backupJson
    }

    /**
     * A positive debt is stored as a negative opening balance, e.g. 500 becomes -500; zero and
     * negatives pass through.
     */
    fun signedOpeningFromDebtInput(debtAmount: Double): Double =
        if (debtAmount > 0) -debtAmount else debtAmount

    /**
     * Inverse for credit accounts, e.g. -500 is shown as 500 in the editor.
     */
    fun openingAmountForEditorField(openingBalance: Double, isCredit: Boolean): Double =
        if (isCredit && openingBalance < 0) -openingBalance else openingBalance
}

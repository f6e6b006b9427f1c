package com.alsafen.desktop.ledger

import com.alsafen.desktop.TestHome
import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONObject

/**
 * A small book for ledger and UI tests. Cash (RUB, opening 1000) and Card USD (USD at 90 RUB, opening 0);
 * categories Food > Groceries (expense) and Salary (income); payee Shop; project Home; classification Work;
 * rows: 1 expense 250 on June 1 2024, 2/3 a transfer 900 RUB → 10 USD on June 2, 4 a pending 300 of the
 * monthly template 1 (Rent, next July 1 2024); a monthly budget on Food and Groceries (5000), a quick template, a goal.
 * Expected balances: Cash −150, Card USD 10.
 */
object TestBook {
    const val CASH = 1L
    const val CARD_USD = 2L

    /** Noon of the local day, so the day logic reads it the same in every time zone. */
    fun at(y: Int, m: Int, d: Int, hour: Int = 12): Long =
        LocalDate.of(y, m, d).atTime(hour, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

    fun json(): String {
        TestHome.init()
        return """
{"baseCurrencyCode":"RUB","dateFormat":"DMY",
 "accounts":[{"id":1,"name":"Cash","currencyCode":"RUB","type":"CASH","openingBalance":1000,"sortOrder":1},
   {"id":2,"name":"Card USD","currencyCode":"USD","type":"BANK","openingBalance":0,"sortOrder":2}],
 "currencies":[{"currencyCode":"RUB","name":"Ruble","symbol":"₽","exchangeRateToBase":1.0,"isBase":true},
   {"currencyCode":"USD","name":"US Dollar","symbol":"$","exchangeRateToBase":90.0,"isBase":false}],
 "categories":[{"id":1,"name":"Food","parentId":null,"type":"EXPENSE"},{"id":2,"name":"Groceries","parentId":1,"type":"EXPENSE"},
   {"id":3,"name":"Salary","parentId":null,"type":"INCOME"}],
 "payees":[{"id":1,"name":"Shop"}],"projects":[{"id":1,"name":"Home","parentProjectId":null}],
 "classifications":[{"id":1,"name":"Work","parentId":null}],
 "transactions":[
  {"id":1,"type":"EXPENSE","amount":250.0,"accountId":1,"date":${at(2024, 6, 1)},"note":"milk","categoryId":2,
   "categoryName":"Food : Groceries","payeeId":1,"payeeName":"Shop","originalCurrency":"RUB",
   "amountInBaseCurrency":250.0,"exchangeRateUsed":1.0,"reconcileStatus":"NONE","capitalLabel":"OWN"},
  {"id":2,"type":"EXPENSE","amount":900.0,"accountId":1,"date":${at(2024, 6, 2)},"note":"","transferNote":"На счёт Card USD",
   "linkedTransactionId":3,"originalCurrency":"RUB","amountInBaseCurrency":900.0,"exchangeRateUsed":1.0},
  {"id":3,"type":"INCOME","amount":10.0,"accountId":2,"date":${at(2024, 6, 2) + 1},"note":"","transferNote":"Со счёта Cash",
   "linkedTransactionId":2,"originalCurrency":"USD","amountInBaseCurrency":900.0,"exchangeRateUsed":90.0},
  {"id":4,"type":"EXPENSE","amount":300.0,"accountId":1,"date":${at(2024, 7, 1)},"note":"Rent","isPending":true,"sourceTemplateId":1}],
 "budgets":[{"id":1,"categoryIds":"1,2","limitAmount":5000,"periodType":"MONTH","startDate":${at(2024, 5, 1)},"isRecurring":true,"budgetType":"EXPENSE"}],
 "budgetLimitHistory":[{"id":1,"budgetId":1,"fromDate":${at(2024, 5, 1)},"amount":5000}],
 "scheduledTransactions":[{"id":1,"amount":300,"type":"EXPENSE","accountId":1,"categoryName":"Food","payeeName":"","note":"Rent",
   "nextDate":${at(2024, 7, 1)},"isPaused":false,"recurrenceType":"MONTHLY","recurrenceInterval":1,"dayOfMonth":1,
   "startDate":${at(2024, 7, 1)},"weekendPolicy":"DO_NOTHING","createOffsetDays":0,"remindOffsetDays":3,"isAutoCreated":false}],
 "quickTemplates":[{"id":1,"name":"Coffee","amount":3.5,"type":"EXPENSE","accountId":1,"categoryName":"Food","sortOrder":1}],
 "goals":[{"id":1,"name":"Car","targetAmount":100000,"accountId":1,"deadlineMillis":null,"isArchived":false,"sortOrder":0}],
 "savedReports":[],"reportSettings":{},
 "bankImportFieldFillRulesJson":"[]","bankImportProfilesJson":"","bankImportTemplatesJson":"[]",
 "bankImportPushEnabled":false,"bankImportSmsEnabled":false}
"""
    }

    fun snapshot(json: String = json()): LedgerSnapshot = LedgerSnapshotParser.parse(json)

    fun account(snapshot: LedgerSnapshot, id: Long): DesktopAccount = snapshot.accounts.first { it.id == id }

    fun balance(json: String, id: Long): Double = account(snapshot(json), id).balance

    /** The raw rows of a backup array (transactions by default). */
    fun rows(json: String, key: String = "transactions"): List<JSONObject> = asObjectList(JSONObject(json).optJSONArray(key))

    fun row(json: String, id: Long, key: String = "transactions"): JSONObject? = rows(json, key).firstOrNull { it.optLong("id") == id }

    /** [json] with the root keys of [change] applied. */
    fun edit(json: String, change: JSONObject.() -> Unit): String = JSONObject(json).apply(change).toString()
}

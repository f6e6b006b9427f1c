/*
 * Runs each report over the TestBook snapshot and over usd, a variant with two dollar rows on Card
 * USD, and checks the totals against figures worked out in the comments. The reports read a parsed
 * LedgerSnapshot with a DateRange or a reference day. They take their switches from
 * DesktopReportSettings: compareWithPrevious, convertCurrency and showTransfers. Transfer legs
 * count toward balances, the forecast and the listed transactions, but not toward income, expense
 * or capital change. The last tests cover the CSV and HTML writers, search, autofill, debts and
 * attachment paths.
 */
package com.alsafen.desktop.ledger

import com.alsafen.desktop.ledger.TestBook.CARD_USD
import com.alsafen.desktop.ledger.TestBook.CASH
import com.alsafen.desktop.ledger.TestBook.at
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Each report computed on the small book (June 2024: one expense of 250 and a transfer of 900 RUB → 10 USD). */
class LedgerReportsTest {
    private val book = TestBook.json()
    private val snap = TestBook.snapshot(book)
    /**
     * Midnight June 1 to 23:00 June 30 holds every noon-dated June row and leaves out the pending
     * row of July 1.
     */
    private val june = DateRange(at(2024, 6, 1, 0), at(2024, 6, 30, 23))

    @Test
    fun incomeExpenseAndTheCategoryTableLeaveTransfersOut() {
        val rows = DesktopIncomeExpense.compute(snap, june)
        val total = rows.single { it.isTotal }
        // The 900 transfer leg is not an expense, so only row 1's 250 counts.
        assertEquals(250.0, total.expense, 1e-9)
        assertEquals(-250.0, total.net, 1e-9)
        val table = DesktopExpenseTableBuilder.build(snap, june, DesktopReports.GroupBy.CATEGORY)
        assertEquals(1, table.columns.size)
        // The first three expense rows carry no total, then −250 twice; the table keeps expenses
        // negative.
        assertEquals(listOf(null, -250.0, -250.0), table.rows.filter { it.kind == DesktopTableRowKind.EXPENSE }.take(3).map { it.total })
        assertEquals(-250.0, table.rows.single { it.kind == DesktopTableRowKind.NET }.values.single()!!, 1e-9)
        // Grouped by payee, the one expense falls under Shop.
        val byPayee = DesktopReports.expenseBy(snap, june, DesktopReports.GroupBy.PAYEE)
        assertEquals(listOf("Shop" to 250.0), byPayee.filter { !it.isTotal }.map { it.label to it.amount })
    }

    /** The book plus 20 USD income (June 10) and 5 USD expense (June 12) on Card USD; RUB is base, USD at 90. */
    private val usd = TestBook.snapshot(LedgerMutator.addExpense(
        LedgerMutator.addIncome(book, TxWrite(TestBook.account(snap, CARD_USD), 20.0, "INCOME", dateMs = at(2024, 6, 10))),
        TxWrite(TestBook.account(snap, CARD_USD), 5.0, "EXPENSE", dateMs = at(2024, 6, 12))))
    private val mayJune = DateRange(at(2024, 5, 1, 0), at(2024, 6, 30, 23))

    @Test
    fun incomeExpenseAndItsDeltaAreInTheBaseCurrency() {
        // Income 20 × 90 = 1800; expense 250 + 5 × 90 = 700; net 1100. July (empty) against June: Δ −1100.
        val total = DesktopIncomeExpense.compute(usd, june).single { it.isTotal }
        assertEquals(listOf(1800.0, 700.0, 1100.0), listOf(total.income, total.expense, total.net))
        // With compareWithPrevious, July is set against June; July is empty, so its net of 0 minus
        // June's 1100 gives the delta.
        val july = DateRange(at(2024, 7, 1, 0), at(2024, 7, 31, 23))
        val compared = DesktopIncomeExpense.compute(usd, july, settings = DesktopReportSettings(compareWithPrevious = true))
        assertEquals(-1100.0, compared.single { it.isTotal }.delta!!, 1e-9)
    }

    @Test
    fun balanceTotalsConvertEachAccount() {
        // June 30: Cash 1000 − 250 − 900 = −150 RUB; Card 10 + 20 − 5 = 25 USD = 2250 RUB; capital 2100.
        val balances = DesktopAccountBalances.compute(usd, LocalDate.of(2024, 6, 30), emptySet())
        // Groups are keyed by account type: Cash alone in CASH, and the card in BANK at 25 × 90.
        assertEquals(mapOf("CASH" to -150.0, "BANK" to 2250.0), balances.groups.associate { it.type to it.total })
        assertEquals(2100.0, balances.totalCapital, 1e-9)
    }

    @Test
    fun capitalChangeFollowsConvertCurrency() {
        // Without the transfer legs: 1000, 1000, 1000 − 250 + 1800 − 450; unconverted 1000 − 250 + 20 − 5.
        assertEquals(listOf(1000.0, 1000.0, 2100.0), DesktopCapitalChange.compute(usd, mayJune).map { it.capital })
        val plain = DesktopCapitalChange.compute(usd, mayJune, DesktopReportSettings(convertCurrency = false))
        // Without conversion, dollar amounts add at face value.
        assertEquals(765.0, plain.last().capital, 1e-9)
    }

    @Test
    fun forecastStartsFromTheBalanceWithTransfers() {
        val forecast = DesktopForecast.compute(usd, CASH, days = 10)!!
        // The forecast starts from the account's own balance, which takes in the 900 sent to the
        // card: 1000 − 250 − 900.
        assertEquals(TestBook.account(usd, CASH).balance, forecast.currentBalance, 1e-9)
        assertEquals(-150.0, forecast.currentBalance, 1e-9)
        // With days = 10, the list holds 11 points.
        assertEquals(10, forecast.points.size - 1)
    }

    @Test
    fun transactionsReportShowsTransferLegsWithShowTransfers() {
        // Keeps only rows that carry a transferNote, so the result is just the transfer legs in
        // June.
        val transfers = { show: Boolean ->
            DesktopReports.forReports(usd, june, settings = DesktopReportSettings(showTransfers = show)).filter { it.transferNote != null }
        }
        // With the switch on, both legs of the June 2 transfer appear: row 2 out of Cash and row 3
        // into the card.
        assertEquals(setOf(2L, 3L), transfers(true).map { it.id }.toSet())
        assertTrue(transfers(false).isEmpty())
    }

    @Test
    fun budgetUsageAndPlanFact() {
        val june15 = LocalDate.of(2024, 6, 15)
        // June 15 selects June for the monthly Food and Groceries budget, where row 1 is the only
        // expense.
        val usage = DesktopBudgetUsage.compute(snap, DesktopBudgetPeriod.MONTH, june15)
        assertEquals(250.0, usage.rows.sumOf { it.factAmount }, 1e-9)
        // The one budget becomes a yearly limit of 60000.
        val yearly = TestBook.snapshot(TestBook.edit(book) { getJSONArray("budgets").getJSONObject(0).put("periodType", "YEAR").put("limitAmount", 60000) })
        assertEquals(5000.0, DesktopBudgetUsage.compute(yearly, DesktopBudgetPeriod.MONTH, june15).rows.sumOf { it.planAmount }, 1e-6) // a twelfth a month
        // Plan 5000 and fact 250 give a deviation of 5000 − 250 = 4750.
        val planFact = DesktopPlanFact.compute(snap, DesktopBudgetPeriod.MONTH, june15).rows.single()
        assertEquals(5000.0, planFact.planAmount, 1e-9)
        assertEquals(250.0, planFact.factAmount, 1e-9)
        assertEquals(4750.0, planFact.deviation, 1e-9)
    }

    @Test
    fun exportsQuoteTheirCells() {
        // The label holds the CSV separator, so the writer must quote it.
        val rows = listOf(ReportRow("Food; drinks", 250.0, "RUB"), ReportRow("Total", 250.0, "RUB", isTotal = true))
        val csv = DesktopReports.toCsv("June", "", rows).lines()
        // Commas become points first, so the check holds whatever decimal separator the locale
        // gives; csv[2] is the line of the first row.
        assertEquals("\"Food; drinks\";250.00;RUB", csv[2].replace(',', '.'))
        assertTrue(DesktopReports.toHtml("June", "", rows).contains("<table"))
        // Row 1 is written with its day-first date, its account and its payee.
        assertTrue(DesktopReports.transactionsToCsv("June", "", snap.transactions.filter { it.id == 1L }).contains("01.06.2024;Cash;Shop"))
    }

    @Test
    fun homeSearchAutofillDebtsAndAttachments() {
        // The query matches row 1's note "milk" regardless of case.
        assertEquals(listOf(1L), DesktopTransactionSearch.search(snap, "MILK").map { it.id })
        // Row 1 is the only expense to Shop, so it is the one offered.
        assertEquals(1L, DesktopAutofill.lastForPayee(snap, 1L, "Shop", "EXPENSE")!!.id)
        // An expense labelled DEBT with direction RECEIVABLE is money lent: Ann owes 100, and the
        // capital breakdown lists the same 100.
        val lent = LedgerMutator.addExpense(book, TxWrite(TestBook.account(snap, CASH), 100.0, "EXPENSE", payeeName = "Ann",
            capitalLabel = "DEBT", debtDirection = "RECEIVABLE", dateMs = at(2024, 6, 20)))
        val s = TestBook.snapshot(lent)
        assertEquals(100.0, DesktopDebts.computePayeeDebts(s).single { it.payeeName == "Ann" }.receivable, 1e-9)
        assertEquals(100.0, DesktopCapital.breakdown(s).receivable, 1e-9)
        val paths = listOf("attachments/a.jpg", "attachments/b.jpg")
        // Both paths go into one attachmentPath field through serialize, and parse gives them back
        // in order.
        val attached = LedgerMutator.setAttachmentPath(book, 1L, DesktopAttachmentPaths.serialize(paths))
        assertEquals(paths, DesktopAttachmentPaths.parse(TestBook.snapshot(attached).transactions.first { it.id == 1L }.attachmentPath))
        assertTrue(DesktopAttachmentPaths.isReferenced(attached, "attachments/a.jpg"))
        // Once a.jpg is gone from every row, the comparison of the two books names it as lost.
        val removed = DesktopAttachmentPaths.removeFromAllTransactions(attached, "attachments/a.jpg")
        assertEquals(setOf("attachments/a.jpg"), DesktopAttachmentPaths.pathsLostBetween(attached, removed))
    }
}

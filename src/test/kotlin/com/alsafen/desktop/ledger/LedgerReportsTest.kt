package com.alsafen.desktop.ledger

import com.alsafen.desktop.ledger.TestBook.CASH
import com.alsafen.desktop.ledger.TestBook.at
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Each report computed on the small book (June 2024: one expense of 250 and a transfer). */
class LedgerReportsTest {
    private val book = TestBook.json()
    private val snap = TestBook.snapshot(book)
    private val june = DateRange(at(2024, 6, 1, 0), at(2024, 6, 30, 23))

    @Test
    fun incomeExpenseAndTheCategoryTableLeaveTransfersOut() {
        val rows = DesktopIncomeExpense.compute(snap, june)
        val total = rows.single { it.isTotal }
        assertEquals(250.0, total.expense, 1e-9)
        assertEquals(-250.0, total.net, 1e-9)
        val table = DesktopExpenseTableBuilder.build(snap, june, DesktopReports.GroupBy.CATEGORY)
        assertEquals(1, table.columns.size)
        assertEquals(listOf(null, -250.0, -250.0), table.rows.filter { it.kind == DesktopTableRowKind.EXPENSE }.take(3).map { it.total })
        assertEquals(-250.0, table.rows.single { it.kind == DesktopTableRowKind.NET }.values.single()!!, 1e-9)
        val byPayee = DesktopReports.expenseBy(snap, june, DesktopReports.GroupBy.PAYEE)
        assertEquals(listOf("Shop" to 250.0), byPayee.filter { !it.isTotal }.map { it.label to it.amount })
    }

    @Test
    fun balancesCapitalAndForecast() {
        val balances = DesktopAccountBalances.compute(snap, LocalDate.of(2024, 6, 30), emptySet())
        assertEquals(-150.0 + 10.0, balances.totalCapital, 1e-9) // summed as they stand, like the account list
        val capital = DesktopCapitalChange.compute(snap, DateRange(at(2024, 5, 1, 0), at(2024, 6, 30, 23)))
        assertEquals(1000.0, capital.first().capital, 1e-9)
        assertEquals(750.0, capital.last().capital, 1e-9)
        val forecast = DesktopForecast.compute(TestBook.snapshot(LedgerMutator.deleteTransaction(book, 2L)), CASH, days = 10)!!
        assertEquals(750.0, forecast.currentBalance, 1e-9)
        assertEquals(10, forecast.points.size - 1)
    }

    @Test
    fun budgetUsageAndPlanFact() {
        val june15 = LocalDate.of(2024, 6, 15)
        val usage = DesktopBudgetUsage.compute(snap, DesktopBudgetPeriod.MONTH, june15)
        assertEquals(250.0, usage.rows.sumOf { it.factAmount }, 1e-9)
        val planFact = DesktopPlanFact.compute(snap, DesktopBudgetPeriod.MONTH, june15).rows.single()
        assertEquals(5000.0, planFact.planAmount, 1e-9)
        assertEquals(250.0, planFact.factAmount, 1e-9)
        assertEquals(-5250.0, planFact.deviation, 1e-9)
    }

    @Test
    fun exportsQuoteTheirCells() {
        val rows = listOf(ReportRow("Food; drinks", 250.0, "RUB"), ReportRow("Total", 250.0, "RUB", isTotal = true))
        val csv = DesktopReports.toCsv("June", "", rows).lines()
        assertEquals("\"Food; drinks\";250.00;RUB", csv[2].replace(',', '.'))
        assertTrue(DesktopReports.toHtml("June", "", rows).contains("<table"))
        assertTrue(DesktopReports.transactionsToCsv("June", "", snap.transactions.filter { it.id == 1L }).contains("01.06.2024;Cash;Shop"))
    }

    @Test
    fun homeSearchAutofillDebtsAndAttachments() {
        assertEquals(listOf(1L), DesktopTransactionSearch.search(snap, "MILK").map { it.id })
        assertEquals(1L, DesktopAutofill.lastForPayee(snap, 1L, "Shop", "EXPENSE")!!.id)
        val lent = LedgerMutator.addExpense(book, TxWrite(TestBook.account(snap, CASH), 100.0, "EXPENSE", payeeName = "Ann",
            capitalLabel = "DEBT", debtDirection = "RECEIVABLE", dateMs = at(2024, 6, 20)))
        val s = TestBook.snapshot(lent)
        assertEquals(100.0, DesktopDebts.computePayeeDebts(s).single { it.payeeName == "Ann" }.receivable, 1e-9)
        assertEquals(100.0, DesktopCapital.breakdown(s).receivable, 1e-9)
        val paths = listOf("attachments/a.jpg", "attachments/b.jpg")
        val attached = LedgerMutator.setAttachmentPath(book, 1L, DesktopAttachmentPaths.serialize(paths))
        assertEquals(paths, DesktopAttachmentPaths.parse(TestBook.snapshot(attached).transactions.first { it.id == 1L }.attachmentPath))
        assertTrue(DesktopAttachmentPaths.isReferenced(attached, "attachments/a.jpg"))
        val removed = DesktopAttachmentPaths.removeFromAllTransactions(attached, "attachments/a.jpg")
        assertEquals(setOf("attachments/a.jpg"), DesktopAttachmentPaths.pathsLostBetween(attached, removed))
    }
}

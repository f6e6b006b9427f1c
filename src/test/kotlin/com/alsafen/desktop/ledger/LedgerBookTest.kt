/*
 * Tests the book-level mutators on TestBook.json(), a small book with a RUB base, a cash account
 * (CASH), a USD card (CARD_USD), rows with ids 1 to 4 and a set of payees, categories, budgets,
 * goals, schedules and quick templates. Each mutator takes the book JSON and returns the changed
 * JSON, so tests chain calls and read results through TestBook.snapshot, rows, row and balance,
 * with dates built by TestBook.at. Many assertions hold concrete ids, amounts and balances from
 * that book, so changing its content means redoing these numbers.
 */
package com.alsafen.desktop.ledger

import com.alsafen.desktop.ledger.TestBook.CARD_USD
import com.alsafen.desktop.ledger.TestBook.CASH
import com.alsafen.desktop.ledger.TestBook.at
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

/** What the book holds beside its rows: accounts, references, budgets, goals, schedules, templates, currencies, books. */
class LedgerBookTest {
    private val book = TestBook.json()

    @Test
    fun accountsAddEditMoveAndDelete() {
        // A null id adds a new account, which gets id 3, the next free id.
        val added = LedgerMutator.upsertAccount(book, null, "Savings", "RUB", "CASH", 50.0, false)
        val s = TestBook.snapshot(added)
        val savings = s.accounts.single { it.name == "Savings" }
        assertEquals(3L, savings.id)
        assertEquals(50.0, savings.balance, 0.0)
        // A step of -1 moves the account one place up, ahead of Cash among the CASH-type accounts.
        val moved = LedgerMutator.moveAccount(added, savings.id, -1)
        assertEquals(listOf("Savings", "Cash"), TestBook.snapshot(moved).accounts.filter { it.type == "CASH" }.sortedBy { it.sortOrder }.map { it.name })
        // Deleting the USD card removes its row 3; row 2, the other leg of the transfer, stays but
        // loses its link.
        val deleted = LedgerMutator.deleteAccount(book, CARD_USD)
        assertEquals(listOf(1L, 2L, 4L), TestBook.rows(deleted).map { it.optLong("id") }) // its rows go, the other leg stays
        assertTrue(TestBook.row(deleted, 2L)!!.isNull("linkedTransactionId"))
        // A debt entered as 500 owed opens at -500.
        assertEquals(-500.0, LedgerMutator.signedOpeningFromDebtInput(500.0), 0.0)
    }

    @Test
    fun referencesAddRenameDeleteAndDuplicates() {
        var json = RefsMutator.addPayee(book, "Market")
        // Matching ignores case and surrounding spaces.
        assertTrue(RefsMutator.isDuplicatePayee(json, " market ", null))
        assertFalse(RefsMutator.isDuplicatePayee(json, "Shop", 1L))
        json = RefsMutator.renamePayee(json, 1L, "Corner shop")
        assertEquals("Corner shop", TestBook.row(json, 1L)!!.optString("payeeName")) // the row's name snapshot follows
        try {
            // A case-only variant of an existing payee is rejected with DuplicateRefNameException.
            RefsMutator.addPayee(json, "MARKET")
            fail("duplicate payee")
        } catch (_: DuplicateRefNameException) {
        }
        // With peerOperation = true a matching EXPENSE category of the same name is created beside
        // the INCOME one.
        json = RefsMutator.addCategory(json, "Bonus", "INCOME", null, peerOperation = true)
        val cats = TestBook.snapshot(json).categories
        assertEquals(setOf("INCOME", "EXPENSE"), cats.filter { it.name == "Bonus" }.map { it.type }.toSet())
        // Deleting categories 1 and 2 clears categoryId on their rows.
        json = RefsMutator.deleteCategories(json, setOf(1L, 2L))
        val row = TestBook.row(json, 1L)!!
        assertTrue(row.isNull("categoryId"))
        assertEquals("Groceries", row.optString("categoryName")) // the name stays on the row
        // Garden gets id 2 under parent 1, Home, and its path joins the names with " : ".
        json = RefsMutator.upsertProject(json, null, "Garden", 1L)
        assertEquals("Home : Garden", DesktopPathUtils.projectPath(2L, TestBook.snapshot(json).projects))
        // The lowercase name "salary" resolves to category 3 when null is passed as the third
        // argument.
        assertEquals(3L, DesktopPathUtils.findCategoryIdByName(cats, "salary", null))
    }

    @Test
    fun budgetsWithLimitHistoryAndGoals() {
        val june = LocalDate.of(2024, 6, 15)
        // The June month period holds the book's single budget.
        val row = DesktopBudgetProgress.compute(TestBook.snapshot(book), DesktopBudgetPeriod.MONTH, june).rows.single()
        assertEquals(250.0, row.spentAmount, 1e-9) // the transfer is not spending
        // A new limit of 6000 from 1 July joins the history, and 5000 stays for earlier months:
        // June still reads 5000 and July 6000.
        val raised = RefsMutator.upsertBudget(book, 1L, 6000.0, "MONTH", "EXPENSE", "1", at(2024, 5, 1), limitEffectiveFrom = at(2024, 7, 1, 0))
        val s = TestBook.snapshot(raised)
        assertEquals(listOf(5000.0, 6000.0), s.budgetLimitHistory.sortedBy { it.fromDate }.map { it.amount })
        assertEquals(5000.0, DesktopBudgetProgress.compute(s, DesktopBudgetPeriod.MONTH, june).rows.single().limitAmount, 0.0)
        assertEquals(6000.0, DesktopBudgetProgress.compute(s, DesktopBudgetPeriod.MONTH, june.plusMonths(1)).rows.single().limitAmount, 0.0)
        // A new goal is added after the book's existing Car goal.
        val goals = RefsMutator.upsertGoal(book, null, "Trip", 2000.0, CASH, false)
        assertEquals(listOf("Car", "Trip"), TestBook.snapshot(goals).goals.map { it.name })
        assertTrue(TestBook.snapshot(RefsMutator.deleteGoal(goals, 1L)).goals.none { it.id == 1L })
    }

    @Test
    fun scheduledSyncCreatesDueRowsAndReminders() {
        // Marks the book's first schedule as auto-created, so the sync books its due rows.
        val auto = TestBook.edit(book) { getJSONArray("scheduledTransactions").getJSONObject(0).put("isAutoCreated", true) }
        val synced = LedgerMutator.syncScheduledTransactions(auto, at(2024, 7, 2))
        assertFalse(TestBook.row(synced, 4L)!!.optBoolean("isPending")) // the due pending row is confirmed
        // Cash starts at -150 with the pending rent left out; booking all 300 of it gives -450.
        assertEquals(-450.0, TestBook.balance(synced, CASH), 1e-9)
        assertTrue(TestBook.row(synced, 1L, "scheduledTransactions")!!.optLong("nextDate") > at(2024, 7, 2))
        // A second sync a day later adds no rows, so a due date is booked only once.
        assertEquals(TestBook.rows(synced).size, TestBook.rows(LedgerMutator.syncScheduledTransactions(synced, at(2024, 7, 3))).size)

        val due = LocalDate.now().plusDays(2) // saving a schedule moves its first date to today or later
        // A reminder 3 days ahead of a date 2 days away means the reminder window is already open.
        val withSecond = RefsMutator.upsertScheduled(book, DesktopScheduled(0L, 40.0, "EXPENSE", CASH, "Food", "", "Phone",
            at(due.year, due.monthValue, due.dayOfMonth, 0), false, remindOffsetDays = 3, dayOfMonth = due.dayOfMonth))
        val second = TestBook.snapshot(withSecond).scheduled.single { it.note == "Phone" }
        // Called without a date, so the current time is used; the reminder makes one pending row
        // tied to the schedule through sourceTemplateId.
        val reminded = LedgerMutator.syncScheduledTransactions(withSecond)
        val pending = TestBook.rows(reminded).single { it.optLong("sourceTemplateId") == second.id }
        assertTrue(pending.optBoolean("isPending"))
        assertEquals(reminded, LedgerMutator.syncScheduledTransactions(reminded)) // no second reminder
        // Pausing sets isPaused on that schedule alone.
        assertTrue(TestBook.snapshot(RefsMutator.setScheduledPaused(reminded, second.id, true)).scheduled.single { it.id == second.id }.isPaused)
        // The next date moves past the current one: 1 Mar 2025 is a Saturday that shifts back onto 28 Feb, and
        // a 31st clamped to 28 Feb was already taken.
        val firsts = DesktopScheduled(0L, 40.0, "EXPENSE", CASH, "Food", "", "Phone", at(2025, 1, 1), false, dayOfMonth = 1, weekendPolicy = "PREVIOUS_WORKDAY")
        assertEquals(at(2025, 4, 1, 0), DesktopRecurrence.calculateNextDate(at(2025, 2, 28), firsts))
        val twice = firsts.copy(recurrenceType = "TWICE_A_MONTH", dayOfMonth = 15, secondDayOfMonth = 31, weekendPolicy = "DO_NOTHING")
        assertEquals(at(2025, 3, 15, 0), DesktopRecurrence.calculateNextDate(at(2025, 2, 28), twice))
    }

    @Test
    fun pendingConfirmFullAndPartial() {
        // Confirming row 4 in full clears its pending flag and books all of its amount.
        val full = LedgerMutator.confirmPendingFull(book, 4L, useToday = false)
        assertFalse(TestBook.row(full, 4L)!!.optBoolean("isPending"))
        assertEquals(-450.0, TestBook.balance(full, CASH), 1e-9)
        // A partial confirm books 100 as a separate non-pending Rent row.
        val partial = LedgerMutator.confirmPendingPartial(book, 4L, 100.0, useToday = false)
        val recorded = TestBook.rows(partial).filter { !it.optBoolean("isPending") && it.optString("note") == "Rent" }
        assertEquals(listOf(100.0), recorded.map { it.optDouble("amount") })
        // Only 100 of the 300 rent is booked: -150 - 100 = -250.
        assertEquals(-250.0, TestBook.balance(partial, CASH), 1e-9)
        try {
            // Row 1 is not pending, so confirming it must throw IllegalArgumentException.
            LedgerMutator.confirmPendingFull(book, 1L, useToday = false)
            fail("a plain row was confirmed")
        } catch (_: IllegalArgumentException) {
        }
    }

    @Test
    fun quickTemplatesSaveAndApply() {
        // Cash is given 1000 with overdraft allowed, then quick template 1 adds a 3.5 row in
        // category 1.
        val applied = LedgerMutator.applyQuickTemplate(LedgerMutator.upsertAccount(book, CASH, "Cash", "RUB", "CASH", 1000.0, false, allowOverdraft = true), 1L)
        val coffee = TestBook.rows(applied).last()
        assertEquals(3.5, coffee.optDouble("amount"), 0.0)
        assertEquals(1L, coffee.optLong("categoryId"))
        val tx = TestBook.snapshot(book).transactions.first { it.id == 1L }
        // A template saved from row 1 takes its amount, 250.
        val saved = LedgerMutator.saveQuickTemplateFromTransaction(book, tx, "Milk", false)
        assertEquals(250.0, TestBook.rows(saved, "quickTemplates").single { it.optString("name") == "Milk" }.optDouble("amount"), 0.0)
        // Deleting template 1 leaves the book with no quick templates.
        assertEquals(0, TestBook.rows(LedgerMutator.deleteQuickTemplate(book, 1L), "quickTemplates").size)
        val cash = TestBook.account(TestBook.snapshot(book), CASH)
        // Cash is raised to 5000 before the split expense is added.
        val rich = LedgerMutator.upsertAccount(book, CASH, "Cash", "RUB", "CASH", 5000.0, false)
        // A two-part expense: 10 classified as 1 (Work), 20 with no classification.
        val split = SplitMutator.addSplit(rich, cash, "EXPENSE", null, "", null, "", at(2024, 6, 8), "lunch",
            listOf(SplitLine(10.0, classificationId = 1L, classificationName = "Work", hasClassification = true), SplitLine(20.0)))
        val leg = TestBook.snapshot(split).transactions.first { it.splitGroupId != null }
        // A template saved from one split leg with true and then applied as template 2 ends in two
        // rows classified 1 and 0.
        val again = LedgerMutator.applyQuickTemplate(LedgerMutator.saveQuickTemplateFromTransaction(split, leg, "Lunch", true), 2L)
        assertEquals(listOf(1L, 0L), TestBook.rows(again).takeLast(2).map { it.optLong("classificationId") }) // each part keeps its own
        // Row 4 has no category; saving it as a template and applying it must not create a
        // category.
        val uncategorized = TestBook.snapshot(book).transactions.first { it.id == 4L }
        val rent = LedgerMutator.applyQuickTemplate(LedgerMutator.saveQuickTemplateFromTransaction(rich, uncategorized, "Rent", false), 2L)
        assertTrue(TestBook.snapshot(rent).categories.none { it.name == "—" }) // the model's "no category" mark is not a name
    }

    @Test
    fun currenciesRebaseAndApplyRates() {
        // Adds EUR, given in lowercase, at 100 to the base.
        val eur = CurrencyMutator.upsert(book, "eur", "Euro", "€", 100.0, false)
        // Rates per USD become rates to the RUB base as RUB's rate over the currency's rate: USD
        // 80/1 = 80, EUR 80/0.8 = 100; two currencies are reported updated.
        val (rated, n) = DesktopCurrencyRates.applyRates(eur, mapOf("USD" to 1.0, "RUB" to 80.0, "EUR" to 0.8)).let { it.backupJson to it.updated }
        assertEquals(2, n)
        val s = TestBook.snapshot(rated)
        assertEquals(80.0, s.rateToBase("USD"), 1e-9)
        assertEquals(100.0, s.rateToBase("EUR"), 1e-9)
        // The book's USD rate is 90 RUB, so once USD is the base, RUB's rate is 1/90.
        val usdBase = TestBook.snapshot(CurrencyMutator.setBase(book, "USD"))
        assertEquals("USD", usdBase.baseCurrencyCode)
        assertEquals(1.0 / 90.0, usdBase.rateToBase("RUB"), 1e-9)
    }

    @Test
    fun booksSaveListOpenAndDelete() {
        // Saves the current book under a name into an empty entry map and returns the new entries
        // with the saved book's info.
        val (entries, info) = BooksMutator.saveCurrentAs(emptyMap(), "Family", book)
        assertEquals(listOf("Family"), BooksMutator.list(entries).map { it.name })
        val other = TestBook.edit(book) { put("baseCurrencyCode", "USD") }
        // Opening the saved book while another (USD base) is current gives back the saved RUB
        // book, sets it current, and the returned entries still hold its snapshot.
        val (after, opened, prefs) = BooksMutator.open(entries, other, info, BooksPrefs())
        assertEquals(info.id, prefs.currentBookId)
        assertEquals("RUB", TestBook.snapshot(opened).baseCurrencyCode)
        assertNotNull(BooksMutator.readSnapshot(after, info.id))
        // Deleting the book removes its stored snapshot.
        assertNull(BooksMutator.readSnapshot(BooksMutator.delete(after, info.id), info.id))
        val items = mapOf("books/index.json" to """{"items":[{"id":"a","name":"A"}]}""".toByteArray()) // the index's other key
        // A null id adds B, and A from the existing index is kept; deleting "a" then leaves only
        // B.
        val more = BooksMutator.upsert(items, null, "B")
        assertEquals(setOf("A", "B"), BooksMutator.list(more).map { it.name }.toSet())
        assertEquals(listOf("B"), BooksMutator.list(BooksMutator.delete(more, "a")).map { it.name })
    }

    @Test
    fun savingsInterestIsPostedOncePerMonth() {
        // A savings account opened at 12000 with 12% annual interest.
        val savings = LedgerMutator.upsertAccount(book, null, "Deposit", "RUB", "SAVINGS", 12000.0, false, savingsInterestRateAnnual = 12.0)
        // On 1 July one interest posting is due, raising the balance above 12000.
        val (json, posted) = LedgerMutator.accrueSavingsInterestDue(savings, today = LocalDate.of(2024, 7, 1))
        assertEquals(1, posted)
        assertTrue(TestBook.balance(json, 3L) > 12000.0)
        // A second run on the same day posts nothing.
        assertEquals(0, LedgerMutator.accrueSavingsInterestDue(json, today = LocalDate.of(2024, 7, 1)).second)
    }
}

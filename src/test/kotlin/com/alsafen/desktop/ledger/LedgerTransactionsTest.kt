/*
 * Tests LedgerMutator, SplitMutator, BulkMutator and ArchiveMutator, each of which takes the
 * book's JSON and returns the new JSON, alone or in a pair. It also tests the overdraft and
 * split-remainder helpers. Each test either reparses the result with TestBook.snapshot to read
 * balances, or reads raw rows with TestBook.row and rows. Refusals show up as exceptions:
 * IllegalStateException for a closed account or an overdraft, and IllegalArgumentException for a
 * bad transfer, copy or split.
 */
package com.alsafen.desktop.ledger

import com.alsafen.desktop.ledger.TestBook.CARD_USD
import com.alsafen.desktop.ledger.TestBook.CASH
import com.alsafen.desktop.ledger.TestBook.at
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

/** The book's own rows: parse, add, edit, delete, duplicate/copy/move, marks, bulk edit, archive. */
class LedgerTransactionsTest {
    private val book = TestBook.json()
    private val snap = TestBook.snapshot(book)
    /**
     * Read once from the unchanged book, so their balances stay −150 and 10 however a test changes
     * the JSON. They serve only as write targets.
     */
    private val cash = TestBook.account(snap, CASH)
    private val card = TestBook.account(snap, CARD_USD)

    @Test
    fun parseGivesBalancesModelNamesAndNewestFirst() {
        assertEquals(-150.0, cash.balance, 1e-9) // pending row 4 left out
        assertEquals(10.0, card.balance, 1e-9)
        // Row 4 is dated July 1, and row 3 is one millisecond after row 2, so the newest-first
        // order is fully fixed.
        assertEquals(listOf(4L, 3L, 2L, 1L), snap.transactions.map { it.id })
        assertEquals(1, snap.scheduled.size)
        assertEquals(DesktopDateFormat.DMY, snap.dateFormat)
        assertEquals("01.06.2024", snap.transactions.last().dateLabel)
        // The book's rate of 90 is read back exactly, hence the zero tolerance.
        assertEquals(90.0, snap.rateToBase("USD"), 0.0)
        assertEquals(listOf(5000.0), snap.budgetLimitHistory.map { it.amount })
    }

    @Test
    fun addExpenseCreatesReferencesAndRefusesAClosedAccount() {
        // The category path names a new child under the existing Food, and the payee Baker is new;
        // both are created for the row.
        val json = LedgerMutator.addExpense(book, TxWrite(cash, 50.0, "EXPENSE", "bread", categoryName = "Food : Bakery",
            payeeName = "Baker", dateMs = at(2024, 6, 5)))
        val s = TestBook.snapshot(json)
        val tx = s.transactions.first { it.note == "bread" }
        assertEquals("Food : Bakery", DesktopPathUtils.categoryPath(tx.categoryId, s.categories))
        assertEquals("Baker", s.payees.first { it.id == tx.payeeId }.name)
        // −150 − 50 = −200.
        assertEquals(-200.0, TestBook.account(s, CASH).balance, 1e-9)
        // The income is written onto the book that already has the bread row: −200 + 100 = −100.
        val income = LedgerMutator.addIncome(json, TxWrite(cash, 100.0, "INCOME", categoryName = "Salary"))
        assertEquals(-100.0, TestBook.balance(income, CASH), 1e-9)

        // Archiving the account closes it, and the refusal must name the account.
        val closed = LedgerMutator.upsertAccount(book, CASH, "Cash", "RUB", "CASH", 1000.0, isArchived = true)
        try {
            LedgerMutator.addExpense(closed, TxWrite(cash, 5.0, "EXPENSE"))
            fail("closed account accepted a row")
        } catch (e: IllegalStateException) {
            assertTrue(e.message!!.contains("Cash"))
        }
    }

    @Test
    fun transferAcrossCurrenciesAndItsEdit() {
        val json = LedgerMutator.addTransfer(book, cash, card, 450.0, "top up", at(2024, 6, 6))
        val legs = TestBook.rows(json).filter { it.optString("note") == "top up" }
        // A transfer is written as two rows: the expense leg out of the source first, then the
        // income leg.
        assertEquals(listOf("EXPENSE", "INCOME"), legs.map { it.optString("type") })
        assertEquals(5.0, legs[1].optDouble("amount"), 1e-9) // 450 RUB at 90 RUB per USD
        // The outgoing leg points to the incoming one by id.
        assertEquals(legs[1].optLong("id"), legs[0].optLong("linkedTransactionId"))
        assertEquals("На счёт Card USD", legs[0].optString("transferNote"))
        // The incoming leg records the rate used.
        assertEquals(90.0, legs[1].optDouble("exchangeRateUsed"), 0.0)

        // The edit is addressed through the incoming leg's id. targetAmount sets the dollar side
        // to 11 instead of the 10 that 900 / 90 would give.
        val edited = LedgerMutator.updateTransfer(json, legs[1].optLong("id"), cash, card, 900.0, "top up", at(2024, 6, 6), targetAmount = 11.0)
        assertEquals(11.0, TestBook.row(edited, legs[1].optLong("id"))!!.optDouble("amount"), 0.0)
        // Both transfers now take 900 out of Cash: 1000 − 250 − 900 − 900 = −1050.
        assertEquals(-1050.0, TestBook.balance(edited, CASH), 1e-9)
        try {
            // A transfer whose source and target are the same account is refused.
            LedgerMutator.addTransfer(book, cash, cash, 1.0, "", 0L)
            fail("transfer onto the same account")
        } catch (_: IllegalArgumentException) {
        }
    }

    @Test
    fun editRewritesTheRow() {
        // Naming the category "Food" reuses the existing category 1 instead of adding one.
        val json = LedgerMutator.updateTransaction(book, 1L, TxWrite(cash, 300.0, "EXPENSE", "cheese", categoryName = "Food", dateMs = at(2024, 6, 1)))
        val row = TestBook.row(json, 1L)!!
        assertEquals(300.0, row.optDouble("amount"), 0.0)
        assertEquals("cheese", row.optString("note"))
        assertEquals(1L, row.optLong("categoryId"))
    }

    @Test
    fun deleteTakesTheLinkedLegAndTheSplitGroup() {
        // Deleting either transfer leg removes its linked leg too.
        assertEquals(setOf(2L, 3L), LedgerMutator.idsRemovedByDelete(snap, 3L))
        val json = LedgerMutator.deleteTransaction(book, 2L)
        // Rows 2 and 3 go together, and the rest keep their stored order.
        assertEquals(listOf(1L, 4L), TestBook.rows(json).map { it.optLong("id") })
        // A split of 10 and 20, one part with a category id and one named only.
        val split = SplitMutator.addSplit(book, cash, "EXPENSE", null, "", null, "", at(2024, 6, 8), "lunch",
            listOf(SplitLine(10.0, 2L, "Food : Groceries"), SplitLine(20.0, null, "Other")))
        val legs = TestBook.rows(split).filter { it.optString("splitGroupNote") == "lunch" }
        assertEquals(2, legs.size)
        // Deleting a single leg removes the whole group, which leaves the book's original row
        // count.
        assertEquals(TestBook.rows(book).size, TestBook.rows(LedgerMutator.deleteTransaction(split, legs[0].optLong("id"))).size)
    }

    @Test
    fun deletingThePendingRowOfAOneOffTemplatePausesIt() {
        val once = TestBook.edit(book) {
            // The template becomes one-off.
            getJSONArray("scheduledTransactions").getJSONObject(0).put("recurrenceType", "NONE")
        }
        // A one-off template whose pending row is deleted has nothing left to make, so it is
        // paused.
        val json = LedgerMutator.deleteTransaction(once, 4L)
        assertTrue(TestBook.row(json, 1L, "scheduledTransactions")!!.optBoolean("isPaused"))
        assertTrue(TestBook.snapshot(json).scheduled.single().isPaused)
        // A monthly template instead moves on to its next slot.
        val monthly = LedgerMutator.deleteTransaction(book, 4L)
        val next = TestBook.row(monthly, 1L, "scheduledTransactions")!!.optLong("nextDate")
        assertTrue(next > System.currentTimeMillis() && next < Long.MAX_VALUE) // the next month's slot not yet due
    }

    @Test
    fun duplicateCopyAndMoveWithTheOverdraftCheck() {
        // The opening balance goes up to 5000, so duplicating row 1 passes the overdraft check.
        val rich = LedgerMutator.upsertAccount(book, CASH, "Cash", "RUB", "CASH", 5000.0, false)
        val dup = LedgerMutator.duplicateTransaction(rich, 1L, at(2024, 6, 1))
        assertEquals(2, TestBook.rows(dup).count { it.optString("note") == "milk" })
        // The card may go below zero here, so the copy and the move below are not refused for
        // funds.
        val allowUsd = LedgerMutator.upsertAccount(book, CARD_USD, "Card USD", "USD", "BANK", 0.0, false, allowOverdraft = true)
        val copied = LedgerMutator.copyTransaction(allowUsd, 1L, CARD_USD, at(2024, 6, 9))
        val copy = TestBook.rows(copied).last()
        assertEquals(CARD_USD, copy.optLong("accountId"))
        // The copy takes the target account's currency.
        assertEquals("USD", copy.optString("originalCurrency"))
        val moved = LedgerMutator.moveTransaction(allowUsd, 1L, CARD_USD, at(2024, 6, 9))
        assertEquals(CARD_USD, TestBook.row(moved, 1L)!!.optLong("accountId"))
        // Moving row 1 gives its 250 back to Cash: −150 + 250 = 100.
        assertEquals(100.0, TestBook.balance(moved, CASH), 1e-9)
        try {
            // Row 1 is first in the array. Its amount is raised on the plain book, where the card
            // has no overdraft allowance.
            val big = TestBook.edit(book) { getJSONArray("transactions").getJSONObject(0).put("amount", 1800.0) }
            LedgerMutator.moveTransaction(big, 1L, CARD_USD, at(2024, 6, 9)) // 1800 RUB = 20 USD, more than the card's 10
            fail("overdraft not refused")
        } catch (e: IllegalStateException) {
            assertTrue(e.message!!.isNotBlank())
        }
        try {
            // A transfer leg cannot be copied to another account.
            LedgerMutator.copyTransaction(book, 2L, CARD_USD, at(2024, 6, 9))
            fail("a transfer leg was copied")
        } catch (_: IllegalArgumentException) {
        }
    }

    @Test
    fun marksReachTheLinkedLeg() {
        // The marks are set through leg 2, and the test reads them from leg 3.
        val json = LedgerMutator.updateTransactionMarks(book, 2L, "RECONCILED", isVoid = true, isExported = false, followUpMillis = null, followUpNote = null)
        assertEquals("RECONCILED", TestBook.row(json, 3L)!!.optString("reconcileStatus"))
        assertTrue(TestBook.row(json, 3L)!!.optBoolean("isVoid"))
        // Voiding the card's only row takes away its 10 USD: 10 − 10 = 0.
        assertEquals(0.0, TestBook.balance(json, CARD_USD), 1e-9) // void rows leave the balance
    }

    @Test
    fun bulkEditAndArchive() {
        // Row 1 takes the project and the note; row 2 is a transfer leg.
        val bulk = BulkMutator.apply(book, setOf(1L, 2L), projectId = 1L, projectName = "Home", note = "weekly")
        assertEquals("weekly", TestBook.row(bulk, 1L)!!.optString("note"))
        assertEquals(1L, TestBook.row(bulk, 1L)!!.optLong("projectId"))
        assertEquals("", TestBook.row(bulk, 2L)!!.optString("note")) // transfers keep their fields
        // Deleting rows 1 and 2 also takes row 3, which is linked to 2, so only the pending row 4
        // is left.
        assertEquals(listOf(4L), TestBook.rows(BulkMutator.apply(book, setOf(1L, 2L), delete = true)).map { it.optLong("id") })
        // Only row 1, dated noon June 1, falls before midnight June 2; the transfer and pending
        // rows stay.
        val (archived, n) = ArchiveMutator.archiveOlderThan(book, at(2024, 6, 2, 0))
        assertEquals(1, n)
        assertEquals(1, ArchiveMutator.archivedCount(TestBook.snapshot(archived)))
        // Unarchiving row 1 clears its isArchived flag.
        assertFalse(TestBook.row(LedgerMutator.unarchiveTransaction(archived, TestBook.snapshot(archived).transactions.first { it.id == 1L }), 1L)!!.optBoolean("isArchived"))
    }

    @Test
    fun splitsConvertEditAndDeleteTheGroup() {
        // Row 1's 250 becomes a group of 200 and 50 under one returned group id. The total stays
        // 250, so Cash is unchanged at −150.
        val (json, group) = SplitMutator.convertTransactionToSplit(book, 1L, cash, 1L, "Shop", at(2024, 6, 1), "weekly",
            listOf(SplitLine(200.0, 2L, "Food : Groceries"), SplitLine(50.0, null, "Household")))
        val legs = TestBook.rows(json).filter { it.optString("splitGroupId") == group }
        assertEquals(listOf(200.0, 50.0), legs.map { it.optDouble("amount") })
        assertEquals(-150.0, TestBook.balance(json, CASH), 1e-9)
        // Parts with an existingId rewrite their rows; the third part has none and adds a row.
        val edited = SplitMutator.updateSplitGroup(json, group, cash, 1L, "Shop", at(2024, 6, 1), "weekly",
            listOf(SplitLine(100.0, 2L, "Food : Groceries", existingId = legs[0].optLong("id")), SplitLine(50.0, null, "Household", existingId = legs[1].optLong("id")),
                SplitLine(10.0, null, "Tips")))
        // The group now totals 100 + 50 + 10 = 160, so Cash is 1000 − 160 − 900 = −60.
        assertEquals(-60.0, TestBook.balance(edited, CASH), 1e-9)
        assertEquals(3, TestBook.rows(edited).count { it.optString("splitGroupId") == group })
        // Deleting the group leaves rows 2, 3 and 4; row 1 was replaced by the split.
        assertEquals(3, TestBook.rows(SplitMutator.deleteSplitGroup(edited, group)).size)
        try {
            // A group of one part is refused.
            SplitMutator.updateSplitGroup(json, group, cash, null, "", 0L, "", listOf(SplitLine(1.0)))
            fail("a split of one part")
        } catch (_: IllegalArgumentException) {
        }
    }

    @Test
    fun overdraftRefusals() {
        val june3 = at(2024, 6, 3)
        // Card USD holds 10 USD on June 3, so exactly 10 passes and 11 does not.
        assertNull(DesktopOverdraft.forExpense(snap, CARD_USD, 10.0, "EXPENSE", june3))
        assertEquals(OverdraftKind.INSUFFICIENT_FUNDS, DesktopOverdraft.forExpense(snap, CARD_USD, 11.0, "EXPENSE", june3)!!.kind)
        // Spent on June 1, before the 10 USD arrive: the balance ends positive but dips below zero.
        assertEquals(OverdraftKind.NEGATIVE_RUNNING_BALANCE, DesktopOverdraft.forExpense(snap, CARD_USD, 5.0, "EXPENSE", at(2024, 6, 1))!!.kind)
        // Split parts are weighed as a sum: 6 + 5 = 11, over the 10 held.
        assertEquals(OverdraftKind.INSUFFICIENT_FUNDS, DesktopOverdraft.forSplit(snap, CARD_USD, listOf(6.0, 5.0), "EXPENSE", june3)!!.kind)
        // An edit is weighed without its own rows: the transfer's 900 out of Cash may become 750, not 751.
        assertNull(DesktopOverdraft.forTransfer(snap, CASH, 750.0, at(2024, 6, 2), setOf(2L, 3L)))
        // Without rows 2 and 3, Cash holds 1000 − 250 = 750 on June 2, so 750 fits and 751 does
        // not.
        assertEquals(OverdraftKind.INSUFFICIENT_FUNDS, DesktopOverdraft.forTransfer(snap, CASH, 751.0, at(2024, 6, 2), setOf(2L, 3L))!!.kind)
    }

    @Test
    fun splitRemainder() {
        // The first empty part takes what the others leave; a chosen auto part keeps that role.
        assertEquals(2 to 50.0, DesktopSplitRemainder.rebalance(250.0, listOf(150.0, 50.0, null), -1))
        // 100 − 30 = 70 goes to the negative part at index 1.
        assertEquals(1 to 70.0, DesktopSplitRemainder.rebalance(100.0, listOf(30.0, -20.0), -1)) // a negative part counts as empty
        // Index 0 is chosen, so its 10 is replaced by 250 − 50 = 200.
        assertEquals(0 to 200.0, DesktopSplitRemainder.rebalance(250.0, listOf(10.0, 50.0), 0))
        // Over-allocation leaves the auto part empty; a full split needs no remainder.
        assertEquals(1 to null, DesktopSplitRemainder.rebalance(100.0, listOf(120.0, 30.0), 1))
        // 60 + 40 = 100, so no pair is returned.
        assertNull(DesktopSplitRemainder.rebalance(100.0, listOf(60.0, 40.0), -1))
        // 10 − 3 × 3.33 = 0.01 is left unallocated.
        assertEquals(0.01, DesktopSplitRemainder.unallocated(10.0, listOf(3.33, 3.33, 3.33)), 1e-9)
    }
}

/*
 * Compose UI tests for HomeTab on the TestBook fixture, shown together with UndoBanner. The test
 * owns the session and the undo state as mutableStateOf holders. start routes HomeTab's delete
 * callback through MainShell.applyUndoableDelete, which updates the session and fills the undo
 * JSON, entries, message and id that the banner reads and restores from. The tests cover the
 * journal, recording pending rows in full, after editing or in part, keyboard shortcuts, undo,
 * header dialogs, follow-up reminders and the capital label. The last test checks the journal
 * index helper directly, without UI.
 */
package com.alsafen.desktop.ui.home

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.onSiblings
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import com.alsafen.desktop.HomeTab
import com.alsafen.desktop.LedgerSession
import com.alsafen.desktop.MainShell
import com.alsafen.desktop.UndoBanner
import com.alsafen.desktop.cloud.CloudPrefsStore
import com.alsafen.desktop.journalIndexOf
import com.alsafen.desktop.ledger.LedgerMutator
import com.alsafen.desktop.ledger.TestBook
import com.alsafen.desktop.ledger.buildJournalItems
import com.alsafen.desktop.ui.DesktopUiPrefs
import com.alsafen.desktop.ui.settings.SettingsKit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.json.JSONObject
import org.junit.Rule
import org.junit.Test

/** Home tab jobs on TestBook, opened behind the pass check (SettingsKit.open). */
class HomeTabTest {
    @get:Rule
    val compose = createComposeRule()

    private val session = mutableStateOf(SettingsKit.open(TestBook.json()))
    private val highlight = mutableStateOf(0L)
    /**
     * Undo state shared between applyUndoableDelete, which writes it, and UndoBanner, which shows
     * it and restores from it.
     */
    private val undoJson = mutableStateOf<String?>(null)
    private val undoEntries = mutableStateOf<Map<String, ByteArray>?>(null)
    private val undoMessage = mutableStateOf<String?>(null)
    private val undoId = mutableStateOf(0L)

    private fun start() = compose.setContent {
        // The delete callback captures s, the session of this composition, and applyUndoableDelete
        // uses it as the state to undo back to.
        val s = session.value
        val onChange = { next: LedgerSession -> session.value = next }
        HomeTab(s, onChange, { json, message ->
            MainShell.applyUndoableDelete(s, undoJson, undoEntries, undoMessage, undoId, onChange, json, message)
        }, highlight) { _, _ -> }
        UndoBanner(s, onChange, undoJson, undoEntries, undoMessage, undoId)
    }

    @Test
    fun journalPendingRecordAndSearch() {
        start()
        // Journal grouped by day: the expense and the transfer legs show.
        compose.onNodeWithText("Shop").assertExists()
        compose.onAllNodesWithText("To account Card USD").onFirst().assertExists()
        // The pending Rent row opens the pending dialog; "Record now" books it through applyJson.
        compose.onNodeWithText("Rent", substring = true).performClick()
        compose.onNodeWithText("Record now").performClick()
        compose.runOnIdle {
            // Recording books the pending Rent row (row 4), which clears its isPending flag and
            // marks the session dirty.
            assertTrue(session.value.dirty)
            assertEquals(false, TestBook.row(session.value.backupJson, 4L)?.optBoolean("isPending"))
        }
        // Search: query, count.
        compose.onNodeWithText("🔍").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("milk")
        // Matched as a substring because the count line may carry more text after the number.
        compose.onNodeWithText("Found: 1", substring = true).assertExists()
    }

    /** Clicks the last node with each text in turn (dialogs come last). */
    private fun click(vararg texts: String) = texts.forEach { compose.onAllNodesWithText(it).onLast().performClick() }

    @Test
    fun recordAfterEditingRecordsTheRowAndMovesTheTemplate() {
        // The first account's opening balance is 5000 in this test's book.
        session.value = SettingsKit.open(TestBook.edit(TestBook.json()) { getJSONArray("accounts").getJSONObject(0).put("openingBalance", 5000) })
        start()
        compose.onNodeWithText("Rent", substring = true).performClick()
        click("Record after editing")
        compose.onAllNodesWithText("▼")[1].performClick() // the row has no category yet
        // Picks Food, opens the amount calculator, clears it, types 320, confirms and saves.
        click("Food", "Amount", "C", "3", "2", "0", "OK", "Save")
        compose.runOnIdle {
            val json = session.value.backupJson
            assertEquals(false, TestBook.row(json, 4L)!!.optBoolean("isPending"))
            assertEquals(320.0, TestBook.row(json, 4L)!!.optDouble("amount"), 0.0)
            // Recording also moves scheduled rule 1's nextDate to TestBook.at(2024, 8, 1, 0).
            assertEquals(TestBook.at(2024, 8, 1, 0), TestBook.row(json, 1L, "scheduledTransactions")!!.optLong("nextDate"))
        }
    }

    @Test
    fun partialPaymentRecordsThePartAndKeepsTheRest() {
        start()
        compose.onNodeWithText("Rent", substring = true).performClick()
        click("Record partial after editing")
        // Types 100 as the part to record now.
        click("Amount", "1", "0", "0", "OK", "Record")
        compose.runOnIdle {
            val json = session.value.backupJson
            // The remaining 200 stays on row 4, and the new row 5 holds the 100 just recorded, 300
            // in all.
            assertEquals(200.0, TestBook.row(json, 4L)!!.optDouble("amount"), 0.0)
            assertEquals(100.0, TestBook.row(json, 5L)!!.optDouble("amount"), 0.0)
        }
    }

    @Test
    fun journalKeysOpenSearchAndTheDeletePicker() {
        // The saved search query is cleared, so the search screen opens with an empty field.
        DesktopUiPrefs.setLastSearchQuery("")
        start()
        // Ctrl+F opens the search screen (its query field); Escape there goes back to the journal.
        compose.onRoot().performKeyInput { keyDown(Key.CtrlLeft); pressKey(Key.F); keyUp(Key.CtrlLeft) }
        compose.onNode(hasSetTextAction()).performKeyInput { pressKey(Key.Escape) }
        compose.onNode(hasSetTextAction()).assertDoesNotExist()
        // Selection (the button just before Debts ⚖), all shown checked: Del opens the delete picker.
        val buttons = compose.onAllNodes(hasClickAction())
        // The selection button has no text of its own, so it is found by position: the index of
        // the ⚖ node among the clickable nodes, minus one.
        buttons[buttons.fetchSemanticsNodes().indexOfFirst { hasText("⚖").matches(it) } - 1].performClick()
        compose.onNodeWithText("Selected: 0").onSiblings().filter(isToggleable())[0].performClick()
        compose.onRoot().performKeyInput { pressKey(Key.Delete) }
        compose.onNodeWithText("Delete the selected transactions?").assertExists()
    }

    @Test
    fun deleteIsUndoneFromTheBanner() {
        start()
        val before = session.value.backupJson
        // Calls applyUndoableDelete directly on the UI thread with deleteTransaction's JSON, so no
        // clicks are needed to delete.
        compose.runOnIdle {
            val s = session.value
            MainShell.applyUndoableDelete(s, undoJson, undoEntries, undoMessage, undoId, { session.value = it },
                LedgerMutator.deleteTransaction(s.backupJson, 1L), "Deleted")
        }
        compose.onNodeWithText("Deleted").assertExists()
        assertTrue(session.value.dirty)
        // The delete also stamps a local edit time in CloudPrefsStore.
        assertTrue(CloudPrefsStore.localEditMillis() > 0)
        assertEquals(null, TestBook.row(session.value.backupJson, 1L))
        compose.onNodeWithText("Undo").performClick()
        // Undo brings back exactly the JSON from before the delete.
        compose.runOnIdle { assertEquals(before, session.value.backupJson) }
    }

    /** TestBook with [change] made to transaction 1 (Shop, milk). */
    private fun bookWithTx1(change: JSONObject.() -> Unit) =
        SettingsKit.open(TestBook.edit(TestBook.json()) { getJSONArray("transactions").getJSONObject(0).change() })

    @Test
    fun headerBudgetBarAndCapitalDialog() {
        start()
        compose.onNodeWithText("Budget").performClick()
        compose.onNodeWithText("Expenses").assertExists()
        compose.onNodeWithText("Food, Groceries").assertExists()
        compose.onNodeWithText("Close").performClick()
        // The "С" button opens the capital structure dialog.
        compose.onNodeWithText("С").performClick()
        compose.onNodeWithText("Capital structure").assertExists()
        compose.onNodeWithText("Owed to me").performClick()
        // TestBook has no debts, so the Owed to me list is empty.
        compose.onNodeWithText("No debts").assertExists()
    }

    @Test
    fun followUpsListClearsAReminder() {
        // Gives row 1 a follow-up time and note, so the follow-ups list has one entry.
        session.value = bookWithTx1 { put("followUpMillis", TestBook.at(2024, 6, 5)).put("followUpNote", "call the shop") }
        start()
        // The Follow-ups button (an icon) stands just before the Quick templates star.
        val buttons = compose.onAllNodes(hasClickAction())
        buttons[buttons.fetchSemanticsNodes().indexOfFirst { hasText("★").matches(it) } - 1].performClick()
        compose.onNodeWithText("call the shop").assertExists()
        compose.onNodeWithText("Clear reminder").performClick()
        // Clearing stores JSON null in followUpMillis, and the note leaves the list.
        compose.runOnIdle { assertTrue(TestBook.row(session.value.backupJson, 1L)!!.isNull("followUpMillis")) }
        compose.onNodeWithText("call the shop").assertDoesNotExist()
    }

    @Test
    fun othersMoneyJournalMakesMine() {
        // Labelling row 1 EXTERNAL puts it under Others in circulation.
        session.value = bookWithTx1 { put("capitalLabel", "EXTERNAL") }
        start()
        compose.onNodeWithText("С").performClick()
        compose.onNodeWithText("Others in circulation").performClick()
        compose.onAllNodesWithText("Shop").onLast().performClick()
        compose.onNodeWithContentDescription("Select several").performClick()
        compose.onNodeWithText("Select all shown", substring = true).performClick()
        compose.onNodeWithText("Make mine (1)").performClick()
        // The last Make mine (1) is the confirmation dialog's button.
        compose.onAllNodesWithText("Make mine (1)").onLast().performClick()
        // After confirming, row 1's capital label is OWN.
        compose.runOnIdle { assertEquals("OWN", TestBook.row(session.value.backupJson, 1L)!!.optString("capitalLabel")) }
    }

    @Test
    fun highlightIndexCountsDayHeaders() {
        // Pending rows are filtered out before the journal items are built.
        val items = buildJournalItems(TestBook.snapshot().transactions.filter { !it.isPending })
        // Newest day first: June 2 (header 0, two legs 1..2), then June 1 (header 3, expense 4).
        assertEquals(4, journalIndexOf(items, 1L))
        // An id that is not in the journal gives -1.
        assertEquals(-1, journalIndexOf(items, 99L))
    }
}

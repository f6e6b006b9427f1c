/*
 * Exercises the actions menu and the swipe of journal rows on TestBook, hosted in HomeTab or
 * AccountsTab. home() routes deletion through MainShell.applyUndoableDelete, which writes the new
 * session through onChange and keeps the earlier book in undoJson. Menu items are reached by
 * right-clicking a row, then clicking the last node with the item's text. After each action the
 * test waits for idle and reads rows from the session's backup JSON with TestBook helpers.
 */
package com.alsafen.desktop.ui.tx

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.rightClick
import com.alsafen.desktop.AccountsTab
import com.alsafen.desktop.HomeTab
import com.alsafen.desktop.LedgerSession
import com.alsafen.desktop.MainShell
import com.alsafen.desktop.ledger.TestBook
import com.alsafen.desktop.ui.RefsSection
import com.alsafen.desktop.ui.settings.SettingsKit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test

/** The actions menu and the swipe of journal rows, on TestBook, as Home and the account journal host them. */
@OptIn(ExperimentalTestApi::class)
class TxActionsTest {
    @get:Rule
    val compose = createComposeRule()

    /**
     * JUnit creates a new instance per test, so each test starts from an unchanged TestBook.
     */
    private val session = mutableStateOf(SettingsKit.open(TestBook.json()))
    /**
     * Receives the book as it was before an undoable delete; it stays null until one happens.
     */
    private val undoJson = mutableStateOf<String?>(null)

    /**
     * Always the current session's JSON, so reads after an action see the latest book.
     */
    private val json: String get() = session.value.backupJson

    /** Home with the shell's undoable delete, as MainShell joins it. */
    private fun home() {
        compose.setContent {
            val onChange = { next: LedgerSession -> session.value = next }
            val onDelete = { j: String, m: String ->
                MainShell.applyUndoableDelete(
                    session.value, undoJson, mutableStateOf(null), mutableStateOf(null), mutableStateOf(0L), onChange, j, m,
                )
            }
            HomeTab(session.value, onChange, onDelete, mutableStateOf(0L)) { _, _ -> }
        }
    }

    /**
     * The last match is the open menu or dialog, not the row or button that opened it.
     */
    private fun click(text: String) = compose.onAllNodesWithText(text).onLast().performClick()

    private fun menu(row: String, item: String) {
        // The first node with the text is the journal row; a right click opens its actions menu.
        compose.onAllNodesWithText(row).onFirst().performMouseInput { rightClick() }
        click(item)
    }

    @Test
    fun rightClickDeleteRemovesTheRow() {
        home()
        menu("Shop", "Delete")
        // The menu's Delete asks again; this click confirms.
        click("Delete")
        // Row id 1 is the Shop transaction the menu acted on.
        compose.runOnIdle { assertNull(TestBook.row(json, 1L)) }
    }

    @Test
    fun markReconciledAndVoid() {
        home()
        menu("Shop", "Mark transaction")
        click("Reconciled")
        // Both marks land on the same row; Void is confirmed with OK.
        click("Void")
        click("OK")
        compose.runOnIdle {
            val row = TestBook.row(json, 1L)!!
            assertEquals("RECONCILED", row.optString("reconcileStatus"))
            assertTrue(row.optBoolean("isVoid"))
        }
    }

    @Test
    fun copyToAnotherCurrencyThenDuplicate() {
        home()
        menu("Shop", "Copy")
        click("Target account")
        // Choosing the USD card makes the copy cross currencies.
        click("Card USD · USD")
        click("Pick date")
        // Confirms the date dialog, which creates the copy.
        click("Select")
        compose.runOnIdle {
            // 250 RUB land as 250 / 90 USD: within the card's 10 USD, so the overdraft check lets it through.
            val copy = TestBook.rows(json).single { it.optLong("id") > 4L }
            assertEquals(TestBook.CARD_USD, copy.optLong("accountId"))
            assertEquals(250.0 / 90.0, copy.optDouble("amount"), 1e-6)
        }
        menu("Shop", "Duplicate")
        click("Select")
        // The source row, its copy and the duplicate each carry the note "milk".
        compose.runOnIdle { assertEquals(3, TestBook.rows(json).count { it.optString("note") == "milk" }) }
    }

    @Test
    fun goToTheDateOnHomeAndToThePayee() {
        var homeId = 0L
        var reference: Pair<RefsSection, Long>? = null
        compose.setContent {
            // The fourth argument receives the id Home should highlight; the trailing lambda
            // receives the section and id of a reference jump.
            AccountsTab(session.value, { next: LedgerSession -> session.value = next }, { _, _ -> }, { homeId = it }) { s, id ->
                reference = s to id
            }
        }
        // Opens the Cash journal, where the Shop row is listed.
        compose.onAllNodesWithText("Cash").onFirst().performClick()
        menu("Shop", "Go to")
        click("Date")
        compose.runOnIdle { assertEquals(1L, homeId) } // Home highlights the transaction by its id
        // The Cash journal is opened again before the second jump.
        compose.onAllNodesWithText("Cash").onFirst().performClick()
        menu("Shop", "Go to")
        click("To payee")
        // The payee jump sends the payees section with payee id 1.
        compose.runOnIdle { assertEquals(RefsSection.PAYEES to 1L, reference) }
    }

    @Test
    fun addToQuickTemplates() {
        home()
        menu("Shop", "Add to templates")
        click("Save") // the name is filled from the payee
        compose.runOnIdle {
            val t = TestBook.rows(json, "quickTemplates").single { it.optString("name") == "Shop" }
            // The template keeps the row's amount of 250.
            assertEquals(250.0, t.optDouble("amount"), 1e-9)
        }
    }

    @Test
    fun swipeLeftAsksAndDeletesUndoably() {
        home()
        // A drag with the primary button held, as a mouse swipes on the desktop.
        compose.onNodeWithText("Shop").performMouseInput {
            moveTo(center); press()
            // Four 100-pixel steps drag the row 400 pixels left while the button stays pressed.
            repeat(4) { moveBy(Offset(-100f, 0f)) }
            release()
        }
        compose.onNodeWithText("Delete transaction?").assertExists()
        // Confirms the swipe's question; the last "Delete" is the dialog's.
        click("Delete")
        compose.runOnIdle {
            assertNull(TestBook.row(json, 1L))
            assertNotNull(TestBook.row(undoJson.value!!, 1L)) // the Undo banner's book
        }
    }

    @Test
    fun overdraftRefusesUnvoidAndDelete() {
        // Cash 1000 + 500 salary − 900 transfer − 300 bread = 300; the voided 700 and the salary keep it above zero.
        session.value = SettingsKit.open(TestBook.edit(TestBook.json()) {
            val txs = getJSONArray("transactions")
            // The first transaction becomes a voided 700. Unvoiding it would take Cash from 300 to
            // 300 − 700 = −400.
            txs.getJSONObject(0).put("amount", 700.0).put("amountInBaseCurrency", 700.0).put("isVoid", true)
            // A salary of 500 on Cash; deleting it would leave 300 − 500 = −200.
            txs.put(JSONObject("""{"id":5,"type":"INCOME","amount":500.0,"accountId":1,"date":${TestBook.at(2024, 5, 31)},
                "categoryId":3,"categoryName":"Salary","originalCurrency":"RUB","amountInBaseCurrency":500.0}"""))
            txs.put(JSONObject("""{"id":6,"type":"EXPENSE","amount":300.0,"accountId":1,"date":${TestBook.at(2024, 6, 3)},
                "categoryId":1,"categoryName":"Food","note":"bread","originalCurrency":"RUB","amountInBaseCurrency":300.0}"""))
        })
        home()
        menu("Shop", "Mark transaction")
        click("Void")
        click("OK")
        // The refused unvoid shows an error instead of changing the row.
        compose.onNodeWithText("Error").assertExists()
        // Leaves the error before the next action.
        click("Cancel")
        menu("Salary", "Delete")
        click("Delete")
        compose.onNodeWithText("Error").assertExists()
        compose.runOnIdle {
            // Both refused actions left the book unchanged.
            assertTrue(TestBook.row(json, 1L)!!.optBoolean("isVoid"))
            assertNotNull(TestBook.row(json, 5L))
        }
    }
}

/*
 * Drives the transaction editor on TestBook, opened from an account journal by accounts() or from
 * Home by home(). Every change is written back into session. Tests fill the editor by clicking
 * visible labels and calculator keys, then wait for idle and read rows from the session's backup
 * JSON. Rows with ids above 4 are the ones a test added. Some tests first reshape the book with
 * TestBook.edit; those that change DesktopUiPrefs or the attachment chooser set them back within
 * the test.
 */
package com.alsafen.desktop.ui.tx

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.pressKey
import com.alsafen.desktop.AccountsTab
import com.alsafen.desktop.HomeTab
import com.alsafen.desktop.LedgerSession
import com.alsafen.desktop.MainShell
import com.alsafen.desktop.TestHome
import com.alsafen.desktop.ledger.SplitLine
import com.alsafen.desktop.ledger.SplitMutator
import com.alsafen.desktop.ledger.TestBook
import com.alsafen.desktop.ledger.TestBook.CARD_USD
import com.alsafen.desktop.ledger.TestBook.CASH
import com.alsafen.desktop.ui.AmountField
import com.alsafen.desktop.ui.DesktopUiPrefs
import com.alsafen.desktop.ui.TxSwipeRequests
import com.alsafen.desktop.ui.chooseAttachmentFile
import com.alsafen.desktop.ui.settings.SettingsKit
import java.awt.image.BufferedImage
import java.nio.file.Files
import javax.imageio.ImageIO
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test

/** Transaction editor jobs on TestBook, opened from the account journal or Home behind the pass check. */
class TxEditorTest {
    @get:Rule
    val compose = createComposeRule()

    /**
     * A default session; accounts() and home() replace it before composing.
     */
    private val session = mutableStateOf(SettingsKit.open(TestBook.json()))

    private fun accounts(json: String = TestBook.json()) {
        TxSwipeRequests.navigate = null // a go-to-account left by a Home test would open a journal at start
        session.value = SettingsKit.open(json)
        // Each change from the tab replaces session, and the tab recomposes from it.
        compose.setContent { AccountsTab(session.value, { next: LedgerSession -> session.value = next }, { _, _ -> }) }
    }

    private fun home(json: String) {
        session.value = SettingsKit.open(json)
        compose.setContent {
            val onChange = { next: LedgerSession -> session.value = next }
            // Deletes here go through MainShell.applyJson, not the undoable delete.
            HomeTab(session.value, onChange, { j, m -> MainShell.applyJson(onChange, session.value, j, m) }, mutableStateOf(0L)) { _, _ -> }
        }
    }

    /** The last node with [text] (dialogs come last), scrolled into view first. */
    private fun click(text: String) {
        val node = compose.onAllNodesWithText(text).onLast()
        // performScrollTo throws when the node has no scrollable parent; that failure is ignored.
        runCatching { node.performScrollTo() }
        node.performClick()
    }

    /** Opens the calculator of the amount field labelled [label] and enters [keys]. */
    private fun amount(label: String, vararg keys: String) {
        click(label)
        // Each key is clicked as the last match of its label, so a calculator digit wins over the
        // same digit elsewhere.
        keys.forEach(::click)
        // OK closes the calculator and puts the result into the field.
        click("OK")
    }

    /** "+ Transaction" of the Card USD journal: a new expense from the card. */
    private fun newFromCard() {
        compose.onAllNodesWithText("Card USD").onFirst().performClick()
        click("Transaction")
    }

    private fun pickFood() {
        // The second "▼" opens the category list; the first opens the payee list, as
        // validationStopsTheSave uses it.
        compose.onAllNodesWithText("▼")[1].performClick()
        click("Food")
    }

    /**
     * TestBook's own rows have ids up to 4, so higher ids are rows the test added.
     */
    private fun added(json: String) = TestBook.rows(json).filter { it.optLong("id") > 4L }

    @Test
    fun addExpenseFromTheAccountJournal() {
        accounts()
        newFromCard()
        amount("Amount", "4")
        pickFood()
        click("Add")
        compose.runOnIdle {
            val json = session.value.backupJson
            val added = added(json).single()
            assertEquals("EXPENSE", added.optString("type"))
            assertEquals(4.0, added.optDouble("amount"), 0.001)
            assertEquals(CARD_USD, added.optLong("accountId"))
            assertEquals(1L, added.optLong("categoryId"))
            // The card holds 10 USD, so a 4 USD expense leaves 10 − 4 = 6.
            assertEquals(6.0, TestBook.balance(json, CARD_USD), 0.001)
        }
    }

    @Test
    fun addTransferAcrossCurrencies() {
        accounts()
        newFromCard()
        click("TRANSFER")
        compose.onNodeWithText("To account").performClick()
        // The receiving account is Cash, in rubles.
        click("Cash · RUB")
        amount("Amount sent ($)", "4") // received follows at 90 RUB per USD
        click("Add")
        compose.runOnIdle {
            val (out, inc) = added(session.value.backupJson)
            assertEquals(listOf(CARD_USD, CASH), listOf(out.optLong("accountId"), inc.optLong("accountId")))
            // 4 USD sent at 90 RUB per USD gives 4 × 90 = 360 RUB received.
            assertEquals(listOf(4.0, 360.0), listOf(out.optDouble("amount"), inc.optDouble("amount")))
            // The outgoing leg points at the id of the incoming leg.
            assertEquals(inc.optLong("id"), out.optLong("linkedTransactionId"))
        }
    }

    @Test
    fun editTransferPairFromHome() {
        home(TestBook.json())
        // Row 2 is the outgoing leg of TestBook's transfer from Cash, labelled with its target
        // account.
        compose.onNodeWithText("To account Card USD").performClick()
        // "C" clears the calculator before 500 is typed.
        amount("Amount sent (₽)", "C", "5", "0", "0")
        click("Save")
        compose.runOnIdle {
            val json = session.value.backupJson
            assertEquals(500.0, TestBook.row(json, 2L)!!.optDouble("amount"), 0.0)
            assertEquals(10.0, TestBook.row(json, 3L)!!.optDouble("amount"), 0.0) // received kept as typed
            assertEquals(3L, TestBook.row(json, 2L)!!.optLong("linkedTransactionId"))
            // Cash now loses 500 instead of 900: 1000 − 250 Shop − 500 = 250.
            assertEquals(250.0, TestBook.balance(json, CASH), 1e-9)
        }
    }

    @Test
    fun editOrphanTransferLegRebuildsThePair() {
        // Row 2 without its income leg: the other account comes from its banner "На счёт Card USD".
        home(TestBook.edit(TestBook.json()) {
            // Raises Cash's opening balance to 5000.
            getJSONArray("accounts").getJSONObject(0).put("openingBalance", 5000)
            // Removes the transfer's income leg, leaving row 2 unpaired.
            getJSONArray("transactions").remove(2)
            // Puts a payee and a project on the outgoing leg to check that they survive the
            // rebuild.
            getJSONArray("transactions").getJSONObject(1).put("payeeId", 1).put("payeeName", "Shop").put("projectId", 1).put("projectName", "Home")
        })
        compose.onNodeWithText("To account Card USD").performClick()
        amount("Amount received ($)", "C", "5")
        click("Save")
        compose.runOnIdle {
            val json = session.value.backupJson
            val (out, inc) = added(json)
            // Row 2 is replaced by a new pair with fresh ids rather than edited in place.
            assertEquals(null, TestBook.row(json, 2L))
            assertEquals(listOf(CASH, CARD_USD), listOf(out.optLong("accountId"), inc.optLong("accountId")))
            // The sent 900 is kept, and the received side takes the typed 5.
            assertEquals(listOf(900.0, 5.0), listOf(out.optDouble("amount"), inc.optDouble("amount")))
            assertEquals(inc.optLong("id"), out.optLong("linkedTransactionId"))
            assertEquals(listOf(1L, 1L), listOf(out.optLong("payeeId"), out.optLong("projectId"))) // the payee and project stay
        }
    }

    @Test
    fun editSplitGroupWithTheRemainder() {
        val rich = TestBook.edit(TestBook.json()) { getJSONArray("accounts").getJSONObject(0).put("openingBalance", 5000) }
        val cash = TestBook.account(TestBook.snapshot(rich), CASH)
        // Turns row 1, the 250 Shop expense, into parts of 200 and 50. It returns the edited JSON
        // and the new group id.
        val (json, group) = SplitMutator.convertTransactionToSplit(rich, 1L, cash, 1L, "Shop", TestBook.at(2024, 6, 1), "weekly",
            listOf(SplitLine(200.0, 2L, "Food : Groceries"), SplitLine(50.0, 1L, "Food")))
        home(json)
        click("Shop") // the group row unfolds
        // The second "Shop" is a part row inside the unfolded group; clicking it opens that part
        // in the editor.
        compose.onAllNodesWithText("Shop")[1].performClick()
        // The field showing "200,00" is the first part; C clears it and 150 takes its place.
        amount("200,00", "C", "1", "5", "0")
        click("Add part") // the new part takes the 50 left of the total
        click("Save")
        compose.runOnIdle {
            val after = session.value.backupJson
            // The total stays 250: 150 + 50 + the new 50.
            assertEquals(listOf(150.0, 50.0, 50.0), TestBook.rows(after).filter { it.optString("splitGroupId") == group }.map { it.optDouble("amount") })
            // 5000 − 900 transfer − 250 split total = 3850.
            assertEquals(3850.0, TestBook.balance(after, CASH), 1e-9)
        }
    }

    @Test
    fun attachPhotoThroughTheCompressPreview() {
        val photo = Files.createTempFile(TestHome.init(), "receipt", ".png").toFile()
        // A blank 40×30 RGB image saved as PNG feeds the preview.
        ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", photo)
        val chooser = chooseAttachmentFile
        // The chooser is a global; it is set back right after the click so it does not leak into
        // other tests.
        chooseAttachmentFile = { photo }
        accounts()
        newFromCard()
        amount("Amount", "4")
        pickFood()
        click("Attach photo")
        chooseAttachmentFile = chooser
        // Waits up to 5 seconds until the last Add, the preview's, is enabled.
        compose.waitUntil(5000) { runCatching { compose.onAllNodesWithText("Add").onLast().assertIsEnabled() }.isSuccess }
        click("Add") // the preview's JPEG
        compose.onNodeWithText("Photo 1").performClick() // the viewer
        click("Close")
        // This Add saves the transaction itself.
        click("Add")
        compose.runOnIdle {
            val path = added(session.value.backupJson).single().optString("attachmentPath")
            assertTrue(path.startsWith("attachments/pending_") && path.endsWith(".jpg"))
            // The stored bytes are a JPEG, whose files begin with FF D8, so the second byte is
            // 0xD8.
            assertEquals(0xD8.toByte(), session.value.bundle.otherEntries.getValue(path)[1])
        }
    }

    @Test
    fun closedAccountIsRefusedWithTheLedgerMessage() {
        accounts(TestBook.edit(TestBook.json()) {
            // An archived RUB account with id 3, listed as "(archived)" in the account choice.
            getJSONArray("accounts").put(JSONObject("""{"id":3,"name":"Old","currencyCode":"RUB","type":"CASH","openingBalance":500,"isArchived":true}"""))
        })
        // Shows the "Save & add another" button; it is set back to false at the end.
        DesktopUiPrefs.setSaveAndContinue(true)
        newFromCard()
        click("Account")
        click("Old · RUB (archived)")
        amount("Amount", "4")
        pickFood()
        // A refused add-another keeps the entry: Save is refused by the ledger again, not for an empty amount.
        click("Save & add another")
        // Closes the refusal and returns to the editor with its fields kept.
        click("Cancel")
        click("Save")
        compose.onNodeWithText("greater than zero", substring = true).assertDoesNotExist()
        compose.onNodeWithText("is closed", substring = true).assertExists()
        DesktopUiPrefs.setSaveAndContinue(false)
        // Neither save added a row.
        compose.runOnIdle { assertEquals(emptyList<JSONObject>(), added(session.value.backupJson)) }
    }

    /** The editor's validation, in the order it checks: amount, category, a debt's payee, overdraft. */
    @Test
    fun validationStopsTheSave() {
        // Read when the editor opens, so the new expense starts marked as debt.
        DesktopUiPrefs.setLastCapitalLabel("DEBT") // a new expense starts with the last capital mark
        accounts()
        newFromCard()
        // Set back once the editor is open, so later editors do not start as debt.
        DesktopUiPrefs.setLastCapitalLabel("OWN")
        fun refused(message: String) {
            click("Add")
            compose.onNodeWithText(message, substring = true).assertExists()
            click("Cancel")
        }
        // Nothing has been typed yet, so the amount check fires first.
        refused("greater than zero")
        amount("Amount", "4", "0")
        refused("Choose a category")
        pickFood()
        refused("A debt needs a payee")
        // The first "▼" opens the payee list.
        compose.onAllNodesWithText("▼")[0].performClick()
        click("Shop")
        // The payee clears the debt check, and 40 USD exceeds the card's 10 USD.
        refused("Not enough funds")
        compose.runOnIdle { assertEquals(emptyList<JSONObject>(), added(session.value.backupJson)) }
    }

    /** Buttons chain left to right with no precedence; Enter confirms two decimals with a dot. */
    @OptIn(ExperimentalTestApi::class)
    @Test
    fun calculatorExpressions() {
        val value = mutableStateOf("")
        // AmountField on its own, bound to a state the test reads back.
        compose.setContent { AmountField(value.value, { value.value = it }) }
        compose.onNodeWithText("Amount").performClick()
        // Left to right: 2 + 3 = 5, × 4 = 20, ÷ 8 = 2.5. The first "=" only shows 20.
        listOf("2", "+", "3", "*", "4", "=", "/", "8", "=").forEach(::click)
        // Enter on the field showing 2.5 confirms it, formatted with two decimals.
        compose.onNodeWithText("2.5").performKeyInput { pressKey(Key.Enter) }
        compose.runOnIdle { assertEquals("2.50", value.value) }
    }
}

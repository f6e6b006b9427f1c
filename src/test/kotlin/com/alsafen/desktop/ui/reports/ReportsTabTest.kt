/*
 * Compose tests of the Reports tab on reportsBook, hosted in the dark theme. Host parses json into
 * a snapshot keyed on the string and gives the tab an apply callback that replaces json and keeps
 * the message. Each applied change thus becomes the next snapshot and can also be read from the
 * JSON. click presses the last clickable node with a given text, scrolling to it first, and seen
 * checks that some node contains a text. ReportsFullscreen.on is reset before and after each test,
 * and the INCOME_EXPENSE period is cleared so the tab opens on This month.
 */
package com.alsafen.desktop.ui.reports

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.alsafen.desktop.TestHome
import com.alsafen.desktop.escapeClosesReports
import com.alsafen.desktop.ledger.LedgerSnapshotParser
import com.alsafen.desktop.ledger.TestBook
import com.alsafen.desktop.theme.AlsafenTheme
import com.alsafen.desktop.theme.DesktopThemeMode
import com.alsafen.desktop.ui.DesktopUiPrefs
import com.alsafen.desktop.ui.ReportsFullscreen
import com.alsafen.desktop.ui.ReportsTab
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import java.time.LocalDate

/** The Reports tab on a small book, as MainShell hosts it: applied JSON becomes the next snapshot. */
class ReportsTabTest {
    @get:Rule
    val rule = createComposeRule()

    /**
     * Delegated state: assigning json recomposes Host, which reparses it; JUnit makes a new
     * instance per test, so each test starts from a fresh reportsBook.
     */
    private var json by mutableStateOf(reportsBook())
    /**
     * Messages passed with each apply, in the order they arrive.
     */
    private val messages = mutableListOf<String>()

    @Before
    fun home() {
        TestHome.init()
        // A global flag: if left on, it would hide the kind buttons in the next test.
        ReportsFullscreen.on = false
        // An empty period, so the income-expense report opens on This month.
        DesktopUiPrefs.setReportPeriod("INCOME_EXPENSE", "")
    }

    @After
    fun leaveFullscreen() {
        ReportsFullscreen.on = false
    }

    @Composable
    private fun Host() {
        val snapshot = remember(json) { LedgerSnapshotParser.parse(json) }
        AlsafenTheme(DesktopThemeMode.DARK) {
            ReportsTab(snapshot, json, { j, m -> json = j; messages += m })
        }
    }

    private fun show() {
        rule.setContent { Host() }
        rule.waitForIdle()
    }

    /** Clicks the last clickable node with [text] (a dialog's button comes after the tab's). */
    private fun click(text: String, substring: Boolean = false) {
        val nodes = rule.onAllNodes(hasText(text, substring) and hasClickAction())
        val n = nodes.fetchSemanticsNodes().size
        // Fails with the searched text when nothing matches.
        assertTrue("no clickable '$text'", n > 0)
        // A row of a long picker list may sit below the list's visible part: scroll to it first.
        runCatching { nodes[n - 1].performScrollTo() }
        // performClick sends a real click, unlike tap in the refs tests.
        nodes[n - 1].performClick()
        rule.waitForIdle()
    }

    private fun seen(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun eachKindShowsItsPane() {
        show()
        assertTrue(seen("Total"))
        click("By category")
        assertTrue(seen("Groceries"))
        click("By payee")
        assertTrue(seen("Shop"))
        click("Transactions")
        assertTrue(seen("milk"))
        click("Account balances")
        assertTrue(seen("Cash"))
        click("Budget usage")
        // Once Budget usage is chosen, exactly three nodes carry that text.
        assertEquals(3, rule.onAllNodesWithText("Budget usage").fetchSemanticsNodes().size)
        click("Plan vs actual")
        assertTrue(seen("Food"))
        click("Capital change")
        assertTrue(seen("Capital"))
        click("Forecast")
        assertTrue(seen("Card"))
    }

    @Test
    fun periodStepsBackAndTakesACustomRange() {
        show()
        assertTrue(seen("This month"))
        // "<" steps one period back; last month holds the 400 lunch, shown as 400,00.
        click("<")
        assertTrue(seen("Last month"))
        assertTrue(seen("400,00"))
        // The period button opens the picker; Custom period and Apply switch to a range whose
        // label starts with "from".
        click("Last month", substring = true)
        click("Custom period")
        click("Apply")
        assertTrue(seen("from "))
    }

    @Test
    fun settingsAreKeptForTheReportTypeInTheBook() {
        show()
        // The Δ column appears only once comparing is switched on.
        assertFalse(seen("Δ"))
        click("Settings")
        click("Compare with previous period")
        click("Apply")
        assertTrue(seen("Δ"))
        // December's net 4 750 against November's −400.
        assertTrue(seen("5 150,00"))
        // Settings are stored under reportSettings, keyed by report type.
        val kept = JSONObject(json).getJSONObject("reportSettings").getJSONObject("INCOME_EXPENSE")
        assertTrue(kept.getBoolean("compareWithPrevious"))
    }

    @OptIn(InternalComposeUiApi::class)
    @Test
    fun chartToggleIsKeptAndEscapeLeavesFullscreen() {
        show()
        click("Chart")
        // The chosen view is stored as the value "График", not as the button's label.
        assertEquals("График", JSONObject(json).getJSONObject("reportSettings").getJSONObject("INCOME_EXPENSE").getString("viewType"))
        assertTrue(seen("List"))
        // Set directly, fullscreen hides the kind buttons.
        ReportsFullscreen.on = true
        rule.waitForIdle()
        assertFalse(seen("By payee"))
        // escapeClosesReports returns true for an Escape key-down and the kind buttons come back;
        // building KeyEvent this way needs InternalComposeUiApi.
        assertTrue(escapeClosesReports(KeyEvent(Key.Escape, KeyEventType.KeyDown)))
        rule.waitForIdle()
        assertTrue(seen("By payee"))
    }

    @Test
    fun clickOnAFigureListsItsTransactions() {
        show()
        click("By category")
        click("Groceries")
        // Clicking the Groceries figure lists its one transaction, milk.
        assertTrue(seen("1 transactions"))
        assertTrue(seen("milk"))
    }

    @Test
    fun transfersTypeShowsTheTransferLegs() {
        // The transfer (Cash → Card USD) moved to this month; "Show transfers" stays off.
        json = TestBook.edit(json) {
            val txs = getJSONArray("transactions")
            // Indexes 1 and 2 of the array are the two legs; both are dated the 1st of this month.
            for (i in 1..2) txs.getJSONObject(i).put("date", TestBook.at(LocalDate.now().year, LocalDate.now().monthValue, 1))
        }
        show()
        click("Transactions")
        // Under the default type filter, the transfer legs stay hidden.
        assertFalse(seen("Card USD"))
        click("Type: all")
        click("Transfers")
        assertTrue(seen("Card USD"))
    }

    @Test
    fun savedReportIsSavedOpenedEditedAndDeleted() {
        show()
        click("Save report")
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("Summer")
        // Second Save report: the last match is the dialog's button.
        click("Save report")
        val saved = JSONObject(json).getJSONArray("savedReports").getJSONObject(0)
        assertEquals("Summer" to "INCOME_EXPENSE", saved.getString("name") to saved.getString("reportType"))
        click("By category")
        click("Summer")
        // Two nodes read Summer once the saved report is open.
        assertEquals(2, rule.onAllNodesWithText("Summer").fetchSemanticsNodes().size)
        rule.onAllNodes(hasClickAction() and androidx.compose.ui.test.hasContentDescription("Edit"))[0].performClick()
        rule.waitForIdle()
        // The second text field of the edit dialog takes the note.
        rule.onAllNodes(hasSetTextAction())[1].performTextInput("note 1")
        click("Save")
        assertEquals("note 1", JSONObject(json).getJSONArray("savedReports").getJSONObject(0).getString("note"))
        rule.onAllNodes(hasClickAction() and androidx.compose.ui.test.hasContentDescription("Delete"))[0].performClick()
        rule.waitForIdle()
        // Delete takes effect at once, with no confirmation step.
        assertEquals(0, JSONObject(json).getJSONArray("savedReports").length())
        assertTrue(seen("No saved reports"))
    }
}

/** TestBook with its expense (milk, 250) moved to this month, a salary of 5000 this month and 400 of food last month. */
internal fun reportsBook(): String = TestBook.edit(TestBook.json()) {
    // First day of the current month.
    val month = LocalDate.now().withDayOfMonth(1)
    // Midnight of the given day, via TestBook.at.
    fun at(d: LocalDate) = TestBook.at(d.year, d.monthValue, d.dayOfMonth, hour = 0)
    val txs = getJSONArray("transactions")
    // The first row, milk, moves to the 1st of this month.
    txs.getJSONObject(0).put("date", at(month))
    // Id 5: a salary of 5000 on the 1st, marked CLEARED.
    txs.put(JSONObject("""{"id":5,"type":"INCOME","amount":5000,"accountId":1,"categoryId":3,"categoryName":"Salary","note":"pay","reconcileStatus":"CLEARED"}""").put("date", at(month)))
    // Id 6: the 400 lunch on the 1st of last month, without a reconcile status.
    txs.put(JSONObject("""{"id":6,"type":"EXPENSE","amount":400,"accountId":1,"categoryId":1,"categoryName":"Food","note":"lunch"}""").put("date", at(month.minusMonths(1))))
}

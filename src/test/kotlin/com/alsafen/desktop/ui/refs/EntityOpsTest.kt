/*
 * Drives the dialog that lists one reference's transactions through Compose UI tests. open puts a
 * book with a funded Cash account and a "bread" expense dated today into book. It renders
 * ReferencesTab on a snapshot parsed from that book and routes every applied JSON back into book,
 * so each edit reparses and redraws. The navigation callbacks only record their arguments in
 * wentHome and went, which the tests read after choosing a "Go to" item from a row's right-click
 * menu. The last test hosts HomeTab on its own session instead of calling open.
 */
package com.alsafen.desktop.ui.refs

import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onSiblings
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.rightClick
import com.alsafen.desktop.HomeTab
import com.alsafen.desktop.ledger.LedgerSnapshotParser
import com.alsafen.desktop.ledger.TestBook
import com.alsafen.desktop.ui.DesktopStrings.t
import com.alsafen.desktop.ui.RefsSection
import com.alsafen.desktop.ui.ReferencesTab
import com.alsafen.desktop.ui.settings.SettingsKit
import java.time.LocalDate
import kotlin.math.abs
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test

/** The transactions of one reference (EntityOps dialog), opened from the References tab and from Home's budget progress. */
class EntityOpsTest {
    @get:Rule val rule = createComposeRule()

    /**
     * Book JSON held as Compose state: the apply callback writes it, remember reparses it, and the
     * asserts read rows straight from it.
     */
    private val book = mutableStateOf("")
    /**
     * Argument passed to onGoToHomeDate; it stays null until a Date jump, and the budget test
     * expects 5, the same number as the bread row's id.
     */
    private var wentHome: Long? = null
    /**
     * Last jump as text: "name id" for an account or "section id" for a reference, e.g. "Cash 5"
     * or "CATEGORIES 1".
     */
    private var went: String? = null

    /** TestBook with room in Cash (a delete leaves no overdraft) and a "bread" row of Shop today. */
    private fun todayBook(): String {
        val now = LocalDate.now()
        return TestBook.edit(TestBook.json()) {
            getJSONArray("accounts").getJSONObject(0).put("openingBalance", 5000)
            // Id 5 is the row the delete test removes; category 1 (Food) and payee 1 (Shop) link
            // it to that payee and category, and rate 1.0 keeps its base amount at 120.
            getJSONArray("transactions").put(JSONObject("""{"id":5,"type":"EXPENSE","amount":120.0,"accountId":1,
                "date":${TestBook.at(now.year, now.monthValue, now.dayOfMonth)},"note":"bread","categoryId":1,"categoryName":"Food",
                "payeeId":1,"payeeName":"Shop","originalCurrency":"RUB","amountInBaseCurrency":120.0,"exchangeRateUsed":1.0}"""))
        }
    }

    private fun open(section: RefsSection) {
        book.value = todayBook()
        rule.setContent {
            // Keyed on the JSON string, so a new parse happens only when an apply changes the
            // book.
            val snap = remember(book.value) { LedgerSnapshotParser.parse(book.value) }
            ReferencesTab(snap, book.value, { json, _ -> book.value = json }, initialSection = section, onGoToHomeDate = { wentHome = it },
                onGoToAccount = { acc, id -> went = "${acc.name} $id" }, onGoToReference = { s, id -> went = "$s $id" })
        }
        // Lets the first composition finish before any node is looked up.
        rule.waitForIdle()
    }

    @Test
    fun payeeTransactionsSearchedAndBulkDeleted() {
        open(RefsSection.PAYEES)
        rule.onNodeWithText("Shop").tap()
        // Clickable siblings of the dialog title, in semantics order; the indexes used below
        // depend on that order.
        val header = rule.onNodeWithText("${t("Контрагент", "Payee")} · Shop").onSiblings().filter(hasClickAction())
        header[1].tap() // selection mode
        header[0].tap() // search
        rule.onNode(hasSetTextAction()).performTextInput("bread")
        rule.onNodeWithText(t("1 операций", "1 transactions")).assertExists()
        // The first toggleable sibling of the selection counter selects every row still visible
        // after the search, which turns the counter to 1.
        rule.onNodeWithText(t("Выбрано: 0", "Selected: 0")).onSiblings().filter(isToggleable())[0].tap() // select all visible
        // The bar's delete is its last button, on the line of "Selected: 1".
        val bar = rule.onNodeWithText(t("Выбрано: 1", "Selected: 1")).fetchSemanticsNode().boundsInRoot
        // Picks the rightmost clickable node whose vertical centre lies within 8 px of the
        // counter's; e.g. with the counter centred at y = 100, a button at 104 qualifies and one
        // at 110 does not.
        val delete = rule.onAllNodes(hasClickAction()).fetchSemanticsNodes()
            .filter { abs(it.boundsInRoot.center.y - bar.center.y) < 8f }.maxBy { it.boundsInRoot.left }
        // Matched by semantics id, since the chosen node is known only by its position.
        rule.onNode(SemanticsMatcher("delete") { it.id == delete.id }).tap()
        // The last Delete node is taken as the confirmation.
        rule.onAllNodesWithText(t("Удалить", "Delete")).onLast().tap()
        rule.waitForIdle()
        assertNull(TestBook.row(book.value, 5L))
        // Row 1 must survive: only the selected row is deleted.
        assertNotNull(TestBook.row(book.value, 1L))
    }

    /**
     * performMouseInput needs the ExperimentalTestApi opt-in.
     */
    @OptIn(ExperimentalTestApi::class)
    @Test
    fun budgetRowOpensItsTransactionsAndGoesToTheDateOnHome() {
        open(RefsSection.BUDGETS)
        rule.onNodeWithText(t("Операции", "Transactions")).tap()
        // The first node containing Food opens that budget's transactions.
        rule.onAllNodesWithText("Food", substring = true)[0].tap()
        rule.onNodeWithText("bread", substring = true).performMouseInput { rightClick() }
        rule.onNodeWithText(t("Переход", "Go to")).tap()
        rule.onNodeWithText(t("Дата", "Date")).tap()
        rule.waitForIdle()
        assertEquals(5L, wentHome)
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun payeeTransactionGoesToItsAccountAndCategory() {
        open(RefsSection.PAYEES)
        rule.onNodeWithText("Shop").tap()
        // Each pass reopens the row's menu, so bread must still be on screen after the account
        // jump; went is overwritten on every pass.
        for ((item, target) in listOf(t("К счёту", "To account") to "Cash 5", t("К категории", "To category") to "CATEGORIES 1")) {
            rule.onNodeWithText("bread", substring = true).performMouseInput { rightClick() }
            rule.onNodeWithText(t("Переход", "Go to")).tap()
            rule.onNodeWithText(item).tap()
            rule.waitForIdle()
            assertEquals(target, went)
        }
        // Going to a reference stays on the tab: the transactions dialog is closed.
        rule.onNodeWithText("${t("Контрагент", "Payee")} · Shop").assertDoesNotExist()
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun homeBudgetRowOpensItsTransactionsAndGoesToTheDate() {
        // HomeTab reads and replaces the session held here; the other callbacks do nothing, so
        // only what shows on screen is checked.
        val session = mutableStateOf(SettingsKit.open(todayBook()))
        rule.setContent { HomeTab(session.value, { session.value = it }, { _, _ -> }, mutableStateOf(0L)) { _, _ -> } }
        rule.onNodeWithText(t("Бюджет", "Budget")).tap()
        rule.onNodeWithText("Food, Groceries").tap()
        rule.onNodeWithText("${t("Бюджет", "Budget")} · Food, Groceries").assertExists()
        // bread can match more than one node; the last one is right-clicked.
        rule.onAllNodesWithText("bread", substring = true).onLast().performMouseInput { rightClick() }
        rule.onNodeWithText(t("Переход", "Go to")).tap()
        rule.onNodeWithText(t("Дата", "Date")).tap()
        // The Date jump closes the budget dialog.
        rule.onNodeWithText("${t("Бюджет", "Budget")} · Food, Groceries").assertDoesNotExist()
    }
}

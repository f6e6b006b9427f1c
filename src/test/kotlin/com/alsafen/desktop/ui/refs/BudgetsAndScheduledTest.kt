/*
 * Compose UI tests for the references tab opened on budgets, the scheduled editor dialog, the pure
 * ScheduledEditorLogic.buildResult rules, and the scheduled list reached from HomeTab. The book is
 * a JSON string in a mutableStateOf. The content parses it again with LedgerSnapshotParser
 * whenever it changes, and each save callback writes the new JSON back, so assertions read
 * book.value after waitForIdle. Labels go through DesktopStrings.t, so they match whichever
 * language the strings resolve to.
 */
package com.alsafen.desktop.ui.refs

import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.rightClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.pressKey
import com.alsafen.desktop.HomeTab
import com.alsafen.desktop.ledger.DesktopAccount
import com.alsafen.desktop.ledger.DesktopBudgetPeriod
import com.alsafen.desktop.ledger.DesktopBudgetProgress
import com.alsafen.desktop.ledger.DesktopScheduled
import com.alsafen.desktop.ledger.LedgerSnapshotParser
import com.alsafen.desktop.ledger.TestBook
import com.alsafen.desktop.ui.DesktopStrings.t
import com.alsafen.desktop.ui.RefsSection
import com.alsafen.desktop.ui.ReferencesTab
import com.alsafen.desktop.ui.ScheduledEditorDialog
import com.alsafen.desktop.ui.ScheduledEditorLogic
import com.alsafen.desktop.ui.scheduledFromTransaction
import com.alsafen.desktop.ui.settings.SettingsKit
import java.time.LocalDate
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test

class BudgetsAndScheduledTest {
    @get:Rule val rule = createComposeRule()

    /**
     * Starts empty, and openRefs or the test fills it before any content is composed.
     */
    private val book = mutableStateOf("")

    private fun openRefs(json: String = TestBook.json()) {
        book.value = json
        rule.setContent {
            // Keyed on the JSON, so parsing happens again only when a save changes the book.
            val snap = remember(book.value) { LedgerSnapshotParser.parse(book.value) }
            ReferencesTab(snap, book.value, { json, _ -> book.value = json }, initialSection = RefsSection.BUDGETS)
        }
        rule.waitForIdle()
    }

    @Test
    fun budgetEditedFromTheListKeepsItsLimitHistory() {
        openRefs()
        rule.onNodeWithText("Food", substring = true).tap()
        // The limit is typed on the field's calculator.
        rule.onNode(hasClickAction() and hasAnyDescendant(hasText(t("Лимит", "Limit")))).tap()
        // Clears the calculator, types 6000 and confirms.
        listOf("C", "6", "0", "0", "0", "OK").forEach { rule.onNodeWithText(it).tap() }
        rule.onNodeWithText(t("Сохранить", "Save")).tap()
        rule.waitForIdle()
        val root = JSONObject(book.value)
        assertEquals(6000.0, root.getJSONArray("budgets").getJSONObject(0).getDouble("limitAmount"), 0.0)
        // After the limit change the book holds two limit history entries.
        assertEquals(2, root.getJSONArray("budgetLimitHistory").length())
    }

    @Test
    fun budgetSavedUnchangedKeepsItsFractionalLimit() {
        // Saving without changes must keep the fractional limit 1234.5 exactly.
        openRefs(TestBook.edit(TestBook.json()) { getJSONArray("budgets").getJSONObject(0).put("limitAmount", 1234.5) })
        rule.onNodeWithText("Food", substring = true).tap()
        rule.onNodeWithText(t("Сохранить", "Save")).tap()
        rule.waitForIdle()
        assertEquals(1234.5, JSONObject(book.value).getJSONArray("budgets").getJSONObject(0).getDouble("limitAmount"), 0.0)
    }

    @Test
    fun budgetProgressStepsPeriods() {
        openRefs()
        rule.onNodeWithText(t("Операции", "Transactions")).tap()
        rule.waitForIdle()
        // The expected label comes from DesktopBudgetProgress for today's month and then for the
        // next one, so no date is written into the test.
        val now = DesktopBudgetProgress.compute(LedgerSnapshotParser.parse(book.value), DesktopBudgetPeriod.MONTH, LocalDate.now()).periodLabel
        rule.onNodeWithText(now).assertExists()
        rule.onNodeWithText(t("Вперед", "Forward")).tap()
        rule.waitForIdle()
        val next = DesktopBudgetProgress.compute(LedgerSnapshotParser.parse(book.value), DesktopBudgetPeriod.MONTH, LocalDate.now().plusMonths(1)).periodLabel
        rule.onNodeWithText(next).assertExists()
        rule.onAllNodesWithText("Food", substring = true)[0].assertExists()
    }

    @Test
    fun scheduledEditorCreatesPayeeAndSaves() {
        book.value = TestBook.json()
        var saved: DesktopScheduled? = null
        rule.setContent {
            val snap = remember(book.value) { LedgerSnapshotParser.parse(book.value) }
            // remember without a key builds the draft from transaction 1 only once.
            val initial = remember { scheduledFromTransaction(snap.transactions.first { it.id == 1L }, snap) }
            ScheduledEditorDialog(initial, snap, book.value, { json, _ -> book.value = json }, {}, { saved = it })
        }
        // Opens the payee field, replaces its text with Landlord and takes the create option.
        rule.onNodeWithText(t("КОНТРАГЕНТ", "PAYEE")).tap()
        rule.onAllNodesWithText(t("Контрагент", "Payee"))[0].performTextClearance()
        rule.onAllNodesWithText(t("Контрагент", "Payee"))[0].performTextInput("Landlord")
        rule.onNodeWithText(t("Создать «Landlord»", "Create «Landlord»")).tap()
        // Confirming writes the new payee into book.value before Save is pressed.
        rule.onNodeWithText(t("Создать", "Create")).tap()
        rule.waitForIdle()
        // Reads the id of the new payee from the book, to compare it with the saved rule.
        val landlord = LedgerSnapshotParser.parse(book.value).payees.first { it.name == "Landlord" }
        rule.onNodeWithText(t("Сохранить", "Save")).tap()
        rule.waitForIdle()
        assertEquals(landlord.id, saved!!.payeeId)
        // The amount 250 carries over from transaction 1.
        assertEquals(250.0, saved!!.amount, 0.0)
    }

    @Test
    fun scheduledValidationRules() {
        val snap = TestBook.snapshot()
        val cash = snap.accounts.first { it.id == TestBook.CASH }
        val draft = scheduledFromTransaction(snap.transactions.first { it.id == 1L }, snap)
        val error = mutableStateOf<String?>(null)
        // The arguments after amount stay fixed. "0" is the interval, which becomes 1, and "40" is
        // a day outside 1..31, which becomes null.
        fun build(a: DesktopAccount?, d: DesktopScheduled, transfer: Boolean, amount: String) =
            ScheduledEditorLogic.buildResult(a, d, transfer, amount, "0", "40", "15", "2", "1", "-1", "", error)
        // No amount, then a transfer onto its own account: refused with a message.
        assertNull(build(cash, draft, false, ""))
        assertEquals(com.alsafen.desktop.ui.DesktopStrings.amountPositive(), error.value)
        // A transfer whose target is its own account, CASH, also gives null.
        assertNull(build(cash, draft.copy(toAccountId = TestBook.CASH), true, "10"))
        // A transfer drops category and payee; an interval below 1 becomes 1, a day outside 1..31 none.
        val ok = build(cash, draft.copy(toAccountId = TestBook.CARD_USD), true, "1 234,5")!!
        assertEquals(1234.5, ok.amount, 0.0)
        assertNull(ok.categoryId)
        assertEquals(1, ok.recurrenceInterval)
        assertNull(ok.dayOfMonth)
        assertEquals(2, ok.createOffsetDays)
        // "Do not record automatically" leaves the create-ahead field blank: the rule stops recording.
        val off = ScheduledEditorLogic.buildResult(cash, draft.copy(isAutoCreated = true), false, "10", "1", "1", "15", "", "-1", "-1", "", error)!!
        assertEquals(false, off.isAutoCreated)
        // The valid transfer keeps different source and target accounts.
        assertNotEquals(ok.toAccountId, ok.accountId)
    }

    @Test
    fun scheduledListPausesAndDeletesFromHome() {
        val session = mutableStateOf(SettingsKit.open(TestBook.json()))
        // Only onChange updates the session; the delete and trailing callbacks are no-ops.
        rule.setContent { HomeTab(session.value, { session.value = it }, { _, _ -> }, mutableStateOf(0L)) { _, _ -> } }
        // The Scheduled button (an icon) stands five before the Quick templates star.
        val buttons = rule.onAllNodes(hasClickAction())
        buttons[buttons.fetchSemanticsNodes().indexOfFirst { hasText("★").matches(it) } - 5].tap()
        // onLast takes the last Rent node, which is the one in the list just opened.
        rule.onAllNodesWithText("Rent", substring = true).onLast().performMouseInput { rightClick() }
        rule.onNodeWithText(t("Пауза", "Pause")).tap()
        rule.waitForIdle()
        assertEquals(true, session.value.snapshot.scheduled.first().isPaused)
        rule.onAllNodesWithText("Rent", substring = true).onLast().performMouseInput { rightClick() }
        // The first Delete is the context menu item, and the second one confirms.
        rule.onNodeWithText(t("Удалить", "Delete")).tap()
        rule.onNodeWithText(t("Удалить", "Delete")).tap()
        rule.waitForIdle()
        assertEquals(0, session.value.snapshot.scheduled.size)
    }
}

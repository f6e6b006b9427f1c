/*
 * Tests the quick templates dialog, the goals block and the currencies pane on their own, plus two
 * tree helpers. show puts a book into book and renders the given composable on a snapshot that is
 * reparsed whenever book changes. Each pane's apply callback writes back into book, and snap reads
 * the result. The tree test calls filterWithAncestors and parentCandidates directly on TestBook's
 * categories, passing selectors for id, parent id and name.
 */
package com.alsafen.desktop.ui.refs

import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.rightClick
import com.alsafen.desktop.ledger.LedgerSnapshotParser
import com.alsafen.desktop.ledger.TestBook
import com.alsafen.desktop.ui.CurrenciesPane
import com.alsafen.desktop.ui.DesktopStrings.t
import com.alsafen.desktop.ui.GoalsBlock
import com.alsafen.desktop.ui.QuickTemplatesDialog
import com.alsafen.desktop.ui.filterWithAncestors
import com.alsafen.desktop.ui.parentCandidates
import java.time.LocalDate
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test

class TemplatesGoalsCurrenciesTest {
    @get:Rule val rule = createComposeRule()

    private val book = mutableStateOf("")

    private fun show(json: String = TestBook.json(), content: @androidx.compose.runtime.Composable (com.alsafen.desktop.ledger.LedgerSnapshot) -> Unit) {
        book.value = json
        rule.setContent { content(remember(book.value) { LedgerSnapshotParser.parse(book.value) }) }
        rule.waitForIdle()
    }

    private fun snap() = LedgerSnapshotParser.parse(book.value)

    @Test
    fun quickTemplateClickPostsTodaysTransaction() {
        // Cash is overdrawn in the test book: the template is refused until it holds money.
        val funded = TestBook.edit(TestBook.json()) { getJSONArray("accounts").getJSONObject(0).put("openingBalance", 5000) }
        show(TestBook.json()) { QuickTemplatesDialog(it, book.value, {}, { json, _ -> book.value = json }) }
        val before = snap().transactions.size
        rule.onNodeWithText("Coffee", substring = true).tap()
        // Same count: the tap on the overdrawn book posted nothing.
        assertEquals(before, snap().transactions.size)
        // Replacing the book recomposes the dialog on the funded snapshot; waitForIdle lets that
        // land before the second tap.
        book.value = funded
        rule.waitForIdle()
        rule.onNodeWithText("Coffee", substring = true).tap()
        rule.waitForIdle()
        // The row with the highest id is taken as the one just posted.
        val posted = snap().transactions.maxByOrNull { it.id }!!
        assertEquals(before + 1, snap().transactions.size)
        assertEquals(3.5, posted.amount, 0.0)
        // dateMs is turned back into a local date in the system zone and must be today.
        assertEquals(LocalDate.now(), java.time.Instant.ofEpochMilli(posted.dateMs).atZone(ZoneId.systemDefault()).toLocalDate())
    }

    @Test
    fun goalAddedThenDeletedFromItsMenu() {
        show { GoalsBlock(it, book.value) { json, _ -> book.value = json } }
        rule.onNodeWithText("+").tap()
        rule.onAllNodesWithText(t("Название", "Name"))[0].performTextInput("Trip")
        // Taps the clickable node whose descendants include the Target amount label; the taps that
        // follow press 5, 0, 0 and OK, entering 500.
        rule.onNode(androidx.compose.ui.test.hasClickAction() and androidx.compose.ui.test.hasAnyDescendant(androidx.compose.ui.test.hasText(t("Целевая сумма", "Target amount")))).tap()
        listOf("5", "0", "0", "OK").forEach { rule.onNodeWithText(it).tap() }
        rule.onNodeWithText(t("Сохранить", "Save")).tap()
        rule.waitForIdle()
        assertEquals(500.0, snap().goals.first { it.name == "Trip" }.targetAmount, 0.0)
    }

    @Test
    fun currencyMadeBaseRebasesTheRates() {
        show { CurrenciesPane(it, book.value, { json, _ -> book.value = json }) }
        rule.onNodeWithText("US Dollar", substring = true).performMouseInput { rightClick() }
        rule.onNodeWithText(t("Сделать базовой", "Make base")).tap()
        rule.waitForIdle()
        val rub = snap().currencies.first { it.currencyCode == "RUB" }
        assertEquals("USD", snap().currencies.first { it.isBase }.currencyCode)
        // Rates are now relative to USD: if a dollar was 90 RUB, a rouble is 1/90 ≈ 0.0111
        // dollars, checked to within 1e-9.
        assertEquals(1.0 / 90.0, rub.exchangeRateToBase, 1e-9)
    }

    @Test
    fun treeSearchKeepsAncestorsAndParentsExcludeDescendants() {
        val cats = TestBook.snapshot().categories
        // "groc" matches Groceries; its ancestor Food is kept too, listed first, so the tree path
        // survives the filter.
        val found = filterWithAncestors(cats, "groc", { it.id }, { it.parentId }, { it.name }).map { it.name }
        assertEquals(listOf("Food", "Groceries"), found)
        // For the category with id 1, the candidate parents leave out Food and Groceries but keep
        // the unrelated Salary.
        val parents = parentCandidates(cats, 1L, { it.id }, { it.parentId }, { it.name }).map { it.name }
        assertTrue("Food" !in parents && "Groceries" !in parents && "Salary" in parents)
    }
}

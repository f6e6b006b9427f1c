/*
 * Drives the References tab with user actions on TestBook and checks the outcome in the stored
 * JSON rather than on screen. open renders the tab with an apply callback that writes back to
 * book. snap reparses book after each action, and addNamed runs the "+", Name, Save sequence
 * shared by payees and classifications. The tests cover a taken-name alert, a category saved with
 * a second type, a project deleted from its long-press menu, and a highlight that overrides the
 * starting section. The section is read back from DesktopUiPrefs.
 */
package com.alsafen.desktop.ui.refs

import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import com.alsafen.desktop.ledger.LedgerSnapshotParser
import com.alsafen.desktop.ledger.TestBook
import com.alsafen.desktop.ui.DesktopStrings.t
import com.alsafen.desktop.ui.DesktopUiPrefs
import com.alsafen.desktop.ui.RefsHighlight
import com.alsafen.desktop.ui.RefsSection
import com.alsafen.desktop.ui.ReferencesTab
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test

/** The References tab driven as a user would, on the test book; every edit lands in the book JSON. */
class ReferencesTabTest {
    @get:Rule val rule = createComposeRule()

    private val book = mutableStateOf("")

    /**
     * highlight is passed on as is; null leaves initialSection in charge.
     */
    private fun open(section: RefsSection, highlight: RefsHighlight? = null) {
        book.value = TestBook.json()
        rule.setContent {
            val snap = remember(book.value) { LedgerSnapshotParser.parse(book.value) }
            ReferencesTab(snap, book.value, { json, _ -> book.value = json }, initialSection = section, highlight = highlight)
        }
        rule.waitForIdle()
    }

    private fun snap() = LedgerSnapshotParser.parse(book.value)

    private fun addNamed(name: String) {
        rule.onNodeWithText("+").tap()
        // The Name label can match several nodes; the text goes into the first one.
        rule.onAllNodesWithText(t("Название", "Name"))[0].performTextInput(name)
        rule.onNodeWithText(t("Сохранить", "Save")).tap()
        rule.waitForIdle()
    }

    @Test
    fun payeesAddRenameTakenNameAndSectionRemembered() {
        open(RefsSection.PAYEES)
        // The section is stored as soon as the tab opens, before any edit.
        assertEquals("PAYEES", DesktopUiPrefs.refsSection())
        addNamed("Bakery")
        assertTrue(snap().payees.any { it.name == "Bakery" })
        // A taken name raises the alert and changes nothing.
        addNamed("Shop")
        rule.onNodeWithText(t("Такое название уже есть. Выберите другое.", "This name is already taken. Choose another one.")).assertExists()
        // Still exactly one Shop: the duplicate was not saved.
        assertEquals(1, snap().payees.count { it.name == "Shop" })
    }

    @Test
    fun categoryCreatedWithItsMirror() {
        open(RefsSection.CATEGORIES)
        rule.onNodeWithText("+").tap()
        rule.onAllNodesWithText(t("Наименование", "Name"))[0].performTextInput("Taxi")
        // Switches on the form's only toggleable control; saving then yields two Taxi rows, one
        // EXPENSE and one INCOME.
        rule.onNode(isToggleable()).tap()
        rule.onNodeWithText(t("Сохранить", "Save")).tap()
        rule.waitForIdle()
        val taxi = snap().categories.filter { it.name == "Taxi" }.map { it.type }.toSet()
        assertEquals(setOf("EXPENSE", "INCOME"), taxi)
    }

    @Test
    fun projectDeletedFromItsMenu() {
        open(RefsSection.PROJECTS)
        rule.onNodeWithText("Home").performSemanticsAction(SemanticsActions.OnLongClick)
        rule.onNodeWithText(t("Удалить", "Delete")).tap()
        // Once the menu item is pressed, the first of the Delete nodes confirms.
        rule.onAllNodesWithText(t("Удалить", "Delete"))[0].tap()
        rule.waitForIdle()
        assertTrue(snap().projects.none { it.name == "Home" })
    }

    @Test
    fun classificationAddedAndHighlightSwitchesSection() {
        // The highlight names CLASSIFICATIONS with id 1 and wins over PAYEES.
        open(RefsSection.PAYEES, highlight = RefsHighlight(RefsSection.CLASSIFICATIONS, 1))
        assertEquals("CLASSIFICATIONS", DesktopUiPrefs.refsSection())
        addNamed("Hobby")
        // A null parentId means the new classification sits at the top level.
        assertTrue(snap().classifications.any { it.name == "Hobby" && it.parentId == null })
    }
}

/*
 * Checks the appearance, PIN, archive password and books sections of the Settings tab through
 * SettingsKit. Results are read from kit state, from the session's snapshot and bundle, or from
 * DesktopUiPrefs and DesktopPinStore. Those stores outlive a single test, so tests that write them
 * first set a known state or reset it at the end.
 */
package com.alsafen.desktop.ui.settings

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.alsafen.desktop.ledger.BooksMutator
import com.alsafen.desktop.ledger.DesktopDateFormat
import com.alsafen.desktop.theme.DesktopThemeMode
import com.alsafen.desktop.ui.DesktopPinStore
import com.alsafen.desktop.ui.DesktopUiPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test

/** Settings jobs: appearance, PIN, archive password, books. */
class SettingsTabTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun appearanceSetsLanguageThemeDateFormatAndLabel() {
        val kit = SettingsKit(compose)
        kit.click("Dark")
        // The tab reports the theme only through its callback, which SettingsKit keeps in
        // kit.theme.
        assertEquals(DesktopThemeMode.DARK, kit.theme.value)
        kit.click("yyyy-MM-dd")
        assertEquals(DesktopDateFormat.YMD, kit.session.value.snapshot.dateFormat)
        kit.click("English")
        // The kit already runs in English, yet clicking English still calls the language callback
        // once.
        assertEquals(1, kit.languageChanges)
        kit.type("Classification label", "Tags")
        kit.click("Save")
        assertEquals("Tags", DesktopUiPrefs.classificationLabel())
        // Clears the stored label so later tests do not inherit "Tags".
        DesktopUiPrefs.setClassificationLabel("")
    }

    @Test
    fun pinIsSetTurnedOffAndRemoved() {
        // Starts with no stored PIN, so "Set PIN" is offered.
        DesktopPinStore.clearPin()
        val kit = SettingsKit(compose)
        kit.click("Set PIN")
        kit.type("PIN", "2468")
        kit.type("Confirm PIN", "2460")
        // The confirmation differs in its last digit, so Save stays disabled.
        compose.onAllNodesWithText("Save").onLast().assertIsNotEnabled()
        kit.type("Confirm PIN", "2468")
        compose.onAllNodesWithText("Save").onLast().performClick()
        assertTrue(DesktopPinStore.isEnabled() && DesktopPinStore.verify("2468"))
        // Turns off asking for the PIN; the PIN itself stays stored until Remove PIN.
        kit.click("Ask for the PIN at start and after minimizing")
        assertFalse(DesktopPinStore.isEnabled())
        kit.click("Remove PIN")
        assertFalse(DesktopPinStore.hasPin())
    }

    @Test
    fun pinLocksOutAfterFiveWrongTries() {
        DesktopPinStore.setPin("1357")
        // Five wrong tries in a row each return false and leave a running lockout.
        repeat(5) { assertFalse(DesktopPinStore.verify("0000")) }
        assertTrue(DesktopPinStore.lockoutRemainingMs() > 0)
        DesktopPinStore.clearPin()
    }

    @Test
    fun archivePasswordIsSetAndRemoved() {
        val kit = SettingsKit(compose)
        kit.click("Set password")
        kit.type("Password", "abc")
        // Three characters break the length rule; the next type replaces the text.
        compose.onNodeWithText("At least 4 characters").assertExists()
        kit.type("Password", "abcd")
        kit.type("Confirm password", "abcd")
        compose.onAllNodesWithText("Save").onLast().performClick()
        assertEquals("abcd", kit.session.value.password)
        // Setting a password also marks the bundle as encrypted.
        assertTrue(kit.session.value.bundle.wasEncrypted)
        kit.click("Remove password")
        // The upper-case button is the dialog's confirmation; the other one only opened the
        // dialog.
        kit.click("REMOVE PASSWORD")
        assertEquals("", kit.session.value.password)
    }

    @Test
    fun booksAreSavedCreatedOpenedRenamedAndDeleted() {
        val kit = SettingsKit(compose)
        kit.click("Save current as…")
        kit.type("Book name", "Family")
        compose.onAllNodesWithText("Save").onLast().performClick()
        kit.click("Create empty…")
        kit.type("Book name", "Empty")
        compose.onAllNodesWithText("Save").onLast().performClick()
        // Save stores the current ledger as "Family" and Create empty adds "Empty", both among the
        // bundle's other entries.
        val books = BooksMutator.list(kit.session.value.bundle.otherEntries).map { it.name }
        assertEquals(setOf("Family", "Empty"), books.toSet())
        // Opening the first listed book swaps the ledger for its snapshot.
        kit.click("Open")
        // "Empty" has no transactions and "Family" holds TestBook's, so the snapshot is empty
        // exactly when "Empty" was listed first.
        assertEquals(books[0] == "Empty", kit.session.value.snapshot.transactions.isEmpty())
        // The switch saved the left book's snapshot, so it is now the newest and listed first.
        val open = BooksMutator.list(kit.session.value.bundle.otherEntries).indexOfFirst { it.name == books[0] }
        // The Rename buttons follow the list order, so the open book's index picks its button.
        compose.onAllNodesWithText("Rename")[open].performClick()
        kit.type("Name", "Renamed")
        compose.onAllNodesWithText("Save").onLast().performClick()
        // The open book is marked "(open)" after its new name.
        compose.onNodeWithText("Renamed (open)").assertExists()
        compose.onAllNodesWithText("Delete")[open].performClick()
        // The first click asks for confirmation; the last "Delete" is the dialog's.
        compose.onAllNodesWithText("Delete").onLast().performClick()
        // Only the book that was not opened is left.
        assertEquals(listOf(books[1]), BooksMutator.list(kit.session.value.bundle.otherEntries).map { it.name })
    }
}

/*
 * Builds the Settings tab under Compose test control and exposes the state the tests inspect. The
 * constructor opens a book through the pass check into session. It then sets content with
 * SettingsTab, whose callbacks write each new LedgerSession back into session, the theme into
 * theme, and each language change into a counter. Because the composition reads session.value,
 * every change recomposes the tab with refs built on the new session. click and type find nodes by
 * visible text, so the companion sets English before any kit composes; the transaction tests reuse
 * open.
 */
package com.alsafen.desktop.ui.settings

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.alsafen.desktop.ApplyEntriesRef
import com.alsafen.desktop.ApplyJsonRef
import com.alsafen.desktop.LedgerSession
import com.alsafen.desktop.SetStatusRef
import com.alsafen.desktop.TestHome
import com.alsafen.desktop.TestPass
import com.alsafen.desktop.ledger.LedgerSnapshotParser
import com.alsafen.desktop.ledger.TestBook
import com.alsafen.desktop.sync.OpenSyncResult
import com.alsafen.desktop.sync.SyncArchiveOpener
import com.alsafen.desktop.theme.AlsafenTheme
import com.alsafen.desktop.theme.DesktopThemeMode
import com.alsafen.desktop.ui.DesktopAppLanguage
import com.alsafen.desktop.ui.DesktopUiPrefs
import com.alsafen.desktop.ui.SettingsTab
import java.nio.file.Files

/** The Settings tab on a book opened behind the pass check; edits go into [session] as the shell puts them. */
internal class SettingsKit(private val compose: ComposeContentTestRule, json: String = TestBook.json()) {
    /**
     * Opened once per kit; tests read the snapshot, bundle and password from its current value.
     */
    val session = mutableStateOf(open(json))
    val theme = mutableStateOf(DesktopThemeMode.LIGHT)
    /**
     * Counts calls of the language callback, not which language was chosen.
     */
    var languageChanges = 0

    init {
        compose.setContent {
            AlsafenTheme(theme.value) {
                val s = session.value
                // The same writer is handed to all three refs, so every route the tab takes to
                // change the book ends in session.
                val onChange: (LedgerSession) -> Unit = { session.value = it }
                SettingsTab(
                    s, onChange, theme.value, { theme.value = it }, { languageChanges++ },
                    ApplyJsonRef(onChange, s), ApplyEntriesRef(s, onChange), SetStatusRef(onChange, s),
                )
            }
        }
    }

    /**
     * Takes the first match, unlike the transaction tests' click, which takes the last.
     */
    fun click(text: String) {
        val node = compose.onAllNodesWithText(text).onFirst()
        // performScrollTo throws for a node with no scrollable parent; the failure is ignored and
        // the click goes ahead.
        runCatching { node.performScrollTo() }
        node.performClick()
    }

    /**
     * A field is found by a text equal to its label, so "PIN" does not match "Confirm PIN". The
     * call fails if several nodes match. The replacement overwrites what the field held, which
     * lets tests retype a field.
     */
    fun type(label: String, text: String): SemanticsNodeInteraction =
        compose.onNode(hasSetTextAction() and hasText(label)).also { it.performTextReplacement(text) }

    companion object {
        /**
         * Runs once, when the companion is first used, so every label lookup sees English text.
         */
        init {
            TestHome.init()
            DesktopUiPrefs.setAppLanguage(DesktopAppLanguage.EN)
        }

        fun open(json: String): LedgerSession {
            val path = TestPass.writeBook(Files.createTempFile(TestHome.init(), "book", ".zip"), json)
            // Opened with an empty password and the test public key; the cast throws if the
            // archive does not come back unlocked.
            val r = SyncArchiveOpener.open(path, "", TestPass.publicKeyB64) as OpenSyncResult.Unlocked
            // The session keeps the path, the empty password, the unlocked pass and bundle, the
            // raw backup JSON, and the snapshot parsed from it together with the bundle's other
            // entries.
            return LedgerSession(path, "", r.pass, r.bundle, r.bundle.backupJson,
                LedgerSnapshotParser.parse(r.bundle.backupJson, r.bundle.otherEntries), null)
        }
    }
}

/*
 * Drives the Settings tab through SettingsKit to check file import and export, bank-message
 * templates, field-fill rules, automatic backups, the update banner and Pro key activation. Each
 * test builds a fresh kit over TestBook. Where a file is needed, the test swaps the global
 * importFileChooser for a lambda that returns a prepared temp file, so no dialog opens. Results
 * are read back from kit.session or from the preference objects. Two tests start helper Java
 * processes and point the app at them through system properties, which their finally blocks clear
 * so later tests see no leftover URL.
 */
package com.alsafen.desktop.ui.settings

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.alsafen.desktop.TestHome
import com.alsafen.desktop.cloud.Loopback
import com.alsafen.desktop.sync.DesktopAutoBackup
import com.alsafen.desktop.ui.DesktopUiPrefs
import com.alsafen.desktop.ui.importFileChooser
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test

/** Settings jobs: import/export, banks, backups, about, Pro key, cloud. */
class SettingsExtrasTest {
    @get:Rule
    val compose = createComposeRule()

    /**
     * Each call makes a new temp directory under TestHome's root, so two files with the same name
     * never meet. The text is written before the File reaches the chooser lambda.
     */
    private fun file(name: String, text: String): File =
        Files.createTempDirectory(TestHome.init(), "io").resolve(name).toFile().apply { writeText(text) }

    /**
     * Matches by substring, for labels that carry more text than the search. It fails the test
     * with a timeout if no such node has appeared within 10 seconds.
     */
    private fun waitFor(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun csvAddsAndOfxReplacesTheBook() {
        val kit = SettingsKit(compose)
        // Counted before the import, so the assertion at the end checks the change rather than
        // TestBook's own row count.
        val before = kit.session.value.snapshot.transactions.size
        val csv = file("a.csv", "Account;Date;Amount;Category\nCash;01.08.2024;-120;Food\nCash;02.08.2024;-30;Food\n")
        // The three arguments of the chooser are ignored and the prepared file is returned instead
        // of asking the user.
        importFileChooser = { _, _, _ -> csv }
        kit.click("Import CSV")
        compose.onNodeWithText("Column mapping").assertExists()
        // "Import" also names the button that opened the dialog, so the last match, the dialog's
        // button, is the one clicked.
        compose.onAllNodesWithText("Import").onLast().performClick()
        kit.click("Add")
        compose.onNodeWithText("Import completed").assertExists()
        kit.click("OK")
        // The file has two data rows under its header line, so "Add" gives two more transactions.
        assertEquals(before + 2, kit.session.value.snapshot.transactions.size)
        importFileChooser = { _, _, _ -> file("b.ofx", "<OFX><STMTTRN><TRNAMT>-5.00<DTPOSTED>20240801<FITID>1<NAME>Cafe</STMTTRN></OFX>") }
        kit.click("Import OFX")
        // Replace drops the whole book, so the single STMTTRN in the file leaves exactly one
        // transaction.
        kit.click("Replace")
        kit.click("OK")
        assertEquals(1, kit.session.value.snapshot.transactions.size)
    }

    @Test
    fun qifIsImportedAndAnAccountExported() {
        val kit = SettingsKit(compose)
        // One bank record closed by "^": a date, an amount of −50.00 and the payee Kiosk.
        importFileChooser = { _, _, _ -> file("c.qif", "!Type:Bank\nD08/01/2024\nT-50.00\nPKiosk\n^\n") }
        kit.click("Import QIF")
        kit.click("Add")
        compose.onNodeWithText("Accounts in the file").assertExists()
        compose.onAllNodesWithText("Import").onLast().performClick()
        // Waits instead of asserting at once, since the completion message may appear after the
        // click returns.
        waitFor("Import completed")
        kit.click("OK")
        assertTrue(kit.session.value.snapshot.transactions.any { it.payeeName == "Kiosk" })
        // An empty temp file handed to the export; the header check below proves it was written.
        val out = Files.createTempFile(TestHome.init(), "cash", ".qif").toFile()
        importFileChooser = { _, _, _ -> out }
        kit.click("Export QIF")
        // Chooses the account to export.
        kit.click("Cash")
        assertTrue(out.readText().contains("!Type"))
    }

    @Test
    fun bankFlagsAndTemplateTestedOnASample() {
        val kit = SettingsKit(compose)
        kit.click("Bank push notifications")
        // The switch writes straight into the session snapshot.
        assertTrue(kit.session.value.snapshot.bankImportPushEnabled)
        kit.click("Recognition templates (0)")
        compose.onNode(hasContentDescription("Add")).performClick()
        kit.click("Bank")
        kit.click("Сбер")
        // Group 1 captures the amount with exactly two decimals after a dot or a comma.
        kit.type("Amount regex", "sum (\\d+[.,]\\d{2})")
        kit.click("Transaction type")
        kit.click("Always expense")
        kit.type("Test sample message", "Card payment, sum 1500.00 RUB")
        kit.click("Test template")
        // "sum 1500.00" matches and the group gives 1500.00. It is shown with grouped thousands
        // and a decimal comma, followed by the chosen bank.
        compose.onNodeWithText("Parsed: 1 500,00 Сбер").assertExists()
        // Without the word "sum" the regex finds nothing, so the same template reports no match.
        kit.type("Test sample message", "Card payment")
        kit.click("Test template")
        compose.onNodeWithText("Not matched").assertExists()
    }

    @Test
    fun fieldFillRuleNeedsAMatchAndAFieldThenIsSaved() {
        val kit = SettingsKit(compose)
        kit.click("Field-fill templates (0)")
        compose.onAllNodesWithText("New rule").onLast().performClick()
        // One character is below the two a rule needs, so the first Save is refused with the
        // message checked next.
        kit.type("Match rule", "x")
        compose.onAllNodesWithText("Save").onLast().performClick()
        compose.onNodeWithText("Enter match text (at least 2 characters)").assertExists()
        // Dismisses the message; the later type calls replace the field contents.
        compose.onAllNodesWithText("Close").onLast().performClick()
        kit.type("Match rule", "IBAN 1234")
        kit.type("Note", "rent")
        compose.onAllNodesWithText("Save").onLast().performClick()
        // single() also proves that the refused save stored nothing.
        assertEquals("IBAN 1234", kit.session.value.snapshot.fieldFillRules.single().matchText)
    }

    @Test
    fun backupSettingsAndCopyNow() {
        val kit = SettingsKit(compose)
        val dir = Files.createTempDirectory(TestHome.init(), "backups")
        // Auto-backup state lives outside the kit and may already be on, so a blind click on the
        // switch could turn it off.
        if (!DesktopAutoBackup.enabled()) kit.click("Automatic copies of the book")
        kit.click("Weekly")
        // The number of copies kept, as the keepCount assertion shows.
        kit.click("9")
        kit.type("Folder", dir.toString())
        compose.onAllNodesWithText("Save").onLast().performClick()
        assertTrue(DesktopAutoBackup.enabled())
        assertEquals(DesktopAutoBackup.Period.WEEKLY, DesktopAutoBackup.period())
        assertEquals(9, DesktopAutoBackup.keepCount())
        kit.click("Back up now")
        // At least one file in the chosen folder proves the copy ran with the saved settings.
        assertTrue(Files.list(dir).use { it.count() } > 0)
    }

    @Test
    fun newerVersionShowsItsBannerAndDismissHidesIt() {
        val meta = Files.createTempFile(TestHome.init(), "app-meta", ".json")
        // The served metadata names version 9.2.0 with code 920, which the banner then shows.
        Files.writeString(meta, """{"desktopVersion":"9.2.0","desktopVersionCode":920,"desktopFile":"dl/A.zip"}""")
        val port = Loopback.freePort()
        val java = Path.of(System.getProperty("java.home"), "bin", "java").toString()
        // Runs UpdateServer.java with the JDK's own java launcher on a free port, passing it the
        // port and the metadata path.
        val server = Loopback.start(port, java, "stubs/UpdateServer.java", port.toString(), meta.toString())
        // Points the app's update check at the local server; the finally block clears it.
        System.setProperty("alsafen.update.meta.url", "http://127.0.0.1:$port/content/app-meta.json")
        try {
            val kit = SettingsKit(compose)
            // The banner appears when the kit opens, before any click.
            waitFor("Version 9.2.0 is available")
            kit.click("Close")
            compose.onNodeWithText("Version 9.2.0 is available").assertDoesNotExist()
            // An explicit check shows the banner again even after it was closed.
            kit.click("Check for updates")
            waitFor("Version 9.2.0 is available")
            server.destroy(); server.waitFor() // an unreachable site is an error, not the latest version
            kit.click("Check for updates")
            // With the server gone, the next check must show an error text.
            waitFor("Error")
        } finally {
            // Repeated so the process also ends when an earlier assertion fails; destroying a
            // finished process has no effect.
            server.destroy()
            System.clearProperty("alsafen.update.meta.url")
            // Close stored a dismissed version code; resetting it to 0 keeps the banner visible
            // for later tests.
            DesktopUiPrefs.setDismissedDesktopVersionCode(0)
        }
    }

    @Test
    fun proKeyIsRefusedByTheLicenceStandInAndCloudHelpOpens() {
        val java = File(System.getProperty("java.home"), "bin/java").path
        // Starts LicenseServer.java with the JDK's java launcher. Stderr is joined to stdout, so
        // one reader sees both.
        val server = ProcessBuilder(java, "stubs/LicenseServer.java", "0").redirectErrorStream(true).start()
        try {
            // Blocks until the server prints its first line, and uses that line as the licence
            // URL.
            System.setProperty("alsafen.license.url", server.inputStream.bufferedReader().readLine())
            val kit = SettingsKit(compose)
            kit.type("Pro key", "GLS-0000-0000-0000")
            kit.click("Activate")
            // Activation fails with the server's "not found" answer.
            waitFor("not found")
            // A refused key must not be kept as stored-but-unconfirmed.
            compose.onNodeWithText("Key stored, not confirmed").assertDoesNotExist()
            // The cloud help dialog must open; its Close is the last match.
            kit.click("Cloud help")
            compose.onAllNodesWithText("Close").onLast().performClick()
        } finally {
            System.clearProperty("alsafen.license.url")
            server.destroy()
        }
    }
}

/*
 * Drives the desktop shell through MainScreenContent with a compose test rule. It covers
 * onboarding and the PIN gate, opening a local book behind a pass, a sync-folder cloud with
 * conflicts and exit, a language switch, and a refused heartbeat. All tests share the screen,
 * locked and exitTick states, which the content reads and writes. Each test steers the shell by
 * setting screen.value and checks the result through visible texts and the book cache file. The
 * PIN and the language are global stores, so tests that change them set them back.
 */
package com.alsafen.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.window.ApplicationScope
import com.alsafen.desktop.cloud.CloudPrefsStore
import com.alsafen.desktop.cloud.DesktopBookCache
import com.alsafen.desktop.ledger.TestBook
import com.alsafen.desktop.theme.AlsafenTheme
import com.alsafen.desktop.theme.DesktopThemeMode
import com.alsafen.desktop.sync.OpenSyncResult
import com.alsafen.desktop.sync.SyncArchiveOpener
import com.alsafen.desktop.ui.DesktopAppLanguage
import com.alsafen.desktop.ui.DesktopPinStore
import com.alsafen.desktop.ui.DesktopUiPrefs
import com.alsafen.desktop.ui.settings.SettingsKit
import java.awt.HeadlessException
import java.io.File
import java.nio.file.Files
import java.util.zip.ZipFile
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test

/** The start, the onboarding opens, the PIN gate and leaving, through MainScreenContent as the window runs it. */
class ShellFlowTest {
    @get:Rule
    val compose = createComposeRule()

    /**
     * Starts at onboarding; start replaces it with the test's first screen before composing.
     */
    private val screen: MutableState<AppScreen> = mutableStateOf(AppScreen.Onboarding)
    private val locked = mutableStateOf<LedgerSession?>(null)
    private val exitTick = mutableStateOf(0)
    /**
     * Set by the fake ApplicationScope, so a test can see that exit was requested.
     */
    private var exited = false

    private fun start(publicKey: String, first: AppScreen) {
        screen.value = first
        val app = object : ApplicationScope { override fun exitApplication() { exited = true } }
        compose.setContent {
            AlsafenTheme(DesktopThemeMode.LIGHT) {
                // The same MutableStates are passed to the content, so later writes from the test
                // switch what it shows.
                MainScreenContent(
                    publicKey, app, screen, locked, mutableStateOf(false), exitTick, mutableStateOf(0),
                    mutableStateOf(DesktopThemeMode.LIGHT),
                ).Content()
            }
        }
    }

    /**
     * Finds the editable field by its label text, clears it and then types, so retyping a path
     * replaces the old one.
     */
    private fun type(label: String, text: String) =
        compose.onNode(hasSetTextAction() and hasText(label)).run { performTextClearance(); performTextInput(text) }

    /**
     * Here the last node labelled Open is the local one; the folder test takes the first.
     */
    private fun openLocal() = compose.onAllNodesWithText("Open").onLast().performScrollTo().performClick()

    /**
     * A minimal backup JSON with one USD account named after the argument, so a later assert can
     * find that name in the cache.
     */
    private fun book(name: String) = """{"accounts":[{"id":1,"name":"$name","currencyCode":"USD"}],"transactions":[]}"""

    /**
     * Waits up to 10 s for any node that contains the text, for work that finishes off the UI
     * thread.
     */
    private fun waitFor(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Reads backup.json out of the cached book zip to see what was last written locally.
     */
    private fun cacheJson() =
        ZipFile(DesktopBookCache.path().toFile()).use { it.getInputStream(it.getEntry("backup.json")).readBytes().decodeToString() }

    init {
        TestHome.init()
        DesktopUiPrefs.setAppLanguage(DesktopAppLanguage.EN)
        // Marks startup checks as done. The folder test clears this flag before checking that a
        // start opens the cached book.
        StartupFlags.startupChecked = true
        // Rates and the update check stay on this machine: nothing listens there, so both come back empty.
        System.setProperty("alsafen.rates.url", "http://127.0.0.1:9/rates")
        System.setProperty("alsafen.update.meta.url", "http://127.0.0.1:9/app-meta.json")
    }

    @Test
    fun startShowsOnboardingAndWithPinTheGate() {
        DesktopPinStore.clearPin()
        // With no PIN and an empty key, startScreen gives onboarding.
        start("", startScreen())
        compose.onNodeWithText("Local file").assertExists()
        compose.onNodeWithText("Folder (Syncthing)").performClick()
        compose.onNodeWithText("Sync folder path").assertExists()
        compose.onNodeWithText("Help").performClick()
        compose.onNodeWithText("Close").performClick()
        DesktopPinStore.setPin("4321")
        // startScreen is read again after the PIN is set, and now gives the gate.
        screen.value = startScreen()
        compose.onNodeWithText("Enter PIN").assertExists()
        DesktopPinStore.clearPin()
    }

    @Test
    fun localFileOpensBehindThePassAndLeavingKeepsTheBook() {
        val dir = Files.createTempDirectory("shell-open")
        val json = book("Wallet")
        start(TestPass.publicKeyB64, AppScreen.Onboarding)

        // A book written without a pass opens to the lock screen, where an unknown key is refused.
        type("File path", TestPass.writeBook(dir.resolve("nopass.zip"), json, passJson = null).toString())
        openLocal()
        compose.onNodeWithText("Book is locked").assertExists()
        type("Pro key (GLS-…)", "GLS-1")
        compose.onNodeWithText("Confirm").performClick()
        waitFor("Key not found")

        // The same book with a pass opens straight to the main screen and fills the book cache.
        val good = TestPass.writeBook(dir.resolve("pass.zip"), json)
        type("File path", good.toString())
        openLocal()
        compose.onNodeWithText("Close book").assertExists()
        assertTrue(DesktopBookCache.exists())

        // Minimizing with a PIN parks the book behind the gate; the PIN brings it back.
        DesktopPinStore.setPin("4321")
        // The listener is called directly because a test has no real window to minimize; runOnIdle
        // runs it once the UI is idle.
        compose.runOnIdle { PinGateWindowListener(screen, locked, screen).windowIconified(null) }
        type("PIN", "4321")
        compose.onNodeWithText("Unlock").performClick()
        compose.onNodeWithText("Close book").assertExists()
        DesktopPinStore.clearPin()

        // The session is swapped for one holding Purse, so the assert below shows that closing the
        // book writes the current session to the cache.
        compose.runOnIdle { screen.value = AppScreen.Main(session().copy(backupJson = book("Purse"))) }
        compose.onNodeWithText("Close book").performClick()
        compose.onNodeWithText("Local file").assertExists()
        assertTrue(cacheJson().contains("Purse"))
    }

    @Test
    fun folderCloudOpensSyncsThroughAConflictAndAsksOnExit() {
        val folder = Files.createTempDirectory("shell-folder")
        val remote = folder.resolve("Alsafen_sync.zip")
        TestPass.writeBook(remote, book("Cloud"))
        start(TestPass.publicKeyB64, AppScreen.Onboarding)
        compose.onNodeWithText("Folder (Syncthing)").performClick()
        type("Sync folder path", folder.toString())
        // On this form the first node labelled Open belongs to the folder option.
        compose.onAllNodesWithText("Open").onFirst().performClick()
        waitFor("Close book")
        // The first open from the folder is recorded as a download.
        assertEquals("download", CloudPrefsStore.lastTransferKind())

        // The phone changed the cloud copy while this PC has edits: the conflict dialog decides.
        TestPass.writeBook(remote, book("Phone"))
        // dirty marks local edits; together with the changed remote copy this leads Sync to a
        // conflict.
        compose.runOnIdle { screen.value = AppScreen.Main(session().copy(dirty = true)) }
        compose.onNodeWithText("Sync").performClick()
        waitFor("Sync conflict")
        // Later only hides the dialog; Sync asks again.
        compose.onNodeWithText("Later").performClick()
        compose.onNodeWithText("Sync conflict").assertDoesNotExist()
        compose.onNodeWithText("Sync").performClick()
        waitFor("Sync conflict")
        compose.onNodeWithText("Upload to cloud (overwrite cloud)").performClick()
        waitFor("Uploaded to the cloud")
        assertEquals("upload", CloudPrefsStore.lastTransferKind())

        // An edit made while an upload runs stays in the book, still marked as not uploaded.
        val upload = compose.onNodeWithText("Upload").fetchSemanticsNode().config[SemanticsActions.OnClick].action!!
        compose.runOnUiThread {
            upload()
            screen.value = AppScreen.Main(session().copy(dirty = true, backupJson = book("During"), statusMessage = ""))
        }
        waitFor("Uploaded to the cloud")
        assertTrue(session().dirty && session().backupJson.contains("During"))
        // So does one made while a download fails.
        val uploaded = Files.readAllBytes(remote)
        // A one-byte file is not a readable archive, so the download fails; the real bytes are
        // written back afterwards.
        Files.write(remote, byteArrayOf(1))
        val download = compose.onNodeWithText("Download").fetchSemanticsNode().config[SemanticsActions.OnClick].action!!
        compose.runOnUiThread {
            download()
            screen.value = AppScreen.Main(session().copy(backupJson = book("Kept")))
        }
        // A non-blank cloudStatus marks the end of the failed download.
        compose.waitUntil(10_000) { session().cloudStatus.isNotBlank() }
        assertTrue(session().backupJson.contains("Kept"))
        Files.write(remote, uploaded)

        // Syncthing's conflict copy shows after the transfer; keeping the main copy files it away.
        val conflict = Files.copy(remote, folder.resolve("Alsafen_sync.sync-conflict-20240101-120000-ABCDEFG.zip"))
        compose.runOnIdle { screen.value = AppScreen.Main(session().copy(dirty = true)) }
        compose.onNodeWithText("Upload").performClick()
        waitFor("Keep the main copy")
        compose.onNodeWithText("Keep the main copy").performClick()
        // Keeping the main copy removes the conflict file from the folder; the wait allows 5 s for
        // this.
        compose.waitUntil(5_000) { !Files.exists(conflict) }

        compose.runOnIdle {
            screen.value = AppScreen.Main(session().copy(dirty = true, backupJson = book("Edited")))
            // exitTick is the exit request; with a dirty cloud book it brings up the exit prompt.
            exitTick.value += 1
        }
        // Leaving without an upload still saves the edits to the local cache.
        compose.onNodeWithText("Exit without upload").performClick()
        assertTrue(exited)
        assertTrue(cacheJson().contains("Edited"))

        // The next start finds the cache and the cloud set up, and opens the book by itself.
        StartupFlags.startupChecked = false
        // Only the screen is reset; the cache and the cloud settings from above stay in place.
        compose.runOnIdle { screen.value = AppScreen.Onboarding }
        waitFor("Close book")
    }

    @Test
    fun languageSwitchInSettingsRebuildsTheShell() {
        // Starts straight in the main screen, skipping onboarding.
        start("", AppScreen.Main(SettingsKit.open(TestBook.json())))
        compose.onAllNodesWithText("Settings").onFirst().performClick()
        // The language is a stored preference, so finally puts English back for the other tests
        // even when the assert fails.
        try {
            compose.onNodeWithText("Русский").performScrollTo().performClick()
            compose.onNodeWithText("Главная").assertExists()
        } finally {
            DesktopUiPrefs.setAppLanguage(DesktopAppLanguage.EN)
        }
    }

    @Test
    fun refusedHeartbeatSavesTheBookAndEndsTheSession() {
        val java = File(System.getProperty("java.home"), "bin/java").path
        // Runs a stub license server from source with the running JDK; its first output line is
        // read as the license URL.
        val server = ProcessBuilder(java, "stubs/LicenseServer.java", "0").redirectErrorStream(true).start()
        try {
            System.setProperty("alsafen.license.url", server.inputStream.bufferedReader().readLine())
            val json = book("Heartbeat")
            val path = TestPass.writeBook(Files.createTempFile("shell-hb", ".zip"), json, TestPass.mint(json, phoneDeviceId = "hb-phone"))
            // The book is opened without the UI through SyncArchiveOpener, with an empty password,
            // and then turned into a session.
            val opened = unlockedSession(SyncArchiveOpener.open(path, "", TestPass.publicKeyB64) as OpenSyncResult.Unlocked, path, "", null)
            screen.value = AppScreen.Main(opened)
            // The warning is a message box: without a display it throws once the session has ended.
            val ended = runCatching { runBlocking { watchPassHeartbeat(opened.pass, screen, locked, screen) } }
            // Either outcome passes: no exception, or a HeadlessException from the warning box.
            assertTrue(ended.exceptionOrNull().let { it == null || it is HeadlessException })
            // The refused heartbeat returns the shell to onboarding and leaves the book in the
            // cache.
            assertEquals(AppScreen.Onboarding, screen.value)
            assertTrue(cacheJson().contains("Heartbeat"))
        } finally {
            System.clearProperty("alsafen.license.url")
            // The property is cleared and the server stopped even when an assert fails.
            server.destroy()
        }
    }

    /**
     * Fails with a cast error when the shell is not on the main screen.
     */
    private fun session() = (screen.value as AppScreen.Main).session
}

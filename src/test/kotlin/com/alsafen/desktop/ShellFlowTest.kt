package com.alsafen.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.window.ApplicationScope
import com.alsafen.desktop.cloud.CloudPrefsStore
import com.alsafen.desktop.cloud.DesktopBookCache
import com.alsafen.desktop.theme.AlsafenTheme
import com.alsafen.desktop.theme.DesktopThemeMode
import com.alsafen.desktop.ui.DesktopAppLanguage
import com.alsafen.desktop.ui.DesktopPinStore
import com.alsafen.desktop.ui.DesktopUiPrefs
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test

/** The start, the onboarding opens, the PIN gate and leaving, through MainScreenContent as the window runs it. */
class ShellFlowTest {
    @get:Rule
    val compose = createComposeRule()

    private val screen: MutableState<AppScreen> = mutableStateOf(AppScreen.Onboarding)
    private val locked = mutableStateOf<LedgerSession?>(null)
    private val exitTick = mutableStateOf(0)
    private var exited = false

    private fun start(publicKey: String, first: AppScreen) {
        screen.value = first
        val app = object : ApplicationScope { override fun exitApplication() { exited = true } }
        compose.setContent {
            AlsafenTheme(DesktopThemeMode.LIGHT) {
                MainScreenContent(
                    publicKey, app, screen, locked, mutableStateOf(false), exitTick, mutableStateOf(0),
                    mutableStateOf(DesktopThemeMode.LIGHT),
                ).Content()
            }
        }
    }

    private fun type(label: String, text: String) =
        compose.onNode(hasSetTextAction() and hasText(label)).performTextInput(text)

    private fun openLocal() = compose.onAllNodesWithText("Open").onLast().performScrollTo().performClick()

    init {
        TestHome.init()
        DesktopUiPrefs.setAppLanguage(DesktopAppLanguage.EN)
        StartupFlags.startupChecked = true
    }

    @Test
    fun startShowsOnboardingAndWithPinTheGate() {
        DesktopPinStore.clearPin()
        start("", startScreen())
        compose.onNodeWithText("Local file").assertExists()
        compose.onNodeWithText("Folder (Syncthing)").performClick()
        compose.onNodeWithText("Sync folder path").assertExists()
        compose.onNodeWithText("Help").performClick()
        compose.onNodeWithText("Close").performClick()
        DesktopPinStore.setPin("4321")
        screen.value = startScreen()
        compose.onNodeWithText("Enter PIN").assertExists()
        DesktopPinStore.clearPin()
    }

    @Test
    fun localFileOpensBehindThePassAndLeavingKeepsTheBook() {
        val dir = Files.createTempDirectory("shell-open")
        val json = """{"accounts":[{"id":1,"name":"Wallet","currencyCode":"USD"}],"transactions":[]}"""
        start(TestPass.publicKeyB64, AppScreen.Onboarding)

        type("File path", TestPass.writeBook(dir.resolve("nopass.zip"), json, passJson = null).toString())
        openLocal()
        compose.onNodeWithText("Book is locked").assertExists()
        type("Pro key (GLS-…)", "GLS-1")
        compose.onNodeWithText("Confirm").performClick()
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("Key not found", substring = true)).fetchSemanticsNodes().isNotEmpty() }

        val good = TestPass.writeBook(dir.resolve("pass.zip"), json)
        compose.onNode(hasSetTextAction() and hasText("File path")).performTextClearance()
        type("File path", good.toString())
        openLocal()
        compose.onNodeWithText("Close book").assertExists()
        assertTrue(DesktopBookCache.exists())

        // Minimizing with a PIN parks the book behind the gate; the PIN brings it back.
        DesktopPinStore.setPin("4321")
        compose.runOnIdle { PinGateWindowListener(screen, locked, screen).windowIconified(null) }
        type("PIN", "4321")
        compose.onNodeWithText("Unlock").performClick()
        compose.onNodeWithText("Close book").assertExists()
        DesktopPinStore.clearPin()

        val open = (screen.value as AppScreen.Main).session
        compose.runOnIdle { screen.value = AppScreen.Main(open.copy(backupJson = json.replace("Wallet", "Purse"))) }
        compose.onNodeWithText("Close book").performClick()
        compose.onNodeWithText("Local file").assertExists()
        val reopened = com.alsafen.desktop.sync.SyncArchiveOpener.open(DesktopBookCache.path(), "", TestPass.publicKeyB64)
        assertTrue((reopened as com.alsafen.desktop.sync.OpenSyncResult.Unlocked).bundle.backupJson.contains("Purse"))
    }
}

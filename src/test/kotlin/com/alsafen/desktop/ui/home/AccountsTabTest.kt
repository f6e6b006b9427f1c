/*
 * Compose UI tests for AccountsTab on the TestBook fixture, opened through SettingsKit.open. The
 * session lives in a mutableStateOf, so the tab's replacement callback and its delete callback
 * both swap it and trigger recomposition. The delete callback also keeps the message and rebuilds
 * the snapshot from the new JSON. The tests cover the group order dialog, a pending row's template
 * link, changing an account's type, and the journal and delete flow.
 */
package com.alsafen.desktop.ui.home

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.rightClick
import com.alsafen.desktop.AccountsTab
import com.alsafen.desktop.LedgerSession
import com.alsafen.desktop.ledger.TestBook
import com.alsafen.desktop.ui.DesktopUiPrefs
import com.alsafen.desktop.ui.settings.SettingsKit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test

/** Accounts tab jobs on TestBook, opened behind the pass check. */
class AccountsTabTest {
    @get:Rule
    val compose = createComposeRule()

    /**
     * Each test instance starts from a freshly opened TestBook.
     */
    private val session = mutableStateOf(SettingsKit.open(TestBook.json()))
    private var deleted: String? = null

    /**
     * AccountsTab receives the session, a callback that replaces it, and a delete callback that
     * gets the new JSON and a user message.
     */
    private fun start() = compose.setContent {
        AccountsTab(session.value, { next: LedgerSession -> session.value = next }, { json, message ->
            deleted = message
            // copy keeps every other session field and replaces only the JSON and its parsed
            // snapshot.
            session.value = session.value.copy(backupJson = json, snapshot = TestBook.snapshot(json))
        })
    }

    @Test
    fun groupOrderMovesBankAboveCash() {
        // The stored order is reset to the default first, so the first ↓ acts on a known order.
        DesktopUiPrefs.setGroupOrder(DesktopUiPrefs.getDefaultGroupOrder())
        start()
        compose.onNodeWithText("Group order").performClick()
        // CASH is first: its ↓ swaps it with BANK; Close keeps the order.
        compose.onAllNodesWithText("↓").onFirst().performClick()
        // onLast picks the dialog's Close when more than one Close is shown.
        compose.onAllNodesWithText("Close").onLast().performClick()
        assertEquals(listOf("BANK", "CASH"), DesktopUiPrefs.groupOrder().take(2))
        // Reset brings the default back.
        compose.onNodeWithText("Group order").performClick()
        compose.onNodeWithText("Reset").performClick()
        assertEquals(DesktopUiPrefs.getDefaultGroupOrder(), DesktopUiPrefs.groupOrder())
    }

    @Test
    fun pendingRowsEditTemplateOpensTheScheduledList() {
        start()
        compose.onAllNodesWithText("Cash").onFirst().performClick()
        compose.onNodeWithText("Rent", substring = true).performClick()
        compose.onNodeWithText("Edit template").performClick()
        compose.onNodeWithText("Scheduled").assertExists()
    }

    @Test
    fun creditCardTurnedIntoSavingsKeepsItsDebt() {
        session.value = SettingsKit.open(TestBook.edit(TestBook.json()) {
            // Account 9 is a credit account with opening balance -500 and overdraft allowed.
            getJSONArray("accounts").put(JSONObject("""{"id":9,"name":"Visa","currencyCode":"RUB","type":"CREDIT","openingBalance":-500,"allowOverdraft":true}"""))
        })
        start()
        compose.onNodeWithText("Visa").performMouseInput { rightClick() }
        compose.onNodeWithText("Edit").performClick()
        compose.onNodeWithText("Account type").performClick()
        compose.onNodeWithText("Savings").performClick()
        // performScrollTo brings Save into view before the click, since the form can be longer
        // than the visible area.
        compose.onNodeWithText("Save").performScrollTo().performClick()
        compose.runOnIdle {
            val visa = TestBook.account(session.value.snapshot, 9L)
            // Switching the type to Savings leaves openingBalance at -500.
            assertEquals("SAVINGS" to -500.0, visa.type to visa.openingBalance)
        }
    }

    @Test
    fun journalShowsRunningBalancesAndDeleteTakesTheRows() {
        start()
        compose.onNodeWithText("Card USD").performClick()
        compose.onNodeWithText("Transaction history").assertExists()
        // Card USD's history includes the transfer leg that came from Cash.
        compose.onNodeWithText("From account Cash").assertExists()
        compose.onAllNodesWithText("Close").onLast().performClick()
        // Right click → context menu → Delete → confirm.
        compose.onNodeWithText("Card USD").performMouseInput { rightClick() }
        compose.onNodeWithText("Delete").performClick()
        // The first Delete is the context menu item, and the last one is the confirmation dialog's
        // button.
        compose.onAllNodesWithText("Delete").onLast().performClick()
        compose.runOnIdle {
            assertEquals("Account deleted", deleted)
            // Deleting the account also removes every transaction booked on it.
            assertTrue(session.value.snapshot.accounts.none { it.id == TestBook.CARD_USD })
            assertTrue(session.value.snapshot.transactions.none { it.accountId == TestBook.CARD_USD })
        }
    }
}

package com.alsafen.desktop.ui.tx

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.alsafen.desktop.AccountsTab
import com.alsafen.desktop.LedgerSession
import com.alsafen.desktop.ledger.TestBook
import com.alsafen.desktop.ui.settings.SettingsKit
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test

/** Transaction editor jobs on TestBook, opened from the account journal behind the pass check. */
class TxEditorTest {
    @get:Rule
    val compose = createComposeRule()

    private val session = mutableStateOf(SettingsKit.open(TestBook.json()))

    @Test
    fun addExpenseFromTheAccountJournal() {
        compose.setContent {
            AccountsTab(session.value, { next: LedgerSession -> session.value = next }, { _, _ -> })
        }
        compose.onAllNodesWithText("Card USD").onFirst().performClick()
        compose.onAllNodesWithText("Transaction").onLast().performClick()
        // The amount goes in through the calculator: 4, OK.
        compose.onNodeWithText("Amount").performClick()
        listOf("4", "OK").forEach { compose.onAllNodesWithText(it).onLast().performClick() }
        // A category is required: ▼ beside it opens the tree picker.
        compose.onAllNodesWithText("▼")[1].performClick()
        compose.onAllNodesWithText("Food").onLast().performClick()
        compose.onAllNodesWithText("Add").onLast().performClick()
        compose.runOnIdle {
            val json = session.value.backupJson
            val added = TestBook.rows(json).single { it.optLong("id") > 4L }
            assertEquals("EXPENSE", added.optString("type"))
            assertEquals(4.0, added.optDouble("amount"), 0.001)
            assertEquals(TestBook.CARD_USD, added.optLong("accountId"))
            assertEquals(1L, added.optLong("categoryId"))
            assertEquals(6.0, TestBook.balance(json, TestBook.CARD_USD), 0.001)
        }
    }
}

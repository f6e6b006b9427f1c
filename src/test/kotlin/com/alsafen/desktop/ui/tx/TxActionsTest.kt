package com.alsafen.desktop.ui.tx

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.rightClick
import com.alsafen.desktop.HomeTab
import com.alsafen.desktop.LedgerSession
import com.alsafen.desktop.MainShell
import com.alsafen.desktop.ledger.TestBook
import com.alsafen.desktop.ui.settings.SettingsKit
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test

/** The right-click actions menu of a Home journal row, on TestBook. */
class TxActionsTest {
    @get:Rule
    val compose = createComposeRule()

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun rightClickDeleteRemovesTheRow() {
        val session = mutableStateOf(SettingsKit.open(TestBook.json()))
        compose.setContent {
            val onChange = { next: LedgerSession -> session.value = next }
            HomeTab(session.value, onChange, { json, m -> MainShell.applyJson(onChange, session.value, json, m) }, mutableStateOf(0L)) {}
        }
        compose.onNodeWithText("Shop").performMouseInput { rightClick() }
        compose.onNodeWithText("Delete").performClick()
        compose.onAllNodesWithText("Delete").onLast().performClick()
        compose.runOnIdle { assertNull(TestBook.row(session.value.backupJson, 1L)) }
    }
}

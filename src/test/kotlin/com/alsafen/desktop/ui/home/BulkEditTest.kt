/*
 * Renders BulkActionsHost in delete mode with row 2 selected, confirms, and then reads the JSON
 * and message that it passes to the apply callback.
 */
package com.alsafen.desktop.ui.home

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.alsafen.desktop.ledger.TestBook
import com.alsafen.desktop.ui.BulkActionsHost
import com.alsafen.desktop.ui.settings.SettingsKit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test

/** Bulk delete of selected rows: the confirmation counts the linked transfer leg, and both legs go. */
class BulkEditTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun bulkDeleteTakesTheLinkedLeg() {
        val session = SettingsKit.open(TestBook.json())
        var applied: Pair<String, String>? = null
        compose.setContent {
            // Only the third callback records anything; the others are no-ops.
            BulkActionsHost(session.snapshot, session.backupJson, setOf(2L), "delete", {}, { _, _ -> }, { j, m -> applied = j to m }) {}
        }
        compose.onNodeWithText("Selected: 1. Deleted with linked rows: 2.").assertExists()
        compose.onAllNodesWithText("Delete").onLast().performClick()
        compose.runOnIdle {
            val (json, message) = applied!!
            assertEquals("Deleted: 2", message)
            // Row 3 is deleted together with row 2, although only row 2 was selected.
            assertNull(TestBook.row(json, 2L))
            assertNull(TestBook.row(json, 3L))
        }
    }
}

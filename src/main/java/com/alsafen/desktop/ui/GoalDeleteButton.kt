/*
 * Shows the confirm button of the goal-delete dialog. On click it asks RefsMutator to remove goal
 * g.id from backupJson, passes the resulting JSON and a localized notice to onApplyJson, and then
 * clears toDelete so the dialog closes. If deleteGoal throws, runCatching swallows the error and
 * the dialog stays open with nothing applied.
 */
package com.alsafen.desktop.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.alsafen.desktop.ledger.DesktopGoal
import com.alsafen.desktop.ledger.RefsMutator

/**
 * GoalsBlock builds this anew for the goal in its confirmation dialog and calls it with the
 * footer's RowScope.
 */
internal class GoalDeleteButton(private val backupJson: String, private val g: DesktopGoal, private val onApplyJson: (String, String) -> Unit, private val toDelete: MutableState<DesktopGoal?>) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        Button(onClick = {
            runCatching { RefsMutator.deleteGoal(backupJson, g.id) }.onSuccess {
                onApplyJson(it, DesktopStrings.t("Цель удалена", "Goal deleted"))
                // Cleared only after onApplyJson has received the new JSON.
                toDelete.value = null
            }
        }, colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)) { Text(DesktopStrings.t("Удалить", "Delete")) }
    }
}

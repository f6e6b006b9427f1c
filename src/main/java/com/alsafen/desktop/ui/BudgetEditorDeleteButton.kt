/*
 * Draws an error-coloured button whose click first sets the shared confirmation state to false,
 * closing the prompt, and then calls the delete callback.
 */
package com.alsafen.desktop.ui

import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/** Confirm button of the delete prompt: closes the prompt, then deletes the budget. */
internal class BudgetEditorDeleteButton(
    val onDelete: () -> Unit,
    val confirmDeleteState: MutableState<Boolean>,
) {

    @Composable
    operator fun invoke() {
        // The click lambda is kept across recompositions and rebuilt only when onDelete changes,
        // because confirmDeleteState is not a key.
        val onClick = remember(onDelete) {
            {
                confirmDeleteState.value = false
                onDelete()
            }
        }
        Button(
            onClick = onClick,
            colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)
        ) {
            Text("Delete")
        }
    }
}

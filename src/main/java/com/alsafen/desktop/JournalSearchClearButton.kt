/*
 * Renders a small text button that empties the shared journal search query.
 */
package com.alsafen.desktop

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

internal class JournalSearchClearButton(
    private val journalSearch: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        // Only the query is reset; whether the search field stays open is left unchanged.
        TextButton(onClick = { journalSearch.value = "" }) {
            Text("Clear", fontSize = 12.sp)
        }
    }
}

/*
 * Consumes Escape key-downs for journal search in two stages: a non-empty query is cleared first,
 * and an Escape on an empty query closes the search field.
 */
package com.alsafen.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class JournalEscapeHandler(
    private val journalSearch: MutableState<String>,
    private val journalSearchOpen: MutableState<Boolean>,
) : (KeyEvent) -> Boolean {

    override fun invoke(e: KeyEvent): Boolean {
        // Only key-downs count, so the matching key-up returns false and one press acts once.
        if (e.type != KeyEventType.KeyDown) return false
        if (e.key != Key.Escape) return false
        if (journalSearch.value.isNotEmpty()) {
            journalSearch.value = ""
        } else {
            journalSearchOpen.value = false
            journalSearch.value = ""
        }
        return true
    }
}

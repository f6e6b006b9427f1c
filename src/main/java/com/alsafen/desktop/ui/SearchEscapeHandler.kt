/*
 * Handles Escape for a search box: the first key-down clears any text, and the next one closes the
 * search. It consumes Escape by returning true and returns false for every other event.
 */
package com.alsafen.desktop.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

class SearchEscapeHandler(
    private val search: MutableState<String>,
    private val searchOpen: MutableState<Boolean>,
) : (androidx.compose.ui.input.key.KeyEvent) -> Boolean {
    override fun invoke(e: androidx.compose.ui.input.key.KeyEvent): Boolean {
        // Key-up events and all other keys fall through to other handlers.
        if (e.type != KeyEventType.KeyDown || e.key != Key.Escape) return false
        if (search.value.isNotEmpty()) {
            search.value = ""
        } else {
            searchOpen.value = false
            search.value = ""
        }
        return true
    }

}

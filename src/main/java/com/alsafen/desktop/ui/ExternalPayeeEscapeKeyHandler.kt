/*
 * Key handler for the payee search that consumes Escape key-down events, either clearing the query
 * or closing the search. Every other event returns false and stays unconsumed.
 */
package com.alsafen.desktop.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

private class ExternalPayeeEscapeKeyHandler(
    private val search: MutableState<String>,
    private val searchOpen: MutableState<Boolean>,
) : (KeyEvent) -> Boolean {
    // Escape first clears a non-empty query, otherwise closes the search field.
    override fun invoke(e: KeyEvent): Boolean {
        // Only key-down is matched, so the key-up of the same Escape press returns false.
        if (e.type == KeyEventType.KeyDown && e.key == Key.Escape) {
            if (search.value.isNotEmpty()) {
                search.value = ""
            } else {
                searchOpen.value = false
                search.value = ""
            }
            // Returning true marks the event as handled so it does not propagate further.
            return true
        }
        return false
    }
}

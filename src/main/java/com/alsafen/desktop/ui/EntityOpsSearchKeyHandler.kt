/*
 * Escape handler for the search box that acts in two steps. A press while text is present only
 * clears the text, and a press on empty text closes the search.
 */
package com.alsafen.desktop.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

private class EntityOpsSearchKeyHandler(
    private val search: MutableState<String>,
    private val searchOpen: MutableState<Boolean>,
) : (KeyEvent) -> Boolean {

    override fun invoke(e: KeyEvent): Boolean {
        // Key-ups and every key other than Escape return false, so they are left unconsumed.
        if (e.type != KeyEventType.KeyDown) return false
        return when (e.key) {
            Key.Escape -> {
                if (search.value.isNotEmpty()) search.value = ""
                else {
                    searchOpen.value = false
                    // Clearing here leaves the text empty even after the search is closed.
                    search.value = ""
                }
                true
            }

            else -> false
        }
    }
}

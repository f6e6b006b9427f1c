/*
 * Handles a tree picker's keys: a key-down Escape empties a non-empty filter and consumes the
 * event.
 */
package com.alsafen.desktop.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class GlassMultiTreePickerDialogKeyHandler(
    private val filterState: MutableState<String>
) : (KeyEvent) -> Boolean {
    override fun invoke(it: KeyEvent): Boolean {
        // Key-up events return false, so a single press clears the filter only once.
        if (it.type != KeyEventType.KeyDown) return false

        return if (it.key == Key.Escape && filterState.value.isNotEmpty()) {
            filterState.value = ""
            true
        } else {
            // This includes Escape on an empty filter, which is passed on to other handlers.
            false
        }
    }
}

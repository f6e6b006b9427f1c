/*
 * Pressing Escape (on key-down) empties a non-empty filter and returns true, marking the event as
 * consumed.
 */
package com.alsafen.desktop.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * Clears a non-empty filter on Escape and consumes the key event.
 */
internal class IdMultiPickerEscapeHandler(
    private val filter: MutableState<String>,
) : (KeyEvent) -> Boolean {
    override fun invoke(e: KeyEvent): Boolean = if (
        e.type == KeyEventType.KeyDown && e.key == Key.Escape && filter.value.isNotEmpty()
    ) {
        filter.value = ""
        true
    } else {
        // Key-up events, other keys, and Escape with an empty filter all return false and leave
        // the event unconsumed.
        false
    }
}

/*
 * A key-event handler that holds the picker's shared filter state and reports whether it handled
 * each event.
 */
package com.alsafen.desktop.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/** Escape clears a non-empty filter and consumes the key event. */
private class AccountsMultiPickerEscapeKey(
    private val filter: MutableState<String>,
) : Function1<KeyEvent, Boolean> {
	override fun invoke(e: KeyEvent): Boolean =
		when {
			// Key-up events, other keys and Escape with an empty filter all return false, leaving
			// the event to other handlers.
			e.type == KeyEventType.KeyDown &&
				e.key == Key.Escape &&
				filter.value.isNotEmpty() -> {
				filter.value = ""
				true
			}
			else -> false
		}
}

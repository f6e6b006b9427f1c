/*
 * Handles key presses in the picker's search field as a preview listener, returning true to
 * consume a key and false to let it pass on. Escape clears a non-empty filter. Enter or numpad
 * Enter picks an account from the current filtered list, calling the select callback and then the
 * dismiss callback.
 */
package com.alsafen.desktop.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import com.alsafen.desktop.ledger.DesktopAccount

internal class GlassAccountPickerKeyHandler(
    private val filtered: List<DesktopAccount>,
    private val onSelected: (DesktopAccount) -> Unit,
    private val onDismiss: () -> Unit,
    private val filter: MutableState<String>,
) : (KeyEvent) -> Boolean {

    override fun invoke(e: KeyEvent): Boolean {
        // Key-up and repeat events pass through untouched, so each press is handled once.
        if (e.type != KeyEventType.KeyDown) return false
        // Escape on an empty filter is left unconsumed, so it goes on to outer handlers.
        if (e.key == Key.Escape && filter.value.isNotEmpty()) {
            filter.value = ""
            return true
        }
        if (e.key != Key.Enter && e.key != Key.NumPadEnter) return false
        val q = filter.value.trim()
        // Enter picks the only remaining account, or an exact (case-insensitive) name match
        if (filtered.size == 1) {
            // This check runs before the name check and even when the filter is blank, so a list
            // that holds one account is picked on Enter at once.
            onSelected(filtered[0])
            onDismiss()
            return true
        }
        if (q.isNotEmpty()) {
            // For example, with "Cash" and "Cash USD" listed, typing " cash " trims to "cash" and
            // picks "Cash".
            val exact = filtered.firstOrNull { it.name.equals(q, ignoreCase = true) }
            if (exact != null) {
                onSelected(exact)
                onDismiss()
                return true
            }
        }
        return false
    }
}

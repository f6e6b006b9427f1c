/*
 * Acts as a key-event callback that clears the shared text filter on Escape. It returns true when
 * it consumed the event and false otherwise, so other handlers can still see it.
 */
package com.alsafen.desktop.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.input.TextFieldValue

internal class ReportSettingsEscapeKeyHandler(
    private val textFilterField: MutableState<TextFieldValue>,
) : (KeyEvent) -> Boolean {
    override fun invoke(e: KeyEvent): Boolean {
        // Only the key-down half is handled; the matching key-up of Escape, like every other key,
        // falls through to false.
        if (e.type == KeyEventType.KeyDown && e.key == Key.Escape) {
            val tf = textFilterField.component1()
            // An already empty filter lets Escape propagate (e.g. to close the dialog).
            if (tf.text.isEmpty()) return false
            // A fresh TextFieldValue clears both the text and the selection, leaving the cursor at
            // position 0.
            val emptyFilter = TextFieldValue("")
            textFilterField.value = emptyFilter
            // Returning true stops Escape here, so the first press only clears the filter.
            return true
        }
        return false
    }
}

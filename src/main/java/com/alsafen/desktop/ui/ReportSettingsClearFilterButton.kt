/*
 * Renders a "Clear filter" text button that resets the shared filter field to an empty value when
 * clicked.
 */
package com.alsafen.desktop.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.text.input.TextFieldValue

/** Clears the local text filter without resetting picker selections. */
private class ReportSettingsClearFilterButton(
    private val textFilterField: MutableState<TextFieldValue>,
) {
    @Composable
    fun Content() {
        val tff = textFilterField
        // Keyed on the state holder, so the lambda is rebuilt only when a different holder is
        // passed, not on each keystroke.
        val onClick =
            remember(tff) {
                { tff.value = TextFieldValue("") }
            }
        TextButton(
            onClick = onClick,
            content = { Text("Clear filter") },
        )
    }
}

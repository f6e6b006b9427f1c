/*
 * Provides a digits-only outlined text field that selects its whole contents each time it gains
 * focus. The composable keeps its own TextFieldValue in remembered state and overwrites it from
 * the caller's value only while unfocused. Edits are filtered to digits, cut to maxDigits, stored
 * locally, then reported.
 */
package com.alsafen.desktop.ui

import androidx.compose.foundation.layout.width
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Dp

/** Text field value with the full string selected. */
internal fun selectedTextFieldValue(text: String): TextFieldValue = TextFieldValue(
    text = text,
    selection = TextRange(0, text.length),
)

/** A digits-only field whose existing value is selected on focus, keeping the value in sync from outside. */
@Composable
internal fun SelectAllDigitField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    maxDigits: Int,
    modifier: Modifier = Modifier,
    width: Dp? = null,
) {
    var field by remember {
        // Remembered without a key, so later values arrive only through the effect below.
        mutableStateOf(if (value.isEmpty()) TextFieldValue("") else selectedTextFieldValue(value))
    }
    var focused by androidx.compose.runtime.remember { mutableStateOf(false) }
    // Sync from outside only while not focused; the user's own typing wins.
    LaunchedEffect(value) {
        // Runs only when value changes, so an outside change skipped while focused is not
        // reapplied on blur.
        if (!focused && field.text != value) {
            // The default selection puts the caret at the start.
            field = if (value.isEmpty()) TextFieldValue("") else TextFieldValue(value)
        }
    }
    val fieldModifier = modifier.then(if (width != null) Modifier.width(width) else Modifier)
    // Example: pasting "12a34" with maxDigits 3 shows and reports "123".
    OutlinedTextField(
        value = field,
        onValueChange = { next ->
            val digits = next.text.filter { it.isDigit() }.take(maxDigits)
            field = next.copy(text = digits)
            onValueChange(digits)
        },
        singleLine = true,
        modifier = fieldModifier.onFocusChanged {
            // Read before focused is updated, so it is true only on an unfocused-to-focused
            // change.
            val gained = it.isFocused && !focused
            focused = it.isFocused
            // Select-all on focus-in.
            if (gained && field.text.isNotEmpty()) field = selectedTextFieldValue(field.text)
        },
        label = { Text(label) },
    )
}

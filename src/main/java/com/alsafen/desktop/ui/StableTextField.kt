/*
 * Wraps a Material 3 outlined text field so callers pass plain strings while the field keeps its
 * own TextFieldValue, so cursor and selection survive recomposition. A remembered draft is reset,
 * with the cursor at the end, only when the caller's string differs from it. Edits are reported
 * upward only when the text changed.
 */
package com.alsafen.desktop.ui

import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

/**
 * For "abc" the selection is the collapsed range at 3, after the last character.
 */
internal fun textFieldValueAtEnd(text: String): TextFieldValue =
    TextFieldValue(
        text = text,
        selection = TextRange(text.length),
    )

/**
 * Keeps the current cursor and selection as-is when the external value has not changed;
 * otherwise places the cursor at the end of the new text.
 */
internal fun syncTextFieldValue(
    current: TextFieldValue,
    external: String,
): TextFieldValue =
    if (current.text == external) {
        current
    } else {
        textFieldValueAtEnd(external)
    }

@Composable
internal fun StableOutlinedTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: String? = null,
    singleLine: Boolean = false,
    minLines: Int = 1,
    maxLines: Int = if (singleLine) 1 else Int.MAX_VALUE,
    enabled: Boolean = true,
) {
    // Unkeyed remember builds the draft once, so later changes to value are caught by the check
    // below.
    val draft = remember { mutableStateOf(textFieldValueAtEnd(value)) }
    if (draft.value.text != value) {
        draft.value = syncTextFieldValue(draft.value, value)
    }
    OutlinedTextField(
        value = draft.value,
        onValueChange = { next ->
            draft.value = next
            if (next.text != value) onValueChange(next.text)
        },
        modifier = modifier,
        enabled = enabled,
        label = label?.let { { Text(it) } },
        singleLine = singleLine,
        minLines = minLines,
        maxLines = maxLines,
    )
}

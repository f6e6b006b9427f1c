/*
 * Renders a Clear text button that empties the shared filter text when it is clicked.
 */
package com.alsafen.desktop.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun IdMultiPickerClearButton(filter: MutableState<String>) {
    TextButton(onClick = { filter.value = "" }, content = {
        Text("Clear")
    })
}

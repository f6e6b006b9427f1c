/*
 * Renders a text button that empties the shared filter string when clicked.
 */
package com.alsafen.desktop.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
private fun AccountsMultiPickerClearButton(filter: MutableState<String>) {
	// The handler is remembered without keys, so recomposition reuses the same lambda.
	TextButton(onClick = remember { { filter.value = "" } }) {
		Text("Clear")
	}
}

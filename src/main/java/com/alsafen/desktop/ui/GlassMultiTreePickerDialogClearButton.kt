/*
 * Provides an icon-only text button that empties the search filter it is given. The click lambda
 * is remembered, so recompositions reuse one instance.
 */
package com.alsafen.desktop.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Icon
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun GlassMultiTreePickerDialogClearButton(
    filterState: MutableState<String>
) {
    val onClick = remember {
        {
            filterState.value = ""
        }
    }
    TextButton(
        onClick = onClick,
    ) {
        Icon(Icons.Default.Clear, contentDescription = null)
    }
}

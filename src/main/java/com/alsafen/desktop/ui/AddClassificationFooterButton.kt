/*
 * Draws the Add button for a footer row, hence the RowScope receiver. It passes the trimmed name
 * and current parent id to onConfirm and stays disabled while the name is blank.
 */
package com.alsafen.desktop.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.AddClassificationFooterButton(
    name: String,
    parentId: MutableState<Long>,
    onConfirm: (String, Long) -> Unit,
) {
    Button(
        onClick = { onConfirm(name.trim(), parentId.value) },
        enabled = name.isNotBlank(),
    ) { Text(DesktopStrings.add()) }
}

/*
 * Draws a 48 dp tall OK button with 12 dp rounded corners in the theme's primary color, and calls
 * onConfirm when it is clicked. As a RowScope extension, it can only be placed inside a Row.
 */
package com.alsafen.desktop.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.GlassDialogConfirmButton(
    onConfirm: () -> Unit
) {
    Button(
        onClick = onConfirm,
        modifier = Modifier.height(48.dp),
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = MaterialTheme.colorScheme.primary,
        ),
    ) {
        // The caption is a fixed literal.
        Text("OK")
    }
}

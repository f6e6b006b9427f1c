/*
 * Supplies a Delete button tinted with the theme's error colour for use inside a row.
 */
package com.alsafen.desktop.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The RowScope receiver limits callers to rows; onConfirm runs on the first click.
 */
@Composable
internal fun RowScope.RefDeleteConfirmButton(onConfirm: () -> Unit) {
    Button(
        onClick  = onConfirm,
        colors   = ButtonDefaults.buttonColors(
            containerColor = MaterialTheme.colorScheme.error,
        ),
    ) { Text(DesktopStrings.t("Удалить", "Delete")) }
}

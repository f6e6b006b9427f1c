/*
 * Renders the destructive action of a password-removal prompt. One click passes an empty string to
 * onSetPassword and then sets showClear to false, which closes the prompt.
 */
package com.alsafen.desktop.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Declared on RowScope, so it can only be placed inside a Row, such as a dialog's button row.
 */
@Composable
internal fun RowScope.ArchiveEncryptionClearButton(
    onSetPassword: (String) -> Unit, showClear: MutableState<Boolean>,
) {
    // Явно error — кнопка является деструктивной.
    Button(
        onClick = { onSetPassword(""); showClear.value = false },
        colors = ButtonDefaults.buttonColors(
            containerColor = MaterialTheme.colorScheme.error),
    ) { Text(DesktopStrings.t("СНЯТЬ ПАРОЛЬ", "REMOVE PASSWORD")) }
}

/*
 * Renders the import footer button, which sends the current mapping to onConfirm only while
 * mappingValid is true. In the disabled state it switches to an orange container instead of the
 * default disabled look.
 */
package com.alsafen.desktop.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

import com.alsafen.desktop.ledger.CsvColumnMapping
import com.alsafen.desktop.theme.AccentGreen
import com.alsafen.desktop.theme.AccentOrange

@Composable
internal fun RowScope.ImportMappingFooterAction(
    mappingValid: Boolean,
    onConfirm: (CsvColumnMapping) -> Unit,
    mapping: MutableState<CsvColumnMapping>,
) {
    Button(
        onClick = { if (mappingValid) onConfirm(mapping.value) },
        enabled = mappingValid,
        colors = ButtonDefaults.buttonColors(
            containerColor = AccentGreen,
            contentColor = Color.White,
            disabledContainerColor = AccentOrange,
            disabledContentColor = Color.White,
        ),
    ) { ConfirmImportButtonContent() }
}

/**
 * Button label: DesktopStrings.t chooses between the Russian and English text.
 */
@Composable
internal fun ConfirmImportButtonContent() {
    Text(DesktopStrings.t("Импортировать", "Import"))
}

/*
 * Lays out a row whose label fills the leftover width and whose display-only checkbox mirrors the
 * isExported flag, with an 18 dp blank in place of a marker.
 */
package com.alsafen.desktop.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.MarkExportedRow(isExported: MutableState<Boolean>) {
    // Empty slot where the other rows show a marker
    Spacer(Modifier.size(18.dp))
    Spacer(Modifier.width(12.dp))
    Text(
        DesktopStrings.t("Выгружена", "Exported"),
        Modifier.weight(1f),
        fontSize = 16.sp,
    )
    // Checked follows isExported directly, and with a null handler the box itself has no click
    // action.
    Checkbox(
        checked = isExported.value,
        onCheckedChange = null,
    )
}

/*
 * Lays out a row with the void chip, a label filling the leftover width, and a display-only
 * checkbox that mirrors the isVoid flag.
 */
package com.alsafen.desktop.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.MarkVoidRow(isVoid: MutableState<Boolean>) {
    MarkVoidChip()
    Spacer(Modifier.width(12.dp))
    Text(
        DesktopStrings.t("Недействительна", "Void"),
        Modifier.weight(1f),
        fontSize = 16.sp,
    )
    // Void is a boolean kept apart from the reconcile status, so this box can be ticked alongside
    // the cleared or reconciled row.
    Checkbox(
        checked = isVoid.value,
        onCheckedChange = null,
    )
}

/*
 * Lays out one row: a colored marker, a label that fills the leftover width, and a checkbox ticked
 * only while the shared reconcile status is CLEARED.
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
import com.alsafen.desktop.ledger.ReconcileStatus

@Composable
internal fun RowScope.MarkClearedRow(reconcileStatus: MutableState<ReconcileStatus>) {
    MarkColorSquare(MarkClearedColor)
    Spacer(Modifier.width(12.dp))
    Text(
        DesktopStrings.t("Чистая", "Cleared"),
        Modifier.weight(1f),
        fontSize = 16.sp,
    )
    // With no change handler the box only shows state, and since it reads the same status as the
    // reconciled row, both are never ticked together.
    Checkbox(
        checked = reconcileStatus.value == ReconcileStatus.CLEARED,
        onCheckedChange = null,
    )
}

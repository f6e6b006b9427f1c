/*
 * Renders a Done button that passes the current values of the four shared dialog states, plus a
 * cleaned follow-up note, to onConfirm and then closes through onDismiss.
 */
package com.alsafen.desktop.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.alsafen.desktop.ledger.ReconcileStatus

@Composable
internal fun RowScope.MarkDialogConfirmButton(
    reconcileStatus: MutableState<ReconcileStatus>,
    isVoid: MutableState<Boolean>,
    isExported: MutableState<Boolean>,
    followUpMillis: MutableState<Long>,
    followUpNote: String,
    onConfirm: (ReconcileStatus, Boolean, Boolean, Long, String?) -> Unit,
    onDismiss: () -> Unit,
) {
    // A note of only spaces, such as "  ", trims to empty and is sent as null; onConfirm runs
    // before onDismiss, so it gets the values as they stand at the click.
    TextButton(
        onClick = {
            val finalFollowUp = followUpNote.trim().takeIf { it.isNotEmpty() }
            onConfirm(
                reconcileStatus.value,
                isVoid.value,
                isExported.value,
                followUpMillis.value,
                finalFollowUp,
            )
            onDismiss()
        },
    ) { Text(DesktopStrings.t("Готово", "Done")) }
}

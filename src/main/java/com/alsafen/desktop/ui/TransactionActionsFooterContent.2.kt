package com.alsafen.desktop.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.alsafen.desktop.ledger.DesktopAccount

/**
 * Footer of the copy/move dialog; its only action opens the date picker.
 */
private class TransactionActionsFooterContent(
    private val showDatePicker: MutableState<Boolean>,
    private val target: DesktopAccount?,
) : @Composable (RowScope.() -> Unit) {
    @Composable
    override fun invoke(scope: RowScope) {
        // Disabled while target is null, so no date can be picked before a target account is
        // chosen.
        Button(
            onClick = remember(showDatePicker) {
                {
                    showDatePicker.value = true
                }
            },
            enabled = target != null,
            content = ComposableSingletonsTransactionActionsMenuKt.lambda3,
        )
    }
}

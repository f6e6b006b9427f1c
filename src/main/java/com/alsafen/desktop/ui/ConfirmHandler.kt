/*
 * Wraps onConfirm, onDismiss and the display state into a no-argument callback that calls confirm
 * with them.
 */
package com.alsafen.desktop.ui

import androidx.compose.runtime.MutableState

private class ConfirmHandler(
    private val onConfirm: (String) -> Unit,
    private val onDismiss: () -> Unit,
    private val display: MutableState<String>
) : () -> Unit {
    override fun invoke() = confirm(onConfirm, onDismiss, display)
}

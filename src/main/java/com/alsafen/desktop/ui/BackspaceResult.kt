/*
 * Bundles the updated display text with two flags about the pending operation.
 */
package com.alsafen.desktop.ui

data class BackspaceResult(
    val display: String,
    val cancelPendingOperation: Boolean,
    val awaitingSecondOperand: Boolean,
)

package com.alsafen.desktop.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.alsafen.desktop.ledger.DesktopAccount

/**
 * Feedback channel from the ledger row swipe actions. These flags are held
 * outside the row composition so they outlive it.
 */
internal object TxSwipeRequests {
    /**
     * The nonce is part of equality, so two requests for the same account and txId still differ.
     */
    data class Navigate(
        val account: DesktopAccount,
        val txId: Long,
        // nonce so requesting the same account back to back still re-triggers.
        val nonce: Long = System.nanoTime(),
    )

    /** Pending swipe-navigate request, if any. */
    var navigate: Navigate? by mutableStateOf(null)

    /** Transaction id of a pending swipe-delete request, if any. */
    var pendingDeleteTxId: Long? by mutableStateOf(null)

    /** Transaction whose delete confirmation is open, if any. */
    var deleteConfirmTxId: Long? by mutableStateOf(null)

    /** Consumes [pendingDeleteTxId] if it names [txId]; false when no request is pending for it. */
    fun consumePendingDelete(txId: Long): Boolean {
        /**
         * A request for another id stays pending, and a null pending id never matches.
         */
        if (pendingDeleteTxId != txId) return false
        /**
         * This clears before returning true, so each request is consumed only once.
         */
        pendingDeleteTxId = null
        return true
    }
}

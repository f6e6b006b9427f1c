package com.alsafen.desktop.ui

import com.alsafen.desktop.ledger.DesktopTransaction

/**
 * Toggles selection of [tx] together with its linked transaction, if it has one.
 */
internal class ToggleTransactionIds(
    private val onToggleIds: (List<Long>) -> Unit,
    private val tx: DesktopTransaction,
) : () -> Unit {
    /**
     * listOfNotNull drops a null id or missing link; both ids are toggled in one call.
     */
    override fun invoke() = onToggleIds(listOfNotNull(tx.id, tx.linkedTransactionId))
}

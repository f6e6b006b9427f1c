package com.alsafen.desktop.ui

import com.alsafen.desktop.ledger.DesktopTransaction

/** Which rows the context menu edits: the transaction alone, or its whole split group. */
data class TxContextTarget(
    val tx: DesktopTransaction,
    val wholeSplitGroup: Boolean = false,
)

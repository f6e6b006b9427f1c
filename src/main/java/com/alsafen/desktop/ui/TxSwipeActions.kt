package com.alsafen.desktop.ui

import com.alsafen.desktop.ledger.DesktopTransaction

/**
 * Swipe actions for ledger rows.
 */
class TxSwipeActions(
    val onNavigate: (DesktopTransaction) -> Unit,
)

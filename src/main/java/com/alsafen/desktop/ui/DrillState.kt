/*
 * Pairs a title with a list of ledger transactions.
 */
package com.alsafen.desktop.ui

import com.alsafen.desktop.ledger.DesktopTransaction

internal data class DrillState(val title: String, val txs: List<DesktopTransaction>)

/*
 * Pairs a title with a predicate that selects matching transactions.
 */
package com.alsafen.desktop.ui

import com.alsafen.desktop.ledger.DesktopTransaction

internal data class EntityTxFilter(val title: String, val predicate: (DesktopTransaction) -> Boolean)

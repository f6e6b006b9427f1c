package com.alsafen.desktop.ui

import com.alsafen.desktop.ledger.JournalItem

/** Passes a split-group row to the secondary-click handler. */
internal class OpenSplitGroupMenu(
    private val onSecondarySplitGroup: (JournalItem.SplitGroup) -> Unit,
    private val item: JournalItem,
) : () -> Unit {
    /**
     * Throws ClassCastException if item is not a SplitGroup when clicked.
     */
    override fun invoke() = onSecondarySplitGroup(item as JournalItem.SplitGroup)
}

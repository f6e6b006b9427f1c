/*
 * Zero-argument callback that hands every split id of the row to the toggle handler; the row must
 * be a SplitGroup.
 */
package com.alsafen.desktop.ui

import com.alsafen.desktop.ledger.JournalItem

/** Whole-group selection — all split ids. */
internal class SelectAllSplitIds(
    private val onToggleIds: (List<Long>) -> Unit,
    private val item: JournalItem,
) : () -> Unit {
    override fun invoke() = onToggleIds((item as JournalItem.SplitGroup).allIds)
}

package com.alsafen.desktop.ui

import com.alsafen.desktop.ledger.DesktopTransaction
import com.alsafen.desktop.ledger.JournalItem
import com.alsafen.desktop.ledger.toggleIdsForSplitPart

/**
 * Toggles selection of a split part; [toggleIdsForSplitPart] decides which ids of the group are toggled.
 */
internal class TogglePartIds(
    private val onToggleIds: (List<Long>) -> Unit,
    private val item: JournalItem,
    private val part: DesktopTransaction,
    private val selectionExpandsSplits: Boolean,
) : () -> Unit {
    /**
     * Throws ClassCastException unless item is a SplitGroup; selectionExpandsSplits decides
     * whether only this part or more of the group is toggled.
     */
    override fun invoke() =
        onToggleIds(
            toggleIdsForSplitPart(
                (item as JournalItem.SplitGroup).allIds,
                part.id,
                selectionExpandsSplits,
            ),
        )
}

package com.alsafen.desktop.ui

import androidx.compose.runtime.MutableState
import com.alsafen.desktop.ledger.JournalItem

/**
 * Expands or collapses a split group by adding its id to or removing it from [expandedGroups].
 */
internal class ToggleSplitGroupExpanded(
    private val expanded: Boolean,
    private val item: JournalItem,
    private val expandedGroups: MutableState<Set<String>>,
) : () -> Unit {
    /**
     * Which way this toggles comes from the captured expanded flag, not from the current set.
     */
    override fun invoke() {
        expandedGroups.value =
            if (
                expanded
            ) {
                // Casting throws ClassCastException unless item is a SplitGroup.
                expandedGroups.value - (item as JournalItem.SplitGroup).splitGroupId
            } else {
                expandedGroups.value + (item as JournalItem.SplitGroup).splitGroupId
            }
    }
}

package com.alsafen.desktop.ui

import androidx.compose.runtime.MutableState

/**
 * Toggle the row's id in the draft set.
 */
internal class IdMultiPickerToggle(
    private val on: Boolean,
    private val id: Long,
    private val draft: MutableState<Set<Long>>,
) : () -> Unit {
    override fun invoke() {
        // Uses the captured on flag, not current membership; repeated adds or removes leave the
        // set unchanged.
        draft.value = if (on) draft.value - id else draft.value + id
    }
}

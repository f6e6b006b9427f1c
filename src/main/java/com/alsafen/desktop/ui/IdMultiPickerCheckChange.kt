package com.alsafen.desktop.ui

import androidx.compose.runtime.MutableState

/**
 * Add/remove the row's id on checkbox toggle.
 */
internal class IdMultiPickerCheckChange(private val id: Long, private val draft: MutableState<Set<Long>>) : (
    Boolean,
) -> Unit {
    override fun invoke(it: Boolean) {
        // Direction follows the checkbox's new value, so duplicate events leave the set unchanged.
        draft.value = if (it) draft.value + id else draft.value - id
    }
}

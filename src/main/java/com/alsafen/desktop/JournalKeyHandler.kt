package com.alsafen.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * Key handler for the Journal tab (Escape clears selection/search,
 * Ctrl+F opens search, Del opens the bulk action picker).
 */
internal class JournalKeyHandler(
    private val journalSelectionMode: MutableState<Boolean>,
    private val journalSelectedIds: MutableState<Set<Long>>,
    private val journalBulkPicker: MutableState<String?>,
    private val journalSearch: MutableState<String>,
    private val journalSearchOpen: MutableState<Boolean>,
) : (KeyEvent) -> Boolean {

    override fun invoke(e: KeyEvent): Boolean {
        // Key-up and other event types are passed through, so one press acts once instead of on
        // both down and up.
        if (e.type != KeyEventType.KeyDown) return false
        // Escape unwinds one level at a time: selection, then search text, then the search field.
        return when {
            e.key == Key.Escape && journalSelectionMode.value -> {
                exitJournalSelection(journalSelectionMode, journalSelectedIds, journalBulkPicker)
                true
            }
            e.key == Key.Escape && journalSearch.value.isNotEmpty() -> {
                journalSearch.value = ""; true
            }
            // Reached only once the search text is already empty, so a single Escape never both
            // discards typed text and closes the field.
            e.key == Key.Escape && journalSearchOpen.value -> {
                journalSearchOpen.value = false
                journalSearch.value = ""; true
            }
            // Ctrl+F only opens the field and keeps any existing search text.
            e.isCtrlPressed && e.key == Key.F -> {
                journalSearchOpen.value = true; true
            }
            // Delete with nothing checked returns false, leaving the key to other handlers.
            e.key == Key.Delete && journalSelectedIds.value.isNotEmpty() -> {
                // Selection mode is switched on first, so the delete picker always appears with
                // selection mode active.
                if (!journalSelectionMode.value) journalSelectionMode.value = true
                journalBulkPicker.value = "delete"; true
            }
            else -> false
        }
    }
}

/** Leaves journal selection mode: no ids selected, no bulk picker open. */
internal fun exitJournalSelection(
    mode: MutableState<Boolean>,
    ids: MutableState<Set<Long>>,
    picker: MutableState<String?>,
) {
    mode.value = false
    ids.value = emptySet()
    picker.value = null
}

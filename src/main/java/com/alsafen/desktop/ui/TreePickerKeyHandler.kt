/*
 * Builds the picker's key handler, which acts only on key-down. Escape clears a non-empty filter,
 * and Enter either creates from the query or selects a match. A true return consumes the event,
 * and false passes it on.
 */
package com.alsafen.desktop.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal fun TreePickerKeyHandler(
    canCreate: Boolean,
    filtered: List<TreePickerItem>,
    onCreateNew: ((String) -> Unit)?,
    q: String,
    onDismiss: () -> Unit,
    onSelected: (TreePickerItem) -> Unit,
    filter: MutableState<String>,
): (KeyEvent) -> Boolean = handler@{ e ->
    if (e.type != KeyEventType.KeyDown) return@handler false
    // Escape with an empty filter is not Enter either, so it falls through and returns false.
    if (e.key == Key.Escape && filter.value.isNotEmpty()) {
        filter.value = ""
        return@handler true
    }
    if (e.key != Key.Enter && e.key != Key.NumPadEnter) return@handler false
    // Enter creates a new entry unless an existing one matches the query exactly;
    // otherwise it picks the only result or the exact match.
    if (canCreate && (filtered.isEmpty() || filtered.none { it.name.equals(q, ignoreCase = true) })) {
        // When onCreateNew is null nothing is created, yet the picker still dismisses and the key
        // is consumed.
        onCreateNew?.invoke(q)
        onDismiss()
        true
    } else if (filtered.size == 1) {
        // A single result is picked even when its name differs from q.
        onSelected(filtered[0])
        onDismiss()
        true
    } else {
        val exact = filtered.firstOrNull { it.name.equals(q, ignoreCase = true) }
        if (exact != null) {
            onSelected(exact)
            onDismiss()
            true
        } else {
            // Several results with no exact match leave the key unhandled.
            false
        }
    }
}

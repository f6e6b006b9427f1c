/*
 * Shows a searchable single-choice list in a dialog. GlassListPickerDialog holds the filter text,
 * narrows the items to index and name pairs, and decides whether a create row applies.
 * GlassListPickerDialogContent then draws the search field, the rows and a cancel footer, and
 * GlassPickListItem draws each row. Callbacks are wrapped so that every pick, clear or create also
 * dismisses the dialog.
 */
package com.alsafen.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.window.Dialog
import com.alsafen.desktop.theme.accentGreen
import com.alsafen.refsearch.ReferenceSearch

/**
 * The only state it writes is filter; each entry in filtered pairs the original item index with
 * the row text.
 */
@Composable
internal fun GlassListPickerDialogContent(
    title: String,
    searchFocus: FocusRequester,
    canCreate: Boolean,
    filtered: List<Pair<Int, String>>,
    createName: String,
    onCreateNew: (String) -> Unit,
    onDismiss: () -> Unit,
    onItemSelected: (Int) -> Unit,
    filter: MutableState<String>,
    searchLabel: String,
    allowClear: Boolean,
    clearLabel: String,
    selectedIndex: Int?,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(title, style = MaterialTheme.typography.titleLarge)
        OutlinedTextField(
            value = filter.value,
            onValueChange = { filter.value = it },
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(searchFocus)
                .onPreviewKeyEvent { e ->
                    if (e.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                    when (e.key) {
                        Key.Escape -> {
                            // First Escape clears the search, a second one closes the dialog
                            if (filter.value.isNotEmpty()) filter.value = "" else onDismiss()
                            true
                        }
                        // Enter creates the typed name whenever a create row exists, even if
                        // partial matches are listed; otherwise it picks the top filtered row, and
                        // with no rows it returns false.
                        Key.Enter, Key.NumPadEnter -> {
                            if (canCreate) {
                                onCreateNew(createName)
                                true
                            } else {
                                val first = filtered.firstOrNull()
                                if (first != null) {
                                    onItemSelected(first.first)
                                    true
                                } else {
                                    false
                                }
                            }
                        }
                        else -> false
                    }
                },
            label = { Text(searchLabel) },
            // The clear button is only shown while there is something to clear
            trailingIcon = if (filter.value.isNotEmpty()) {
                {
                    GlassIconButton(
                        onClick = { filter.value = "" },
                        icon = GlassIcons.Clear,
                    )
                }
            } else {
                null
            },
            singleLine = true,
        )
        // A weight without fill takes at most the space left in the column but stays as short as
        // its rows, and heightIn caps it at 360dp so long lists scroll.
        ScrollableColumnWithBar(modifier = Modifier.weight(1f, fill = false).heightIn(max = 360.dp)) {
            // The clear row reports -1 and is highlighted while selectedIndex is null.
            if (allowClear) {
                GlassPickListItem(
                    text = clearLabel,
                    isSelected = selectedIndex == null,
                    onClick = { onItemSelected(-1) },
                )
            }
            // The create row sits above the matches and is never highlighted, since no item has
            // its name.
            if (canCreate) {
                GlassPickListItem(
                    text = createName,
                    isSelected = false,
                    onClick = { onCreateNew(createName) },
                )
            }
            // idx is the position in the full items list, so with items [A, B, C] filtered down to
            // C, a click reports 2, not 0.
            filtered.forEach { (idx, name) ->
                GlassPickListItem(
                    text = name,
                    isSelected = idx == selectedIndex,
                    onClick = { onItemSelected(idx) },
                )
            }
        }
        // Only a cancel button is shown, because every row acts as soon as it is clicked.
        GlassDialogFooter(
            onCancel = onDismiss,
            confirmButton = {},
        )
    }
}

/**
 * Single-choice list picker over [items]; [onSelect] gets the index in [items], or -1 for the
 * [allowClear] row. [onCreateNew] adds a row that creates the typed name when no item is named so. A
 * pick closes the picker.
 */
@Composable
fun GlassListPickerDialog(
    title: String,
    items: List<String>,
    onDismiss: () -> Unit,
    onSelect: (Int) -> Unit,
    selectedIndex: Int? = null,
    allowClear: Boolean = false,
    clearLabel: String = DesktopStrings.notSelected(),
    searchLabel: String = DesktopStrings.search(),
    onCreateNew: ((String) -> Unit)? = null,
) {
    // Remembered, so typed text survives recomposition and starts empty each time the dialog is
    // opened.
    val filter = remember { mutableStateOf("") }
    val focus = remember { FocusRequester() }
    // Recomputed on every recomposition; the search looks only at the name half of each pair.
    val filtered = ReferenceSearch.filter(items.mapIndexed { i, name -> i to name }, filter.value) { it.second }
    val createName = filter.value.trim()
    // Create needs a non-blank trimmed name that differs from every item, ignoring case: with
    // items [Tea], typing " tea " gives createName tea, which matches, so no create row appears.
    val canCreate = onCreateNew != null && createName.isNotEmpty() && items.none { it.equals(createName, ignoreCase = true) }
    Dialog(onDismissRequest = onDismiss) {
        // Runs once when the dialog content is first composed; a failed focus request is
        // swallowed, so the dialog still opens without focus.
        LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
        GlassCard(Modifier.widthIn(min = 320.dp, max = 480.dp)) {
            // Both wrapped callbacks run onDismiss after the caller's action; onCreateNew can be
            // null here, but it is only reached when canCreate holds, which requires it.
            GlassListPickerDialogContent(
                title, focus, canCreate, filtered, createName,
                onCreateNew = { onCreateNew?.invoke(it); onDismiss() },
                onDismiss = onDismiss,
                onItemSelected = { onSelect(it); onDismiss() },
                filter = filter, searchLabel = searchLabel, allowClear = allowClear, clearLabel = clearLabel,
                selectedIndex = selectedIndex,
            )
        }
    }
}

/** One row of a pick list; the selected one is green with a check. */
@Composable
internal fun GlassPickListItem(text: String, isSelected: Boolean, onClick: () -> Unit) {
    // clip comes before background and clickable so the highlight and ripple follow the rounded
    // corners, and padding comes after clickable so the whole padded row responds.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(if (isSelected) accentGreen.copy(alpha = 0.15f) else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text, Modifier.weight(1f), color = if (isSelected) accentGreen else MaterialTheme.colorScheme.onSurface)
        if (isSelected) Icon(Icons.Default.Check, contentDescription = null, tint = accentGreen)
    }
}

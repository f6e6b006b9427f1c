/*
 * A Compose field for choosing one entity by name from (id, name) pairs, with inline suggestions,
 * automatic selection on an exact name match, clearing, and an optional create action. Each edit
 * updates the local TextFieldValue and reports through onSelected either the matched id or a null
 * id with the raw text. The caller feeds selectedName back, and an effect syncs it into the field.
 * Focus drives a showInline flag that gates the suggestion buttons and the create or no-match
 * hints, while Escape and the clear button share applyText.
 */
package com.alsafen.desktop.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.alsafen.desktop.ledger.DesktopPathUtils
import com.alsafen.desktop.theme.accentGreen
import com.alsafen.desktop.theme.textMuted
import com.alsafen.refsearch.ReferenceSearch

import kotlinx.coroutines.delay

/**
 * The list is sorted by name before ReferenceSearch.filter sees it, and the query is matched
 * against each pair's name.
 */
fun filterEntityChooserItems(
    items: List<Pair<Long, String>>,
    query: String,
): List<Pair<Long, String>> =
    ReferenceSearch.filter(
        items.sortedWith(DisplaySort.byName { it.second }),
        query,
    ) { it.second }

/**
 * A full-name match beats a leaf-name match, and duplicates resolve to the first item in list
 * order. Example: query " Cash " trims to "Cash" and matches "cash" ignoring case. A blank query
 * returns null, so empty text never selects anything.
 */
private fun exactMatch(items: List<Pair<Long, String>>, query: String): Pair<Long, String>? {
    val q = query.trim()
    if (q.isEmpty()) return null
    return items.find { it.second.equals(q, true) }
        ?: items.find { DesktopPathUtils.getLeafName(it.second).equals(q, true) }
}

@Composable
fun EntityChooserField(
    label: String,
    selectedId: Long?,
    selectedName: String,
    items: List<Pair<Long, String>>,
    onSelected: (Long?, String) -> Unit,
    onOpenPicker: () -> Unit,
    onCreate: ((String) -> Unit)? = null,
    maxSuggestions: Int = 6,
) {
    // Unkeyed remember takes selectedName only on first composition. Later name changes arrive
    // through the effect below.
    var textField by remember {
        mutableStateOf(textFieldValueAtEnd(selectedName))
    }
    val text = textField.text
    var focused by remember { mutableStateOf(false) }
    var showInline by remember { mutableStateOf(false) }

    LaunchedEffect(selectedName) {
        textField = syncTextFieldValue(textField, selectedName)
    }
    // If focus returns within the 180 ms delay, the effect restarts and showInline stays true.
    // After a blur, the suggestion buttons therefore remain for a moment, which lets a click that
    // moves focus off the field still reach them.
    LaunchedEffect(focused) {
        when {
            focused -> showInline = true
            else -> {
                // Hide the inline hints shortly after focus is lost.
                delay(180)
                showInline = false
            }
        }
    }

    // A blank query yields no suggestions. The result is recomputed only when items or text
    // change.
    val filtered = remember(items, text) {
        val q = text.trim()
        if (q.isEmpty()) emptyList() else filterEntityChooserItems(items, q)
    }
    // A committed selection, meaning a non-null id whose name equals the text ignoring case, hides
    // both the suggestions and the create button.
    val committed = selectedId != null && text.equals(selectedName, true)
    val hasExact = exactMatch(items, text) != null
    // Example: with item "Bank" and typed text "bank", hasExact is true, so no create button
    // appears.
    val canCreate = onCreate != null && showInline && !committed && text.isNotBlank() && !hasExact
    val showSuggestions = showInline && text.isNotBlank() && filtered.isNotEmpty() && !committed

    Column(modifier = Modifier.fillMaxWidth()) {
        OutlinedTextField(
            value = textField,
            onValueChange = { next ->
                textField = next
                val exact = exactMatch(items, next.text)
                when {
                    // When the text has no exact match and equals selectedName, nothing is
                    // reported. Cursor-only or selection-only changes therefore do not re-fire
                    // onSelected.
                    exact != null -> onSelected(exact.first, exact.second)
                    next.text != selectedName -> onSelected(null, next.text)
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .onFocusChanged { state ->
                    val gained = state.isFocused && !focused
                    // gained must be computed before focused is overwritten, otherwise it would
                    // always be false.
                    focused = state.isFocused
                    if (gained && textField.text.isNotEmpty()) {
                        textField = selectedTextFieldValue(textField.text)
                    }
                    // On blur, text that exactly matches an item is rewritten to that item's
                    // stored name, and its id is committed.
                    if (!state.isFocused) {
                        exactMatch(items, textField.text)?.let {
                            textField = syncTextFieldValue(textField, it.second)
                            onSelected(it.first, it.second)
                        }
                    }
                }
                .onPreviewKeyEvent { e ->
                    if (e.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                    // Escape is consumed only when there is text to clear. Otherwise it
                    // propagates. Clearing reports onSelected(null, "") unless selectedName is
                    // already empty.
                    if (e.key == Key.Escape && textField.text.isNotEmpty()) {
                        applyText(
                            items,
                            onSelected,
                            selectedName,
                            { v -> textField = v },
                            "",
                        )
                        return@onPreviewKeyEvent true
                    }
                    false
                },
            label = { Text(label) },
            trailingIcon = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The clear button appears only with text present and takes the same path as
                    // Escape.
                    if (textField.text.isNotEmpty()) {
                        TextButton(
                            onClick = {
                                applyText(
                                    items,
                                    onSelected,
                                    selectedName,
                                    { v -> textField = v },
                                    "",
                                )
                            },
                        ) { Text("✕") }
                    }
                    IconButton(onClick = onOpenPicker) {
                        Text("▼", fontSize = MaterialTheme.typography.bodySmall.fontSize)
                    }
                }
            },
            singleLine = true,
        )
        if (showSuggestions) {
            // At most maxSuggestions names are shown, in filtered order. A click puts the caret at
            // the end and commits the id directly.
            filtered.take(maxSuggestions).forEach { (id, name) ->
                TextButton(
                    onClick = {
                        textField = textFieldValueAtEnd(name)
                        onSelected(id, name)
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(
                        name,
                        modifier = Modifier.fillMaxWidth(),
                        color = MaterialTheme.colorScheme.onSurface,
                        fontSize = 14.sp,
                        textAlign = TextAlign.Center,
                    )
                }
            }
        }
        // The create callback receives the trimmed text, matching the label.
        if (canCreate) {
            TextButton(
                onClick = { onCreate?.invoke(text.trim()) },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 2.dp),
            ) {
                Text(
                    DesktopStrings.t(
                        "Создать «${text.trim()}»",
                        "Create «${text.trim()}»",
                    ),
                    color = accentGreen,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                )
            }
        } else if (showInline && text.isNotBlank() && !committed && filtered.isEmpty() && onCreate == null) {
            // The no-match hint appears only when no create callback exists, so it never competes
            // with the create button.
            Text(
                DesktopStrings.t(
                    "Нет совпадений — выберите из списка ▼",
                    "No matches — pick from the list ▼",
                ),
                modifier = Modifier.padding(top = 4.dp),
                color = textMuted,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * Both callers leave selectionAll false, so the caret always lands at the end. After setting the
 * field, the same report rule as onValueChange applies: an exact match sends its id and stored
 * name, and any other text that differs from selectedName sends a null id.
 */
private fun applyText(
    items: List<Pair<Long, String>>,
    onSelected: (Long?, String) -> Unit,
    selectedName: String,
    setField: (TextFieldValue) -> Unit,
    newText: String,
    selectionAll: Boolean = false,
) {
    val fieldValue = if (selectionAll && newText.isNotEmpty()) {
        selectedTextFieldValue(newText)
    } else {
        textFieldValueAtEnd(newText)
    }
    setField(fieldValue)
    val exact = exactMatch(items, newText)
    when {
        exact != null -> onSelected(exact.first, exact.second)
        newText != selectedName -> onSelected(null, newText)
    }
}

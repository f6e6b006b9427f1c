/*
 * Renders the body of a dialog for picking several numeric ids from labelled pairs. The body has a
 * search field, buttons to select all or none, a scrollable checklist and a footer. The caller
 * owns both pieces of mutable state: filterState holds the search text and draftState holds the
 * ids picked so far. The caller also supplies filtered, which this body only displays and never
 * recomputes from the filter.
 */
package com.alsafen.desktop.ui

import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.unit.dp
import com.alsafen.desktop.theme.textMuted

/**
 * Both list parameters are pairs of id and label. items is read only to detect an empty source,
 * while filtered drives the checklist and the select-all button.
 */
private class IdMultiPickerDialogBody(
    private val title: String,
    private val searchFocus: FocusRequester,
    private val onDismiss: () -> Unit,
    private val filterState: MutableState<String>,
    private val draftState: MutableState<Set<Long>>,
    private val filtered: List<Pair<Long, String>>,
    private val items: List<Pair<Long, String>>,
    private val onSave: (Set<Long>) -> Unit
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, style = MaterialTheme.typography.titleLarge)
            // Reading filterState here subscribes this composition to it, so typing recomposes the
            // field, and the clear icon appears or disappears with it.
            val filter = filterState.value
            OutlinedTextField(
                value = filter,
                onValueChange = { filterState.value = it },
                modifier = Modifier.fillMaxWidth().focusRequester(searchFocus)
                    .onPreviewKeyEvent(
                        remember { IdMultiPickerKeyHandler(filterState) }
                    ),
                label = `ComposableSingletons$ReportSettingsDialogKt`.`lambda-5`,
                trailingIcon = if (filterState.value.isNotEmpty()) IdMultiPickerClearIcon(filterState) else null,
                singleLine = true
            )

            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Replaces the draft with exactly the ids now shown. This drops any earlier picks
                // hidden by the filter; for example, a draft of {1, 7} with only ids 1 and 2
                // visible becomes {1, 2}.
                TextButton(onClick = { draftState.value = filtered.map { (id, _) -> id }.toSet() }, content = `ComposableSingletons$ReportSettingsDialogKt`.`lambda-6`)
                TextButton(onClick = { draftState.value = emptySet() }, content = `ComposableSingletons$ReportSettingsDialogKt`.`lambda-7`)
            }
            val listState = rememberLazyListState()
            // With weight(fill = false), the list shrinks to its content inside the 120 to 360 dp
            // band rather than always taking the leftover column height.
            Box(
                modifier = Modifier.fillMaxWidth().weight(1f, fill = false).heightIn(min = 120.dp, max = 360.dp)
            ) {
                // The source is checked before the filtered list, so an empty source shows the
                // empty-list message rather than the nothing-found one.
                if (items.isEmpty()) {
                    Box(Modifier.fillMaxWidth().heightIn(min = 120.dp), contentAlignment = Alignment.Center) {
                        Text(DesktopStrings.t("Список пуст", "List is empty"), color = textMuted)
                    }
                } else if (filtered.isEmpty()) {
                    Box(Modifier.fillMaxWidth().heightIn(min = 120.dp), contentAlignment = Alignment.Center) {
                        Text(DesktopStrings.nothingFound(), color = textMuted)
                    }
                } else {
                    LazyColumn(
                        modifier = Modifier.fillMaxWidth().padding(end = 10.dp),
                        state = listState
                    ) {
                        // Keys are the ids, so ids in filtered must be unique, because Compose
                        // rejects duplicate keys in a lazy list.
                        items(
                            filtered,
                            key = { (id, _) -> id },
                            itemContent = IdMultiPickerItemContent(filtered, draftState)
                        )
                    }
                    // The list state is shared here so the scrollbar tracks the same scroll
                    // position, and the list's 10 dp end padding keeps rows clear of it.
                    val adapter = rememberScrollbarAdapter(listState)
                    VerticalScrollbar(
                        adapter,
                        modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight().padding(vertical = 2.dp)
                    )
                }
            }

            // The current draft set is handed to the confirm content together with onSave, while
            // onDismiss goes to the footer separately.
            GlassDialogFooter(onDismiss = onDismiss, onConfirm = IdMultiPickerConfirmContent(onSave, draftState))
        }
    }
}

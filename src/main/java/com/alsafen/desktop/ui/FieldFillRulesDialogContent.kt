/*
 * Builds the body of the field-fill rules dialog as a column with four parts: a header row, a
 * fixed explanatory note, a scrollable rule list and a footer. The caller owns all state and
 * passes it in as MutableState holders, which this function only reads and writes. The searchOpen
 * flag chooses the header: either a title with search, help and create buttons, or a back button
 * beside a search field. The list shows `filtered` exactly as given, because `search` is never
 * applied to it here. The create button and the footer actions both change `creating` and
 * `editor`.
 */
package com.alsafen.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.alsafen.desktop.ledger.DesktopFieldFillRule
import com.alsafen.desktop.ledger.LedgerSnapshot
import com.alsafen.desktop.theme.textMuted

/**
 * The searchFocus requester is attached to the search field, but nothing here requests focus.
 * Whoever opens search has to call it after the field is composed.
 */
@Composable
internal fun FieldFillRulesContent(
    onDismiss: () -> Unit,
    searchOpen: MutableState<Boolean>,
    searchFocus: FocusRequester,
    search: MutableState<String>,
    showHelp: MutableState<Boolean>,
    creating: MutableState<Boolean>,
    editor: MutableState<DesktopFieldFillRule?>,
    snapshot: LedgerSnapshot,
    filtered: List<DesktopFieldFillRule>,
    menuRule: MutableState<DesktopFieldFillRule?>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        if (searchOpen.value) {
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Closing search also clears the query, so the next time search opens it starts
                // empty instead of with the old text.
                IconButton(
                    onClick = {
                        searchOpen.value = false
                        search.value = ""
                    }
                ) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) }
                OutlinedTextField(
                    value = search.value,
                    onValueChange = { search.value = it },
                    modifier = Modifier
                        .weight(1f)
                        .focusRequester(searchFocus)
                        .onPreviewKeyEvent {
                            // Escape closes the search field and clears the query
                            if (it.key == Key.Escape && it.type == KeyEventType.KeyDown) {
                                // Escape does the same two writes as the back arrow. It acts only
                                // on KeyDown, so the matching key-up does not trigger it a second
                                // time.
                                searchOpen.value = false
                                search.value = ""
                                // Returning true consumes the event, so ancestor key handlers do
                                // not also receive this Escape press.
                                true
                            } else {
                                // Every other key, and Escape's KeyUp, returns false so normal
                                // typing and editing reach the text field.
                                false
                            }
                        },
                    label = { Text(DesktopStrings.search()) },
                    trailingIcon = if (search.value.isNotEmpty()) {
                        { ClearSearchIcon(search) }
                    } else {
                        // A null trailingIcon removes the slot entirely, so the clear button
                        // appears only while the query is non-empty.
                        null
                    },
                    singleLine = true,
                )
            }
        } else {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, 
                horizontalArrangement = Arrangement.Start) {
                Text(
                    DesktopStrings.fieldFillTitle(),
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleLarge
                )
                IconButton(onClick = { searchOpen.value = true }) {
                    Icon(Icons.Filled.Search, DesktopStrings.search())
                }
                IconButton(onClick = { showHelp.value = true }) {
                    Icon(Icons.Filled.Info, DesktopStrings.fillRuleHelpTitle())
                }
                // Setting creating and clearing editor in the same click means no previously
                // chosen rule stays in `editor` while a new one is being created.
                IconButton(onClick = {
                    creating.value = true
                    editor.value = null
                }) {
                    Icon(Icons.Filled.Add, DesktopStrings.fillRuleCreate())
                }
            }
        }
        Text(
            DesktopStrings.t(
                "Правила подставляют контрагента, категорию и проект в черновик с телефона. " +
                    "Парсер SMS/push на ПК не работает — правки уходят в sync.",
                "Rules fill payee, category and project into phone drafts. " +
                    "The SMS/push parser does not run on PC — edits go through sync."
            ),
            color = textMuted,
            fontSize = 13.sp,
        )
        // The weight with fill = false lets the list take only the height its rows need. The 440dp
        // cap keeps it bounded, so longer lists scroll inside it while the note and footer stay in
        // the column.
        com.alsafen.desktop.ui.ScrollableColumnWithBar(
            modifier = Modifier
                .weight(1f, fill = false)
                .heightIn(max = 440.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            FieldFillRuleList(
                snapshot = snapshot,
                filtered = filtered,
                editor = editor,
                menuRule = menuRule
            )
        }
        // The footer's close button calls onDismiss. The extra actions get the same creating and
        // editor holders as the header's create button.
        GlassDialogFooter(onDismiss, DesktopStrings.close()) {
            FieldFillRulesFooterActions(creating = creating, editor = editor)
        }
    }
}

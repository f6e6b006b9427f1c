/*
 * Renders the body of the parse-templates dialog: a header that switches between a title bar and a
 * search field, a bilingual hint, a height-capped template list and a footer. All interaction goes
 * through MutableState holders owned by the caller, so values written here are read back by
 * whoever holds those states, including the list and the footer actions. The list gets an already
 * filtered template list, and this code does not filter by the search text itself.
 */
package com.alsafen.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.alsafen.desktop.ledger.DesktopBankProfileRef
import com.alsafen.desktop.ledger.DesktopParseTemplate
import com.alsafen.desktop.ledger.LedgerSnapshot
import com.alsafen.desktop.theme.textMuted

/**
 * Holds no state of its own. Each mutable value is a caller-owned MutableState read through .value
 * during composition, so writes in click handlers recompose whatever reads them.
 */
private class ParseTemplatesDialogContent(
    private val onDismiss: () -> Unit,
    private val searchOpen: MutableState<Boolean>,
    private val searchFocus: FocusRequester,
    private val search: MutableState<String>,
    private val creating: MutableState<Boolean>,
    private val editor: MutableState<DesktopParseTemplate?>,
    private val snapshot: LedgerSnapshot,
    private val filtered: List<DesktopParseTemplate>,
    private val menuTemplate: MutableState<DesktopParseTemplate?>,
    private val profiles: List<DesktopBankProfileRef>,
) {
    @Composable
    fun invoke() {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // searchOpen picks the header. The back arrow also clears the query, so a reopened
                // search starts empty and no hidden query remains.
                if (searchOpen.value) {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        IconButton(onClick = { searchOpen.value = false; search.value = "" }) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, null) }
                        OutlinedTextField(
                            value = search.value,
                            onValueChange = { search.value = it },
                            modifier = Modifier.weight(1f).focusRequester(searchFocus).onPreviewKeyEvent(SearchKeyEventHandler(search, searchOpen)),
                            label = { Text(DesktopStrings.search()) },
                            trailingIcon = if (search.value.isNotEmpty()) {
                                { SearchTrailingIcon(search) }
                            } else null,
                            singleLine = true,
                        )
                    }
                } else {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text(DesktopStrings.parseTemplatesTitle(), style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
                        IconButton(onClick = { searchOpen.value = true }) { Icon(Icons.Outlined.Search, null) }
                        // Starting creation also sets editor to null, so an existing template does
                        // not stay selected alongside the new one.
                        IconButton(onClick = { creating.value = true; editor.value = null }) { Icon(Icons.Outlined.Add, null) }
                    }
                }
                Text(
                    DesktopStrings.t(
                        ru = "Свои regex для суммы, типа, получателя и карты. На телефоне шаблон заменяет встроенный разбор банка; на ПК можно править и проверить на образце.",
                        en = "Custom regex for amount, type, merchant and card. On the phone a template replaces the built-in bank parser; on PC you can edit it and test on a sample.",
                    ),
                    color = textMuted,
                    fontSize = 13.sp,
                )
                // With fill = false the list shrinks to fit a few templates. heightIn caps it at
                // 440 dp, so a long list scrolls instead of pushing the footer out of the dialog.
                ScrollableColumnWithBar(
                    Modifier.weight(1f, fill = false).heightIn(max = 440.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    ParseTemplatesList(
                        snapshot = snapshot,
                        filtered = filtered,
                        editor = editor,
                        menuTemplate = menuTemplate,
                        profiles = profiles,
                    )
                }
                // The close button calls onDismiss. The extra footer actions get the same creating
                // and editor states as the header's add button.
                GlassDialogFooter(onDismiss, DesktopStrings.close()) {
                    FooterActions(creating, editor)
                }
            }
        }
    }

/*
 * Renders a dialog body for choosing several accounts. It has a search field that writes into
 * filter, three bulk-selection buttons, a scrollable list of checkbox rows and a footer. The
 * selection lives in the caller's draft state as a set of account ids. Buttons and rows replace
 * that set with a new one rather than changing it in place. Nothing is reported out until a footer
 * button passes a set to onSave. Rows come from the supplied filtered list as given, so the query
 * typed here only changes the rows through whoever builds filtered.
 */
package com.alsafen.desktop.ui

import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.unit.dp
import com.alsafen.desktop.ledger.DesktopAccount
import com.alsafen.desktop.theme.textMuted

/**
 * filter and draft belong to the caller, and this class only reads and writes their values;
 * filtered and accounts are fixed for the life of the instance.
 */
private class AccountsMultiPickerContent(
    private val searchFocus: FocusRequester,
    private val onDismiss: () -> Unit,
    private val filter: MutableState<String>,
    private val draft: MutableState<Set<Long>>,
    private val filtered: List<DesktopAccount>,
    private val accounts: List<DesktopAccount>,
    private val onSave: (Set<Long>) -> Unit,
) {
    @Composable
    fun Content() {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                DesktopStrings.t("Выбрать счета", "Select accounts"),
                style = MaterialTheme.typography.titleLarge,
            )

            // The query is read once so the field value and the choice of trailing icon agree
            // within one composition.
            val query = filter.value
            OutlinedTextField(
                value = query,
                onValueChange = { filter.value = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(searchFocus)
                    .onPreviewKeyEvent(searchKeyHandler(filter)),
                label = { SearchLabel() },
                trailingIcon = if (query.isNotEmpty()) {
                    { ClearSearch(filter) }
                } else {
                    // With an empty query no trailing icon is shown, so the clear control appears
                    // only while there is text to clear.
                    null
                },
                singleLine = true,
            )

            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Replaces the whole draft with the ids of the non-archived entries in filtered,
                // so selections outside the current filter are dropped: with draft {1, 5} and
                // filtered holding accounts 2 and archived 3, draft becomes {2}.
                TextButton(onClick = {
                    draft.value = filtered.filter { !it.isArchived }.map { it.id }.toSet()
                }) {
                    SelectVisibleLabel()
                }
                // Like the button above but keeps archived entries, so the same example gives {2,
                // 3}; it still discards ids not in filtered.
                TextButton(onClick = {
                    draft.value = filtered.map { it.id }.toSet()
                }) {
                    SelectAllLabel()
                }
                TextButton(onClick = { draft.value = emptySet() }) {
                    ClearLabel()
                }
            }

            // One list state feeds both the LazyColumn and the scrollbar adapter, which keeps the
            // thumb in step with the list's scroll position.
            val listState = rememberLazyListState()
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 120.dp, max = 360.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // The empty-accounts case is checked first, so "No accounts" wins over the
                // nothing-found message when both lists are empty.
                if (accounts.isEmpty()) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 120.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            DesktopStrings.t("Нет счетов", "No accounts"),
                            color = textMuted,
                        )
                    }
                } else if (filtered.isEmpty()) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 120.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            DesktopStrings.nothingFound(),
                            color = textMuted,
                        )
                    }
                } else {
                    // The 12 dp end padding leaves room for the scrollbar, which is aligned to the
                    // end of the same Box and would otherwise overlap the rows.
                    LazyColumn(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(max = 360.dp)
                            .padding(end = 12.dp),
                        state = listState,
                    ) {
                        // Keying by id keeps each row's identity when the filter changes; ids must
                        // be unique, because LazyColumn rejects duplicate keys.
                        items(filtered, key = { it.id }) { account ->
                            AccountsMultiPickerRow(account, draft)
                        }
                    }
                    val adapter = rememberScrollbarAdapter(listState)
                    VerticalScrollbar(
                        adapter,
                        modifier = Modifier
                            .align(Alignment.CenterEnd)
                            .fillMaxHeight()
                            .padding(vertical = 4.dp),
                    )
                }
            }

            GlassDialogFooter(onDismiss = onDismiss) {
                AccountsMultiPickerFooterActions(draft, accounts, onSave)
            }
        }
    }
}

/**
 * Reset calls onSave with every id in accounts, not just filtered ones, and ignores the draft
 * entirely; Save passes the draft as it stands, which may be empty.
 */
@Composable
private fun AccountsMultiPickerFooterActions(
    draft: MutableState<Set<Long>>,
    accounts: List<DesktopAccount>,
    onSave: (Set<Long>) -> Unit,
) {
    TextButton(
        onClick = { onSave(accounts.map { it.id }.toSet()) },
    ) {
        Text(DesktopStrings.t("Сбросить", "Reset"))
    }

    TextButton(onClick = { onSave(draft.value) }) {
        Text(DesktopStrings.save())
    }
}

@Composable
private fun AccountsMultiPickerRow(
    account: DesktopAccount,
    draft: MutableState<Set<Long>>,
) {
    // Reading draft.value here ties the row's highlight and checkbox to the draft, so they follow
    // every replacement of the set.
    val selected = account.id in draft.value
    // The background takes the form shape before the clip, and the clickable comes after the clip
    // so its indication stays inside the shape; padding comes last so the padded area also
    // responds to clicks.
    Row(
        modifier = Modifier
            .background(if (selected) selectionBg else Color.Transparent, digitalFormShape())
            .fillMaxWidth()
            .clip(digitalFormShape())
            .clickable { draft.value = toggleSelection(draft.value, account.id) }
            .padding(horizontal = 6.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The checkbox ignores the boolean it is given and applies the same toggleSelection as the
        // row click, so both stay consistent with the current draft.
        Checkbox(
            checked = selected,
            onCheckedChange = { draft.value = toggleSelection(draft.value, account.id) },
        )

        Column(modifier = Modifier.weight(1f).padding(vertical = 2.dp)) {
            // Archived accounts get a suffix in their title, and single-line limits keep every row
            // the same height.
            Text(
                if (account.isArchived) "${account.title} · ${DesktopStrings.archived()}" else account.title,
                maxLines = 1,
            )
            Text(
                account.currency,
                style = MaterialTheme.typography.labelSmall,
                color = textMuted,
                maxLines = 1,
            )
        }
    }
}

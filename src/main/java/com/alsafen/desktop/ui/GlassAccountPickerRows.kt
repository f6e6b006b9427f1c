/*
 * Shows a dialog for searching a list of accounts and picking one. The dialog keeps the filter
 * text in remembered state and recomputes the filtered list through ReferenceSearch on each
 * recomposition. It hands that same list and state to the key handler, the clear button and the
 * row renderer, so all of them act on what is on screen. A row click or an Enter pick calls the
 * select callback and then the dismiss callback; the optional clear row calls onClear and then
 * dismiss.
 */
package com.alsafen.desktop.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.window.Dialog
import com.alsafen.refsearch.ReferenceSearch
import androidx.compose.ui.unit.sp

import com.alsafen.desktop.ledger.DesktopAccount
import com.alsafen.desktop.theme.accentGreen
import com.alsafen.desktop.theme.glassBorder
import com.alsafen.desktop.theme.textMuted

/**
 * Draws the picker's rows from a list the caller has already filtered, reading the shared filter
 * only to choose the empty-list message.
 */
internal class GlassAccountPickerRows(
    private val allowClear: Boolean,
    private val clearLabel: String,
    private val onClear: (() -> Unit)?,
    private val onDismiss: () -> Unit,
    private val filtered: List<DesktopAccount>,
    private val filter: MutableState<String>,
    private val onSelected: (DesktopAccount) -> Unit,
    private val selectedId: Long? = null,
) {

    /**
     * Declared on ColumnScope so it must be called inside a column; the dialog provides one
     * through with(...).
     */
    @Composable
    fun ColumnScope.Content() {
        // The clear row comes first and stays visible whatever the filter or list holds.
        if (allowClear) {
            Text(
                clearLabel,
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable {
                        // With allowClear set and no onClear given, this row only closes the
                        // picker.
                        onClear?.invoke()
                        onDismiss()
                    }
                    .padding(vertical = 10.dp),
                color = accentGreen,
            )
            HorizontalDivider(color = glassBorder)
        }
        if (filtered.isEmpty()) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 24.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    if (filter.value.isBlank()) {
                        DesktopStrings.t("Нет счетов", "No accounts")
                    } else {
                        DesktopStrings.nothingFound()
                    },
                    color = textMuted,
                )
            }
        } else {
            // For example, a favorite archived account "Cash" in USD reads "Cash · USD (★ ·
            // archived)", and one with neither flag reads "Cash · USD".
            filtered.forEach { acc ->
                val mark = listOfNotNull(
                    if (acc.isFavorite) "★" else null,
                    if (acc.isArchived) DesktopStrings.t("архив", "archived") else null,
                ).joinToString(" · ")
                val label = buildString {
                    append(acc.name)
                    append(" · ")
                    append(acc.currencyCode)
                    // The mark is empty when neither flag is set, which keeps empty brackets off
                    // the label.
                    if (mark.isNotBlank()) {
                        append(" (")
                        append(mark)
                        append(')')
                    }
                }
                Text(
                    label,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            // Select runs before dismiss, the same order the key handler uses.
                            onSelected(acc)
                            onDismiss()
                        }
                        .padding(horizontal = 4.dp, vertical = 10.dp),
                    fontSize = 16.sp,
                    color = if (acc.id == selectedId) accentGreen else Color.Unspecified,
                )
                HorizontalDivider(color = glassBorder)
            }
        }
    }
}

/**
 * Account picker: search by name, Enter takes the only match or the exact name, the current account
 * ([selectedId]) is green. [allowClear] adds a first row that runs [onClear]. A pick closes the picker.
 */
@Composable
fun GlassAccountPickerDialog(
    title: String,
    accounts: List<DesktopAccount>,
    onDismiss: () -> Unit,
    onSelect: (DesktopAccount) -> Unit,
    selectedId: Long? = null,
    allowClear: Boolean = false,
    clearLabel: String = DesktopStrings.notSelected(),
    onClear: (() -> Unit)? = null,
) {
    // The filter starts empty and survives recompositions.
    val filter = remember { mutableStateOf("") }
    val focus = remember { FocusRequester() }
    // Recomputed on every recomposition, so the key handler and rows below are rebuilt with the
    // current matches.
    val filtered = ReferenceSearch.filter(accounts, filter.value) { it.name }
    Dialog(onDismissRequest = onDismiss) {
        // This runs once when the dialog content enters composition; any exception from
        // requestFocus is dropped, which leaves the field unfocused.
        LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
        GlassCard(Modifier.widthIn(min = 340.dp, max = 480.dp)) {
            Text(title, style = MaterialTheme.typography.titleLarge)
            OutlinedTextField(
                value = filter.value,
                onValueChange = { filter.value = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(focus)
                    .onPreviewKeyEvent(GlassAccountPickerKeyHandler(filtered, onSelect, onDismiss, filter)),
                label = { Text(DesktopStrings.search()) },
                singleLine = true,
                trailingIcon = if (filter.value.isNotEmpty()) ({ GlassAccountPickerClearButton(filter).Render() }) else null,
            )
            // With fill = false, the list takes only the height it needs, up to 360 dp, and
            // scrolls past that.
            ScrollableColumnWithBar(Modifier.weight(1f, fill = false).heightIn(max = 360.dp)) {
                // with(...) supplies the receiver needed to call the ColumnScope extension.
                with(GlassAccountPickerRows(allowClear, clearLabel, onClear, onDismiss, filtered, filter, onSelect, selectedId)) { Content() }
            }
            GlassDialogFooter(onDismiss)
        }
    }
}

/*
 * Renders the body of a quick-templates dialog as a stateless composable. All dialog state (search
 * visibility, query, create and edit flags, apply error, context-menu target) lives in
 * MutableState parameters owned by the caller, and this function only reads and writes them. The
 * header toggles between a title row with search and add buttons and a search row. Templates are
 * drawn by QuickTemplatesList inside a height-capped scroll area, followed by a footer that calls
 * onDismiss. The filtered list arrives already filtered, so nothing here applies the query to it.
 */
package com.alsafen.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.alsafen.desktop.ledger.DesktopQuickTemplate
import com.alsafen.desktop.ledger.LedgerSnapshot
import com.alsafen.desktop.theme.textMuted

/**
 * searchFocus is attached to the text field only while searchOpen is true, so requesting focus
 * makes sense only once the search row has been composed.
 */
@Composable
internal fun QuickTemplatesDialogContent(
    onDismiss: () -> Unit,
    searchOpen: MutableState<Boolean>,
    searchFocus: FocusRequester,
    search: MutableState<String>,
    creating: MutableState<Boolean>,
    editor: MutableState<DesktopQuickTemplate?>,
    applyError: MutableState<String?>,
    snapshot: LedgerSnapshot,
    filtered: List<DesktopQuickTemplate>,
    backupJson: String,
    onApplyJson: (String, String) -> Unit,
    menuTemplate: MutableState<DesktopQuickTemplate?>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        if (searchOpen.value) {
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The back button both hides the search row and empties the query, so leaving
                // search also removes any filtering the caller derives from search.
                IconButton(
                    onClick = {
                        searchOpen.value = false
                        search.value = ""
                    },
                    content = {
                        Text(
                            "←",
                            fontSize = 18.sp,
                        )
                    },
                )
                // weight(1f) gives the field all the width left after the back button. The preview
                // key handler, built from search and searchOpen, sees key events before the field
                // itself does.
                OutlinedTextField(
                    value = search.value,
                    onValueChange = { search.value = it },
                    modifier =
                        Modifier
                            .weight(1f)
                            .focusRequester(searchFocus)
                            .onPreviewKeyEvent(quickTemplatesSearchKeyHandler(search, searchOpen)),
                    label = { Text(DesktopStrings.t("Поиск", "Search")) },
                    trailingIcon =
                        if (search.value.isNotEmpty()) {
                            { ClearSearchIcon(search) }
                        } else {
                            // With no icon while the query is empty, the clear button appears only
                            // once some text has been typed.
                            null
                        },
                    singleLine = true,
                )
            }
        } else {
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                Text(
                    DesktopStrings.t("Быстрые шаблоны", "Quick templates"),
                    style = MaterialTheme.typography.titleLarge,
                    modifier = Modifier.weight(1f),
                )
                // Opening search only flips the flag; focus is not requested from this click.
                IconButton(
                    onClick = { searchOpen.value = true },
                    content = { Text("🔎", fontSize = 16.sp) },
                )
                // Clearing editor together with setting creating makes the editor start on a new
                // template instead of the one last edited.
                IconButton(
                    onClick = {
                        creating.value = true
                        editor.value = null
                    },
                    content = {
                        Text(
                            "+",
                            fontSize = 22.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    },
                )
            }
        }
        Text(
            DesktopStrings.t(
                "Нажмите на шаблон — операция запишется на сегодня. ПКМ — изменить или удалить.",
                "Click a template to post today’s transaction. Right-click to edit or delete.",
            ),
            color = textMuted,
            fontSize = 13.sp,
        )
        // The error line is shown only while applyError is non-null. QuickTemplatesList receives
        // the same state, so it can set or clear the message after an apply attempt.
        applyError.value?.let { val msg = it
            Text(
                msg,
                color = MaterialTheme.colorScheme.error,
                fontSize = 13.sp,
            ) }
        // weight(1f, fill = false) lets the list shrink to its content yet share the leftover
        // space. The 440.dp cap keeps a long list scrolling inside the area rather than pushing
        // the footer out of view.
        ScrollableColumnWithBar(
            modifier =
                Modifier
                    .weight(1f, fill = false)
                    .heightIn(max = 440.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            QuickTemplatesList(
                snapshot = snapshot,
                filtered = filtered,
                backupJson = backupJson,
                onApplyJson = onApplyJson,
                applyError = applyError,
                menuTemplate = menuTemplate,
            )
        }
        // The footer's close action calls onDismiss directly; none of the hoisted state is reset
        // here.
        GlassDialogFooter(
            onDismiss,
            DesktopStrings.close(),
        )
    }
}

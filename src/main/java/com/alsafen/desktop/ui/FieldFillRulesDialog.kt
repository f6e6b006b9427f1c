package com.alsafen.desktop.ui

import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.alsafen.desktop.ledger.DesktopFieldFillRule
import com.alsafen.desktop.ledger.LedgerSnapshot

// Main dialog: keeps the dialog state, filters the rules by the search text and opens the menu, delete, help and
// editor dialogs.
@Composable
fun FieldFillRulesDialog(
    snapshot: LedgerSnapshot,
    backupJson: String,
    onDismiss: () -> Unit,
    onApplyJson: (String, String) -> Unit,
) {
    // Most state is kept as MutableState objects so the body composables can read and write them
    // directly. The delegates are for reads and writes in this function.
    val searchOpenState = remember { mutableStateOf(false) }
    val searchOpen by searchOpenState
    val searchTextState = remember { mutableStateOf("") }
    val searchText by searchTextState
    val menuRuleState = remember { mutableStateOf<DesktopFieldFillRule?>(null) }
    var menuRule by menuRuleState
    var toDelete by remember { mutableStateOf<DesktopFieldFillRule?>(null) }
    val editorState = remember { mutableStateOf<DesktopFieldFillRule?>(null) }
    var editor by editorState
    val creatingState = remember { mutableStateOf(false) }
    var creating by creatingState
    val showHelpState = remember { mutableStateOf(false) }
    var showHelp by showHelpState
    val searchFocus = remember { FocusRequester() }
    // Keyed on searchOpen so focus is requested each time search opens. requestFocus throws if the
    // requester is not yet attached to a composed node, so that failure is swallowed.
    LaunchedEffect(searchOpen) {
        if (searchOpen) runCatching { searchFocus.requestFocus() }
    }

    // Recomputed only when the rule list or the search text changes. An empty or whitespace-only
    // query returns the full list unchanged.
    val filtered = remember(snapshot.fieldFillRules, searchText) {
        val q = searchText.trim().lowercase()
        if (q.isEmpty()) snapshot.fieldFillRules
        else snapshot.fieldFillRules.filter {
            // Matching is case-insensitive on the trimmed query. A rule with a null payeeName
            // never matches on payee, because the comparison with true is false.
            it.displayName.lowercase().contains(q) ||
                it.matchText.lowercase().contains(q) ||
                it.payeeName?.lowercase()?.contains(q) == true
        }
    }

    Dialog(
        onDismissRequest = onDismiss,
    ) {
        GlassCard(
            modifier = Modifier
                .widthIn(min = 480.dp, max = 720.dp)
                .heightIn(max = 640.dp),
        ) {
            FieldFillRulesDialogBody(
                onDismiss = onDismiss,
                searchOpen = searchOpenState,
                searchFocus = searchFocus,
                searchText = searchTextState,
                showHelp = showHelpState,
                creating = creatingState,
                editor = editorState,
                snapshot = snapshot,
                filtered = filtered,
                menuRule = menuRuleState,
            )
        }
    }

    if (showHelp) {
        Dialog(
            onDismissRequest = { showHelp = false },
        ) {
            GlassCard(
                modifier = Modifier
                    .widthIn(min = 400.dp, max = 560.dp)
                    .heightIn(max = 420.dp),
            ) {
                FieldFillRulesHelpBody(showHelp = showHelpState)
            }
        }
    }

    // The menu title falls back to matchText when displayName is blank.
    menuRule?.let { rule ->
        GlassMenuDialog(
            title = rule.displayName.ifBlank { rule.matchText },
            items = listOf(
                GlassMenuItem(
                    label = DesktopStrings.edit(),
                    icon = Icons.Filled.Edit,
                    onClick = { editRule(rule, { editor = it }, { menuRule = it }) },
                ),
                GlassMenuItem(
                    label = DesktopStrings.delete(),
                    icon = Icons.Filled.Delete,
                    color = MaterialTheme.colorScheme.error,
                    onClick = { deleteRule(rule, { toDelete = it }, { menuRule = it }) },
                ),
            ),
            onDismiss = { menuRule = null },
        )
    }

    toDelete?.let { rule ->
        Dialog(
            onDismissRequest = { toDelete = null },
        ) {
            GlassCard(
                modifier = Modifier
                    .widthIn(min = 360.dp, max = 480.dp),
            ) {
                FieldFillRuleDeleteBody(
                    rule = rule,
                    toDelete = { toDelete = it },
                    backupJson = backupJson,
                    onApplyJson = onApplyJson,
                )
            }
        }
    }

    // creating wins over editor: when both are set, the editor opens with a null rule, which is
    // the new-rule path.
    if (creating || editor != null) {
        FieldFillRuleEditorDialog(
            rule = if (creating) null else editor,
            snapshot = snapshot,
            backupJson = backupJson,
            onApplyJson = onApplyJson,
            ids = snapshot.fieldFillRules.map { it.id }.toSet(),
            onDismiss = {
                creating = false
                editor = null
            },
            onSave = { saved ->
                saveEditedRule(backupJson, onApplyJson, { creating = it }, { editor = it }, saved)
            },
        )
    }
}

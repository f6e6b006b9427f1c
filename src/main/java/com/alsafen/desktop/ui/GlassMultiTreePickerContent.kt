/*
 * Shows a modal multi-select tree picker. GlassMultiTreePickerDialog keeps the remembered state:
 * search text, the income and expense toggles, a draft id set, per-id expansion flags and the
 * search focus requester. On each recomposition it derives the visible items by type, then by
 * search text. From those it builds the roots and a parent-to-children map.
 * GlassMultiTreePickerContent lays out the header, search field, optional toggles, bulk buttons,
 * scrollable tree body and footer. The tree body and the confirm button read and write the same
 * draft state that the bulk buttons change.
 */
package com.alsafen.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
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
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.window.Dialog
import com.alsafen.desktop.ledger.DesktopCategoryScope
import com.alsafen.desktop.theme.textMuted

/**
 * Stateless layout for the dialog body. Every value it shows and every state it changes comes in
 * as a parameter, so the caller's remembered state survives as this content recomposes.
 */
@Composable
private fun GlassMultiTreePickerContent(
    title: String,
    searchFocus: FocusRequester,
    showTypeFilters: Boolean,
    onDismiss: () -> Unit,
    filterState: MutableState<String>,
    showIncomeState: MutableState<Boolean>,
    onShowIncomeTypesChange: ((Boolean) -> Unit)?,
    showExpenseState: MutableState<Boolean>,
    onShowExpenseTypesChange: ((Boolean) -> Unit)?,
    draftState: MutableState<Set<Long>>,
    filtered: List<TreePickerItem>,
    allowClearAll: Boolean,
    roots: List<TreePickerItem>,
    byParent: Map<Long, List<TreePickerItem>>,
    query: String,
    expanded: SnapshotStateMap<Long, Boolean>,
    onConfirm: (Set<Long>) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(title, style = MaterialTheme.typography.titleLarge)
        Text(
            DesktopStrings.t(
                "ПКМ по флажку — выбрать с дочерними",
                "Right-click a checkbox to include children",
            ),
            color = textMuted,
            style = MaterialTheme.typography.bodySmall,
        )
        // The clear icon only appears while the search text is non-empty.
        OutlinedTextField(
            value = filterState.value,
            onValueChange = { filterState.value = it },
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(searchFocus)
                .onPreviewKeyEvent { event ->
                    // Escape clears the search text
                    if (event.type == KeyEventType.KeyDown && event.key == Key.Escape && filterState.value.isNotEmpty()) {
                        // Returning true consumes the Escape press. When the text is already
                        // empty, false lets Escape pass on to other handlers.
                        filterState.value = ""
                        true
                    } else {
                        false
                    }
                },
            label = { Text(DesktopStrings.t("Поиск", "Search")) },
            singleLine = true,
            trailingIcon = if (filterState.value.isNotEmpty()) { { GlassMultiTreePickerDialogClearButton(filterState) } } else null,
        )
        // This uses the same condition the dialog uses to filter by type. When the toggles are
        // hidden, type filtering is also off.
        if (showTypeFilters && !DesktopCategoryScope.unified) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Local state is set first, so the dialog refilters at once. The caller is
                    // then told about the change if it supplied a callback.
                    Checkbox(
                        checked = showIncomeState.value,
                        onCheckedChange = { next ->
                            showIncomeState.value = next
                            onShowIncomeTypesChange?.invoke(next)
                        },
                    )
                    Text(
                        DesktopStrings.income()

                    )
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Works like the income toggle, with the expense state and its callback.
                    Checkbox(
                        checked = showExpenseState.value,
                        onCheckedChange = { next ->
                            showExpenseState.value = next
                            onShowExpenseTypesChange?.invoke(next)
                        },
                    )
                    Text(
                        DesktopStrings.expense()

                    )
                }
            }
        }

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Replaces the draft with only the ids that pass the current type and search filters.
            // Ticked items that are hidden are dropped, so a draft of {1, 5} with visible ids {1,
            // 2} becomes {1, 2}.
            TextButton(onClick = { draftState.value = filtered.map { item -> item.id }.toSet() }) {
                Text(DesktopStrings.t("Выбрать все", "Select all"))
            }
            // When clearing is not allowed, an empty selection can't be made in one step.
            if (allowClearAll) {
                TextButton(onClick = { draftState.value = emptySet() }) {
                    Text(DesktopStrings.t("Очистить", "Clear"))
                }
            }
        }
        // fill = false lets the list shrink to its content, and heightIn caps it at 320.dp, after
        // which it scrolls.
        ScrollableColumnWithBar(
            modifier = Modifier
                .weight(1f, fill = false)
                .heightIn(max = 320.dp),
        ) {
            MultiTreePickerBody(roots, byParent, query, expanded, draftState)
        }
        GlassDialogFooter(onDismiss = onDismiss) {
            MultiTreePickerConfirmButton(onConfirm, draftState)
        }
    }
}

/**
 * Multi-choice tree picker: checkboxes, right-click on a checkbox takes the whole subtree, search
 * shows the matching items. [showCategoryFilter] adds income/expense toggles for categories
 * ([showIncome], [showExpense]; the callbacks report a change). [onSave] gets the ticked ids.
 */
@Composable
fun GlassMultiTreePickerDialog(
    title: String,
    items: List<TreePickerItem>,
    selected: Set<Long>,
    onDismiss: () -> Unit,
    onSave: (Set<Long>) -> Unit,
    showCategoryFilter: Boolean = false,
    showIncome: Boolean = true,
    showExpense: Boolean = true,
    onShowIncomeChange: ((Boolean) -> Unit)? = null,
    onShowExpenseChange: ((Boolean) -> Unit)? = null,
    allowClearAll: Boolean = true,
) {
    val filter = remember { mutableStateOf("") }
    val showIncomeState = remember { mutableStateOf(showIncome) }
    val showExpenseState = remember { mutableStateOf(showExpense) }
    // remember has no key here, so a later change to selected does not reset the draft. The same
    // holds for showIncome and showExpense.
    val draft = remember { mutableStateOf(selected) }
    // Expansion flags are keyed by item id and shared with the tree body, so they survive
    // filtering while the dialog is open.
    val expanded = remember { mutableStateMapOf<Long, Boolean>() }
    val focus = remember { FocusRequester() }
    // Leading and trailing spaces in the search text are ignored.
    val query = filter.value.trim()
    // INCOME items are shown only while their toggle is on, and EXPENSE items likewise. Any other
    // categoryType is always kept.
    val typed = if (showCategoryFilter && !DesktopCategoryScope.unified) {
        items.filter {
            when (it.categoryType) {
                "INCOME" -> showIncomeState.value
                "EXPENSE" -> showExpenseState.value
                else -> true
            }
        }
    } else {
        items
    }
    // Matching items whose parent does not match stand as roots; the body narrows children by the query.
    val filtered = typed.filter { it.searchMatches(query) }
    // A hash set gives constant-time parent lookups in the roots step below.
    val ids = filtered.mapTo(HashSet()) { it.id }
    // Example: filtered items 1 (no parent), 2 (parent 1) and 3 (parent 9, not matching) give
    // roots 1 and 3. Item 2 is reached through 1.
    val roots = filtered.filter { it.parentId == null || it.parentId !in ids }
    // Built from typed, not filtered, so each child list still holds non-matching children.
    val byParent = typed.filter { it.parentId != null }.groupBy { it.parentId!! }
    Dialog(onDismissRequest = onDismiss) {
        // Moves focus to the search field once when the dialog opens. runCatching drops the
        // failure if the requester is not yet attached.
        LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
        // Width is bounded to between 380.dp and 560.dp.
        GlassCard(Modifier.widthIn(min = 380.dp, max = 560.dp)) {
            GlassMultiTreePickerContent(
                title, focus, showCategoryFilter, onDismiss, filter, showIncomeState, onShowIncomeChange,
                showExpenseState, onShowExpenseChange, draft, filtered, allowClearAll, roots, byParent, query,
                expanded, onConfirm = onSave,
            )
        }
    }
}

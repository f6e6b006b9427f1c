/*
 * Shows a modal dialog for choosing one item from a tree built from parent links. It has a search
 * field, optional income/expense chips, optional clear and create rows, and a scrollable list of
 * nodes. GlassTreePickerDialog keeps the search text, type filter and expansion map in remembered
 * state. On each recomposition it recomputes the filtered list, its roots and its children grouped
 * by parent, then hands them to GlassTreePickerDialogBody to lay out. TreePickerNodes walks that
 * grouping recursively from each root and draws every node with TreePickerRow. Selecting, clearing
 * or creating runs the caller's callback and then onDismiss.
 */
package com.alsafen.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.alsafen.desktop.theme.accentRed
import com.alsafen.desktop.theme.textMuted
import com.alsafen.refsearch.ReferenceSearch
import com.alsafen.desktop.ledger.DesktopCategoryScope
import com.alsafen.desktop.theme.accentGreen
import com.alsafen.desktop.theme.expenseColor

/**
 * Receives everything GlassTreePickerDialog has already computed, so it only lays out controls.
 * Writes to filterState and typeFilterState go back to the caller's remembered state, and the
 * caller then recomputes filtered, roots and byParent for the next instance. Here q is the search
 * text exactly as typed, untrimmed.
 */
private class GlassTreePickerDialogBody(
    private val title: String,
    private val searchFocus: FocusRequester,
    private val canCreate: Boolean,
    private val filtered: List<TreePickerItem>,
    private val q: String,
    private val onCreateNew: (String) -> Unit,
    private val onDismiss: () -> Unit,
    private val onSelected: (TreePickerItem) -> Unit,
    private val showTypeFilters: Boolean,
    private val filterState: MutableState<String>,
    private val searchLabel: String,
    private val typeFilterState: MutableState<String>,
    private val allowClear: Boolean,
    private val clearLabel: String,
    private val onClear: () -> Unit,
    private val roots: List<TreePickerItem>,
    private val byParent: Map<Long?, List<TreePickerItem>>,
    private val expanded: SnapshotStateMap<Long, Boolean>,
    private val selectedId: Long?,
) {
    @Composable
    operator fun invoke() {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Text(title, style = MaterialTheme.typography.titleLarge)
                        OutlinedTextField(
                            value = filterState.value,
                            onValueChange = { filterState.value = it },
                            label = { Text(searchLabel) },
                            modifier =
                                Modifier
                                    .fillMaxWidth()
                                    .focusRequester(searchFocus)
                                    // Enter picks the only match or creates a new entry; Escape clears the search, then closes.
                                    .onPreviewKeyEvent { event ->
                                        if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                                        // Returning true consumes the key so the text field never
                                        // sees it. Returning false lets the field handle the key
                                        // as usual.
                                        when (event.key) {
                                            Key.Enter, Key.NumPadEnter -> {
                                                when {
                                                    // filtered holds the matches together with their
                                                    // ancestors, so a single entry means one parentless
                                                    // item survived. If a search hits a child whose
                                                    // parent is also kept, size is 2 and Enter does
                                                    // nothing.
                                                    filtered.size == 1 -> {
                                                        onSelected(filtered.single())
                                                        true
                                                    }
                                                    // This runs only when nothing survived filtering and
                                                    // creating is allowed. The text is passed on as
                                                    // typed.
                                                    filtered.isEmpty() && canCreate -> {
                                                        onCreateNew(q)
                                                        true
                                                    }
                                                    else -> false
                                                }
                                            }
                                            // Escape is consumed in both branches, so it never
                                            // reaches the Dialog's own dismiss handling here.
                                            Key.Escape -> {
                                                if (filterState.value.isNotEmpty()) {
                                                    filterState.value = ""
                                                    true
                                                } else {
                                                    onDismiss()
                                                    true
                                                }
                                            }
                                            else -> false
                                        }
                                    },
                            trailingIcon =
                                if (filterState.value.isNotEmpty()) {
                                    {
                                        // The button appears only while there is text, and
                                        // clearing the text also drops any search-forced
                                        // expansion.
                                        IconButton(onClick = { filterState.value = "" }) {
                                            Icon(Icons.Default.Close, contentDescription = null)
                                        }
                                    }
                                } else {
                                    null
                                },
                            singleLine = true,
                        )
                        // The chips appear only when the caller asked for type filters and
                        // category scope is not unified. No chip resets the filter to the empty
                        // string, so once a chip is picked one type always stays in force.
                        if (showTypeFilters && !DesktopCategoryScope.unified) {
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.Top,
                            ) {
                                // The stored strings must match categoryType values exactly,
                                // because the caller compares them with == when filtering items.
                                FilterChip(
                                    selected = (typeFilterState.value == "INCOME"),
                                    onClick = { typeFilterState.value = "INCOME" },
                                    label = { Text("Income") },
                                    colors =
                                        FilterChipDefaults.filterChipColors(
                                            selectedContainerColor = accentGreen,
                                            selectedLabelColor = Color.White,
                                        ),
                                )
                                FilterChip(
                                    selected = (typeFilterState.value == "EXPENSE"),
                                    onClick = { typeFilterState.value = "EXPENSE" },
                                    label = { Text("Expense") },
                                    colors =
                                        FilterChipDefaults.filterChipColors(
                                            selectedContainerColor = expenseColor(),
                                            selectedLabelColor = Color.White,
                                        ),
                                )
                            }
                        }
                        // With fill set to false the list takes only the height its rows need, up
                        // to 360 dp, and scrolls beyond that.
                        ScrollableColumnWithBar(Modifier.weight(1f, fill = false).heightIn(max = 360.dp)) {
                            // The clear row sits at depth 0 above the tree. It runs the caller's
                            // onClear, which does nothing if none was given, and then closes.
                            if (allowClear) {
                                TreePickerRow(
                                    label = clearLabel,
                                    subtitle = "",
                                    isExpanded = false,
                                    canExpand = false,
                                    isSelected = false,
                                    leadingColor = null,
                                    icon = null,
                                    depth = 0,
                                    onClick = {
                                        onClear()
                                        onDismiss()
                                    },
                                    onToggleExpand = {},
                                )
                            }
                            // The label shows the trimmed text in quotes; typing " Rent " gives +
                            // "Rent". The row creates the trimmed name.
                            if (canCreate) {
                                TreePickerRow(
                                    label = "$CREATE_NEW_PICKER_SENTINEL \"${q.trim()}\"",
                                    subtitle = "Add a new category and select it",
                                    isExpanded = false,
                                    canExpand = false,
                                    isSelected = false,
                                    leadingColor = null,
                                    icon = null,
                                    depth = 0,
                                    onClick = { onCreateNew(q.trim()) },
                                    onToggleExpand = {},
                                )
                            }
                            // searchActive uses the trimmed text, so a search of only spaces does
                            // not force every node open.
                            roots.forEach { root ->
                                TreePickerNodes(root, 0, searchActive = filterState.value.trim().isNotEmpty(), byParent, expanded, selectedId, onSelected, onDismiss)
                            }
                        }
                        // The footer gives a plain way to close without picking anything.
                        GlassDialogFooter(onDismiss, DesktopStrings.close())
                    }
    }
}

/** Mark at the start of the row that creates a new entry from the search text. */
internal const val CREATE_NEW_PICKER_SENTINEL = "+"

/**
 * Single-choice tree picker (categories, projects, classifications). Search keeps the matches with
 * their ancestors and opens the whole tree; [showTypeFilter] adds income/expense chips for
 * categories; [allowClear] adds a first row that runs [onClear]; [onCreateNew] adds a row that
 * creates the typed name when nothing is named so. A pick closes the picker.
 */
@Composable
fun GlassTreePickerDialog(
    title: String,
    items: List<TreePickerItem>,
    onDismiss: () -> Unit,
    onSelect: (TreePickerItem) -> Unit,
    allowClear: Boolean = false,
    clearLabel: String = DesktopStrings.notSelected(),
    onClear: (() -> Unit)? = null,
    selectedId: Long? = null,
    searchLabel: String = DesktopStrings.search(),
    showTypeFilter: Boolean = false,
    onCreateNew: ((String) -> Unit)? = null,
) {
    // An empty string means no type filter; a chip stores "INCOME" or "EXPENSE".
    val filter = remember { mutableStateOf("") }
    val typeFilter = remember { mutableStateOf("") }
    val focus = remember { FocusRequester() }
    // The path to the current choice starts open.
    val expanded = remember {
        // remember has no keys, so this walk runs once per dialog. Later changes to items or
        // selectedId do not reopen paths.
        mutableStateMapOf<Long, Boolean>().apply {
            // If selectedId is null or matches no item, parent starts as null and nothing is
            // opened.
            var parent = items.firstOrNull { it.id == selectedId }?.parentId
            // The walk stops at a parent already marked open, so a parent loop cannot spin
            // forever. Example: with item 7 selected, its parent 3 and grandparent 1 are both
            // marked true.
            while (parent != null && this[parent] != true) {
                this[parent] = true
                parent = items.firstOrNull { it.id == parent }?.parentId
            }
        }
    }
    val q = filter.value
    // Type filtering runs before the search, so items of the other type are gone before ancestors
    // are looked up.
    val typed = if (showTypeFilter && typeFilter.value.isNotEmpty()) items.filter { it.categoryType == typeFilter.value } else items
    // The search gets accessors for the id, the parent id and the name, so it can follow parent
    // links and match on names.
    val filtered = ReferenceSearch.filterWithAncestors(typed, q, { it.id }, { it.parentId }, { it.name })
    // A hash set keeps the parent lookups on the next line cheap.
    val ids = filtered.mapTo(HashSet()) { it.id }
    // Items whose parent did not survive filtering become roots, so they still appear at the top
    // level. Example: if parent 1 is an income item and the expense chip is on, its expense child
    // 5 is drawn as a root.
    val roots = filtered.filter { it.parentId == null || it.parentId !in ids }
    // groupBy keeps the order of filtered within each parent's list, and the tree uses that order
    // for its children.
    val byParent = filtered.groupBy { it.parentId }
    // Duplicates are checked against all items, not just the filtered ones, ignoring case. "rent "
    // is blocked when "Rent" exists, even if the type filter hides it.
    val canCreate = onCreateNew != null && q.isNotBlank() && items.none { it.name.equals(q.trim(), ignoreCase = true) }
    Dialog(onDismissRequest = onDismiss) {
        // This runs once when the dialog content enters composition. Any exception from
        // requestFocus is swallowed, so the dialog still opens without focus.
        LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
        GlassCard(Modifier.widthIn(min = 360.dp, max = 520.dp)) {
            // A new body is built on each recomposition and invoked at once. Every selection and
            // create callback is wrapped to call onDismiss after the caller's action.
            GlassTreePickerDialogBody(
                title, focus, canCreate, filtered, q,
                onCreateNew = { name -> onCreateNew?.invoke(name); onDismiss() },
                onDismiss = onDismiss,
                onSelected = { onSelect(it); onDismiss() },
                showTypeFilters = showTypeFilter, filterState = filter, searchLabel = searchLabel,
                typeFilterState = typeFilter, allowClear = allowClear, clearLabel = clearLabel,
                onClear = { onClear?.invoke() }, roots = roots, byParent = byParent, expanded = expanded,
                selectedId = selectedId,
            )()
        }
    }
}

/** One row of a tree picker: expander, colour dot or icon, label with subtitle, check when selected. */
@Composable
internal fun TreePickerRow(
    label: String,
    subtitle: String,
    isExpanded: Boolean,
    canExpand: Boolean,
    isSelected: Boolean,
    leadingColor: Color?,
    icon: ImageVector?,
    depth: Int,
    onClick: () -> Unit,
    onToggleExpand: () -> Unit,
) {
    // clip comes before background and clickable, so both the highlight and the ripple have
    // rounded corners. padding comes after clickable, so the indent area is clickable too.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(if (isSelected) accentGreen.copy(alpha = 0.15f) else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(start = (depth * 18).dp, top = 2.dp, bottom = 2.dp, end = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Rows without children get a spacer the same 32 dp wide as the button, so labels at equal
        // depth line up.
        if (canExpand) {
            IconButton(onClick = onToggleExpand, modifier = Modifier.size(32.dp)) {
                Icon(if (isExpanded) Icons.Default.KeyboardArrowDown else Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null)
            }
        } else {
            Spacer(Modifier.width(32.dp))
        }
        if (leadingColor != null) {
            Box(Modifier.size(10.dp).clip(CircleShape).background(leadingColor))
            Spacer(Modifier.width(8.dp))
        }
        if (icon != null) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(8.dp))
        }
        // weight(1f) lets the text take the spare width and pushes the check mark to the row's
        // end.
        Column(Modifier.weight(1f).padding(vertical = 6.dp)) {
            Text(label, color = if (isSelected) accentGreen else MaterialTheme.colorScheme.onSurface)
            // An empty subtitle is skipped rather than drawn as a blank line, so the clear row
            // keeps its height.
            if (subtitle.isNotEmpty()) Text(subtitle, color = textMuted, fontSize = 12.sp)
        }
        if (isSelected) Icon(Icons.Default.Check, contentDescription = null, tint = accentGreen)
    }
}

/** A node and, while it is open or a search runs, its children below it, one level deeper. */
@Composable
internal fun TreePickerNodes(
    node: TreePickerItem,
    depth: Int,
    searchActive: Boolean,
    byParent: Map<Long?, List<TreePickerItem>>,
    expanded: SnapshotStateMap<Long, Boolean>,
    selectedId: Long?,
    onSelected: (TreePickerItem) -> Unit,
    onDismiss: () -> Unit,
) {
    // Leaves have no entry in byParent, so orEmpty gives them an empty child list and no expander.
    val children = byParent[node.id].orEmpty()
    // While a search runs, open is always true. A toggle then stores false, which only takes
    // effect once the search is cleared.
    val open = searchActive || expanded[node.id] == true
    TreePickerRow(
        label = node.name,
        subtitle = node.subtitle,
        isExpanded = open,
        canExpand = children.isNotEmpty(),
        isSelected = node.id == selectedId,
        leadingColor = when (node.categoryType) {
            "INCOME" -> accentGreen
            "EXPENSE" -> accentRed
            else -> null
        },
        icon = null,
        depth = depth,
        onClick = { onSelected(node) },
        onToggleExpand = { expanded[node.id] = !open },
    )
    // Each child recurses with depth + 1. Closed nodes do not compose their subtrees at all, but
    // their open flags stay in the map.
    if (open) {
        children.forEach { TreePickerNodes(it, depth + 1, searchActive, byParent, expanded, selectedId, onSelected, onDismiss) }
    }
}

/*
 * Renders the list body of a multi-select tree picker, in which each root becomes a checkbox row
 * that draws its open children below it, indented by depth. All rows share one expanded map and
 * one draft set of ticked ids. Rows only read that set, and the callbacks remembered in the body
 * write a new set back into draft. Child lookups go through one function built from byParent and
 * the query q.
 */
package com.alsafen.desktop.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import com.alsafen.desktop.theme.accentGreen
import com.alsafen.desktop.theme.textMuted

@Composable
internal fun ColumnScope.MultiTreePickerBody(
    roots: List<TreePickerItem>,
    byParent: Map<Long, List<TreePickerItem>>,
    q: String,
    expanded: SnapshotStateMap<Long, Boolean>,
    draft: MutableState<Set<Long>>,
) {
    // With no roots, a centred message replaces the list, and expanded and draft are left
    // unchanged.
    if (roots.isEmpty()) {
        Box(
            Modifier
                .fillMaxWidth()
                .padding(vertical = 24.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                DesktopStrings.nothingFound(),
                color = textMuted,
            )
        }
    } else {
        roots.forEach { n ->
            val childrenOf = remember(byParent, q) { GlassMultiTreePickerChildren(byParent, q) }
            // Reading draft.value during composition subscribes to it, so any write to draft
            // redraws every checkmark.
            val selected = draft.value
            MultiTreePickerRow(
                item = n,
                depth = 0,
                childrenOf = childrenOf,
                expanded = expanded,
                selected = selected,
                onToggle = remember(draft) {
                    { id: Long ->
                        draft.value = if (draft.value.contains(id)) {
                            // The set is replaced rather than mutated so that the state write is
                            // noticed. For example, toggling 2 in {1, 2} gives {1}, and toggling 5
                            // gives {1, 2, 5}.
                            draft.value - id
                        } else {
                            draft.value + id
                        }
                    }
                },
                onToggleSubtree = remember(byParent, q, draft) {
                    { id: Long ->
                        val subtree = TreeSubtreeSelection.subtreeIdsFromParentMap(id) { pid ->
                            childrenOf(pid).map { it.id }
                        }
                        // The ids gathered under id by walking childrenOf are passed to
                        // toggleSubtree with the current draft, and its result becomes the new
                        // draft.
                        draft.value = TreeSubtreeSelection.toggleSubtree(
                            draft.value,
                            subtree,
                        )
                    }
                },
            )
        }
    }
}

/**
 * A checkbox row and, while open, its children one level deeper. A click ticks the item; a right
 * click on the checkbox ticks or clears its whole subtree.
 */
@Composable
internal fun MultiTreePickerRow(
    item: TreePickerItem,
    depth: Int,
    childrenOf: (Long) -> List<TreePickerItem>,
    expanded: SnapshotStateMap<Long, Boolean>,
    selected: Set<Long>,
    onToggle: (Long) -> Unit,
    onToggleSubtree: (Long) -> Unit,
) {
    val children = childrenOf(item.id)
    // An id that is missing from the map counts as collapsed.
    val open = expanded[item.id] == true
    // The indent grows by 18 dp per level, so a row at depth 2 starts 36 dp in.
    Row(
        Modifier.fillMaxWidth().clickable { onToggle(item.id) }.padding(start = (depth * 18).dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (children.isNotEmpty()) {
            IconButton(onClick = { expanded[item.id] = !open }, modifier = Modifier.size(32.dp)) {
                Icon(if (open) Icons.Default.KeyboardArrowDown else Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null)
            }
        } else {
            // Leaves get a blank as wide as the 32 dp arrow button, so their checkboxes line up
            // with those of parent rows.
            Spacer(Modifier.width(32.dp))
        }
        Box(Modifier.onSecondaryPress(item.id) { onToggleSubtree(item.id) }) {
            // The new checked value is ignored. onToggle flips the id against the draft set, the
            // same as a click on the row.
            Checkbox(
                checked = item.id in selected,
                onCheckedChange = { onToggle(item.id) },
                colors = CheckboxDefaults.colors(checkedColor = accentGreen),
            )
        }
        Text(item.name)
    }
    if (open) {
        // Children are composed only while the row is open. Collapsing it keeps their own entries
        // in expanded, so they reopen as they were.
        children.forEach { MultiTreePickerRow(it, depth + 1, childrenOf, expanded, selected, onToggle, onToggleSubtree) }
    }
}

/*
 * Renders the body of a tree picker popup inside a column: an optional clear row, an optional row
 * that creates an entry from the current query, then either an empty-state message or one row per
 * root item. The caller supplies the filtered roots, the children grouped by parent id, the
 * expansion map and the current selection, and invoking the class emits the rows in that fixed
 * order. Every choice runs its callback and then onDismiss, so the popup closes after any clear,
 * create or pick.
 */
package com.alsafen.desktop.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.alsafen.desktop.theme.accentGreen
import com.alsafen.desktop.theme.glassBorder
import com.alsafen.desktop.theme.textMuted

/**
 * q is used both in the create label and as the argument to onCreateNew, while filterState's value
 * is only checked for blankness to choose the empty-state message.
 */
internal class GlassTreePickerColumnContent(
    private val allowClear: Boolean,
    private val clearLabel: String,
    private val onClear: (() -> Unit)?,
    private val onDismiss: () -> Unit,
    private val canCreate: Boolean,
    private val q: String,
    private val onCreateNew: ((String) -> Unit)?,
    private val roots: List<TreePickerItem>,
    private val filterState: MutableState<String>,
    private val byParent: Map<Long, List<TreePickerItem>>,
    private val expanded: SnapshotStateMap<Long, Boolean>,
    private val selectedId: Long?,
    private val onSelected: (TreePickerItem) -> Unit,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
                    if (allowClear) {
                        // onClear may be null, in which case clicking this row only dismisses.
                        Text(
                            clearLabel,
                            Modifier
                                .fillMaxWidth()
                                .clickable { onClear?.invoke(); onDismiss() }
                                .padding(horizontal = 8.dp, vertical = 12.dp),
                            color = accentGreen,
                        )
                        HorizontalDivider(color = glassBorder)
                    }
                    if (canCreate) {
                        // The label quotes q, so the query Oak reads Create «Oak», and the same q
                        // is passed to onCreateNew.
                        Text(
                            DesktopStrings.t("Создать «$q»", "Create «$q»"),
                            Modifier
                                .fillMaxWidth()
                                .clickable { onCreateNew?.invoke(q); onDismiss() }
                                .padding(horizontal = 8.dp, vertical = 12.dp),
                            color = accentGreen,
                            fontWeight = FontWeight.SemiBold,
                        )
                        HorizontalDivider(color = glassBorder)
                    }
                    // The message appears only when there are no roots and no create row. If roots
                    // are empty but canCreate is true, the create row is the only content. A blank
                    // filter picks the empty-list text; any other filter text, such as ab with no
                    // matches, picks nothingFound.
                    if (roots.isEmpty() && !canCreate) {
                        Box(Modifier.fillMaxWidth().padding(vertical = 24.dp), contentAlignment = Alignment.Center) {
                            Text(
                                if (filterState.value.isBlank()) DesktopStrings.t("Список пуст", "List is empty") else DesktopStrings.nothingFound(),
                                color = textMuted,
                            )
                        }
                    } else if (roots.isNotEmpty()) {
                        // Only roots are emitted here, each at depth 0. Every row gets the same
                        // expanded map, and since it is a SnapshotStateMap, changes to it
                        // recompose the composables that read it.
                        roots.forEach { node ->
                            TreePickerRow(
                                item = node,
                                depth = 0,
                                hasChildren = treeToggle(byParent, q),
                                expanded = expanded,
                                selectedId = selectedId,
                                onPick = { picked ->
                                    onSelected(picked)
                                    onDismiss()
                                },
                            )
                        }
                    }
    }
}

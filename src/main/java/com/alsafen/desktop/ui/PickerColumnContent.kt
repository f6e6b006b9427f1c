/*
 * Renders the body of a picker list: an optional clear row, an optional create row, one clickable
 * row per filtered entry, and an empty-state message. Every row reports its choice through a
 * callback and then calls onDismiss, so the picker closes after each pick. Entries keep their
 * index from the unfiltered list, so a selection stays correct while a filter is applied.
 */
package com.alsafen.desktop.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.alsafen.desktop.theme.accentGreen
import com.alsafen.desktop.theme.glassBorder
import com.alsafen.desktop.theme.textMuted
import kotlin.Pair
import kotlin.Unit
import kotlin.text.isBlank

@Composable
private fun ColumnScope.PickerColumnContent(
    allowClear: Boolean,
    clearLabel: String,
    onItemSelected: (Int) -> Unit,
    onDismiss: () -> Unit,
    canCreate: Boolean,
    createName: String,
    onCreateNew: ((String) -> Unit)?,
    filtered: List<Pair<Int, String>>,
    selectedIndex: Int?,
    filterState: MutableState<String>,
) {
    if (allowClear) {
        Text(
            text = clearLabel,
            modifier = Modifier.fillMaxWidth().clickable {
                // Reports -1 instead of an entry index to mean the selection is cleared.
                onItemSelected(-1)
                onDismiss()
            }.padding(vertical = 10.dp),
            color = textMuted,
        )
        HorizontalDivider(color = glassBorder)
    }
    if (canCreate) {
        Text(
            text = DesktopStrings.t("Создать «$createName»", "Create «$createName»"),
            modifier = Modifier.fillMaxWidth().clickable {
                // When onCreateNew is null, the row still closes the picker but creates nothing.
                onCreateNew?.invoke(createName)
                onDismiss()
            }.padding(vertical = 10.dp),
            color = accentGreen,
            fontWeight = FontWeight.SemiBold,
        )
        HorizontalDivider(color = glassBorder)
    }
    // origIndex is the entry's index in the unfiltered list. For example, if filtering leaves (3,
    // "Apple"), clicking that row passes 3, and the row is highlighted when selectedIndex is 3.
    filtered.forEach { (origIndex, label) ->
        val isSelected = selectedIndex == origIndex
        Text(
            text = label,
            modifier = Modifier.fillMaxWidth().clickable {
                onItemSelected(origIndex)
                onDismiss()
            }.padding(vertical = 10.dp),
            color = if (isSelected) accentGreen else MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.bodyLarge,
            fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
        )
        HorizontalDivider(color = glassBorder)
    }
    // The message shows only when no entry matches and no create row is offered. A blank filter
    // means the list itself has no entries; any other filter means it matched nothing.
    if (filtered.isEmpty() && !canCreate) {
        Box(Modifier.fillMaxWidth().padding(vertical = 24.dp), contentAlignment = Alignment.Center) {
            Text(
                if (filterState.value.isBlank()) DesktopStrings.t("Список пуст", "List is empty") else DesktopStrings.nothingFound(),
                color = textMuted,
            )
        }
    }
}

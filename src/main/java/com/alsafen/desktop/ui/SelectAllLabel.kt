/*
 * Chooses the select-all button caption by comparing the filtered list with the shared selected
 * ids.
 */
package com.alsafen.desktop.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.style.TextAlign
import com.alsafen.desktop.ledger.DesktopTransaction

/** Подпись кнопки выбора всего отфильтрованного списка. */
private class SelectAllLabel(
    private val filtered: List<DesktopTransaction>,
    private val selectedIds: MutableState<Set<Long>>,
) {
    @Composable
    operator fun RowScope.invoke() {
        // This shows Deselect all only when the list is non-empty and every filtered id is
        // selected. An empty list gives Select all, because all() alone would be true for it.
        // Selected ids outside the filter do not affect the caption.
        Text(
            if (filtered.isNotEmpty() && filtered.all { it.id in selectedIds.value })
                DesktopStrings.t("Снять все", "Deselect all")
            else
                DesktopStrings.t("Выбрать все", "Select all"),
            textAlign = TextAlign.Center,
        )
    }
}

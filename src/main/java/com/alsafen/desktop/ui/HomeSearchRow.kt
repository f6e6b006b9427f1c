package com.alsafen.desktop.ui

import androidx.compose.runtime.Composable
import com.alsafen.desktop.ledger.DesktopTransaction

// Composable that renders a single search result row.
internal typealias HomeSearchRow = @Composable (
    tx: DesktopTransaction, inSel: Boolean, selected: Boolean, onToggle: () -> Unit,
) -> Unit

// Wraps a row so it fits the list's item slot; the extra Boolean and Double arguments are ignored.
internal fun adaptHomeSearchRow(
    row: HomeSearchRow,
): @Composable (DesktopTransaction, Boolean, Boolean, () -> Unit, Boolean, Double?) -> Unit =
    { tx, inSel, selected, onToggle, _, _ ->
        row(tx, inSel, selected, onToggle)
    }

/*
 * Renders each overdue pending transaction as a tappable row showing a display name, an
 * account-and-date line and the formatted amount, followed by a divider. The caller owns two state
 * holders. Tapping a row stores that transaction in the dialog state and sets the screen flag to
 * false, so whatever observes those states can leave the list and open the chosen item. The
 * instance is called like a function from inside a column.
 */
package com.alsafen.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.alsafen.desktop.ledger.DesktopDateFormats
import com.alsafen.desktop.ledger.DesktopTransaction
import com.alsafen.desktop.ledger.TxCardFormat
import com.alsafen.desktop.theme.glassBorder
import com.alsafen.desktop.theme.textMuted

/**
 * The class writes both state holders but never reads them; rendering depends only on the list
 * passed in.
 */
class OverdueRowContent(
    private val overduePending: List<DesktopTransaction>,
    private val overduePendingDialog: MutableState<DesktopTransaction?>,
    private val showOverdueScreen: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // An empty list draws nothing, not even a divider. Equal transactions each get their own
        // row.
        for (tx in overduePending) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable {
                        // Both writes happen in the same click, so the next recomposition sees the
                        // selected item and the hidden list together.
                        overduePendingDialog.value = tx
                        showOverdueScreen.value = false
                    }
                    .padding(vertical = 8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                // Weight 1 gives the text column all the width left after the amount, so long
                // names wrap instead of pushing the amount out of the row.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Falls back to category, then note, when the payee is blank.
                    var name = tx.payeeName
                    // Whitespace-only values count as blank. For example, a blank payee with
                    // category "Rent" shows "Rent"; if payee, category and note are all blank, the
                    // fixed label pair is used.
                    if (name.isBlank()) {
                        name = tx.categoryName
                        if (name.isBlank()) {
                            name = tx.note
                            if (name.isBlank()) {
                                name = tr("Без названия", "Untitled")
                            }
                        }
                    }
                    Text(
                        text = name,
                        color = Color(4284790262L),
                        fontWeight = FontWeight.Medium,
                    )
                    // This joins the account name and the formatted date with a middle dot, for
                    // example "Cash · " followed by the date.
                    Text(
                        text = tx.accountName + " · " + DesktopDateFormats.formatMillis(tx.dateMs),
                        color = textMuted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // SpaceBetween with Top alignment pins the amount to the row's top-right corner.
                Text(
                    text = TxCardFormat.formatAmount(tx.amount),
                    color = Color(4284790262L),
                    fontWeight = FontWeight.SemiBold,
                )
            }
            // The divider is drawn after every row, including the last one.
            HorizontalDivider(color = glassBorder)
        }
    }
}

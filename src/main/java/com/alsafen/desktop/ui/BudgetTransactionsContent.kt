/*
 * Renders a dialog body as an object that can be passed wherever a composable lambda is expected.
 * It shows a bold title, a count line, and then either a centered empty message or a height-capped
 * scrolling list of transactions with a scrollbar. The list and scrollbar share one list state.
 * The only write to the shared filter state is the footer's dismiss, which sets it to null.
 */
package com.alsafen.desktop.ui

import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.alsafen.desktop.ledger.DesktopTransaction
import com.alsafen.desktop.theme.textMuted

// Dialog body listing the transactions matched by the selected budget filter.
private class BudgetTransactionsContent(
    private val title: String,
    private val txs: List<DesktopTransaction>,
    private val budgetTxFilter: MutableState<Pair<String, (DesktopTransaction) -> Boolean>?>,
) : @Composable () -> Unit {
    /**
     * Composes the whole body each time the object is invoked; the constructor values are fixed
     * per instance.
     */
    @Composable
    override fun invoke() {
        Column(
            Modifier.fillMaxWidth().padding(4.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(title, fontWeight = FontWeight.Bold)
            // The count comes from txs.size, so an empty list reads as 0 in both language
            // variants.
            Text(
                DesktopStrings.t("${txs.size} операций", "${txs.size} transactions"),
                color = textMuted, style = MaterialTheme.typography.bodySmall,
            )
            // The state is created above the empty/non-empty branch and is read by both the
            // LazyColumn and the scrollbar, so the scrollbar follows the list's scroll position.
            val budgetTxListState = rememberLazyListState()
            // The height is capped at 440dp, so short lists stay compact and longer ones scroll
            // inside the cap.
            Box(Modifier.fillMaxWidth().heightIn(max = 440.dp), contentAlignment = Alignment.TopStart) {
                if (txs.isEmpty()) {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Text(DesktopStrings.noTransactions(), color = textMuted)
                    }
                } else {
                    // End padding leaves room for the scrollbar.
                    LazyColumn(
                        Modifier.fillMaxWidth().padding(end = 10.dp),
                        state = budgetTxListState,
                    ) {
                        // Items are keyed by id, so each row stays tied to its transaction;
                        // LazyColumn rejects duplicate keys, so ids must be unique.
                        items(txs, key = { it.id }) { tx ->
                            BudgetTxItem(tx)
                        }
                    }
                    // Aligned to the end edge, it sits in the 10dp left free by the list's end
                    // padding.
                    VerticalScrollbar(
                        rememberScrollbarAdapter(budgetTxListState),
                        modifier = Modifier
                            .align(Alignment.CenterEnd)
                            .fillMaxHeight()
                            .padding(vertical = 2.dp),
                    )
                }
            }
            // Dismissing sets the shared filter state to null; the empty extra slot adds no
            // further actions.
            GlassDialogFooter(
                onDismiss = { budgetTxFilter.value = null },
                dismissText = DesktopStrings.close(),
                extra = {},
            )
        }
    }
}

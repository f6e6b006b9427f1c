/*
 * Shows a dialog body listing transactions under a title and a count, or a centred message when
 * there are none, with a close footer. The public composable builds the private wrapper class and
 * calls its Content at once. The only state is the lazy list state, which the list and its
 * scrollbar share.
 */
package com.alsafen.desktop.ui

import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.alsafen.desktop.ledger.DesktopTransaction
import com.alsafen.desktop.theme.textMuted

/**
 * Holds only the constructor inputs and no state of its own, so a fresh instance on each call of
 * BudgetFactTransactionsDialog loses nothing.
 */
private class BudgetUsageReportContent(
    private val title: String,
    private val txs: List<DesktopTransaction>,
    private val onClose: () -> Unit,
) {
    @Composable
    fun Content() {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
            Text(title, fontWeight = FontWeight.Bold)
            // Passes a Russian and an English variant to DesktopStrings.t, both built from the
            // list size; for three items the English variant is "3 transactions".
            Text(
                DesktopStrings.t("${txs.size} операций", "${txs.size} transactions"),
                style = MaterialTheme.typography.bodySmall,
                color = textMuted,
            )
            // One state object drives both the LazyColumn and the scrollbar adapter, so the
            // scrollbar follows the list's scroll position.
            val factListState = rememberLazyListState()
            // Caps the area at 440dp, so long lists scroll inside the dialog instead of growing
            // it.
            Box(Modifier.fillMaxWidth().heightIn(max = 440.dp), contentAlignment = Alignment.TopStart) {
                if (txs.isEmpty()) {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Text(DesktopStrings.noTransactions(), color = textMuted)
                    }
                } else {
                    LazyColumn(
                        state = factListState,
                        modifier = Modifier.fillMaxWidth().heightIn(max = 440.dp).padding(end = 12.dp),
                    ) {
                        // Keys rows by id so rows keep their identity when the list changes;
                        // Compose requires the keys to be unique.
                        items(txs, key = { it.id }) { tx ->
                            Row(
                                Modifier.fillMaxWidth().padding(vertical = 4.dp),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // Weight 1f gives the text column all the width the amount does
                                // not need, which keeps the amount on the right.
                                SelectionContainer(Modifier.weight(1f)) {
                                    Column {
                                        // Joins the non-blank parts of payee, category and note.
                                        // For example, payee "Cafe", a blank category and note
                                        // "lunch" give "Cafe · lunch". If all three are blank, the
                                        // account name is shown instead.
                                        Text(listOf(tx.payeeName, tx.categoryName, tx.note).filter { it.isNotBlank() }.joinToString(" · ").ifBlank { tx.accountName }, fontWeight = FontWeight.SemiBold, maxLines = 1)
                                        Text(
                                            tx.dateLabel + " · " + tx.accountName,
                                            style = MaterialTheme.typography.labelSmall,
                                            color = textMuted,
                                        )
                                    }
                                }
                                SelectionContainer {
                                    Text(
                                        tx.amountLabel,
                                        fontWeight = FontWeight.SemiBold,
                                        modifier = Modifier.padding(start = 8.dp),
                                    )
                                }
                            }
                        }
                    }
                    val factScroll = rememberScrollbarAdapter(factListState)
                    VerticalScrollbar(factScroll, Modifier.align(Alignment.CenterEnd).fillMaxHeight().padding(vertical = 4.dp))
                }
            }
            // Only the cancel slot is used, labelled with DesktopStrings.close() and wired to
            // onClose; the trailing block adds nothing.
            GlassDialogFooter(onCancel = onClose, cancelLabel = DesktopStrings.close()) { }
        }
    }
}

/** Body of the dialog listing the transactions behind a figure (a budget fact or a report cell). */
@Composable
internal fun BudgetFactTransactionsDialog(title: String, txs: List<DesktopTransaction>, onClose: () -> Unit) {
    BudgetUsageReportContent(title, txs, onClose).Content()
}

/*
 * Lists every transaction that carries a follow-up time, taken from the ledger snapshot and sorted
 * again only when a new snapshot arrives. Each entry pairs a reminder line (date, note, clear
 * button) with the shared TransactionRow. Clearing runs LedgerMutator.clearFollowUp on the backup
 * JSON and hands the returned JSON, with a status message, to onApplyJson. Because the list is
 * keyed on the snapshot, it changes only when the caller supplies a new one. Editing and the
 * context menu are delegated to the caller's callbacks.
 */
package com.alsafen.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.alsafen.desktop.TransactionRow
import com.alsafen.desktop.ledger.DesktopDateFormats
import com.alsafen.desktop.ledger.LedgerMutator
import com.alsafen.desktop.ledger.LedgerSnapshot
import com.alsafen.desktop.theme.accentRed
import com.alsafen.desktop.theme.textMuted

/**
 * Home → Follow-ups: the transactions with a follow-up date, soonest first; a date that has come (≤ now, as the
 * header's red button counts it) shows in red. A row opens the editor, right-click the actions menu; "Clear
 * reminder" drops the follow-up through LedgerMutator.clearFollowUp.
 */
@Composable
internal fun FollowUpsDialog(
    snapshot: LedgerSnapshot,
    backupJson: String,
    onApplyJson: (String, String) -> Unit,
    onEdit: (TxEditorState) -> Unit,
    onContextMenu: (TxContextTarget) -> Unit,
    onDismiss: () -> Unit,
) {
    // The list is remembered per snapshot. It is ascending by follow-up time, and rows without a
    // follow-up are dropped.
    val txs = remember(snapshot) { snapshot.transactions.filter { it.followUpMillis != null }.sortedBy { it.followUpMillis } }
    // The clock is read on each recomposition, so a date turns red only when the dialog
    // recomposes.
    val now = System.currentTimeMillis()
    Dialog(onDismissRequest = onDismiss) {
        GlassCard(Modifier.widthIn(min = 520.dp, max = 820.dp).heightIn(max = 760.dp)) {
            Text(
                DesktopStrings.t("Напоминания по операциям", "Transaction follow-ups"),
                style = MaterialTheme.typography.titleLarge,
                modifier = Modifier.padding(bottom = 8.dp),
            )
            // weight(1f, fill = false) lets a short list shrink to its content, while a long one
            // scrolls inside the card's 760 dp cap and the footer stays visible.
            ScrollableColumnWithBar(Modifier.weight(1f, fill = false), Arrangement.spacedBy(4.dp)) {
                if (txs.isEmpty()) Text(DesktopStrings.noTransactions(), color = textMuted, modifier = Modifier.padding(16.dp))
                txs.forEach { tx ->
                    val due = tx.followUpMillis ?: return@forEach
                    Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(12.dp), Alignment.CenterVertically) {
                        // A date at or before now is shown in red.
                        Text(DesktopDateFormats.formatMillis(due), color = if (due <= now) accentRed else textMuted)
                        Text(tx.followUpNote, modifier = Modifier.weight(1f))
                        // runCatching swallows any failure from the mutator: nothing is applied
                        // and no message appears. On success the new JSON goes to onApplyJson with
                        // the "Marks saved" text.
                        TextButton(onClick = {
                            runCatching { LedgerMutator.clearFollowUp(backupJson, tx.id) }
                                .onSuccess { onApplyJson(it, DesktopStrings.t("Пометки сохранены", "Marks saved")) }
                        }) { Text(DesktopStrings.t("Убрать напоминание", "Clear reminder")) }
                    }
                    // A click opens the editor, built from this transaction and the snapshot's
                    // active accounts.
                    TransactionRow(
                        tx = tx,
                        snapshot = snapshot,
                        onClick = { onEdit(TxEditorState.edit(tx, snapshot.activeAccounts, snapshot)) },
                        onContextMenu = { onContextMenu(TxContextTarget(tx)) },
                    )
                }
            }
            // The footer's only button closes the dialog through onDismiss.
            GlassDialogFooter(onDismiss = onDismiss, dismissLabel = DesktopStrings.close())
        }
    }
}

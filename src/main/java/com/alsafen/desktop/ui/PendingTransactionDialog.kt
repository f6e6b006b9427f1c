/*
 * Shows the choices for a pending transaction created from a scheduled template: record now,
 * record after editing, record a partial amount, or edit the template. The source template is
 * looked up in the snapshot. It decides whether "Record now" appears and which partial threshold
 * the hint shows. One remembered "record with today" flag is passed to every recording callback,
 * including the one in the nested partial-amount dialog. That dialog checks the typed amount with
 * PendingDialogText.validPartial before calling onRecordPartial and closing both dialogs.
 */
package com.alsafen.desktop.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

import com.alsafen.desktop.ledger.DesktopCapital
import com.alsafen.desktop.ledger.DesktopJournalDate
import com.alsafen.desktop.ledger.DesktopTransaction
import com.alsafen.desktop.ledger.LedgerSnapshot
import com.alsafen.desktop.theme.textMuted

@Composable
fun PendingTransactionDialog(
    pendingTx: DesktopTransaction,
    snapshot: LedgerSnapshot,
    onDismiss: () -> Unit,
    onRecordNow: (Boolean) -> Unit,
    onEditThenRecord: (Boolean) -> Unit,
    onRecordPartial: (Boolean, Double) -> Unit,
    onEditTemplate: () -> Unit
) {
    // Recomputed only when the source template id or the scheduled list changes. A transaction
    // without a source id, or one whose id is not in the list, gives null.
    val template = remember(pendingTx.sourceTemplateId, snapshot.scheduled) {
        val tid = pendingTx.sourceTemplateId
        if (tid != null) {
            snapshot.scheduled.find { it.id == tid }
        } else null
    }
    // A missing template counts as not approximate, so "Record now" stays visible.
    val isApproximate = template?.isApproximate ?: false
    // With no template or no threshold, the partial hint gets an empty threshold text.
    val partialThresholdText = template?.partialThreshold?.let { PendingDialogText.threshold(it) } ?: ""

    // Remembered so the checkbox choice survives recomposition. It becomes the Boolean argument of
    // each record callback.
    var recordWithToday by remember { mutableStateOf(false) }
    var showPartialDialog by remember { mutableStateOf(false) }

    val symbol = remember(pendingTx.currencyCode, snapshot.currencies) {
        DesktopCapital.symbolFor(pendingTx.currencyCode, snapshot)
    }

    // Keyed only on dateMs, so the current time is read once per transaction date. The result is
    // not refreshed while the dialog stays open.
    val isToday = remember(pendingTx.dateMs) {
        DesktopJournalDate.isSameLocalDay(pendingTx.dateMs, System.currentTimeMillis())
    }

    Dialog(onDismissRequest = onDismiss) {
        GlassCard(modifier = Modifier.widthIn(min = 380.dp, max = 520.dp)) {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(DesktopStrings.t("Записать в журнал", "Record to journal"), style = MaterialTheme.typography.titleLarge)

                // Approximate templates hide direct recording. Only the options that edit first or
                // record a part remain.
                if (!isApproximate) {
                    PendingOption(
                        title = DesktopStrings.t("Записать сейчас", "Record now"),
                        hint = DesktopStrings.t("Перейти к следующему повтору", "Go to next recurrence")
                    ) { onRecordNow(recordWithToday) }
                }

                PendingOption(
                    title = DesktopStrings.t("Записать после изменения", "Record after editing"),
                    hint = DesktopStrings.t("Перейти к следующему повтору", "Go to next recurrence")
                ) { onEditThenRecord(recordWithToday) }

                // Only opens the nested partial dialog; nothing is recorded until its own button
                // succeeds.
                PendingOption(
                    title = DesktopStrings.t("Записать частично после изменения", "Record partial after editing"),
                    hint = PendingDialogText.partialHint(partialThresholdText, symbol)
                ) { showPartialDialog = true }

                PendingOption(
                    title = DesktopStrings.t("Редактировать шаблон", "Edit template"),
                    hint = DesktopStrings.t("Изменить сумму, период или другие параметры", "Change amount, period, or other parameters")
                ) { onEditTemplate() }

                // When the transaction already falls on today, the checkbox never shows, so
                // recordWithToday stays false.
                if (!isToday) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(checked = recordWithToday, onCheckedChange = { recordWithToday = it })
                        Text(
                            DesktopStrings.t("Записать сегодняшним днём", "Record with today's date"),
                            fontSize = 14.sp
                        )
                    }
                }

                // The empty trailing block adds no action of its own; choices are made through the
                // options above.
                GlassDialogFooter(onDismiss = onDismiss) {}
            }
        }
    }

    if (showPartialDialog) {
        // Remembered inside the if block, so both values are dropped when the partial dialog
        // closes. The field starts empty and the error starts hidden on the next open.
        var partialAmount by remember { mutableStateOf("") }
        var partialError by remember { mutableStateOf(false) }

        Dialog(onDismissRequest = { showPartialDialog = false }) {
            GlassCard(modifier = Modifier.widthIn(min = 320.dp, max = 440.dp)) {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text(DesktopStrings.t("Частичная оплата", "Partial payment"), style = MaterialTheme.typography.titleLarge)
                    Text(
                        PendingDialogText.fullAmount(pendingTx.amount, symbol),
                        color = textMuted,
                        fontSize = 14.sp
                    )

                    AmountField(
                        value = partialAmount,
                        onValueChange = { partialAmount = it },
                        label = DesktopStrings.amount()
                    )

                    if (partialError) {
                        // The message shows the accepted range, from 0.01 up to the full pending
                        // amount.
                        Text(
                            DesktopStrings.t("Введите сумму от 0.01 до ", "Enter amount from 0.01 to ") + PendingDialogText.money(pendingTx.amount),
                            color = MaterialTheme.colorScheme.error,
                            fontSize = 12.sp
                        )
                    }

                    GlassDialogFooter(onDismiss = { showPartialDialog = false }) {
                        Button(onClick = {
                            val amt = PendingDialogText.validPartial(partialAmount, pendingTx.amount)
                            if (amt != null) {
                                // A non-null amt means validPartial accepted the text. The amount
                                // is recorded, the partial dialog is closed, and onDismiss closes
                                // the main dialog too.
                                onRecordPartial(recordWithToday, amt)
                                showPartialDialog = false
                                onDismiss()
                            } else {
                                // The error stays visible for as long as this dialog remains open;
                                // later edits to the field do not clear it.
                                partialError = true
                            }
                        }) { Text(DesktopStrings.t("Записать", "Record")) }
                    }
                }
            }
        }
    }
}

/**
 * A full-width option with a bold title and a muted hint below it. Because clickable is applied
 * before padding, the padded area also responds to clicks.
 */
@Composable
private fun PendingOption(title: String, hint: String, onClick: () -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 12.dp)
    ) {
        Text(title, fontWeight = FontWeight.Bold, fontSize = 16.sp)
        Text(hint, color = textMuted, fontSize = 13.sp)
    }
}

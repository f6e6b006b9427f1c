/*
 * Shows a modal dialog for editing a transaction's marks: reconcile status, void, exported, and a
 * follow-up date with a note. Edits live in local Compose state seeded from the transaction, and
 * they reach the caller only through onConfirm when OK is pressed. Cancel or dismiss simply calls
 * onDismiss and drops them. Picking a follow-up date opens a separate date picker composed next to
 * the dialog. The small square and chip composables are shared with TransactionMarkBadges and
 * reconcileStripeColor, so list rows show the same colors and symbols as the dialog.
 */
package com.alsafen.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Event
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

import com.alsafen.desktop.ledger.DesktopDateFormats
import com.alsafen.desktop.ledger.DesktopTransaction
import com.alsafen.desktop.ledger.ReconcileStatus
import com.alsafen.desktop.theme.accentGreen

/**
 * Shared by the dialog's cleared row, the row badges and the stripe color, so all three stay
 * visually in sync.
 */
internal val MarkClearedColor = Color(0xFFFFB300)
internal val MarkReconciledColor = accentGreen

@Composable
fun MarkTransactionDialog(
    transaction: DesktopTransaction,
    onDismiss: () -> Unit,
    onConfirm: (
        status: ReconcileStatus,
        isVoid: Boolean,
        isExported: Boolean,
        followUpMillis: Long?,
        followUpNote: String?,
    ) -> Unit,
) {
    // Keyed on transaction.id, so state is rebuilt from the transaction when a different id is
    // shown. A new transaction object with the same id keeps the user's unsaved edits.
    var status by remember(transaction.id) {
        mutableStateOf(ReconcileStatus.fromString(transaction.reconcileStatus))
    }
    var isVoid by remember(transaction.id) { mutableStateOf(transaction.isVoid) }
    var isExported by remember(transaction.id) { mutableStateOf(transaction.isExported) }
    var followUpMillis by remember(transaction.id) { mutableStateOf(transaction.followUpMillis) }
    // A null or empty note starts as an empty field. Only a non-empty note goes through
    // selectedTextFieldValue.
    var followUpNoteField by remember(transaction.id) {
        val n = transaction.followUpNote.orEmpty()
        mutableStateOf(if (n.isEmpty()) TextFieldValue("") else selectedTextFieldValue(n))
    }
    // Not keyed on the id, so the picker's open state survives a change of transaction.
    var showFollowUpPicker by remember { mutableStateOf(false) }
    val followUpNoteFocus = remember { FocusRequester() }
    // Plain text handed to onConfirm. Because it comes from the field's text, an untouched empty
    // field is sent as an empty string, not null.
    val followUpNote = followUpNoteField.text

    // When a follow-up date is set, select the existing note and focus the note field.
    LaunchedEffect(followUpMillis) {
        // Runs on first composition and on every change of followUpMillis. A transaction that
        // already has a follow-up therefore gets its note field focused as soon as the dialog
        // opens. Clearing the date to null does nothing here.
        if (followUpMillis != null) {
            if (followUpNoteField.text.isNotEmpty()) {
                followUpNoteField = selectedTextFieldValue(followUpNoteField.text)
            }
            // Compose's requestFocus throws if the requester is not yet attached to a composed
            // node. The failure is swallowed, and focus just stays where it was.
            runCatching { followUpNoteFocus.requestFocus() }
        }
    }

    val onSurface = MaterialTheme.colorScheme.onSurface

    Dialog(onDismissRequest = onDismiss) {
        GlassCard(
            modifier = Modifier.widthIn(min = 380.dp, max = 480.dp),
        ) {
            Column(modifier = Modifier.fillMaxWidth().padding(20.dp)) {
                Text(
                    DesktopStrings.t("Пометить транзакцию", "Mark transaction"),
                    style = MaterialTheme.typography.titleMedium,
                    color = onSurface,
                )
                Spacer(Modifier.height(16.dp))

                // The whole row is clickable, so clicking the label selects the status too. The
                // radio's own handler sets the same value, so either target gives one result.
                MarkStatusRow(onClick = { status = ReconcileStatus.NONE }) {
                    RadioButton(status == ReconcileStatus.NONE, { status = ReconcileStatus.NONE })
                    Text(DesktopStrings.t("Без отметки", "None"), color = onSurface)
                }
                MarkStatusRow(onClick = { status = ReconcileStatus.CLEARED }) {
                    RadioButton(status == ReconcileStatus.CLEARED, { status = ReconcileStatus.CLEARED })
                    MarkColorSquare(MarkClearedColor)
                    Spacer(Modifier.width(6.dp))
                    Text(DesktopStrings.t("Чистая", "Cleared"), color = onSurface)
                }
                MarkStatusRow(onClick = { status = ReconcileStatus.RECONCILED }) {
                    RadioButton(status == ReconcileStatus.RECONCILED, { status = ReconcileStatus.RECONCILED })
                    MarkColorSquare(MarkReconciledColor)
                    Spacer(Modifier.width(6.dp))
                    Text(DesktopStrings.t("Согласованная", "Reconciled"), color = onSurface)
                }

                Spacer(Modifier.height(8.dp))

                // The row click flips the current value, while the checkbox sets the value it
                // reports. Both paths end in the same state.
                MarkStatusRow(onClick = { isVoid = !isVoid }) {
                    Checkbox(checked = isVoid, onCheckedChange = { isVoid = it })
                    MarkVoidChip()
                    Spacer(Modifier.width(6.dp))
                    Text(DesktopStrings.t("Недействительна", "Void"), color = onSurface)
                }

                MarkStatusRow(onClick = { isExported = !isExported }) {
                    Checkbox(checked = isExported, onCheckedChange = { isExported = it })
                    Spacer(Modifier.width(6.dp))
                    Text(DesktopStrings.t("Выгружена", "Exported"), color = onSurface)
                }

                Spacer(Modifier.height(16.dp))
                // The note stays editable even with no follow-up date, and whatever it holds is
                // still passed to onConfirm.
                OutlinedTextField(
                    value = followUpNoteField,
                    onValueChange = { followUpNoteField = it },
                    label = { Text(DesktopStrings.t("Заметка напоминания", "Reminder note")) },
                    modifier = Modifier.fillMaxWidth().focusRequester(followUpNoteFocus),
                    singleLine = false,
                    maxLines = 5,
                    shape = RoundedCornerShape(12.dp),
                )
                Spacer(Modifier.height(8.dp))
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // When no date is set yet, it is set to the current time before the picker
                    // opens. So dismissing the picker without choosing still leaves a follow-up of
                    // "now", and that change also triggers the focus effect above.
                    TextButton(onClick = {
                        if (followUpMillis == null) followUpMillis = System.currentTimeMillis()
                        showFollowUpPicker = true
                    }) {
                        Icon(Icons.Default.Event, contentDescription = null, modifier = Modifier.size(18.dp))
                        Spacer(Modifier.width(6.dp))
                        Text(
                            followUpMillis?.let { DesktopDateFormats.formatMillis(it) } ?: DesktopStrings.t("Напоминание", "Reminder"),
                        )
                    }
                    // Clear removes the date and the note together. A later date pick therefore
                    // starts with an empty note.
                    if (followUpMillis != null) {
                        TextButton(onClick = {
                            followUpMillis = null
                            followUpNoteField = TextFieldValue("")
                        }) { Text(DesktopStrings.t("Убрать напоминание", "Clear reminder")) }
                    }
                }

                Spacer(Modifier.height(24.dp))
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    TextButton(onClick = onDismiss) { Text(DesktopStrings.cancel()) }
                    Spacer(Modifier.width(8.dp))
                    // Only reports the edited values. The dialog stays on screen until the caller
                    // stops composing it, so onConfirm is expected to close it as well.
                    Button(
                        onClick = {
                            onConfirm(status, isVoid, isExported, followUpMillis, followUpNote)
                        },
                    ) {
                        Text(DesktopStrings.ok())
                    }
                }
            }
        }
    }

    // Composed as a sibling of the Dialog, not inside it, so it appears as its own window over the
    // mark dialog. A chosen date replaces followUpMillis and closes the picker. Dismissing only
    // closes it and keeps whatever date was already set.
    if (showFollowUpPicker) {
        DesktopDatePickerDialog(
            initialDateMillis = followUpMillis ?: System.currentTimeMillis(),
            onDateSelected = { followUpMillis = it; showFollowUpPicker = false },
            onDismiss = { showFollowUpPicker = false },
        )
    }
}

/**
 * Clipping comes before clickable, so the click feedback follows the rounded corners. Padding
 * comes after it, so the padded area still counts as part of the click target.
 */
@Composable
internal fun MarkStatusRow(onClick: () -> Unit, content: @Composable RowScope.() -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .clickable(onClick = onClick)
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}

@Composable
internal fun MarkColorSquare(color: Color) {
    // An 18 dp filled square with a light outline, so the fill color stays visible on dark or
    // matching backgrounds.
    Box(
        Modifier
            .size(18.dp)
            .border(1.dp, Color.White.copy(alpha = 0.85f), RoundedCornerShape(2.dp))
            .background(color, RoundedCornerShape(2.dp)),
    )
}

@Composable
internal fun MarkVoidChip() {
    // Same size and outline as the color squares but left unfilled, with an X icon instead of a
    // fill, so void reads as a separate mark beside them.
    Box(
        Modifier
            .size(18.dp)
            .border(1.dp, Color.White.copy(alpha = 0.85f), RoundedCornerShape(2.dp)),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            Icons.Default.Close,
            contentDescription = null,
            modifier = Modifier.size(14.dp),
            tint = accentGreen,
        )
    }
}

@Composable
fun TransactionMarkBadges(
    reconcileStatus: String,
    isVoid: Boolean,
    hasFollowUp: Boolean,
) {
    // The match ignores case. Any other value, including an empty string, counts as having no
    // reconcile status.
    val cleared = reconcileStatus.equals("CLEARED", ignoreCase = true)
    val reconciled = reconcileStatus.equals("RECONCILED", ignoreCase = true)
    // Returns before emitting anything, so a row with no marks gets no empty Row taking up space.
    if (!cleared && !reconciled && !isVoid && !hasFollowUp) return
    Row(
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // At most one of cleared and reconciled can be true, since the status string cannot equal
        // both. The order here fixes the badge order: status, then void, then follow-up.
        if (cleared) MarkColorSquare(MarkClearedColor)
        if (reconciled) MarkColorSquare(MarkReconciledColor)
        if (isVoid) MarkVoidChip()
        if (hasFollowUp) {
            Icon(
                Icons.Default.Event,
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
            )
        }
    }
}

/**
 * Uppercases the status, then matches it. For example, "reconciled" becomes "RECONCILED" and maps
 * to the reconciled color. Unknown or empty values return null, meaning no stripe is drawn.
 */
fun reconcileStripeColor(status: String): Color? =
    when (status.uppercase()) {
        "CLEARED" -> MarkClearedColor
        "RECONCILED" -> MarkReconciledColor
        else -> null
    }

/*
 * Renders the body of a dialog that edits a transaction's marks and an optional follow-up
 * reminder. All state arrives as MutableState holders owned by the caller, and each row or button
 * writes into those holders directly, so the caller sees every edit in the same objects. Both
 * reconcile rows route through toggleReconcile against one shared status, while the void and
 * exported rows flip their own booleans. Tapping the reminder row only sets showFollowUpPicker,
 * and the footer passes the state, the note text and both callbacks to footerButtons for its
 * primary action.
 */
package com.alsafen.desktop.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Event
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alsafen.desktop.ledger.DesktopDateFormats
import com.alsafen.desktop.ledger.ReconcileStatus
import com.alsafen.desktop.ledger.toggleReconcile

@Composable
@Suppress("LongParameterList")
private fun MarkTransactionDialogContent(
    reconcileStatus: MutableState<ReconcileStatus>,
    isVoid: MutableState<Boolean>,
    isExported: MutableState<Boolean>,
    followUpMillis: MutableState<Long?>,
    followUpNoteField: MutableState<TextFieldValue>,
    showFollowUpPicker: MutableState<Boolean>,
    onConfirm: (ReconcileStatus, Boolean, Boolean, Long?, String?) -> Unit,
    onDismiss: () -> Unit,
    followUpNoteFocus: FocusRequester,
    followUpNote: String,
    onSurface: Color,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            DesktopStrings.t("Пометить транзакцию", "Mark transaction"),
            style = MaterialTheme.typography.titleLarge,
        )
        Column(Modifier.fillMaxWidth()) {
            // Both status rows pass the same holder with a different target status, so whatever
            // toggleReconcile returns replaces one shared value. Keying remember on the holder
            // rebuilds the lambda only when a different holder object is supplied.
            MarkStatusRow(
                onClick = remember(reconcileStatus) {
                    { reconcileStatus.value = toggleReconcile(reconcileStatus.value, ReconcileStatus.CLEARED) }
                },
                labelContent = { clearedLabel(reconcileStatus) },
            )

            HorizontalDivider(color = onSurface.copy(alpha = 0.2f))

            MarkStatusRow(
                onClick = remember(reconcileStatus) {
                    { reconcileStatus.value = toggleReconcile(reconcileStatus.value, ReconcileStatus.RECONCILED) }
                },
                labelContent = { reconciledLabel(reconcileStatus) },
            )

            HorizontalDivider(color = onSurface.copy(alpha = 0.2f))

            // Void and exported are independent flags toggled in place: false becomes true on the
            // first click and false again on the second.
            MarkStatusRow(
                onClick = remember(isVoid) { { isVoid.value = !isVoid.value } },
                labelContent = { voidLabel(isVoid) },
            )

            HorizontalDivider(color = onSurface.copy(alpha = 0.2f))

            MarkStatusRow(
                onClick = remember(isExported) { { isExported.value = !isExported.value } },
                labelContent = { exportedLabel(isExported) },
            )
        }

        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .clickable(
                        onClick = remember { { showFollowUpPicker.value = true } },
                    ).padding(vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Default.Event, contentDescription = null, modifier = Modifier.size(22.dp))
            Spacer(Modifier.width(12.dp))
            // Shows the formatted reminder time when followUpMillis is non-null, otherwise the
            // Russian/English placeholder. weight(1f) lets the text take the free width, which
            // keeps the clear button at the row's end.
            Text(
                followUpMillis.value?.let { DesktopDateFormats.formatMillis(it) }
                    ?: DesktopStrings.t("Напоминание", "Reminder"),
                Modifier.weight(1f),
                fontSize = 16.sp,
            )
            // The clear button exists only while a reminder time is set.
            if (followUpMillis.value != null) {
                IconButton(
                    onClick =
                        remember(followUpMillis, followUpNoteField) {
                            {
                                // Clearing the time also empties the note field, so a reminder set
                                // later starts with a blank note instead of the old one.
                                followUpMillis.value = null
                                followUpNoteField.value = TextFieldValue("")
                            }
                        },
                ) {
                    followUpClearIcon()
                }
            }
        }
        // The note field is composed only while a reminder is set, so followUpNoteFocus is
        // attached to it only then. The field grows from two to four visible lines.
        if (followUpMillis.value != null) {
            OutlinedTextField(
                value = followUpNoteField.value,
                onValueChange = remember(followUpNoteField) { { followUpNoteField.value = it } },
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .focusRequester(followUpNoteFocus),
                label = { followUpNoteLabel() },
                maxLines = 4,
                minLines = 2,
            )
        }
        // The footer receives the separate followUpNote string rather than followUpNoteField's
        // value. onDismiss is passed both to the footer itself and to footerButtons.
        GlassDialogFooter(
            onDismiss = onDismiss,
            primaryAction = {
                footerButtons(
                    onConfirm,
                    reconcileStatus,
                    isVoid,
                    isExported,
                    followUpMillis,
                    followUpNote,
                    onDismiss,
                )
            },
        )
    }
}

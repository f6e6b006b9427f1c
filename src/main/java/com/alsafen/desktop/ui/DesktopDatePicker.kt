/*
 * Shows a date as a read-only outlined field that opens a Material3 date picker dialog when
 * clicked, and hands the chosen moment back as epoch millis. DateField keeps a local show flag,
 * formats the millis through DesktopDateFormats and composes DesktopDatePickerDialog only while
 * that flag is set. The dialog converts the local day to the UTC-midnight millis the picker
 * expects, then on confirm rebuilds a local timestamp from the picked day and the original time of
 * day.
 */
package com.alsafen.desktop.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material3.DatePicker
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.alsafen.desktop.ledger.DesktopDateFormats
import com.alsafen.desktop.theme.accentGreen
import java.time.ZoneId
import java.time.ZoneOffset

/**
 * Clicking anywhere on the field opens the picker; a selection is reported through onDateChange
 * and closes the dialog, while dismissing closes it without a callback.
 */
@Composable
internal fun DateField(
    dateMs: Long,
    onDateChange: (Long) -> Unit,
    label: String = DesktopStrings.date(),
    modifier: Modifier = Modifier,
) {
    var show by remember { mutableStateOf(false) }
    // Read here so that a change of the chosen format becomes a key of the remember below and
    // triggers reformatting.
    val current = DesktopDateFormats.current
    // Re-format when the date or the selected date format changes.
    val text = remember(dateMs, current) { DesktopDateFormats.formatMillis(dateMs) }
    Box(modifier.fillMaxWidth().clickable { show = true }, contentAlignment = Alignment.TopStart) {
        // The field is disabled so it takes no typing and does not handle the click itself,
        // letting the surrounding Box open the dialog; the disabled colours are overridden so it
        // does not look greyed out.
        OutlinedTextField(
            value = text,
            onValueChange = {},
            label = { Text(label) },
            modifier = Modifier.fillMaxWidth(),
            enabled = false,
            trailingIcon = { Icon(Icons.Default.DateRange, contentDescription = null) },
            colors = OutlinedTextFieldDefaults.colors(
                disabledTextColor = MaterialTheme.colorScheme.onSurface,
                disabledBorderColor = accentGreen,
                disabledLabelColor = accentGreen,
                disabledTrailingIconColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
            ),
        )
    }
    // The dialog leaves composition when closed, so each opening builds fresh picker state seeded
    // from the current dateMs.
    if (show) {
        DesktopDatePickerDialog(
            initialDateMillis = dateMs,
            onDateSelected = { onDateChange(it); show = false },
            onDismiss = { show = false },
        )
    }
}

/**
 * Dialog wrapper around Material3's [DatePicker]. Requests focus on launch
 * so the picker receives key events.
 *
 * The picker produces epoch millis as UTC midnight; the selected day is read
 * in UTC and combined with the local time of day of the initial value.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DesktopDatePickerDialog(
    initialDateMillis: Long?,
    onDateSelected: (Long) -> Unit,
    onDismiss: () -> Unit,
) {
    // A null start falls back to the current instant, which also supplies the time of day kept on
    // confirm.
    val initial = initialDateMillis ?: System.currentTimeMillis()
    val zone = ZoneId.systemDefault()
    // Takes the day in the local zone first: in a UTC+3 zone, local 01:30 is 22:30 UTC of the
    // previous day, and this still yields midnight UTC of the local day.
    val initialUtc = java.time.Instant.ofEpochMilli(initial)
        .atZone(zone).toLocalDate()
        .atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
    // The state is created once per dialog opening, so later changes to initialDateMillis do not
    // move the selection while the dialog is open.
    val state = rememberDatePickerState(initialSelectedDateMillis = initialUtc)
    val focus = remember { FocusRequester() }

    fun confirm() {
        // With nothing selected the confirm button does nothing and the dialog stays open.
        val picked = state.selectedDateMillis ?: return
        // Picker returns UTC midnight; keep the picked day and the original
        // local time of day.
        val pickedDate = java.time.Instant.ofEpochMilli(picked)
            .atZone(ZoneOffset.UTC).toLocalDate()
        val time = java.time.Instant.ofEpochMilli(initial)
            .atZone(zone).toLocalTime()
        // If the merged local time falls in a daylight-saving gap, java.time shifts it later by
        // the gap length.
        val merged = pickedDate.atTime(time)
            .atZone(zone).toInstant().toEpochMilli()
        onDateSelected(merged)
    }

    Dialog(onDismissRequest = onDismiss) {
        // Runs once when the dialog content first composes, after the requester below is attached.
        LaunchedEffect(Unit) { focus.requestFocus() }
        GlassCard(
            modifier = Modifier
                .widthIn(min = 360.dp, max = 520.dp)
                .heightIn(max = 640.dp),
        ) {
            Column(
                modifier = Modifier
                    .focusRequester(focus)
                    .focusable(),
            ) {
                // The weight lets the picker shrink inside the 640 dp height cap so the button row
                // stays visible.
                DatePicker(
                    state = state,
                    modifier = Modifier.weight(1f),
                )
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.End,
                ) {
                    TextButton(onClick = onDismiss) { Text(DesktopStrings.cancel()) }
                    Spacer(Modifier.width(4.dp))
                    TextButton(onClick = { confirm() }) { Text(DesktopStrings.select()) }
                }
            }
        }
    }
}

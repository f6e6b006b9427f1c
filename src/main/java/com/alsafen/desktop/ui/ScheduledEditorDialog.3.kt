package com.alsafen.desktop.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import com.alsafen.desktop.ledger.DesktopScheduled

/**
 * Only the checkbox toggles the value. The label is plain text with no click handler, so clicking
 * it changes nothing.
 */
@Composable private fun CheckRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
  Row(verticalAlignment = Alignment.CenterVertically) {
    Checkbox(checked = checked, onCheckedChange = onChange)
    Text(label, fontSize = 14.sp)
  }
}

/**
 * Typed text goes to onValueChange unchanged and unvalidated. The calendar button only calls
 * onOpenPicker, so whatever picks the day must write the result back itself.
 */
@Composable private fun DaysField(value: String, onValueChange: (String) -> Unit, onOpenPicker: () -> Unit) {
  OutlinedTextField(
    value = value, onValueChange = onValueChange, modifier = Modifier.fillMaxWidth(),
    label = { Text("Day") }, singleLine = true,
    trailingIcon = { IconButton(onClick = onOpenPicker) { Icon(Icons.Default.CalendarMonth, "Pick day") } },
  )
}

/**
 * These accessors hold the raw field text exactly as typed, with no parsing or trimming. Any
 * conversion to numbers happens outside these helpers.
 */
private fun readAmountText(st: MutableState<String>) = st.value
private fun writeAmountText(st: MutableState<String>, v: String) { st.value = v }
private fun readThresholdText(st: MutableState<String>) = st.value
private fun writeThresholdText(st: MutableState<String>, v: String) { st.value = v }
private fun readIntervalText(st: MutableState<String>) = st.value
private fun writeIntervalText(st: MutableState<String>, v: String) { st.value = v }
private fun readDayText(st: MutableState<String>) = st.value
private fun writeDayText(st: MutableState<String>, v: String) { st.value = v }
private fun readSecondDayText(st: MutableState<String>) = st.value
private fun writeSecondDayText(st: MutableState<String>, v: String) { st.value = v }
private fun readCreateOffText(st: MutableState<String>) = st.value
private fun writeCreateOffText(st: MutableState<String>, v: String) { st.value = v }
private fun readRemindOffText(st: MutableState<String>) = st.value
private fun writeRemindOffText(st: MutableState<String>, v: String) { st.value = v }
private fun readNotifyOffText(st: MutableState<String>) = st.value
private fun writeNotifyOffText(st: MutableState<String>, v: String) { st.value = v }
private fun readIsTransfer(st: MutableState<Boolean>) = st.value
private fun writeIsTransfer(st: MutableState<Boolean>, v: Boolean) { st.value = v }

/**
 * The tab index lives in a MutableIntState and is read through intValue, so the Int is not boxed.
 */
private fun readTab(st: androidx.compose.runtime.MutableIntState) = st.intValue
private fun writeTab(st: androidx.compose.runtime.MutableIntState, v: Int) { st.intValue = v }

private fun readPick(st: MutableState<SchedPick>) = st.value

/** Two-decimal text with a comma separator; null, zero and negative values give an empty string. */
private fun numText(v: Double?): String =
  v?.takeIf { it > 0.0 }?.let { "%.2f".format(it).replace('.', ',') } ?: ""

/**
 * A null draft is stored as given, and these helpers apply no default.
 */
private fun readDraft(d: MutableState<DesktopScheduled?>) = d.value
private fun writeDraft(d: MutableState<DesktopScheduled?>, v: DesktopScheduled?) { d.value = v }

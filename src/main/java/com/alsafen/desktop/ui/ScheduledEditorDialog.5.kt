/*
 * Handles results from the scheduled-entry editor's pickers. Each handler takes the chosen index
 * or date, passes `draft` and an edited copy of the value from `scheduledEditorDialogLambda3` to
 * `scheduledEditorDialogLambda4`, or sets an offset text state. It then passes null to
 * `scheduledEditorDialogLambda39` with `pick`, whether or not anything was chosen.
 */
package com.alsafen.desktop.ui

import androidx.compose.runtime.MutableState
import com.alsafen.desktop.ledger.DesktopPathUtils
import com.alsafen.desktop.ledger.DesktopScheduled
import com.alsafen.desktop.ledger.LedgerSnapshot
import com.alsafen.desktop.ledger.RefsMutator


private fun scheduledEditorDialogLambda115Lambda114(
    draft: MutableState<DesktopScheduled>,
    pick: MutableState<SchedPick?>,
    i: Int,
): Unit {
  // A negative index leaves the draft unchanged but still clears `pick`. For example, index 1 sets
  // `type` to "monthly".
  if (i >= 0) {
    val pct = RECURRENCE_TYPES[i]
    val d = scheduledEditorDialogLambda3(draft)
    scheduledEditorDialogLambda4(draft, d.copy(type = pct))
  }
  scheduledEditorDialogLambda39(pick, null)
}

private fun scheduledEditorDialogLambda119Lambda118(
    draft: MutableState<DesktopScheduled>,
    pick: MutableState<SchedPick?>,
    i: Int,
): Unit {
  if (i >= 0) {
    val d = scheduledEditorDialogLambda3(draft)
    scheduledEditorDialogLambda4(draft, d.copy(weekendPolicy = WEEKEND_POLICIES[i]))
  }
  scheduledEditorDialogLambda39(pick, null)
}

private fun scheduledEditorDialogLambda124Lambda123(
    options: List<Pair<Any, String>>,
    draft: MutableState<DesktopScheduled>,
    createOffText: MutableState<String>,
    pick: MutableState<SchedPick?>,
    i: Int,
): Unit {
  // `getOrNull` yields null for an index outside `options`. In that case neither branch runs,
  // though index 0 resets to "0" without reading `v`.
  val v = options.getOrNull(i)?.second
  // The first option switches the offset off.
  if (i == 0) {
    val d = scheduledEditorDialogLambda3(draft)
    scheduledEditorDialogLambda4(draft, d.copy(createErrorSpecified = false))
    scheduledEditorDialogLambda24(createOffText, "0")
  } else if (v != null) {
    val d = scheduledEditorDialogLambda3(draft)
    scheduledEditorDialogLambda4(draft, d.copy(createErrorSpecified = true))
    scheduledEditorDialogLambda24(createOffText, v)
  }
  scheduledEditorDialogLambda39(pick, null)
}

private fun scheduledEditorDialogLambda130Lambda129(
    options: List<Pair<Any, String>>,
    remind: Boolean,
    remindOffText: MutableState<String>,
    notifyOffText: MutableState<String>,
    pick: MutableState<SchedPick?>,
    i: Int,
): Unit {
  // `remind` chooses which text state gets the option's label. An out-of-range index updates
  // neither.
  options.getOrNull(i)?.second?.let { v ->
    if (remind) scheduledEditorDialogLambda27(remindOffText, v)
    else scheduledEditorDialogLambda30(notifyOffText, v)
  }
  scheduledEditorDialogLambda39(pick, null)
}

private fun scheduledEditorDialogLambda132Lambda131(
    draft: MutableState<DesktopScheduled>,
    pick: MutableState<SchedPick?>,
    selected: Long,
): Unit {
  val d = scheduledEditorDialogLambda3(draft)
  // The picked `Long` is stored unchanged as `createErrorDate`.
  scheduledEditorDialogLambda4(draft, d.copy(createErrorDate = selected))
  scheduledEditorDialogLambda39(pick, null)
}








/**
 * Picker indexes map straight into this list, so reordering it changes which type each index
 * selects.
 */
val RECURRENCE_TYPES: List<String> =
    listOf("weekly", "monthly", "monthly_weekday", "quarterly", "yearly")

val WEEKEND_POLICIES: List<String> = listOf("none", "next_monday", "next_business_day")

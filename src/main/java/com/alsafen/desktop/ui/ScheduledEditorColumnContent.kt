/*
 * Renders one of four sections of a scheduled-transaction editor inside a column, chosen by the
 * tab state. Every control writes its edits straight back into caller-owned MutableState holders.
 * Structured fields go into the draft through copy, so each edit replaces the whole draft value.
 * Numeric inputs stay as raw text in their own states instead of in the draft. Picker buttons
 * never open anything here: they only set pick, or createInitial plus createPick, and the caller
 * reacts to those values.
 */
package com.alsafen.desktop.ui

import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.Icons
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alsafen.desktop.ledger.DesktopAccount
import com.alsafen.desktop.ledger.DesktopCategory
import com.alsafen.desktop.ledger.DesktopPathUtils
import com.alsafen.desktop.ledger.DesktopPayee
import com.alsafen.desktop.ledger.DesktopReports
import com.alsafen.desktop.ledger.DesktopScheduled
import com.alsafen.desktop.ledger.LedgerSnapshot
import com.alsafen.desktop.theme.accentGreen
import com.alsafen.desktop.theme.expenseColor
import com.alsafen.desktop.theme.textMuted

/**
 * The MutableState parameters are the only things this function writes. The account, payee,
 * category and snapshot inputs, canCreateRefs and classLabel are only read, to build labels and
 * option lists.
 */
@Composable
internal fun ColumnScope.ScheduledEditorColumnContent(
    account: DesktopAccount?,
    amountText: MutableState<String>,
    draft: MutableState<DesktopScheduled>,
    thresholdText: MutableState<String>,
    isTransfer: MutableState<Boolean>,
    sortedPayees: List<DesktopPayee>,
    canCreateRefs: Boolean,
    snapshot: LedgerSnapshot,
    cats: List<DesktopCategory>,
    toAccount: DesktopAccount?,
    classLabel: String,
    createOffText: MutableState<String>,
    remindOffText: MutableState<String>,
    notifyOffText: MutableState<String>,
    tab: MutableIntState,
    pick: MutableState<SchedPick?>,
    intervalText: MutableState<String>,
    dayText: MutableState<String>,
    secondDayText: MutableState<String>,
    createInitial: MutableState<String>,
    createPick: MutableState<SchedPick?>,
) {
    run {
                            // Tab index selects the section; anything past 2 is the automation section.
                            when (tab.intValue) {
                                // Section 0 covers the source account, the direction and the
                                // amount. The account field shows "name (currency)" and falls back
                                // to an empty string when no account is set.
                                0 -> {
                                    ReadOnlyPickerField(
                                        DesktopStrings.account(),
                                        account?.let { "${it.name} (${it.currencyCode})" }.orEmpty(),
                                        { pick.value = SchedPick.ACCOUNT },
                                    )
                                    Text(DesktopStrings.t("Тип транзакции", "Transaction type"), color = textMuted, fontSize = 12.sp)
                                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                        // The direction is stored as the plain string "INCOME" or
                                        // "EXPENSE". A draft holding any other type value shows
                                        // neither chip as selected until the user clicks one.
                                        FilterChip(
                                            selected = draft.value.type == "INCOME",
                                            onClick = { draft.value = draft.value.copy(type = "INCOME") },
                                            label = { Text(DesktopStrings.incomeLabel()) },
                                            colors = FilterChipDefaults.filterChipColors(
                                                selectedContainerColor = accentGreen,
                                                selectedLabelColor = Color.White
                                            )
                                        )
                                        FilterChip(
                                            selected = draft.value.type == "EXPENSE",
                                            onClick = { draft.value = draft.value.copy(type = "EXPENSE") },
                                            label = { Text(DesktopStrings.expenseLabel()) },
                                            colors = FilterChipDefaults.filterChipColors(
                                                selectedContainerColor = expenseColor(),
                                                selectedLabelColor = Color.White
                                            )
                                        )
                                    }
                                    // Label carries the account currency only when it is known and non-blank.
                                    AmountField(amountText.value, { amountText.value = it }, account?.currencyCode?.takeIf { it.isNotBlank() }?.let { code -> DesktopStrings.t("Сумма ($code)", "Amount ($code)") } ?: DesktopStrings.amount())
                                    // Unchecking the approximate flag only hides the threshold
                                    // field. Whatever is already in thresholdText stays there.
                                    CheckRow(DesktopStrings.t("Приблизительная сумма (~)", "Approximate amount (~)"), draft.value.isApproximate, { draft.value = draft.value.copy(isApproximate = it) })
                                    if (draft.value.isApproximate) AmountField(thresholdText.value, { thresholdText.value = it }, DesktopStrings.t("Порог автозаписи ≤", "Auto-record threshold ≤"))
                                }
                                // Section 1 covers the dates and the recurrence rule.
                                1 -> {
                                    DateField(draft.value.startDate, { draft.value = draft.value.copy(startDate = it) }, DesktopStrings.t("Дата начала", "Start date"))
                                    val indefinite = DesktopStrings.t("Бессрочно", "No end date")
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        // A null endDate means the schedule has no end and is
                                        // shown with the "No end date" text. The close button
                                        // appears only when a date is set and resets it to null.
                                        // The same localized text serves as the button's content
                                        // description.
                                        ReadOnlyPickerField(DesktopStrings.t("Дата окончания", "End date"), draft.value.endDate?.let { DesktopReports.formatDate(it) } ?: indefinite, { pick.value = SchedPick.END_DATE }, Modifier.weight(1f))
                                        if (draft.value.endDate != null) {
                                            IconButton(onClick = { draft.value = draft.value.copy(endDate = null) }) {
                                                Icon(Icons.Default.Close, contentDescription = indefinite)
                                            }
                                        }
                                    }
                                    val recLabels = recurrenceLabels()
                                    // indexOf returns -1 for a type missing from RECURRENCE_TYPES,
                                    // and coerceAtLeast(0) turns that into index 0. So an unknown
                                    // value such as "HOURLY" is displayed with the first
                                    // recurrence label and does not throw. This relies on
                                    // recLabels being in the same order as RECURRENCE_TYPES.
                                    ReadOnlyPickerField(DesktopStrings.t("Повторение", "Recurrence"), recLabels[RECURRENCE_TYPES.indexOf(draft.value.recurrenceType).coerceAtLeast(0)], { pick.value = SchedPick.RECURRENCE })
                                    // The "every N" interval applies to every recurrence type except NONE and TWICE_A_MONTH.
                                    val rt = draft.value.recurrenceType
                                    if (rt != "NONE" && rt != "TWICE_A_MONTH") {
                                        Row(verticalAlignment = Alignment.CenterVertically) {
                                            SelectAllDigitField(intervalText.value, { intervalText.value = it }, DesktopStrings.t("Каждый", "Every"), 3, width = 120.dp)
                                            Spacer(Modifier.width(8.dp))
                                            // The unit word after the interval depends on the
                                            // type. DAILY and CUSTOM_DAYS both read as days. Any
                                            // other type that reaches this row gets an empty
                                            // suffix.
                                            Text(when (rt) { "DAILY" -> DesktopStrings.t("дн.", "days"); "CUSTOM_DAYS" -> DesktopStrings.t("дн.", "days"); "WEEKLY" -> DesktopStrings.t("нед.", "weeks"); "MONTHLY" -> DesktopStrings.t("мес.", "months"); "YEARLY" -> DesktopStrings.t("года", "years"); else -> "" })
                                        }
                                    }
                                    if (rt == "MONTHLY" || rt == "TWICE_A_MONTH") {
                                        // Day-of-month field is shared by MONTHLY and TWICE_A_MONTH; the
                                        // second day field is shown only for TWICE_A_MONTH.
                                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                            // Both day fields hold unparsed text. Switching away
                                            // from MONTHLY or TWICE_A_MONTH hides them but keeps
                                            // their contents.
                                            SelectAllDigitField(dayText.value, { dayText.value = it }, DesktopStrings.t("Число", "Day"), 2, width = 140.dp)
                                            if (rt == "TWICE_A_MONTH") SelectAllDigitField(secondDayText.value, { secondDayText.value = it }, DesktopStrings.t("и", "and"), 2, width = 100.dp)
                                        }
                                    }
                                    val weLabels = weekendLabels()
                                    // This uses the same -1 to 0 fallback as the recurrence field,
                                    // so an unknown weekend policy shows the first entry of
                                    // weLabels.
                                    ReadOnlyPickerField(DesktopStrings.t("Политика в выходные", "Weekend policy"), weLabels[WEEKEND_POLICIES.indexOf(draft.value.weekendPolicy).coerceAtLeast(0)], { pick.value = SchedPick.WEEKEND })
                                }
                                // Section 2 covers the counterparty, the classification and the
                                // note.
                                2 -> {
                                    // Turning on transfer mode only swaps which fields are
                                    // visible. The payee, category and project values already in
                                    // the draft are left as they are.
                                    CheckRow(DesktopStrings.t("Перевод между счетами", "Transfer between accounts"), isTransfer.value, { isTransfer.value = it })
                                    if (!isTransfer.value) {
                                        // Each chooser gets the current id and name, id-to-label
                                        // options, a setter that copies both into the draft, and a
                                        // request for the full picker. The create callback is
                                        // passed only when canCreateRefs is true. It stores the
                                        // typed text in createInitial and records which entity
                                        // kind to create in createPick.
                                        EntityChooserField(DesktopStrings.payee(), draft.value.payeeId, draft.value.payeeName, sortedPayees.map { it.id to it.name }, { id, name -> draft.value = draft.value.copy(payeeId = id, payeeName = name) }, { pick.value = SchedPick.PAYEE }, if (canCreateRefs) { { name -> createInitial.value = name; createPick.value = SchedPick.PAYEE } } else null)
                                        // The displayed category name is resolved from the id and
                                        // the stored name against snapshot.categories. Each option
                                        // is labelled with its full category path. The option list
                                        // comes from cats, while paths are looked up in the
                                        // complete snapshot list.
                                        EntityChooserField(DesktopStrings.category(), draft.value.categoryId, DesktopPathUtils.resolveCategory(draft.value.categoryId, draft.value.categoryName, snapshot.categories), cats.map { it.id to DesktopPathUtils.categoryPath(it.id, snapshot.categories) }, { id, name -> draft.value = draft.value.copy(categoryId = id, categoryName = name) }, { pick.value = SchedPick.CATEGORY }, if (canCreateRefs) { { name -> createInitial.value = name; createPick.value = SchedPick.CATEGORY } } else null)
                                        // Unlike categories, the project options are built
                                        // straight from snapshot.projects, so every project in the
                                        // snapshot is offered.
                                        EntityChooserField(DesktopStrings.project(), draft.value.projectId, DesktopPathUtils.resolveProject(draft.value.projectId, draft.value.projectName, snapshot.projects), snapshot.projects.map { it.id to DesktopPathUtils.projectPath(it.id, snapshot.projects) }, { id, name -> draft.value = draft.value.copy(projectId = id, projectName = name) }, { pick.value = SchedPick.PROJECT }, if (canCreateRefs) { { name -> createInitial.value = name; createPick.value = SchedPick.PROJECT } } else null)
                                    } else {
                                        // In transfer mode the destination account is chosen only
                                        // through the TO_ACCOUNT picker. When no target is set,
                                        // the field shows an empty string.
                                        ReadOnlyPickerField(DesktopStrings.t("Счёт зачисления", "Destination account"), toAccount?.let { "${it.name} (${it.currencyCode})" }.orEmpty(), { pick.value = SchedPick.TO_ACCOUNT })
                                    }
                                    // Classification and the note are shown in both transfer and
                                    // non-transfer modes. The field's label text comes from the
                                    // caller through classLabel.
                                    EntityChooserField(classLabel, draft.value.classificationId, DesktopPathUtils.resolveClassification(draft.value.classificationId, draft.value.classificationName, snapshot.classifications), snapshot.classifications.map { it.id to DesktopPathUtils.classificationPath(it.id, snapshot.classifications) }, { id, name -> draft.value = draft.value.copy(classificationId = id, classificationName = name) }, { pick.value = SchedPick.CLASSIFICATION }, if (canCreateRefs) { { name -> createInitial.value = name; createPick.value = SchedPick.CLASSIFICATION } } else null)
                                    OutlinedTextField(draft.value.note, { draft.value = draft.value.copy(note = it) }, label = { Text(DesktopStrings.note()) }, modifier = Modifier.fillMaxWidth())
                                }
                                else -> {
                                    // The last section holds the day offsets for auto-creation,
                                    // reminders and notifications. Each offset is kept as text and
                                    // filtered through ScheduledEditorLogic.digits before it is
                                    // stored.
                                    Text(DesktopStrings.t("Авто-создание", "Auto-create"), fontWeight = FontWeight.Bold)
                                    CheckRow(DesktopStrings.t("Включить", "Enable"), draft.value.isAutoCreated, { draft.value = draft.value.copy(isAutoCreated = it) })
                                    // The auto-create offset field appears only while
                                    // isAutoCreated is true, and unchecking the flag does not
                                    // clear createOffText. This field shows its stored text as is,
                                    // while the two fields below pass theirs through daysOrDash.
                                    if (draft.value.isAutoCreated) DaysField(createOffText.value, { createOffText.value = ScheduledEditorLogic.digits(it) }, { pick.value = SchedPick.CREATE_OFFSET })
                                    Text(DesktopStrings.t("Напоминания", "Reminders"), fontWeight = FontWeight.Bold)
                                    // The displayed value goes through daysOrDash, while typed
                                    // input is saved through digits. The field's display form and
                                    // its stored form can therefore differ.
                                    DaysField(ScheduledEditorLogic.daysOrDash(remindOffText.value), { remindOffText.value = ScheduledEditorLogic.digits(it) }, { pick.value = SchedPick.REMIND_OFFSET })
                                    Text(DesktopStrings.t("Уведомления", "Notifications"), fontWeight = FontWeight.Bold)
                                    DaysField(ScheduledEditorLogic.daysOrDash(notifyOffText.value), { notifyOffText.value = ScheduledEditorLogic.digits(it) }, { pick.value = SchedPick.NOTIFY_OFFSET })
                                }
                            }

    }
}

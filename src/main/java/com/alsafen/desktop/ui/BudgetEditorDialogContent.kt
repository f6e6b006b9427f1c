package com.alsafen.desktop.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.alsafen.desktop.ledger.LedgerSnapshot
import com.alsafen.desktop.theme.textMuted

/**
 * Renders the budget editor fields; all state lives in the caller's MutableState holders, and the
 * show*Picker flags only ask the caller to open a picker. startLabel must be non-null here, since
 * it is read with `!!`.
 */
@Composable
internal fun ColumnScope.BudgetEditorDialogContent(
    creating: Boolean,
    startLabel: String?,
    catLabel: String,
    classLabel: String,
    amountDelegate: MutableState<String>,
    recurringDelegate: MutableState<Boolean>,
    showDatePickerDelegate: MutableState<Boolean>,
    periodChoices: List<Pair<String, String>>,
    periodDelegate: MutableState<String>,
    typeDelegate: MutableState<String>,
    payeeIdDelegate: MutableState<Long?>,
    snapshot: LedgerSnapshot,
    showPayeePickerDelegate: MutableState<Boolean>,
    showCatPickerDelegate: MutableState<Boolean>,
    projectIdDelegate: MutableState<Long?>,
    showProjectPickerDelegate: MutableState<Boolean>,
    classificationIdDelegate: MutableState<Long?>,
    showClassPickerDelegate: MutableState<Boolean>,
) {
    var amount by amountDelegate
    var recurring by recurringDelegate
    var showDatePicker by showDatePickerDelegate
    var period by periodDelegate
    var type by typeDelegate
    // Payee, project and classification ids are only read here; they change through the pickers
    // the caller opens.
    val payeeId by payeeIdDelegate
    var showPayeePicker by showPayeePickerDelegate
    var showCatPicker by showCatPickerDelegate
    val projectId by projectIdDelegate
    var showProjectPicker by showProjectPickerDelegate
    val classificationId by classificationIdDelegate
    var showClassPicker by showClassPickerDelegate

    Text(if (creating) DesktopStrings.t("Новый бюджет", "New budget") else DesktopStrings.t("Изменить бюджет", "Edit budget"), style = MaterialTheme.typography.titleLarge)

    // Start-date picker
    ReadOnlyPickerField(DesktopStrings.t("Дата начала", "Start date"), startLabel!!, onClick = { showDatePicker = true })

    // Period
    Text(DesktopStrings.t("Период:", "Period:"), color = textMuted, style = MaterialTheme.typography.bodySmall)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // Each choice pairs a stored period code with its label. The code equal to period gets the
        // filled button, and a period matching no code leaves none highlighted.
        for ((code, label) in periodChoices) {
            if (period == code) {
                Button(onClick = { period = code }) { Text(label, color = Color.Black) }
            } else {
                OutlinedButton(onClick = { period = code }) { Text(label) }
            }
        }
    }

    // Type
    Text(DesktopStrings.t("Тип:", "Type:"), color = textMuted, style = MaterialTheme.typography.bodySmall)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // Type is stored as the string "INCOME" or "EXPENSE"; any other value highlights neither
        // button.
        if (type == "INCOME") Button(onClick = { type = "INCOME" }) { Text(DesktopStrings.t("Доход", "Income"), color = Color.Black) }
        else OutlinedButton(onClick = { type = "INCOME" }) { Text(DesktopStrings.t("Доход", "Income")) }
        if (type == "EXPENSE") Button(onClick = { type = "EXPENSE" }) { Text(DesktopStrings.t("Расход", "Expense"), color = Color.Black) }
        else OutlinedButton(onClick = { type = "EXPENSE" }) { Text(DesktopStrings.t("Расход", "Expense")) }
    }

    // Payee
    val payeeLabel = DesktopStrings.t("Контрагент", "Payee")
    // An id that no longer matches any payee in the snapshot shows "—", the same as no payee
    // chosen.
    val payeeName = payeeId?.let { lid -> snapshot.payees.firstOrNull { it.id == lid }?.name }
    ReadOnlyPickerField(payeeLabel, payeeName.orEmpty().ifBlank { "—" }, onClick = { showPayeePicker = true })
    // Categories
    ReadOnlyPickerField(DesktopStrings.t("Категории", "Categories"), catLabel, onClick = { showCatPicker = true })
    // Project
    val projectLabel = DesktopStrings.t("Проект", "Project")
    val projectName = projectId?.let { lid -> snapshot.projects.firstOrNull { it.id == lid }?.name }
    ReadOnlyPickerField(projectLabel, projectName.orEmpty().ifBlank { "—" }, onClick = { showProjectPicker = true })
    // Classification
    val classificationName = classificationId?.let { lid -> snapshot.classifications.firstOrNull { it.id == lid }?.name }
    ReadOnlyPickerField(classLabel, classificationName.orEmpty().ifBlank { "—" }, onClick = { showClassPicker = true })

    // The limit stays as the typed text in amount.
    AmountField(amount, { amount = it }, DesktopStrings.t("Лимит", "Limit"))

    // The whole row toggles, so clicking the label works too. The checkbox sets the value
    // directly, so it never toggles twice.
    Row(Modifier.clickable { recurring = !recurring }, verticalAlignment = Alignment.CenterVertically) {
        Checkbox(recurring, { recurring = it })
        Text(DesktopStrings.t("Повторять каждый период", "Repeat every period"))
    }
    // Fields are combined with AND, so the hint says two separate limits need two budgets.
    Text(
        DesktopStrings.t(
            "Несколько осей = И: в факт только операции, где совпали все поля. «Батарейка» + «Автомойка» — не сумма двух лимитов, а пересечение; если не пересекаются — факт около нуля. Два независимых лимита — два бюджета.",
            "Multiple axes are AND: only transactions matching every field. “Batteries” + “Car wash” is an intersection, not two limits added; if they never meet, actual stays near zero. Two independent limits need two budgets.",
        ),
        color = textMuted, style = MaterialTheme.typography.bodySmall,
    )
}

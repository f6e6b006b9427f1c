/*
 * Draws the body of the budget editor dialog. The form state lives in MutableState holders owned
 * by the caller. The class bundles those holders with the callbacks and lays out a height-capped
 * scrolling field area above a footer. The extension composable draws the fields: its click
 * handlers write new values straight into the shared holders and raise the picker flags. The
 * footer reads the same holders on Save, turns the amount text into a number and passes everything
 * to onSave.
 */
package com.alsafen.desktop.ui

import androidx.compose.material3.TextButton
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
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
 * Renders the editable fields into the caller's column. startLabel must be non-null because it is
 * unwrapped with `!!`, which throws on null.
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
    // `by` delegation routes every read and write to the caller's MutableState, so an assignment
    // inside a click handler updates the caller's state and triggers recomposition.
    var amount by amountDelegate
    var recurring by recurringDelegate
    var showDatePicker by showDatePickerDelegate
    var period by periodDelegate
    var type by typeDelegate
    // The payee, project and classification ids are read-only here: this code only shows their
    // names and opens their pickers.
    val payeeId by payeeIdDelegate
    var showPayeePicker by showPayeePickerDelegate
    var showCatPicker by showCatPickerDelegate
    val projectId by projectIdDelegate
    var showProjectPicker by showProjectPickerDelegate
    val classificationId by classificationIdDelegate
    var showClassPicker by showClassPickerDelegate

    // The creating flag selects the title and, in the footer, whether Delete is shown.
    Text(if (creating) DesktopStrings.t("Новый бюджет", "New budget") else DesktopStrings.t("Изменить бюджет", "Edit budget"), style = MaterialTheme.typography.titleLarge)

    // Start-date picker
    ReadOnlyPickerField(DesktopStrings.t("Дата начала", "Start date"), startLabel!!, onClick = { showDatePicker = true })

    // Period
    Text(DesktopStrings.t("Период:", "Period:"), color = textMuted, style = MaterialTheme.typography.bodySmall)
    // Each period choice is a (code, label) pair, and the button whose code equals the current
    // period is drawn filled. For example, if the period equals the second pair's code, only the
    // second button is filled. If the period matches no code, every button is outlined. A click
    // stores that pair's code.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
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
        // Only the literal values "INCOME" and "EXPENSE" are recognised. Any other stored type
        // leaves both buttons outlined until one is clicked.
        if (type == "INCOME") Button(onClick = { type = "INCOME" }) { Text(DesktopStrings.t("Доход", "Income"), color = Color.Black) }
        else OutlinedButton(onClick = { type = "INCOME" }) { Text(DesktopStrings.t("Доход", "Income")) }
        if (type == "EXPENSE") Button(onClick = { type = "EXPENSE" }) { Text(DesktopStrings.t("Расход", "Expense"), color = Color.Black) }
        else OutlinedButton(onClick = { type = "EXPENSE" }) { Text(DesktopStrings.t("Расход", "Expense")) }
    }

    // Payee
    val payeeLabel = DesktopStrings.t("Контрагент", "Payee")
    // The id is resolved against the snapshot's payee list. A null id, an id missing from the
    // snapshot or a blank name all end up as "—", because a null name becomes an empty string and
    // ifBlank then replaces it.
    val payeeName = payeeId?.let { lid -> snapshot.payees.firstOrNull { it.id == lid }?.name }
    ReadOnlyPickerField(payeeLabel, payeeName.orEmpty().ifBlank { "—" }, onClick = { showPayeePicker = true })
    // Categories
    ReadOnlyPickerField(DesktopStrings.t("Категории", "Categories"), catLabel, onClick = { showCatPicker = true })
    // Project
    val projectLabel = DesktopStrings.t("Проект", "Project")
    // The project name is looked up the same way as the payee, so a null, unknown or blank-named
    // project also shows "—".
    val projectName = projectId?.let { lid -> snapshot.projects.firstOrNull { it.id == lid }?.name }
    ReadOnlyPickerField(projectLabel, projectName.orEmpty().ifBlank { "—" }, onClick = { showProjectPicker = true })
    // Classification
    val classificationName = classificationId?.let { lid -> snapshot.classifications.firstOrNull { it.id == lid }?.name }
    // The classification is resolved like the payee and project, but its field label comes from
    // the caller as classLabel.
    ReadOnlyPickerField(classLabel, classificationName.orEmpty().ifBlank { "—" }, onClick = { showClassPicker = true })

    // The amount is kept as raw text while editing and is only parsed when Save is clicked.
    AmountField(amount, { amount = it }, DesktopStrings.t("Лимит", "Limit"))

    // Clicking anywhere on the row toggles recurring. The checkbox's own callback sets the value
    // it receives, so both paths keep one state.
    Row(Modifier.clickable { recurring = !recurring }, verticalAlignment = Alignment.CenterVertically) {
        Checkbox(recurring, { recurring = it })
        Text(DesktopStrings.t("Повторять каждый период", "Repeat every period"))
    }
    Text(
        DesktopStrings.t(
            "Несколько осей = И: в факт только операции, где совпали все поля. «Батарейка» + «Автомойка» — не сумма двух лимитов, а пересечение; если не пересекаются — факт около нуля. Два независимых лимита — два бюджета.",
            "Multiple axes are AND: only transactions matching every field. “Batteries” + “Car wash” is an intersection, not two limits added; if they never meet, actual stays near zero. Two independent limits need two budgets.",
        ),
        color = textMuted, style = MaterialTheme.typography.bodySmall,
    )
}

/** Body of the budget editor dialog: the scrollable fields above the footer actions. */
internal class BudgetEditorDialogContent(
    val onDismiss: () -> Unit,
    val creating: Boolean,
    val startLabel: String,
    val catLabel: String,
    val classLabel: String,
    val amountState: MutableState<String>,
    val recurringState: MutableState<Boolean>,
    val showDatePickerState: MutableState<Boolean>,
    val periodChoices: List<Pair<String, String>>,
    val periodState: MutableState<String>,
    val typeState: MutableState<String>,
    val payeeIdState: MutableState<Long?>,
    val snapshot: LedgerSnapshot,
    val showPayeePickerState: MutableState<Boolean>,
    val showCatPickerState: MutableState<Boolean>,
    val projectIdState: MutableState<Long?>,
    val showProjectPickerState: MutableState<Boolean>,
    val classificationIdState: MutableState<Long?>,
    val showClassPickerState: MutableState<Boolean>,
    val onDelete: () -> Unit,
    val selectedCatsState: MutableState<Set<Long>>,
    val onSave: (Double, String, String, String, Long, Long?, Long?, Boolean, Long?) -> Unit,
    val startDateMsState: MutableState<Long>,
    val limitOk: Boolean,
    val confirmDeleteState: MutableState<Boolean>,
) {

    /**
     * The invoke operator lets an instance be called like a composable function, for example
     * `content()`.
     */
    @Composable
    operator fun invoke() {
        // The outer column stacks the scrolling field area above the footer, and the 520.dp height
        // cap keeps the footer visible for long forms.
        Column(modifier = Modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // The 18 positional arguments match the extension composable's parameters and not this
            // class's 25-parameter constructor. The call therefore draws the fields inside the
            // scrolling column.
            ScrollableColumnWithBar(
                modifier = Modifier.heightIn(max = 520.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                content = {
                    BudgetEditorDialogContent(
                        creating,
                        startLabel,
                        catLabel,
                        classLabel,
                        amountState,
                        recurringState,
                        showDatePickerState,
                        periodChoices,
                        periodState,
                        typeState,
                        payeeIdState,
                        snapshot,
                        showPayeePickerState,
                        showCatPickerState,
                        projectIdState,
                        showProjectPickerState,
                        classificationIdState,
                        showClassPickerState
                    )
                }
            )
            // The footer receives onDismiss for closing the dialog. Its primary slot holds Delete
            // and Save, which read the same state holders the fields write to.
            GlassDialogFooter(
                onDismiss = onDismiss,
                primary = {
                    BudgetEditorFooterActions(
                        onDelete,
                        amountState,
                        selectedCatsState,
                        onSave,
                        periodState,
                        typeState,
                        projectIdState,
                        classificationIdState,
                        payeeIdState,
                        recurringState,
                        startDateMsState,
                        limitOk,
                        confirmDeleteState,
                        creating
                    )
                }
            )
        }
    }
}

// Delete (opens the confirmation; not when creating) and Save of the budget editor.
@Composable
private fun BudgetEditorFooterActions(
    onDelete: () -> Unit,
    amountState: MutableState<String>,
    selectedCatsState: MutableState<Set<Long>>,
    onSave: (Double, String, String, String, Long, Long?, Long?, Boolean, Long?) -> Unit,
    periodState: MutableState<String>,
    typeState: MutableState<String>,
    projectIdState: MutableState<Long?>,
    classificationIdState: MutableState<Long?>,
    payeeIdState: MutableState<Long?>,
    recurringState: MutableState<Boolean>,
    startDateMsState: MutableState<Long>,
    limitOk: Boolean,
    confirmDeleteState: MutableState<Boolean>,
    creating: Boolean,
) {
    // Delete only appears when editing an existing budget. Clicking it just sets
    // confirmDeleteState to true, leaving the confirmation to whoever observes that flag.
    if (!creating) {
        TextButton(onClick = { confirmDeleteState.value = true }) {
            Text(DesktopStrings.delete(), color = MaterialTheme.colorScheme.error)
        }
    }
    // The text is normalised by turning commas into dots and removing plain spaces, so "1 250,5"
    // becomes "1250.5", which parses to 1250.5. Unparsable text becomes 0.0, and a zero or
    // negative amount makes the click do nothing. The category ids are sorted and joined with
    // commas, so {7, 3} becomes "3,7" and an empty set becomes "". The arguments go in this order:
    // amount, type, categories, period, start millis, classification, project, recurring, payee.
    // The button is enabled by the limitOk flag the caller passes in.
    Button(
        onClick = {
            val amount = amountState.value.replace(',', '.').replace(" ", "").toDoubleOrNull() ?: 0.0
            if (amount > 0) onSave(
                amount, typeState.value, selectedCatsState.value.sorted().joinToString(","), periodState.value,
                startDateMsState.value, classificationIdState.value, projectIdState.value, recurringState.value, payeeIdState.value,
            )
        },
        enabled = limitOk,
    ) { Text(DesktopStrings.save()) }
}

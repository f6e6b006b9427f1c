/*
 * Holds the budget editor dialog. It keeps an editable copy of a budget's fields in local Compose
 * state, seeded from the optional initial budget and reset whenever initial changes. The main card
 * edits the start date, recurrence, limit, period, type, payee, categories, project and
 * classification. Each picker field only raises a flag, and the matching dialog drawn after the
 * card writes its choice back into state and lowers that flag. Saving passes the parsed limit and
 * every current selection to onSave, with the category set flattened into a sorted comma-separated
 * id string. Deletion first goes through a separate confirmation dialog before onDelete runs.
 */
package com.alsafen.desktop.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CalendarToday
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

import com.alsafen.desktop.ledger.DesktopBudget
import com.alsafen.desktop.ledger.DesktopCategoryScope
import com.alsafen.desktop.ledger.LedgerSnapshot

import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Dialog for creating or editing a budget, together with its category, classification,
 * project and payee pickers, the start date picker and the delete confirmation.
 */
@Composable
fun BudgetEditorDialog(
    snapshot: LedgerSnapshot,
    initial: DesktopBudget?,
    creating: Boolean,
    onDismiss: () -> Unit,
    onSave: (
        amount: Double,
        type: String,
        categoryIds: String,
        periodType: String,
        startDateMs: Long,
        classificationId: Long?,
        projectId: Long?,
        isRecurring: Boolean,
        payeeId: Long?,
    ) -> Unit,
    onDelete: (() -> Unit)?,
) {
    // The formatter is created once per composition and prints the day and month as two digits and
    // the year as four, separated by dots.
    val dateFormatter = remember { DateTimeFormatter.ofPattern("dd.MM.yyyy") }
    // Keyed on initial, so opening a different budget re-seeds every field keyed this way; a
    // missing or non-positive stored start date falls back to the current moment in epoch
    // milliseconds.
    var startDateMs by remember(initial) {
        mutableStateOf(initial?.startDate?.takeIf { it > 0 } ?: System.currentTimeMillis())
    }
    // Shows the limit without trailing zeros, so a stored 1234.5 appears as "1234.5" and 1000.0
    // as "1000". Saving without editing the field stores the same value.
    var amountText by remember(initial) {
        // A null limit gives empty text, which parses to 0.0 below and keeps Save disabled.
        mutableStateOf(initial?.limitAmount?.let { it.toBigDecimal().stripTrailingZeros().toPlainString() } ?: "")
    }
    // A new budget defaults to a monthly expense budget; these keys match periodChoices and the
    // type FilterRow options.
    var periodType by remember(initial) { mutableStateOf(initial?.periodType ?: "MONTH") }
    var budgetType by remember(initial) { mutableStateOf(initial?.budgetType ?: "EXPENSE") }
    // Parses the stored id list tolerantly: "3, 7,x,3" yields {3, 7}, because blanks are trimmed,
    // non-numeric parts are dropped and the set collapses duplicates.
    var selectedCats by remember(initial) {
        mutableStateOf(initial?.categoryIds
            ?.split(',')
            ?.mapNotNull { it.trim().toLongOrNull() }
            ?.toSet() ?: emptySet())
    }
    var classificationId by remember(initial) { mutableStateOf(initial?.classificationId) }
    var projectId by remember(initial) { mutableStateOf(initial?.projectId) }
    var payeeId by remember(initial) { mutableStateOf(initial?.payeeId) }
    // A new budget starts as recurring.
    var isRecurring by remember(initial) { mutableStateOf(initial?.isRecurring ?: true) }

    // These visibility flags are not keyed on initial, so they survive a change of the edited
    // budget; each one is cleared only by its own dialog's callbacks.
    var showCatPicker by remember { mutableStateOf(false) }
    var showClassPicker by remember { mutableStateOf(false) }
    var showProjectPicker by remember { mutableStateOf(false) }
    var showPayeePicker by remember { mutableStateOf(false) }
    var showDatePicker by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }

    // Recomputed on every recomposition: a comma becomes a decimal point, so "12,5" gives 12.5,
    // while text that still fails to parse, such as "1.2.3" or an empty field, becomes 0.0.
    val amountVal = amountText.replace(',', '.').replace(" ", "").toDoubleOrNull() ?: 0.0
    // Only a strictly positive limit allows saving, so zero and unparsable input are rejected the
    // same way.
    val limitOk = amountVal > 0
    // Recomputed only when startDateMs changes; the instant is turned into a calendar day in the
    // system default time zone, so the same stored millisecond value can show a different day in
    // another zone.
    val startLabel = remember(startDateMs) {
        java.time.Instant.ofEpochMilli(startDateMs)
            .atZone(ZoneId.systemDefault())
            .toLocalDate()
            .format(dateFormatter)
    }
    // Read once per composition and reused both for the classification field label and for its
    // picker title.
    val classificationLabelText = DesktopUiPrefs.classificationLabel()
    // No categories and no classification means a general budget; no categories with a
    // classification shows a dash; otherwise names of selected ids found in the snapshot are
    // joined, and ids missing from the snapshot are left out.
    val selectedCatsText = when {
        selectedCats.isEmpty() && classificationId == null -> generalBudgetLabel()
        selectedCats.isEmpty() -> "—"
        else -> selectedCats.mapNotNull { id -> snapshot.categories.find { it.id == id }?.name }
            .joinToString(", ")
    }
    // Pairs of stored key and localized label, in the order the period chips are drawn.
    val periodChoices = listOf("WEEK" to DesktopStrings.week(), "MONTH" to DesktopStrings.month(), "YEAR" to DesktopStrings.year())

    // The picker and confirmation dialogs are declared after this one and appear on top of it
    // whenever their flags are set.
    Dialog(onDismissRequest = onDismiss) {
        GlassCard(
            modifier = Modifier.widthIn(min = 400.dp, max = 560.dp),
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // The title depends only on creating, not on whether initial is null.
                Text(
                    if (creating) DesktopStrings.newBudget() else DesktopStrings.editBudget(),
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                )


                Row(
                    Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    GlassFilterChip(
                        text = startLabel,
                        leadingIcon = Icons.Outlined.CalendarToday,
                        onClick = { showDatePicker = true },
                    )
                    // Both recurrence texts in this row depend only on isRecurring, not on the
                    // selected periodType.
                    Text(
                        if (isRecurring) DesktopStrings.t(
                            "повторяется каждый месяц", "repeats every month",
                        ) else DesktopStrings.t("разовый бюджет", "one-time budget"),
                        color = extra.colors.textSecondary,
                        style = MaterialTheme.typography.labelSmall,
                    )
                    // Pushes the recurrence label and switch to the right edge of the row.
                    Spacer(Modifier.weight(1f))
                    Text(
                        if (isRecurring) DesktopStrings.t("каждый месяц", "every month")
                        else DesktopStrings.t("однократно", "one-time"),
                        color = extra.colors.textSecondary,
                        style = MaterialTheme.typography.labelLarge,
                    )
                    // The switch writes straight into isRecurring, which is passed unchanged to
                    // onSave.
                    Switch(checked = isRecurring, onCheckedChange = { isRecurring = it })
                }

                // Limit (required)
                AppTextField(
                    value = amountText,
                    onValueChange = { v -> amountText = v.filter { it.isDigit() || it == '.' || it == ',' } },
                    label = "${DesktopStrings.limit()} *",
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                )

                // Period
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each chip sets periodType to its key; the selected chip gets a tinted fill
                    // with red border and text, the others a transparent fill and the outline
                    // border.
                    periodChoices
                        .forEach { (key, label) ->
                            Surface(
                                onClick = { periodType = key },
                                shape = RoundedCornerShape(20.dp),
                                color = if (periodType == key) monoRed.copy(alpha = 0.15f) else Color.Transparent,
                                border = BorderStroke(1.dp, if (periodType == key) monoRed else MaterialTheme.colorScheme.outline),
                            ) {
                                Text(label, modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                                    style = MaterialTheme.typography.labelSmall,
                                    color = if (periodType == key) monoRed else MaterialTheme.colorScheme.onSurface)
                            }
                        }
                }

                // Type
                FilterRow(DesktopStrings.type(), budgetType, listOf(
                    "EXPENSE" to DesktopStrings.expense(),
                    "INCOME" to DesktopStrings.income(),
                ), onSelect = { budgetType = it })

                // Read-only field that only opens the payee picker; a null payeeId, or an id not
                // present in snapshot.payees, shows the "any" label.
                GlassTextField(
                    value = payeeId?.let { id -> snapshot.payees.find { it.id == id }?.name }
                        ?: DesktopStrings.anyLabel(),
                    onValueChange = {},
                    readOnly = true,
                    label = DesktopStrings.payee(),
                    trailingIcon = { Icon(Icons.Outlined.ChevronRight, null) },
                    onClick = { showPayeePicker = true },
                )

                // Categories
                GlassTextField(
                    value = selectedCatsText,
                    onValueChange = {},
                    readOnly = true,
                    label = DesktopStrings.categories(),
                    trailingIcon = { Icon(Icons.Outlined.ChevronRight, null) },
                    onClick = { showCatPicker = true },
                )

                // Project
                GlassTextField(
                    value = projectId?.let { id -> snapshot.projects.find { it.id == id }?.name ?: "#$id" }
                        ?: "—",
                    onValueChange = {},
                    readOnly = true,
                    label = DesktopStrings.tagProject(),
                    trailingIcon = { Icon(Icons.Outlined.ChevronRight, null) },
                    onClick = { showProjectPicker = true },
                )

                // Classification
                GlassTextField(
                    value = classificationId?.let { id -> flatLabel(snapshot.classifications, id) } ?: "—",
                    onValueChange = {},
                    readOnly = true,
                    label = classificationLabelText,
                    trailingIcon = { Icon(Icons.Outlined.ChevronRight, null) },
                    onClick = { showClassPicker = true },
                )

                // Optional delete on the left, then a spacer, then cancel and save on the right.
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Delete is offered only when editing an existing budget and a delete handler
                    // was supplied.
                    if (!creating && onDelete != null) {
                        // Only raises the confirmation flag; onDelete is not called from here.
                        TextButton(
                            onClick = { confirmDelete = true },
                            colors = ButtonDefaults.textButtonColors(contentColor = negativeRed),
                        ) {
                            Icon(Icons.Outlined.Delete, null)
                            Spacer(Modifier.width(6.dp))
                            Text(DesktopStrings.delete())
                        }
                    }
                    Spacer(Modifier.weight(1f))
                    TextButton(onClick = onDismiss) { Text(DesktopStrings.cancel()) }
                    // Being disabled already blocks clicks on an invalid limit, and the early
                    // return repeats that check inside the handler; categories are sent sorted, so
                    // {7, 3} becomes "3,7" and an empty set becomes an empty string.
                    PrimaryGradientButton(
                        text = DesktopStrings.save(),
                        onClick = {
                            if (!limitOk) return@PrimaryGradientButton
                            onSave(
                                amountVal, budgetType,
                                selectedCats.sorted().joinToString(","),
                                periodType, startDateMs,
                                classificationId, projectId, isRecurring, payeeId,
                            )
                        },
                        enabled = limitOk,
                        modifier = Modifier.widthIn(min = 120.dp),
                    )
                }
            }
        }
    }

    // Picking closes the picker and replaces the start date only for a non-null result; dismissing
    // leaves the date unchanged.
    if (showDatePicker) {
        DesktopDatePickerDialog(
            initialDateMs = startDateMs,
            onPick = { newDate ->
                showDatePicker = false
                if (newDate != null) startDateMs = newDate
            },
            onDismissRequest = { showDatePicker = false },
        )
    }

    // A local copy of the nullable callback allows the smart cast that lets it be invoked inside
    // the dialog below.
    val confirmDel = onDelete
    // Shown only after delete was requested and while a delete handler exists.
    if (confirmDelete && confirmDel != null) {
        Dialog(onDismissRequest = { confirmDelete = false }) {
            GlassCard(modifier = Modifier.widthIn(min = 340.dp, max = 460.dp)) {
                Column(
                    modifier = Modifier.padding(24.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    Text(
                        if (DesktopUiPrefs.isRu) "Удалить бюджет?" else "Delete budget?",
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.Bold,
                    )
                    // Repeats the category summary so the user can see which budget is about to be
                    // removed.
                    Text(
                        selectedCatsText,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Text(
                        if (DesktopUiPrefs.isRu) "Это действие нельзя отменить." else "This cannot be undone.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                        TextButton(onClick = { confirmDelete = false }) { Text(DesktopStrings.cancel()) }
                        // Invokes the delete handler directly; this dialog neither clears
                        // confirmDelete nor calls onDismiss, so closing the editor afterwards is
                        // up to the caller.
                        TextButton(onClick = { confirmDel() }) {
                            Text(DesktopStrings.delete(), color = monoRed)
                        }
                    }
                }
            }
        }
    }

    // Lists the categories returned by DesktopCategoryScope.forType for the current budget type,
    // preselecting the current set; confirming replaces the whole selection instead of merging
    // into it.
    if (showCatPicker) {
        val cats = DesktopCategoryScope.forType(snapshot.categories, budgetType)
        GlassMultiTreePickerDialog(
            title = DesktopStrings.t("Категории бюджета", "Budget categories"),
            items = cats.map { c ->
                TreePickerItem(
                    id = c.id,
                    name = c.name,
                    parentId = c.parentId,
                    color = when {
                        // The type is matched ignoring case and normalized to upper case, so
                        // "income" becomes "INCOME"; any other value passes through unchanged as
                        // the item's color key.
                        c.type.equals("INCOME", true) -> "INCOME"
                        c.type.equals("EXPENSE", true) -> "EXPENSE"
                        else -> c.type
                    },
                )
            },
            selectedIds = selectedCats,
            onDismiss = { showCatPicker = false },
            onConfirm = { selectedCats = it; showCatPicker = false },
            cascadeSelection = false,
            selectableParents = true,
        )
    }

    // The classification tree is built from every classification, linked through parentId;
    // clicking an item only sets classificationId and does not lower the flag, and clearing resets
    // it to null, which with no categories turns the summary into the general budget label.
    if (showClassPicker) {
        val items = snapshot.classifications.map { c ->
            TreePickerItem(c.id, c.name, c.parentId)
        }
        GlassTreePickerDialog(
            title = classificationLabelText,
            items = items,
            onDismiss = { showClassPicker = false },
            onItemClick = { item -> classificationId = item.id },
            selectableParents = true,
            onClear = { classificationId = null },
            selectedId = classificationId,
        )
    }

    // Same pattern for projects, with parents linked through parentProjectId; clicking sets
    // projectId and clearing resets it to null.
    if (showProjectPicker) {
        val items = snapshot.projects.map { p ->
            TreePickerItem(p.id, p.name, p.parentProjectId)
        }
        GlassTreePickerDialog(
            title = DesktopStrings.t("Проект", "Project"),
            items = items,
            onDismiss = { showProjectPicker = false },
            onItemClick = { item -> projectId = item.id },
            selectableParents = true,
            onClear = { projectId = null },
            selectedId = projectId,
        )
    }

    // Names are listed in snapshot order, so the returned index maps back to snapshot.payees at
    // the same position; a null index resets payeeId to "any", and either way the picker closes.
    if (showPayeePicker) {
        val items = snapshot.payees.map { it.name }
        GlassListPickerDialog(
            title = DesktopStrings.t("Контрагент", "Payee"),
            items = items,
            onDismiss = { showPayeePicker = false },
            onSelect = { idx -> payeeId = idx?.let { snapshot.payees[it].id }; showPayeePicker = false },
        )
    }

}

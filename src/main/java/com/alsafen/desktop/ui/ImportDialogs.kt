package com.alsafen.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

import com.alsafen.desktop.ledger.CsvColumnMapping
import com.alsafen.desktop.ledger.CsvPreview
import com.alsafen.desktop.ledger.DesktopImportResult

@Composable
fun ImportModeDialog(title: String, onDismiss: () -> Unit, onMode: (DesktopImportMode) -> Unit) {
    Dialog(onDismissRequest = onDismiss) {
        GlassCard(Modifier.widthIn(max = 420.dp).padding(8.dp)) {
            Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(title, style = MaterialTheme.typography.titleMedium)
                Text(
                    DesktopStrings.t(
                        "Стандартный: непустые строки переносятся как есть (дубликаты не искажаются).",
                        "Standard: copies filled rows as-is (duplicates are not merged).",
                    ),
                    style = MaterialTheme.typography.bodySmall,
                )
                // The mode buttons only report the choice and do not dismiss the dialog, so the
                // caller must close it after onMode.
                OutlinedButton({ onMode(DesktopImportMode.STANDARD) }, modifier = Modifier.fillMaxWidth()) {
                    Text(DesktopStrings.t("Стандартный", "Standard"))
                }
                Text(
                    DesktopStrings.t(
                        "Сохранить по ID: обновляет существующие записи по id, без дублей (CSV, JSON, ZIP, меню бэкапа).",
                        "Preserve by ID: upserts by transaction id, no duplicate rows (CSV, JSON, ZIP, Sync backup menu).",
                    ),
                    style = MaterialTheme.typography.bodySmall,
                )
                Button({ onMode(DesktopImportMode.PRESERVE_BY_ID) }, modifier = Modifier.fillMaxWidth()) {
                    Text(DesktopStrings.t("Сохранить по ID", "Preserve by ID"))
                }
                OutlinedButton(onDismiss, modifier = Modifier.fillMaxWidth()) {
                    Text(DesktopStrings.cancel())
                }
            }
        }
    }
}

@Composable
fun ImportResultDialog(result: DesktopImportResult, onDismiss: () -> Unit) {
    Dialog(onDismissRequest = onDismiss) {
        GlassCard(Modifier.widthIn(max = 480.dp).padding(8.dp)) {
            Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(
                    DesktopStrings.t("Импорт завершён", "Import completed"),
                    style = MaterialTheme.typography.titleMedium,
                )
                Text(result.message, style = MaterialTheme.typography.bodyMedium)
                // Only the first item that is CLASSIFICATION_MERGED with a non-blank category
                // yields a hint, so at most one hint is shown even when several categories merged.
                result.items.firstNotNullOfOrNull { item ->
                    item.category
                        .takeIf { item.mergeOutcome == MergeOutcome.CLASSIFICATION_MERGED && it.isNotBlank() }
                }?.let { category ->
                    Text(
                        DesktopStrings.categoryImportMergedHint(category),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Button(onDismiss, modifier = Modifier.fillMaxWidth()) { Text(DesktopStrings.t("OK", "OK")) }
            }
        }
    }
}

@Composable
fun CsvImportMappingDialog(
    preview: CsvPreview,
    onDismiss: () -> Unit,
    onConfirm: (CsvColumnMapping) -> Unit,
) {
    // Keyed on preview: edits survive recomposition but reset to the suggested mapping whenever a
    // different preview is passed in.
    var mapping by remember(preview) { mutableStateOf(preview.suggestedMapping) }
    val headers = preview.headers
    // The first option (null) leaves the field unmapped.
    val columnOptions = remember(headers) {
        // Picker index 0 is the unmapped entry, so picker index i+1 maps to column i. Labels are
        // 1-based: a header "Amount" at column 2 shows as "3. Amount", and a blank header shows as
        // "col".
        listOf(null to "—") + preview.headers.mapIndexed { i, h -> i to (i + 1).toString() + ". " + h.ifBlank { "col" } }
    }

    // A column index with no option, such as one past the last header, displays the same "—" as an
    // unmapped field.
    fun columnLabel(col: Int?): String =
        columnOptions.firstOrNull { it.first == col }?.second ?: "—"

    // A stored datePattern outside this list is still displayed as is. Choosing from the list
    // replaces it.
    val datePatterns = listOf("d.M.yyyy", "dd.MM.yyyy", "yyyy-MM-dd", "dd/MM/yyyy", "M/d/yyyy", "d.M.yy")
    // The OK button stays disabled until isValid() accepts the current mapping, so onConfirm never
    // receives a mapping it rejects.
    val mappingValid = mapping.isValid()
    // Holds which field's picker is open, and null means none. At most one picker is open at a
    // time. The key strings must match those checked in both when blocks below.
    var pickingKey by remember { mutableStateOf<String?>(null) }
    val dateFormatLabel = DesktopStrings.dateFormat()
    val chequeLabel = DesktopStrings.t("Номер чека", "Cheque number")
    val currencyLabel = DesktopStrings.t("Валюта", "Currency")
    val typeLabel = DesktopStrings.t("Тип", "Type")

    Dialog(onDismissRequest = onDismiss) {
        GlassCard(Modifier.widthIn(max = 560.dp).padding(8.dp)) {
            Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                MappingRow(DesktopStrings.date(), columnLabel(mapping.dateColumn)) { pickingKey = "date" }
                MappingRow(DesktopStrings.amount(), columnLabel(mapping.amountColumn)) { pickingKey = "amount" }
                MappingRow(chequeLabel, columnLabel(mapping.chequeColumn)) { pickingKey = "cheque" }
                MappingRow(DesktopStrings.account(), columnLabel(mapping.accountColumn)) { pickingKey = "account" }
                MappingRow(DesktopStrings.project(), columnLabel(mapping.projectColumn)) { pickingKey = "project" }
                MappingRow(typeLabel, columnLabel(mapping.typeColumn)) { pickingKey = "type" }
                MappingRow(DesktopStrings.category(), columnLabel(mapping.categoryColumn)) { pickingKey = "category" }
                MappingRow(DesktopUiPrefs.classificationLabel(), columnLabel(mapping.classColumn)) { pickingKey = "class" }
                MappingRow(DesktopStrings.note(), columnLabel(mapping.noteColumn)) { pickingKey = "note" }
                MappingRow(DesktopStrings.payee(), columnLabel(mapping.payeeColumn)) { pickingKey = "payee" }
                MappingRow(currencyLabel, columnLabel(mapping.currencyColumn)) { pickingKey = "currency" }
                MappingRow(dateFormatLabel, mapping.datePattern) { pickingKey = "datePattern" }
                Button({ onConfirm(mapping) }, enabled = mappingValid, modifier = Modifier.fillMaxWidth()) {
                    Text(DesktopStrings.t("OK", "OK"))
                }
                OutlinedButton(onDismiss, modifier = Modifier.fillMaxWidth()) {
                    Text(DesktopStrings.cancel())
                }
            }
        }
    }

    // The date format picks from datePatterns rather than from the columns, so its selected index
    // goes into that list and not into columnOptions.
    if (pickingKey == "datePattern") {
        GlassListPickerDialog(
            title = dateFormatLabel,
            options = datePatterns,
            onDismiss = { pickingKey = null },
            onSelect = { i ->
                mapping = mapping.copy(datePattern = datePatterns[i])
                pickingKey = null
            },
        )
    } else {
        // The options are built from columnOptions in the same order, so the selected index maps
        // straight back to a column, or to null for "—". An unknown key gets a generic title and
        // leaves the mapping unchanged.
        pickingKey?.let { key ->
            GlassListPickerDialog(
                title = when (key) {
                    "date" -> DesktopStrings.date()
                    "amount" -> DesktopStrings.amount()
                    "cheque" -> chequeLabel
                    "account" -> DesktopStrings.account()
                    "project" -> DesktopStrings.project()
                    "type" -> typeLabel
                    "category" -> DesktopStrings.category()
                    "class" -> DesktopUiPrefs.classificationLabel()
                    "note" -> DesktopStrings.note()
                    "payee" -> DesktopStrings.payee()
                    "currency" -> currencyLabel
                    else -> DesktopStrings.t("Колонка", "Column")
                },
                options = columnOptions.map { it.second },
                onDismiss = { pickingKey = null },
                onSelect = { idx ->
                    val col = columnOptions[idx].first
                    mapping = when (key) {
                        "date" -> mapping.copy(dateColumn = col)
                        "amount" -> mapping.copy(amountColumn = col)
                        "cheque" -> mapping.copy(chequeColumn = col)
                        "account" -> mapping.copy(accountColumn = col)
                        "project" -> mapping.copy(projectColumn = col)
                        "type" -> mapping.copy(typeColumn = col)
                        "category" -> mapping.copy(categoryColumn = col)
                        "class" -> mapping.copy(classColumn = col)
                        "note" -> mapping.copy(noteColumn = col)
                        "payee" -> mapping.copy(payeeColumn = col)
                        "currency" -> mapping.copy(currencyColumn = col)
                        else -> mapping
                    }
                    pickingKey = null
                },
            )
        }
    }
}

@Composable
private fun MappingRow(label: String, value: String, onClick: () -> Unit) {
    ReadOnlyPickerField(
        label = label,
        value = value,
        onClick = onClick,
    )
}

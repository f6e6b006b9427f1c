/*
 * Compose dialogs for importing into the book: one picks whether an import adds to or replaces it,
 * one shows the outcome, and one maps CSV columns to ledger fields. CsvImportMappingDialog keeps
 * the working mapping and the open picker key in remembered state holders. It passes both holders
 * to CsvImportMappingContent, which draws the rows, and opens a GlassListPickerDialog when a key
 * is set. Each selection copies the mapping with one field changed and clears the key, which
 * closes the picker.
 */
package com.alsafen.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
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

/**
 * The chosen mode reaches the caller only through onMode, from the footer that
 * ImportModeFooterContent builds; closing the dialog or pressing outside it calls onDismiss.
 */
@Composable
fun ImportModeDialog(title: String, onDismiss: () -> Unit, onMode: (DesktopImportMode) -> Unit) {
    Dialog(onDismissRequest = onDismiss) {
        GlassCard(Modifier.widthIn(max = 420.dp).padding(8.dp)) {
            Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(title, style = MaterialTheme.typography.titleMedium)
                Text(
                    DesktopStrings.t(
                        "Добавить: строки файла добавляются к книге. Заменить: книга сначала очищается.",
                        "Add: the file's rows are added to the book. Replace: the book is cleared first.",
                    ),
                    style = MaterialTheme.typography.bodySmall,
                )
                // ImportModeFooterContent(onMode) returns a composable that expects the footer's
                // receiver scope, so it is invoked here with this.
                GlassDialogFooter(onDismiss = onDismiss, content = { ImportModeFooterContent(onMode)(this) })
            }
        }
    }
}

/**
 * Warnings are listed before errors, and at most eight lines appear in total: with 5 warnings and
 * 6 errors, all 5 warnings and the first 3 errors are shown.
 */
@Composable
fun ImportResultDialog(result: DesktopImportResult, onDismiss: () -> Unit) {
    Dialog(onDismissRequest = onDismiss) {
        GlassCard(Modifier.widthIn(max = 480.dp).padding(8.dp)) {
            Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(
                    DesktopStrings.t("Импорт завершён", "Import completed"),
                    style = MaterialTheme.typography.titleMedium,
                )
                Text(result.summaryLine(), style = MaterialTheme.typography.bodyMedium)
                // The first few warnings and errors; the summary line counts all errors.
                (result.warnings + result.errors).take(8).forEach {
                    Text(it, style = MaterialTheme.typography.bodySmall)
                }
                Button(onDismiss, modifier = Modifier.fillMaxWidth()) { Text(DesktopStrings.t("OK", "OK")) }
            }
        }
    }
}

/**
 * The caller gets a mapping only through onConfirm, from the content's confirm action; dismissing
 * the dialog leaves the caller's state unchanged.
 */
@Composable
fun CsvImportMappingDialog(
    preview: CsvPreview,
    onDismiss: () -> Unit,
    onConfirm: (CsvColumnMapping) -> Unit,
) {
    // Keying on preview discards any edits and restarts from suggestedMapping when a different
    // preview is passed. The holder itself, not the value, goes to the content so that it can
    // write edits back.
    val mappingState = remember(preview) { mutableStateOf(preview.suggestedMapping) }
    var mapping by mappingState
    // Labels are 1-based: a header "Amount" at column 2 shows as "3. Amount", and a blank header
    // shows as "col". The pickers put an unmapped entry "—" before them.
    val columnOptions = remember(preview.headers) {
        preview.headers.mapIndexed { i, h -> i to (i + 1).toString() + ". " + h.ifBlank { "col" } }
    }

    // onSelect stores the string at the picked index, so the list order is the order shown in the
    // picker.
    val datePatterns = listOf("d.M.yyyy", "dd.MM.yyyy", "yyyy-MM-dd", "dd/MM/yyyy", "M/d/yyyy", "d.M.yy")
    // The OK button stays disabled until the mapping is valid, so onConfirm never receives a
    // mapping it rejects.
    val mappingValid = mapping.isValid
    // Holds which field's picker is open, and null means none. At most one picker is open at a
    // time. The key strings must match those set by ImportMappingColumns.
    val pickingState = remember { mutableStateOf<String?>(null) }
    // This delegate shares the holder with CsvImportMappingContent: a row click there sets a key,
    // and the recomposition then opens the matching picker below.
    var pickingKey by pickingState
    // These labels are read once per composition and used both in the content rows and as picker
    // titles, so a row and its picker show the same wording.
    val dateFormatLabel = DesktopStrings.dateFormat()
    val chequeLabel = DesktopStrings.t("Номер чека", "Cheque number")
    val currencyLabel = DesktopStrings.t("Валюта", "Currency")
    val typeLabel = DesktopStrings.t("Тип", "Type")

    Dialog(onDismissRequest = onDismiss) {
        GlassCard(Modifier.widthIn(max = 560.dp).padding(8.dp)) {
            // CsvImportMappingContent returns a composable, and the trailing () renders it inside
            // the card.
            CsvImportMappingContent(
                preview, onDismiss, typeLabel, chequeLabel, currencyLabel, dateFormatLabel,
                mappingState, columnOptions, pickingState, mappingValid, onConfirm,
            )()
        }
    }

    // The pickers are separate dialogs placed next to the mapping dialog, not inside it. In the
    // column picker, choosing index 0 gives getOrNull(-1) = null and clears the field, while
    // choosing index 3 stores columnOptions[2].first, which is column 2.
    if (pickingKey == "datePattern") {
        GlassListPickerDialog(
            title = dateFormatLabel,
            items = datePatterns,
            onDismiss = { pickingKey = null },
            onSelect = { i ->
                mapping = mapping.copy(datePattern = datePatterns[i])
                pickingKey = null
            },
        )
    } else {
        // Index 0 is "—" (unmapped); index i + 1 is columnOptions[i]. An unknown key gets a generic title and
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
                items = listOf("—") + columnOptions.map { it.second },
                onDismiss = { pickingKey = null },
                onSelect = { idx ->
                    val col = columnOptions.getOrNull(idx - 1)?.first
                    mapping = when (key) {
                        "date" -> mapping.copy(dateCol = col)
                        "amount" -> mapping.copy(amountCol = col)
                        "cheque" -> mapping.copy(chequeCol = col)
                        "account" -> mapping.copy(accountCol = col)
                        "project" -> mapping.copy(projectCol = col)
                        "type" -> mapping.copy(typeCol = col)
                        "category" -> mapping.copy(categoryCol = col)
                        "class" -> mapping.copy(classificationCol = col)
                        "note" -> mapping.copy(noteCol = col)
                        "payee" -> mapping.copy(payeeCol = col)
                        "currency" -> mapping.copy(currencyCol = col)
                        else -> mapping
                    }
                    pickingKey = null
                },
            )
        }
    }
}

/**
 * Passes its arguments straight to ReadOnlyPickerField, so a row shows the field label and its
 * current value and runs onClick when the user clicks it.
 */
@Composable
internal fun MappingRow(label: String, value: String, onClick: () -> Unit) {
    ReadOnlyPickerField(
        label = label,
        value = value,
        onClick = onClick,
    )
}

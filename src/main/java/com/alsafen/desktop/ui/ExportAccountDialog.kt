/*
 * Shows a dialog that collects a file name, an optional date range and a splits flag for one
 * account, then writes that account's CSV export to a location the user picks. The form's values
 * live in remembered Compose state, and two flags open separate date-picker dialogs that write
 * back into the range. Pressing Enter in the name field and clicking Continue both call
 * exportAccount with the current values. That call builds the CSV, opens a native AWT save dialog
 * and writes the file. On success it reports the file name through onExported and then closes the
 * dialog; if the write fails it shows a Swing error and leaves the dialog open.
 */
package com.alsafen.desktop.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Clear
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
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
import com.alsafen.desktop.ledger.AccountCsvExport
import com.alsafen.desktop.ledger.DesktopAccount
import com.alsafen.desktop.ledger.DesktopDateFormats
import com.alsafen.desktop.ledger.LedgerSnapshot
import com.alsafen.desktop.theme.textMuted
import java.awt.FileDialog
import java.awt.Frame
import java.io.IOException
import javax.swing.JOptionPane
import java.nio.file.Path
import kotlin.io.path.writeText
import kotlin.text.Charsets

@Composable
internal fun ExportAccountDialog(
    account: DesktopAccount,
    snapshot: LedgerSnapshot,
    onDismiss: () -> Unit,
    onExported: (String) -> Unit,
) {
    // The field holds a full text-field value (text plus selection) rather than a plain String,
    // and it starts from the account's default export name.
    var fileNameField by remember {
        mutableStateOf(selectedTextFieldValue(AccountCsvExport.defaultFileName(account.name)))
    }
    // A null bound means that side of the range is open; both are passed to buildCsv exactly as
    // they are.
    var dateFrom by remember { mutableStateOf<Long?>(null) }
    var dateTo by remember { mutableStateOf<Long?>(null) }
    var includeSplits by remember { mutableStateOf(true) }
    // These flags control whether the date-picker dialogs further down are shown; each is cleared
    // when a date is picked or the picker is dismissed.
    var pickFrom by remember { mutableStateOf(false) }
    var pickTo by remember { mutableStateOf(false) }
    val fileNameFocus = remember { FocusRequester() }

    // The Unit key runs this only once, on the first composition; runCatching keeps a failed focus
    // request, such as one made before the field is attached, from crashing the dialog.
    LaunchedEffect(Unit) {
        runCatching { fileNameFocus.requestFocus() }
    }

    // This is read again on every recomposition, so the Enter handler and the button's enabled
    // state always see the current text.
    val fileName = fileNameField.text

    Dialog(onDismissRequest = onDismiss) {
        GlassCard(modifier = Modifier.widthIn(min = 400.dp, max = 520.dp)) {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(
                    DesktopStrings.t("Экспорт счёта", "Export account"),
                    style = MaterialTheme.typography.titleLarge,
                )
                // Read-only indicator of the export format
                OutlinedTextField(
                    value = "CSV",
                    onValueChange = {},
                    modifier = Modifier.fillMaxWidth(),
                    readOnly = true,
                    label = { Text(DesktopStrings.t("Формат", "Format")) },
                )
                OutlinedTextField(
                    value = fileNameField,
                    onValueChange = { fileNameField = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(fileNameFocus)
                        .enterToConfirm(fileName.isNotBlank()) {
                            exportAccount(
                                fileName,
                                snapshot,
                                account,
                                onExported,
                                onDismiss,
                                dateFrom,
                                dateTo,
                                includeSplits,
                            )
                        },
                    label = { Text(DesktopStrings.t("Имя файла", "File name")) },
                    singleLine = true,
                )
                Text(
                    DesktopStrings.t(
                        "Папку выберите в следующем окне сохранения.",
                        "Choose the folder in the next save dialog.",
                    ),
                    color = textMuted,
                    style = MaterialTheme.typography.bodySmall,
                )
                // Clicking the field or its edit icon opens the matching picker; the clear icon
                // resets the bound to null, which means no limit.
                OptionalExportDateField(
                    label = DesktopStrings.t("Дата начала", "Start date"),
                    dateMs = dateFrom,
                    onPick = { pickFrom = true },
                    onClear = { dateFrom = null },
                )
                OptionalExportDateField(
                    label = DesktopStrings.t("Дата окончания", "End date"),
                    dateMs = dateTo,
                    onPick = { pickTo = true },
                    onClear = { dateTo = null },
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Checkbox(
                        checked = includeSplits,
                        onCheckedChange = { includeSplits = it },
                    )
                    Text(DesktopStrings.t("Экспортировать сплиты", "Export splits"))
                }
                GlassDialogFooter(onDismiss = onDismiss) {
                    Button(
                        onClick = {
                            exportAccount(fileName, snapshot, account, onExported, onDismiss, dateFrom, dateTo, includeSplits)
                        },
                        enabled = fileName.isNotBlank(),
                    ) { Text(DesktopStrings.t("Продолжить", "Continue")) }
                }
            }
        }
    }

    // The picker opens on the chosen date if there is one, otherwise on the current time.
    if (pickFrom) {
        DesktopDatePickerDialog(
            initialDateMillis = dateFrom ?: System.currentTimeMillis(),
            onDateSelected = {
                dateFrom = it
                pickFrom = false
            },
            onDismiss = { pickFrom = false },
        )
    }
    if (pickTo) {
        DesktopDatePickerDialog(
            initialDateMillis = dateTo ?: System.currentTimeMillis(),
            onDateSelected = {
                dateTo = it
                pickTo = false
            },
            onDismiss = { pickTo = false },
        )
    }
}

@Composable
private fun OptionalExportDateField(
    label: String,
    dateMs: Long?,
    onPick: () -> Unit,
    onClear: () -> Unit,
) {
    // A missing date, or one that formats to blank text, shows the "No limit" label instead of an
    // empty field.
    OutlinedTextField(
        value = dateMs?.let { DesktopDateFormats.formatMillis(it) }.orEmpty().ifBlank {
            DesktopStrings.t("Не ограничено", "No limit")
        },
        onValueChange = {},
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onPick),
        readOnly = true,
        label = { Text(label) },
        trailingIcon = {
            if (dateMs != null) {
                // The trailing icon changes with the state: a clear button when a date is set, an
                // edit button that opens the picker when it is not.
                IconButton(onClick = onClear) {
                    Icon(Icons.Rounded.Clear, contentDescription = DesktopStrings.t("Сбросить", "Clear"))
                }
            } else {
                IconButton(onClick = onPick) {
                    Icon(Icons.Rounded.Edit, contentDescription = null)
                }
            }
        },
    )
}

/**
 * Runs on the UI thread and blocks while the native save dialog is open.
 */
private fun exportAccount(
    fileName: String,
    snapshot: LedgerSnapshot,
    account: DesktopAccount,
    onExported: (String) -> Unit,
    onDismiss: () -> Unit,
    dateFrom: Long?,
    dateTo: Long?,
    includeSplits: Boolean,
) {
    // This repeats the blank check used by the callers, so the function cannot run with an empty
    // name.
    if (fileName.isBlank()) return
    // Surrounding whitespace is removed, so "  report " becomes "report".
    val safeName = fileName.trim().ifBlank { AccountCsvExport.defaultFileName(account.name) }
    // The CSV is built before the save dialog opens, so the work is done even if the user then
    // cancels.
    val csv = AccountCsvExport.buildCsv(snapshot, account.id, dateFrom, dateTo, includeSplits)
    val picker = FileDialog(null as Frame?, DesktopStrings.t("Экспорт ${account.name}", "Export ${account.name}"), FileDialog.SAVE).apply {
        // Adds the extension only when it is missing: "report" becomes "report.csv", while
        // "Data.CSV" stays as it is because the check ignores case.
        file = if (safeName.endsWith(".csv", ignoreCase = true)) safeName else "$safeName.csv"
        // A save-mode FileDialog is modal, so this line returns only after the user has closed it,
        // and the directory and file read below reflect that choice.
        isVisible = true
    }
    val dir = picker.directory
    val selectedFile = picker.file
    // Disposing releases the dialog's native resources once its results have been read.
    picker.dispose()
    // Cancelling leaves both values null, so nothing is written and the Compose dialog stays open.
    if (dir == null || selectedFile == null) return
    try {
        // writeText replaces any existing file at the chosen path and encodes the text as UTF-8.
        Path.of(dir, selectedFile).writeText(csv, Charsets.UTF_8)
    } catch (e: IOException) {
        // The message falls back to the exception's toString when it has no localized message;
        // returning afterwards skips the success callback and keeps the dialog open.
        JOptionPane.showMessageDialog(
            null,
            e.localizedMessage ?: e.toString(),
            DesktopStrings.t("Ошибка экспорта", "Export failed"),
            JOptionPane.ERROR_MESSAGE,
        )
        return
    }
    // The message names only the file, not its folder, and it is sent before the dialog is
    // dismissed.
    onExported(DesktopStrings.t("Экспорт: $selectedFile", "Export: $selectedFile"))
    onDismiss()
}

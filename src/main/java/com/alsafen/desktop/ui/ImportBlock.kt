/*
 * Imports CSV, QIF or OFX files into the ledger and exports one account as QIF. Choosing a file
 * reads its text. CSV first passes through the column-mapping dialog, then every kind lands in
 * pending, which opens the add/replace mode dialog. CSV and OFX are imported straight away and
 * applied through applyImportResult. QIF first shows a per-account preview, where new accounts get
 * a currency, and its footer action runs the import. All steps are linked only by remembered
 * state, and the chosen default account name goes to every importer.
 */
package com.alsafen.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.alsafen.desktop.LedgerSession
import com.alsafen.desktop.ledger.CsvColumnMapping
import com.alsafen.desktop.ledger.CsvImportParser
import com.alsafen.desktop.ledger.CsvPreview
import com.alsafen.desktop.ledger.DesktopAccount
import com.alsafen.desktop.ledger.DesktopCsvImporter
import com.alsafen.desktop.ledger.DesktopCurrencyCatalog
import com.alsafen.desktop.ledger.DesktopImportResult
import com.alsafen.desktop.ledger.ImportFileText
import com.alsafen.desktop.ledger.OfxImport
import com.alsafen.desktop.ledger.QifAccountPreview
import com.alsafen.desktop.ledger.QifExport
import com.alsafen.desktop.ledger.QifImport
import com.alsafen.desktop.theme.textMuted
import java.awt.FileDialog
import java.awt.Frame
import java.io.File

/** Chooses a file to read ([save] false) or to write; null when cancelled. Tests hand in their own. */
internal var importFileChooser: (title: String, save: Boolean, suggestedName: String) -> File? = { title, save, name ->
    val dialog = FileDialog(null as Frame?, title, if (save) FileDialog.SAVE else FileDialog.LOAD)
    if (save) dialog.file = name
    dialog.isVisible = true
    try { dialog.file?.let { File(dialog.directory, it) } } finally { dialog.dispose() }
}

/** Import of CSV (with the column mapping), QIF and OFX in add or replace mode; QIF export of one account. */
@Composable
internal fun ImportBlock(
    session: LedgerSession,
    onApplyJson: (String, String) -> Unit,
    onApplyEntries: (Map<String, ByteArray>, String, String) -> Unit,
    onStatus: (String) -> Unit,
) {
    // Read from session on each composition; the callbacks below capture the values from the
    // composition that created them.
    val snapshot = session.snapshot
    val backupJson = session.backupJson
    val otherEntries = session.bundle.otherEntries
    val scope = rememberCoroutineScope()
    // Default account name for imports. It may be an existing account or a new name typed in the
    // picker. While it is null a dash is shown and each importer gets its own fallback.
    val defaultAccName = remember { mutableStateOf<String?>(null) }
    val pickDefault = remember { mutableStateOf(false) }
    // The file's text and kind ("csv", "qif", "ofx") while its mode is asked.
    val pending = remember { mutableStateOf<Pair<String, String>?>(null) }
    // The CSV preview paired with the full file text, kept so the text can move into pending once
    // a mapping is confirmed.
    val csvPreview = remember { mutableStateOf<Pair<CsvPreview, String>?>(null) }
    // Last confirmed CSV mapping; the CSV import uses a plain CsvColumnMapping() when none was
    // set.
    val csvMapping = remember { mutableStateOf<CsvColumnMapping?>(null) }
    // QIF text, mode and preview are held from the mode dialog until the preview's footer action
    // or closeImportBlockPreview.
    val qifPendingText = remember { mutableStateOf<String?>(null) }
    val qifPendingMode = remember { mutableStateOf<DesktopImportMode?>(null) }
    val qifPreview = remember { mutableStateOf<List<QifAccountPreview>?>(null) }
    // Currency codes picked for new QIF accounts, keyed by account name.
    val qifAccCurrencies = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    val importResult = remember { mutableStateOf<DesktopImportResult?>(null) }
    val exportPick = remember { mutableStateOf(false) }
    val accounts = snapshot.activeAccounts

    fun choose(kind: String) {
        // A cancelled chooser returns null and the function ends without a message.
        val file = importFileChooser(DesktopStrings.t("Файл для импорта", "File to import"), false, "") ?: return
        // A read failure is reported with the kind as prefix, e.g. "CSV: <message>", and no state
        // changes.
        val text = runCatching { ImportFileText.read(file) }.getOrElse { onStatus("${kind.uppercase()}: ${it.message}"); return }
        if (kind == "csv") {
            // Blank lines are dropped only for the preview; the full text, blank lines included,
            // is what gets imported later.
            runCatching { CsvImportParser.readPreview(text.lines().filter { it.isNotBlank() }) }
                .onSuccess { csvPreview.value = it to text }
                .onFailure { onStatus("CSV: ${it.message}") }
        } else {
            // QIF and OFX skip the mapping step and go straight to the mode question.
            pending.value = kind to text
        }
    }

    ReadOnlyPickerField(
        label = DesktopStrings.importDefaultAccount(),
        value = defaultAccName.value ?: "—",
        onClick = { pickDefault.value = true },
    )
    Text(DesktopStrings.importDefaultAccountHint(), color = textMuted, style = MaterialTheme.typography.bodySmall)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        GlassGhostButton(onClick = { choose("csv") }) { Text(DesktopStrings.t("Импорт CSV", "Import CSV")) }
        GlassGhostButton(onClick = { choose("qif") }) { Text(DesktopStrings.t("Импорт QIF", "Import QIF")) }
        GlassGhostButton(onClick = { choose("ofx") }) { Text(DesktopStrings.t("Импорт OFX", "Import OFX")) }
        GlassGhostButton(onClick = { exportPick.value = true }) { Text(DesktopStrings.t("Экспорт QIF", "Export QIF")) }
    }

    if (pickDefault.value) {
        GlassListPickerDialog(
            title = DesktopStrings.importDefaultAccount(),
            items = accounts.map { it.name },
            onDismiss = { pickDefault.value = false },
            onSelect = { defaultAccName.value = accounts[it].name; pickDefault.value = false },
            onCreateNew = { defaultAccName.value = it; pickDefault.value = false },
        )
    }
    csvPreview.value?.let { (preview, _) ->
        CsvImportMappingDialog(preview, onDismiss = { csvPreview.value = null }) { mapping ->
            csvMapping.value = mapping
            // Reads the text before csvPreview is cleared on the next line; in the other order, !!
            // would throw.
            pending.value = "csv" to csvPreview.value!!.second
            csvPreview.value = null
        }
    }
    pending.value?.let { (kind, text) ->
        ImportModeDialog(DesktopStrings.t("Импорт ${kind.uppercase()}", "Import ${kind.uppercase()}"), onDismiss = { pending.value = null }) { mode ->
            pending.value = null
            val replace = mode == DesktopImportMode.REPLACE
            when (kind) {
                "qif" -> runCatching { QifImport.previewAccounts(backupJson, text, defaultAccName.value ?: "QIF", replace) }
                    .onSuccess {
                        qifPendingText.value = text
                        qifPendingMode.value = mode
                        // Currency picks from an earlier QIF preview are dropped before the new
                        // preview shows.
                        qifAccCurrencies.value = emptyMap()
                        qifPreview.value = it
                    }
                    .onFailure { onStatus("QIF: ${it.message}") }
                else -> runCatching {
                    // CSV gets the default name as it is, possibly null, while OFX falls back to
                    // "OFX".
                    if (kind == "csv") DesktopCsvImporter.import(backupJson, text, csvMapping.value ?: CsvColumnMapping(), replace, defaultAccName.value)
                    else OfxImport.import(backupJson, text, defaultAccName.value ?: "OFX", replace)
                }
                    .onSuccess { applyImportResult(otherEntries, onApplyEntries, onApplyJson, importResult, it, kind.uppercase(), replace) }
                    .onFailure { onStatus("${kind.uppercase()}: ${it.message}") }
            }
        }
    }
    // The footer action gets the pending QIF text, mode and currency picks, and it runs inside the
    // footer's RowScope.
    qifPreview.value?.let { preview ->
        QifPreviewDialog(
            preview, snapshot.currencies.map { it.currencyCode }, snapshot.baseCurrencyCode, qifAccCurrencies,
            onDismiss = { closeImportBlockPreview(qifPreview, qifPendingText, qifPendingMode) },
        ) {
            ImportBlockFooterAction(
                snapshot.baseCurrencyCode, snapshot, scope, backupJson, defaultAccName.value, otherEntries,
                onApplyEntries, onApplyJson, onStatus, qifPendingText, qifPendingMode, qifAccCurrencies, qifPreview, importResult,
            ).run { invoke() }
        }
    }
    // Closing the result dialog clears importResult.
    importResult.value?.let { ImportResultDialog(it) { importResult.value = null } }
    if (exportPick.value) {
        GlassListPickerDialog(
            title = DesktopStrings.t("Счёт для экспорта QIF", "Account to export as QIF"),
            items = accounts.map { it.name },
            onDismiss = { exportPick.value = false },
            onSelect = { i ->
                exportPick.value = false
                exportQif(session, accounts[i], onApplyJson, onStatus)
            },
        )
    }
}

/** Writes [account] as QIF to a chosen file; its rows are then marked exported. */
private fun exportQif(session: LedgerSession, account: DesktopAccount, onApplyJson: (String, String) -> Unit, onStatus: (String) -> Unit) {
    // The suggested file name is the account name plus ".qif", so "Cash" suggests "Cash.qif".
    val file = importFileChooser(DesktopStrings.t("Экспорт QIF", "Export QIF"), true, account.name + ".qif") ?: return
    // The rows are marked exported only after the file was written; a failed write reports "QIF:
    // <message>" and applies nothing.
    runCatching { file.writeText(QifExport.exportAccount(session.snapshot, account), Charsets.UTF_8) }
        .onSuccess { onApplyJson(QifExport.markExported(session.backupJson, account.id), "QIF: ${file.name}") }
        .onFailure { onStatus("QIF: ${it.message}") }
}

/** The QIF file's accounts: existing ones with their currency, new ones with a currency to pick. */
@Composable
private fun QifPreviewDialog(
    preview: List<QifAccountPreview>,
    bookCodes: List<String>,
    defaultCur: String,
    accCurrencies: MutableState<Map<String, String>>,
    onDismiss: () -> Unit,
    footer: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit,
) {
    val picking = remember { mutableStateOf<String?>(null) }
    // Recomputed only when the list of book currency codes changes.
    val codes = remember(bookCodes) { DesktopCurrencyCatalog.pickerCodes(bookCodes) }
    Dialog(onDismissRequest = onDismiss) {
        GlassCard(Modifier.widthIn(max = 480.dp)) {
            Text(DesktopStrings.t("Счета в файле", "Accounts in the file"), style = MaterialTheme.typography.titleMedium)
            LazyColumn(Modifier.heightIn(max = 360.dp)) {
                // Each row is keyed by account name through importBlockItemKey.
                items(preview.size, key = importBlockItemKey({ it.name }, preview), contentType = ImportBlockItemContentType) { i ->
                    val acc = preview[i]
                    val existing = acc.existingCurrency
                    // An existing account shows its currency with an empty onClick, so it can't be
                    // changed. A new one shows its picked code, or defaultCur until a code is
                    // picked.
                    if (existing != null) {
                        ReadOnlyPickerField(acc.name, existing, onClick = {})
                    } else {
                        ReadOnlyPickerField(
                            acc.name + DesktopStrings.t(" (новый)", " (new)"),
                            accCurrencies.value[acc.name] ?: defaultCur,
                            onClick = { picking.value = acc.name },
                        )
                    }
                }
            }
            // The footer content comes from ImportBlock, which holds the import action.
            GlassDialogFooter(onDismiss = onDismiss, content = footer)
        }
    }
    // Adding to the map replaces an earlier pick for the same name, so choosing USD and then EUR
    // for "Cash" leaves EUR.
    picking.value?.let { name ->
        GlassListPickerDialog(
            title = name,
            items = codes,
            onDismiss = { picking.value = null },
            onSelect = { accCurrencies.value = accCurrencies.value + (name to codes[it]); picking.value = null },
        )
    }
}

package com.alsafen.desktop.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.alsafen.desktop.ledger.DesktopCurrencyCatalog
import com.alsafen.desktop.ledger.DesktopCurrencyRates
import com.alsafen.desktop.ledger.DesktopImportResult
import com.alsafen.desktop.ledger.ImportReplaceClearer
import com.alsafen.desktop.ledger.LedgerSnapshot
import com.alsafen.desktop.ledger.QifAccountPreview
import com.alsafen.desktop.ledger.QifImport
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The QIF import-block footer action: the [Button] that confirms the preview, adds the
 * account and default currencies to the backup, then replaces or merges the QIF data
 * into it. Emits a single button through `RowScope.invoke`, so it reads as a trailing
 * footer slot; it owns its `Dispatchers.IO` work + the status line.
 */
internal class ImportBlockFooterAction(
    private val qifDefaultCur: String,
    private val snapshot: LedgerSnapshot,
    private val scope: CoroutineScope,
    private val backupJson: String,
    private val defaultAccName: String?,
    private val otherEntries: Map<String, ByteArray>,
    private val onApplyEntries: (Map<String, ByteArray>, String, String) -> Unit,
    private val onApplyJson: (String, String) -> Unit,
    private val onStatus: (String) -> Unit,
    private val qifPendingText: MutableState<String?>,
    private val qifPendingMode: MutableState<DesktopImportMode?>,
    private val qifAccCurrencies: MutableState<Map<String, String>>,
    private val qifPreview: MutableState<List<QifAccountPreview>?>,
    private val importResult: MutableState<DesktopImportResult?>,
) {
    @Composable
    operator fun RowScope.invoke() {
        Button(onClick = { onImportClick() }) { ConfirmImportButtonContent() }
    }

    private fun onImportClick() {
        // These are read before closing the preview, which receives the same states, so the import
        // uses the values the user confirmed.
        val qif = qifPendingText.value
        val mode = qifPendingMode.value
        val accCur = qifAccCurrencies.value
        closeImportBlockPreview(qifPreview, qifPendingText, qifPendingMode)
        // When either value is null, the preview is still closed but nothing is imported.
        if (qif != null && mode != null) {
            // Every account currency plus the default one goes into the backup; online
            // rates are fetched only when some of them is new to the book, and a failed
            // fetch leaves the backup without rates.
            val needed = (accCur.values + qifDefaultCur).toSet()
            // Codes are trimmed, uppercased and compared case-insensitively, so "usd " matches a
            // stored "USD". Blank codes never trigger a fetch.
            val unknown = needed.map { it.trim().uppercase() }
                .filter { c -> c.isNotEmpty() && snapshot.currencies.none { it.currencyCode.equals(c, true) } }
            scope.launch {
                val res = withContext(Dispatchers.IO) {
                    runCatching {
                        var withCur = DesktopCurrencyCatalog.ensureInBackup(backupJson, needed)
                        if (unknown.isNotEmpty()) {
                            // Nested so that a failed rate fetch or apply does not fail the
                            // import; the import then runs on the backup with currencies added but
                            // no new rates.
                            runCatching {
                                DesktopCurrencyRates.applyRates(withCur, DesktopCurrencyRates.fetchUsdRates())
                            }.getOrNull()?.let { withCur = it.backupJson }
                        }
                        // A null default account name falls back to "QIF".
                        QifImport.`import`(
                            withCur, qif,
                            defaultAccName ?: "QIF",
                            mode == DesktopImportMode.REPLACE,
                            qifDefaultCur,
                            accCur,
                        )
                    }
                }
                res.onSuccess {
                    applyImportResult(otherEntries, onApplyEntries, onApplyJson, importResult, it,
                        "QIF", mode == DesktopImportMode.REPLACE)
                }
                // Failures from adding currencies or from the import itself end up here. A null
                // message shows as "QIF: null".
                res.onFailure { onStatus("QIF: ${it.message}") }
            }
        }
    }
}

/** Closes the QIF preview: nothing is pending any more. */
internal fun closeImportBlockPreview(
    qifPreview: MutableState<List<QifAccountPreview>?>,
    qifPendingText: MutableState<String?>,
    qifPendingMode: MutableState<DesktopImportMode?>,
) {
    qifPreview.value = null
    qifPendingText.value = null
    qifPendingMode.value = null
}

/**
 * Puts an import's book into the session and shows its result. Replace also drops the book
 * snapshots, which belong to the cleared ledger.
 */
internal fun applyImportResult(
    otherEntries: Map<String, ByteArray>,
    onApplyEntries: (Map<String, ByteArray>, String, String) -> Unit,
    onApplyJson: (String, String) -> Unit,
    importResult: MutableState<DesktopImportResult?>,
    result: DesktopImportResult,
    label: String,
    replace: Boolean,
) {
    val line = "$label: ${result.summaryLine()}"
    if (replace) onApplyEntries(ImportReplaceClearer.clearBookSnapshots(otherEntries), result.backupJson, line)
    else onApplyJson(result.backupJson, line)
    importResult.value = result
}

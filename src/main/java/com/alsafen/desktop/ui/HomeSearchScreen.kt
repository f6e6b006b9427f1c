/*
 * Shows a full-screen search over the ledger snapshot, with results grouped in a journal list and
 * an optional bulk-selection mode for editing or deleting many matches at once. The query text
 * drives a memoized search, and the results feed the journal grouping, the count and the signed
 * total in the base currency. Selection state lives in this composable as a set of ids, a mode
 * flag and the name of the open bulk picker. The picker name and the selected ids go to
 * BulkActionsHost, which applies changes through the JSON callbacks and then ends selection.
 * Escape and Back first unwind the query or the selection before leaving the screen.
 */
package com.alsafen.desktop.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Checklist
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.alsafen.desktop.ledger.DesktopCapital
import com.alsafen.desktop.ledger.DesktopTransaction
import com.alsafen.desktop.ledger.DesktopTransactionSearch
import com.alsafen.desktop.ledger.LedgerSnapshot
import com.alsafen.desktop.ledger.buildJournalItems
import com.alsafen.desktop.theme.accentGreen
import com.alsafen.desktop.theme.accentRed
import com.alsafen.desktop.theme.glassBorder
import com.alsafen.desktop.theme.textMuted

/**
 * The onApplyDelete default reuses onApplyJson, so callers without separate delete handling get it
 * routed through the same callback; row is the caller's item renderer, wrapped by
 * adaptHomeSearchRow before the list uses it.
 */
@Composable
fun HomeSearchScreen(
    snapshot: LedgerSnapshot,
    backupJson: String,
    initialQuery: String? = "",
    onBack: () -> Unit,
    onApplyJson: (String, message: String) -> Unit,
    onApplyDelete: ((String, message: String) -> Unit)? = onApplyJson,
    row: @Composable (
        DesktopTransaction,
        selectionMode: Boolean,
        selected: Boolean,
        onToggle: () -> Unit,
    ) -> Unit,
) {
    // Keyed on initialQuery, so a new initial query from the caller resets the field; a null or
    // blank one restores the last saved query instead of starting empty.
    var query by remember(initialQuery) {
        mutableStateOf(
            if (initialQuery.isNullOrBlank()) DesktopUiPrefs.lastSearchQuery() else initialQuery
        )
    }
    var selectionMode by remember { mutableStateOf(false) }
    // Holds transaction ids and may keep ids that later drop out of the results, since changing
    // the query does not prune it.
    var selectedIds by remember { mutableStateOf<Set<Long>>(emptySet()) }
    // Holds the name of the open bulk dialog, or null when none is open; the Escape handler below
    // checks it.
    var bulkPicker by remember { mutableStateOf<String?>(null) }
    val classLabel = remember { DesktopUiPrefs.classificationLabel() }
    val focus = remember { FocusRequester() }

    // Clears all three selection states together so no bulk picker stays open with an empty
    // selection.
    fun exitSelection() {
        selectionMode = false
        selectedIds = emptySet()
        bulkPicker = null
    }

    // Back leaves selection mode first and only leaves the screen when not selecting.
    fun handleBack() {
        if (selectionMode) exitSelection() else onBack()
    }

    // Keyed on Unit, so the text field takes focus once on entry and not on each recomposition.
    LaunchedEffect(Unit) { focus.requestFocus() }
    // Saves every change, including the empty string after clearing, so the next visit reopens
    // with what was last typed.
    LaunchedEffect(query) { DesktopUiPrefs.setLastSearchQuery(query) }

    // Read on each recomposition and used as a key below, so toggling the preference reruns the
    // search.
    val excludeTransfers = DesktopUiPrefs.searchExcludeTransfers()
    // The search reruns only when the snapshot, the query or the transfer flag changes, not on
    // selection changes.
    val txs = remember(snapshot, query, excludeTransfers) {
        DesktopTransactionSearch.search(snapshot, query, excludeTransfers)
    }
    val journalItems = remember(txs) { buildJournalItems(txs) }
    // Keyed on emptiness rather than on the list, so it fires when results appear or vanish;
    // selection is dropped when nothing matches, because the bulk-edit button is hidden then.
    LaunchedEffect(txs.isEmpty()) {
        if (txs.isEmpty() && selectionMode) exitSelection()
    }

    // True only when every current result id is selected; it stays false for empty results, so
    // Select-all never shows as checked with nothing listed.
    val allSelected = txs.isNotEmpty() && selectedIds.containsAll(txs.map { it.id })

    Column(
        Modifier
            .fillMaxSize()
            // Escape clears the query first, otherwise leaves selection mode or the screen.
            .onPreviewKeyEvent { ke ->
                if (ke.type == KeyEventType.KeyDown && ke.key == Key.Escape && bulkPicker == null) {
                    when {
                        query.isNotEmpty() -> {
                            query = ""
                            true
                        }

                        else -> {
                            handleBack()
                            true
                        }
                    }
                } else false
            },
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .border(1.dp, glassBorder, RoundedCornerShape(16.dp))
                .padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            HoverTipIconButton(
                DesktopStrings.t("Назад", "Back"),
                onClick = { handleBack() },
                size = 40.dp,
                icon = { Icon(Icons.AutoMirrored.Filled.ArrowBack, null, modifier = Modifier.size(22.dp)) },
            )
            TextField(
                value = query,
                onValueChange = { query = it },
                placeholder = {
                    Text(
                        DesktopStrings.t(
                            "Заметки, комментарии, теги…",
                            "Notes, comments, tags…",
                        )
                    )
                },
                singleLine = true,
                colors = TextFieldDefaults.colors(
                    focusedContainerColor = Color.Transparent,
                    unfocusedContainerColor = Color.Transparent,
                    disabledContainerColor = Color.Transparent,
                    focusedIndicatorColor = Color.Transparent,
                    unfocusedIndicatorColor = Color.Transparent,
                    disabledIndicatorColor = Color.Transparent,
                ),
                modifier = Modifier
                    .weight(1f)
                    .focusRequester(focus),
            )
            // The bulk-edit toggle appears only when there are results to select.
            if (txs.isNotEmpty()) {
                HoverTipIconButton(
                    if (selectionMode) {
                        DesktopStrings.t("Выйти из выбора", "Exit selection")
                    } else {
                        DesktopStrings.t("Массовое редактирование", "Bulk edit")
                    },
                    onClick = { if (selectionMode) exitSelection() else selectionMode = true },
                    size = 40.dp,
                    icon = {
                        Icon(
                            if (selectionMode) Icons.Default.Close else Icons.Default.Checklist,
                            contentDescription = if (selectionMode) {
                                DesktopStrings.t("Выйти из выбора", "Exit selection")
                            } else {
                                DesktopStrings.t("Массовое редактирование", "Bulk edit")
                            },
                            modifier = Modifier.size(22.dp),
                            tint = if (selectionMode) {
                                accentGreen
                            } else {
                                MaterialTheme.colorScheme.onSurface
                            },
                        )
                    },
                )
            }
            // Shown for any text, including spaces only, which the blank check below treats as no
            // query.
            if (query.isNotEmpty()) {
                HoverTipIconButton(
                    DesktopStrings.t("Очистить", "Clear"),
                    onClick = { query = "" },
                    size = 40.dp,
                    icon = { Icon(Icons.Default.Close, null, modifier = Modifier.size(20.dp)) },
                )
            }
        }

        when {
            // A whitespace-only query shows this prompt rather than results, even though the
            // search above still runs on it.
            query.isBlank() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(
                    DesktopStrings.t("Введите запрос", "Enter a query"),
                    color = textMuted,
                )
            }

            txs.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(DesktopStrings.nothingFound(), color = textMuted)
            }

            else -> {
                // Sums income as positive and expense as negative; transfers and unknown types add
                // nothing. A stored base amount is used when positive, otherwise amount times the
                // rate: an expense of 10 at rate 2 with base amount 0 adds -20.
                val total = remember(txs, snapshot) {
                    txs.sumOf {
                        val amt = if (it.amountInBaseCurrency > 0) {
                            it.amountInBaseCurrency
                        } else {
                            it.amount * snapshot.rateToBase(it.currencyCode)
                        }
                        when {
                            it.type.equals("TRANSFER", true) -> 0.0
                            it.type.equals("INCOME", true) -> amt
                            it.type.equals("EXPENSE", true) -> -amt
                            else -> 0.0
                        }
                    }
                }
                // The currency symbol depends only on the snapshot's base currency, so it is
                // recomputed only when the snapshot changes.
                val symbol = remember(snapshot) {
                    DesktopCapital.symbolFor(snapshot.baseCurrencyCode, snapshot)
                }
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        DesktopStrings.t("Найдено: ${txs.size}", "Found: ${txs.size}"),
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.bodySmall,
                        color = textMuted,
                    )
                    // The total is formatted with grouping and two decimals, for example 1234.5 as
                    // 1,234.50 in an English locale; a zero total is shown in green.
                    Text(
                        DesktopStrings.t(
                            "Общая сумма: $symbol ${"%,.2f".format(total)}",
                            "Total: $symbol ${"%,.2f".format(total)}",
                        ),
                        color = if (total >= 0) accentGreen else accentRed,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.End,
                    )
                }

                // The bar only stores which bulk action was chosen in bulkPicker; the action
                // itself runs in BulkActionsHost below.
                if (selectionMode) {
                    BulkSelectionBar(
                        selectedCount = selectedIds.size,
                        allSelected = allSelected,
                        classificationLabel = classLabel,
                        onToggleSelectAll = {
                            selectedIds = when {
                                // Clearing removes every selected id, even ones outside the
                                // current results; otherwise the selection is replaced by exactly
                                // the current result ids.
                                allSelected -> emptySet()
                                else -> txs.map { it.id }.toSet()
                            }
                        },
                        onChangePayee = { bulkPicker = "payee" },
                        onChangeCategory = { bulkPicker = "category" },
                        onChangeProject = { bulkPicker = "project" },
                        onChangeClassification = { bulkPicker = "class" },
                        onEditNote = { bulkPicker = "note" },
                        onDelete = { bulkPicker = "delete" },
                    )
                }
                GlassCard(Modifier.fillMaxSize()) {
                    // Maps account id to color for row tinting; it is rebuilt on each
                    // recomposition of the card.
                    val accountColors = snapshot.accounts.associate { it.id to it.color }
                    GroupedJournalList(
                        items = journalItems,
                        selectionMode = selectionMode,
                        selectedIds = selectedIds,
                        onToggleIds = { ids ->
                            val allSelected = ids.all { it in selectedIds }
                            selectedIds = when {
                                allSelected -> selectedIds - ids.toSet()
                                else -> selectedIds + ids
                            }
                        },
                        accountColors = accountColors,
                        emptyText = DesktopStrings.nothingFound(),
                        row = adaptHomeSearchRow(row),
                    )
                }
            }
        }
    }

    // Placed after the Column so its dialogs are not laid out inside the list; onDone ends
    // selection, which clears the ids and closes the picker after an edit or a delete is applied.
    BulkActionsHost(
        snapshot = snapshot,
        backupJson = backupJson,
        selectedIds = selectedIds,
        picker = bulkPicker,
        onPickerChange = { bulkPicker = it },
        onApplyJson = onApplyJson,
        onApplyDelete = onApplyDelete,
        onDone = { exitSelection() },
    )
}

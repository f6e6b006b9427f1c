package com.alsafen.desktop.ui

import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.alsafen.desktop.ledger.DesktopBudget
import com.alsafen.desktop.ledger.DesktopBudgetPeriod
import com.alsafen.desktop.ledger.DesktopBudgetProgress
import com.alsafen.desktop.ledger.DesktopBudgetRow
import com.alsafen.desktop.ledger.DesktopBudgetSource
import com.alsafen.desktop.ledger.LedgerSnapshot
import com.alsafen.desktop.ledger.RefsMutator
import com.alsafen.desktop.theme.AccentGreen
import com.alsafen.desktop.theme.TextMuted
import java.time.LocalDate

private val BudgetGreen = Color(0xFF4CAF50)
private val BudgetYellow = Color(0xFFFFA500)
private val BudgetRed = Color(0xFFF44336)

@Composable
fun BudgetsPane(
    snapshot: LedgerSnapshot,
    backupJson: String,
    onApplyJson: (backupJson: String, label: String) -> Unit,
    onShowBudgetTxs: ((DesktopBudgetRow, fromMs: Long, toMs: Long) -> Unit)? = null,
    addRequest: Int = 0,
    onAddConsumed: () -> Unit = {},
    showCreateButton: Boolean = true,
    embedded: Boolean = false,
) {
    var periodType by remember { mutableStateOf(DesktopBudgetPeriod.MONTH) }
    // The anchor date uses the system clock and zone at first composition and is only reset by the
    // period picker.
    var selectedDate by remember { mutableStateOf(LocalDate.now()) }
    var showPeriodPicker by remember { mutableStateOf(false) }
    var editor by remember { mutableStateOf<DesktopBudget?>(null) }
    // creating and editor are kept exclusive. Every path that sets one clears the other, so the
    // dialog is either in create mode or edits a single budget.
    var creating by remember { mutableStateOf(false) }

    // Each positive addRequest opens the create dialog once, then tells the caller through
    // onAddConsumed. A zero value, including a caller resetting it, does nothing.
    LaunchedEffect(addRequest) {
        if (addRequest > 0) {
            creating = true
            editor = null
            onAddConsumed()
        }
    }

    val focusRequester = remember { FocusRequester() }
    // Progress is recomputed only when the snapshot, period type or anchor date changes, not on
    // every recomposition.
    val progress = remember(snapshot, periodType, selectedDate) {
        DesktopBudgetProgress.compute(snapshot, periodType, selectedDate)
    }

    // Focus is requested once on first composition so the arrow keys shift the period without a
    // click first.
    LaunchedEffect(Unit) {
        focusRequester.requestFocus()
    }

    // Only KeyDown is handled, so one press moves one period and key-up is not counted again.
    // Returning true consumes the arrow so children don't also get it.
    Column(
        modifier = (if (embedded) Modifier.fillMaxWidth() else Modifier.fillMaxSize())
            .focusRequester(focusRequester)
            .focusable()
            .onPreviewKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                // Left and Right step one period of the current type back or forward, the same as
                // the Back and Forward buttons.
                when (event.key) {
                    Key.DirectionLeft -> {
                        selectedDate = DesktopBudgetProgress.shiftDate(
                            selectedDate,
                            periodType,
                            -1,
                        )
                        true
                    }
                    Key.DirectionRight -> {
                        selectedDate = DesktopBudgetProgress.shiftDate(
                            selectedDate,
                            periodType,
                            1,
                        )
                        true
                    }
                    else -> false
                }
            },
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = DesktopStrings.t("Бюджеты", "Budgets"),
                style = MaterialTheme.typography.headlineSmall,
            )
            if (showCreateButton) {
                Button(
                    onClick = {
                        creating = true
                        editor = null
                    },
                ) {
                    Icon(Icons.Filled.Add, contentDescription = null)
                    Spacer(Modifier.width(6.dp))
                    Text(DesktopStrings.t("Создать бюджет", "Create budget"))
                }
            }
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            OutlinedButton(
                onClick = {
                    selectedDate = DesktopBudgetProgress.shiftDate(selectedDate, periodType, -1)
                },
            ) {
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = null)
                Text(DesktopStrings.t("Назад", "Back"))
            }
            TextButton(
                onClick = { showPeriodPicker = true },
            ) {
                Text(
                    text = progress.periodLabel,
                    color = AccentGreen,
                    textAlign = TextAlign.Center,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            OutlinedButton(
                onClick = {
                    selectedDate = DesktopBudgetProgress.shiftDate(selectedDate, periodType, 1)
                },
            ) {
                Text(DesktopStrings.t("Вперед", "Forward"))
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null)
            }
        }

        // An empty period says "no active budgets" when the ledger has none at all. Otherwise it
        // says none fall in this period.
        if (progress.rows.isEmpty()) {
            GlassCard(modifier = Modifier.fillMaxWidth()) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 24.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = if (snapshot.budgets.isEmpty()) {
                            DesktopStrings.t("Нет активных бюджетов", "No active budgets")
                        } else {
                            DesktopStrings.t("Нет бюджетов в этом периоде", "No budgets in this period")
                        },
                        color = TextMuted,
                    )
                }
            }
        } else if (embedded) {
            BudgetProgressBody(
                progress,
                snapshot,
                Modifier.fillMaxWidth(),
                { id: Long ->
                    editor = snapshot.budgets.firstOrNull { it.id == id }
                    creating = false
                },
                { row: DesktopBudgetRow ->
                    onShowBudgetTxs?.invoke(row, progress.fromMs, progress.toMs)
                },
            )
        } else {
            val listState = rememberLazyListState()
            val onEdit: (Long) -> Unit = { id ->
                editor = snapshot.budgets.firstOrNull { it.id == id }
                creating = false
            }
            val onShowTxs: (DesktopBudgetRow) -> Unit = { row ->
                onShowBudgetTxs?.invoke(row, progress.fromMs, progress.toMs)
            }
            // weight(1f) gives the list whatever height is left below the header rows. The end
            // padding leaves room for the scrollbar drawn over the right edge.
            Box(modifier = Modifier.fillMaxWidth().weight(1f)) {
                LazyColumn(
                    state = listState,
                    modifier = Modifier.fillMaxSize().padding(end = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    items(progress.rows) { row ->
                        BudgetCard(
                            row = row,
                            snapshot = snapshot,
                            onEdit = { onEdit(row.budgetId) },
                            onDelete = { onEdit(row.budgetId) },
                            onShowTransactions = { onShowTxs(row) },
                        )
                    }
                }
                VerticalScrollbar(
                    adapter = rememberScrollbarAdapter(listState),
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .fillMaxHeight()
                        .padding(vertical = 4.dp),
                )
            }
        }
    }

    if (showPeriodPicker) {
        GlassListPickerDialog(
            title = DesktopStrings.periodTypeTitle(),
            items = DesktopStrings.periodTypeItems(),
            onDismiss = { showPeriodPicker = false },
            onSelect = { index: Int ->
                periodType = when (index) {
                    0 -> DesktopBudgetPeriod.WEEK
                    2 -> DesktopBudgetPeriod.YEAR
                    else -> DesktopBudgetPeriod.MONTH
                }
                selectedDate = LocalDate.now()
                showPeriodPicker = false
            },
            selectedIndex = when (periodType) {
                DesktopBudgetPeriod.WEEK -> 0
                DesktopBudgetPeriod.MONTH -> 1
                DesktopBudgetPeriod.YEAR -> 2
            },
        )
    }

    if (creating || editor != null) {
        BudgetEditorDialog(
            snapshot = snapshot,
            budget = editor,
            creating = creating,
            onDismiss = {
                creating = false
                editor = null
            },
            onSave = { limit, currency, sourceType, sourceId, startMs, endMs, createdAt, rollover, id ->
                runCatching {
                    RefsMutator.upsertBudget(
                        backupJson, limit, currency, sourceType, sourceId, startMs, endMs, createdAt, rollover, id,
                    )
                }.onSuccess {
                    onApplyJson(it, DesktopStrings.t("Бюджет сохранён", "Budget saved"))
                    creating = false
                    editor = null
                }
            },
            onDelete = if (!creating && editor != null) {
                {
                    // editor is read when the click happens. This lambda is only passed while
                    // editor is non-null, and the dialog is composed only while creating or editor
                    // is set.
                    runCatching { RefsMutator.deleteBudget(backupJson, editor!!.id) }
                        .onSuccess {
                            onApplyJson(it, budgetDeletedToast())
                            editor = null
                        }
                }
            } else {
                null
            },
        )
    }
}

@Composable
private fun BudgetCard(
    row: DesktopBudgetRow,
    snapshot: LedgerSnapshot,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onShowTransactions: () -> Unit,
    selected: Boolean = false,
    onClick: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // A NaN percentage is shown as 0. Without this, formatUi would print "NaN%" because NaN never
    // equals its Long conversion.
    val pct = if (row.pct.isNaN()) 0.0 else row.pct
    val clamped = pct.coerceIn(0.0, 10.0)
    // Red starts strictly above 100 and yellow covers 80 up to and including 100. For example,
    // 100.0 is yellow and 100.1 is red.
    val progressColor = when {
        pct > 100.0 -> BudgetRed
        pct >= 80.0 -> BudgetYellow
        else -> BudgetGreen
    }
    val title = when (row.source) {
        DesktopBudgetSource.TOTAL -> DesktopStrings.t("Общий бюджет", "Total budget")
        DesktopBudgetSource.SAVING -> DesktopStrings.t("Бюджет на сбережения", "Savings budget")
        // A category budget without a resolved name falls back to its sourceId, then to an empty
        // title.
        DesktopBudgetSource.CATEGORY -> row.categoryName ?: row.sourceId.orEmpty()
    }

    GlassCard(
        modifier = modifier
            .fillMaxWidth(),
        selected = selected,
        onClick = onClick,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = title,
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Text(
                        text = row.amountCurrency.format(row.spent, snapshot) +
                            " / " + row.amountCurrency.format(row.limit, snapshot),
                        style = MaterialTheme.typography.bodyMedium,
                        color = TextMuted,
                    )
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    IconButton(onClick = onShowTransactions) {
                        Icon(
                            Icons.AutoMirrored.Filled.List,
                            contentDescription = DesktopStrings.t("Транзакции", "Transactions"),
                            tint = AccentGreen,
                        )
                    }
                    IconButton(onClick = onEdit) {
                        Icon(Icons.Filled.Edit, contentDescription = DesktopStrings.t("Редактировать", "Edit"))
                    }
                    IconButton(onClick = onDelete) {
                        Icon(Icons.Filled.Delete, contentDescription = DesktopStrings.t("Удалить", "Delete"))
                    }
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(budgetStatusLabel(row), style = MaterialTheme.typography.bodySmall, color = TextMuted)
                Text("${pct.formatUi()}%", style = MaterialTheme.typography.bodySmall)
            }
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(6.dp)
                    .clip(CircleShape)
                    .background(Color.White.copy(alpha = 0.1f)),
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxHeight()
                        .fillMaxWidth((clamped / 10.0).toFloat())
                        .clip(CircleShape)
                        .background(progressColor),
                )
                val markerX = (99.0 / (10.0 * 100.0)).coerceIn(0.0, 0.99).toFloat()
                Box(
                    modifier = Modifier
                        .fillMaxHeight()
                        .fillMaxWidth(markerX)
                        .wrapContentWidth(Alignment.End),
                ) {
                    Box(
                        modifier = Modifier
                            .width(2.dp)
                            .fillMaxHeight()
                            .background(BudgetRed),
                    )
                }
            }
        }
    }
}

/**
 * NaN is treated as 0 here too, so a NaN row reads "✓". The thresholds are 100 and above "Over",
 * 80 and above "⚠".
 */
private fun budgetStatusLabel(row: DesktopBudgetRow): String {
    val pct = if (row.pct.isNaN()) 0.0 else row.pct
    return when {
        pct >= 100.0 -> "Over"
        pct >= 80.0 -> "⚠"
        else -> "✓"
    }
}

/**
 * Whole values print without decimals, so 85.0 gives "85". Others get one decimal using the
 * default locale's separator, so 12.34 gives "12.3" or "12,3". Values outside the Long range never
 * equal their truncation and take the formatted branch.
 */
private fun Double.formatUi(): String {
    val whole = toLong()
    return if (this == whole.toDouble()) whole.toString() else String.format("%.1f", this)
}

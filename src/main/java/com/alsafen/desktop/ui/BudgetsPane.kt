/*
 * Renders a budget progress screen for one week, month or year: a title row, a period navigator,
 * and either an empty-state card or a savings line followed by income and expense sections of
 * per-budget progress rows. BudgetsPane owns the screen state: period type, anchor date, picker
 * visibility, the budget being edited and a creating flag. It recomputes DesktopBudgetProgress
 * whenever the snapshot, period type or date changes. Saves and deletes never touch the snapshot;
 * they run RefsMutator on the backup JSON string and hand the resulting JSON and a toast text to
 * onApplyJson. BudgetEditorDialog keeps its own form state, seeded from the budget it was opened
 * with, and returns the values through onSave, which saveBudget forwards to the upsert.
 */
package com.alsafen.desktop.ui

import androidx.compose.foundation.layout.widthIn
import com.alsafen.desktop.ledger.DesktopCategoryScope
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import androidx.compose.ui.window.Dialog
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.lazy.LazyListScope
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
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alsafen.desktop.ledger.DesktopBudget
import com.alsafen.desktop.ledger.DesktopBudgetPeriod
import com.alsafen.desktop.ledger.DesktopBudgetProgress
import com.alsafen.desktop.ledger.DesktopBudgetRow
import com.alsafen.desktop.ledger.DesktopBudgetScreenState
import com.alsafen.desktop.ledger.LedgerSnapshot
import com.alsafen.desktop.ledger.RefsMutator
import com.alsafen.desktop.theme.accentGreen
import com.alsafen.desktop.theme.textMuted
import com.alsafen.desktop.theme.textMuted
import java.time.LocalDate
import kotlin.math.abs
import kotlin.ranges.coerceIn

/**
 * Status colours. Green and red swap meaning between income and expense budgets, and yellow is
 * used only as the midpoint of the gradient bar.
 */
private val BudgetGreen = Color(0xFF4CAF50)
private val BudgetYellow = Color(0xFFFFA500)
private val BudgetRed = Color(0xFFF44336)

/**
 * addRequest acts as a counter that opens the create form from outside, and onShowBudgetTxs may be
 * null, in which case row clicks do nothing. embedded switches between a plain column that fills
 * only the width and a full-size scrolling list.
 */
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
    // selectedDate is an anchor inside the shown period. The navigator buttons and the arrow keys
    // move it by -1 or +1 through shiftDate, and the amount of each step depends on periodType.
    var periodType by remember { mutableStateOf(DesktopBudgetPeriod.MONTH) }
    var selectedDate by remember { mutableStateOf(LocalDate.now()) }
    var showPeriodPicker by remember { mutableStateOf(false) }
    // editorState and creatingState are kept as MutableState objects because saveBudget needs the
    // objects themselves to read and clear them. The delegated vars below read and write the same
    // state.
    val editorState = remember { mutableStateOf<DesktopBudget?>(null) }
    var editor by editorState
    val creatingState = remember { mutableStateOf(false) }
    var creating by creatingState

    // The effect is keyed on the counter, so each new addRequest value runs it once, and zero or
    // negative values do nothing. It switches to create mode, drops any budget being edited, and
    // only then reports back through onAddConsumed.
    LaunchedEffect(addRequest) {
        if (addRequest > 0) {
            creating = true
            editor = null
            onAddConsumed()
        }
    }

    val focusRequester = remember { FocusRequester() }
    // This is recomputed only when the snapshot, the period type or the anchor date changes. The
    // period label, the rows, dayProgress and the transaction range all come from this one result.
    val progress = remember(snapshot, periodType, selectedDate) {
        DesktopBudgetProgress.compute(snapshot, periodType, selectedDate)
    }

    // Focus is requested once, after the first composition, so the arrow keys work without a
    // click. requestFocus only succeeds because the column below is also marked focusable.
    LaunchedEffect(Unit) {
        focusRequester.requestFocus()
    }

    Column(
        modifier = (if (embedded) Modifier.fillMaxWidth() else Modifier.fillMaxSize())
            .focusRequester(focusRequester)
            .focusable()
            .onPreviewKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                // Only key-down is handled, so one press moves exactly one period. Returning true
                // consumes Left and Right before children see them, and every other key returns
                // false and keeps propagating.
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
            // When the button is hidden, the create form can still be opened through addRequest.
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
            // The Back and Forward buttons shift the anchor exactly like the Left and Right arrow
            // keys.
            OutlinedButton(
                onClick = {
                    selectedDate = DesktopBudgetProgress.shiftDate(selectedDate, periodType, -1)
                },
            ) {
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = null)
                Text(DesktopStrings.t("Назад", "Back"))
            }
            // The label text comes from progress.periodLabel. Clicking it opens the period-type
            // picker, not a date picker.
            TextButton(
                onClick = { showPeriodPicker = true },
            ) {
                Text(
                    text = progress.periodLabel,
                    color = accentGreen,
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

        // With no rows, the message tells two cases apart: no budgets exist at all, or budgets
        // exist but none fall into the shown period.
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
                        color = textMuted,
                    )
                }
            }
        } else if (embedded) {
            // Embedded mode lays out all sections eagerly, with no lazy list, scrollbar or sticky
            // headers. The edit callback looks the id up in the current snapshot; if it is not
            // there, editor becomes null while creating is false, so no dialog opens.
            BudgetProgressBody(
                progress,
                snapshot,
                Modifier.fillMaxWidth(),
                { id: Long ->
                    editor = snapshot.budgets.firstOrNull { it.id == id }
                    creating = false
                },
                { row: DesktopBudgetRow ->
                    showBudgetTxs(onShowBudgetTxs, progress, row)
                },
            )
        } else {
            // The list and the scrollbar share this state, so the scrollbar follows the list's
            // scroll position.
            val listState = rememberLazyListState()
            val onEdit: (Long) -> Unit = { id ->
                editor = snapshot.budgets.firstOrNull { it.id == id }
                creating = false
            }
            val onShowTxs: (DesktopBudgetRow) -> Unit = { row -> showBudgetTxs(onShowBudgetTxs, progress, row) }
            // The colour is read here because the LazyListScope builder is not composable and
            // cannot read MaterialTheme. It gives the sticky headers a solid fill.
            val headerBg = MaterialTheme.colorScheme.surface
            // weight(1f) gives the list whatever height the column has left after the header and
            // navigator rows. The end padding keeps the rows clear of the scrollbar drawn on top
            // at CenterEnd.
            Box(modifier = Modifier.fillMaxWidth().weight(1f)) {
                LazyColumn(
                    state = listState,
                    modifier = Modifier.fillMaxSize().padding(end = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    populateBudgetList(progress, snapshot, headerBg, onEdit, onShowTxs)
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

    // The dialog opens in create mode or for an existing budget. If both flags were set, creating
    // wins, because saveBudget then sends a null id.
    if (creating || editor != null) {
        BudgetEditorDialog(
            snapshot = snapshot,
            initial = editor,
            creating = creating,
            onDismiss = {
                creating = false
                editor = null
            },
            onSave = { amount, type, catIds, period, startMs, classId, projectId, recurring, payeeId ->
                saveBudget(backupJson, creatingState, editorState, onApplyJson, amount, period, type, catIds, projectId, classId, payeeId, recurring, startMs)
            },
            onDelete = if (!creating && editor != null) {
                {
                    // The budget is the one captured at composition. Any exception from the
                    // mutation is caught by runCatching rather than escaping the click handler.
                    runCatching { RefsMutator.deleteBudget(backupJson, editor!!.id) }
                        .onSuccess {
                            // On success the new JSON is applied and the editor closes. On
                            // failure, the untouched backupJson is passed back with an error text,
                            // so the caller still gets a message while the editor stays open.
                            onApplyJson(it, budgetDeletedToast())
                            editor = null
                        }.onFailure { err ->
                            onApplyJson(backupJson, DesktopStrings.deleteErrorMessage(err.message))
                        }
                }
            } else {
                null
            },
        )
    }
}


/**
 * The save toast reads the creating flag, which saveBudget samples before resetting it.
 */
private fun budgetSavedToast(creating: Boolean): String =
    if (creating) DesktopStrings.t("Бюджет создан", "Budget created") else DesktopStrings.t("Бюджет сохранён", "Budget saved")

fun budgetDeletedToast(): String = DesktopStrings.t("Бюджет удалён", "Budget deleted")

/**
 * Label for a budget tied to no category and no classification. It is used by DesktopBudget.title
 * and by the editor's category summary.
 */
private fun generalBudgetLabel(): String = DesktopStrings.t("Общий бюджет", "General budget")

// Savings row, followed by the income and expense sections when they have rows.
@Composable
private fun BudgetProgressBody(
    state: DesktopBudgetScreenState,
    snapshot: LedgerSnapshot,
    modifier: Modifier = Modifier,
    onEdit: (Long) -> Unit,
    onShowTxs: (DesktopBudgetRow) -> Unit,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // The savings line is always shown, even when both sections are empty and hidden.
        SavingSummary(state, snapshot)
        if (state.incomeRows.isNotEmpty()) {
            BudgetSection(
                title = DesktopStrings.t("Доходы", "Income"),
                rows = state.incomeRows,
                isIncome = true,
                dayProgress = state.dayProgress,
                snapshot = snapshot,
                onEdit = onEdit,
                onShowTxs = onShowTxs,
            )
        }
        if (state.expenseRows.isNotEmpty()) {
            BudgetSection(
                title = DesktopStrings.t("Расходы", "Expenses"),
                rows = state.expenseRows,
                isIncome = false,
                dayProgress = state.dayProgress,
                snapshot = snapshot,
                onEdit = onEdit,
                onShowTxs = onShowTxs,
            )
        }
    }
}


// Card with an optional title, summed plan/fact totals, a progress header and one row card per budget.
@Composable
internal fun BudgetSection(
    title: String,
    rows: List<DesktopBudgetRow>,
    isIncome: Boolean,
    dayProgress: Float,
    snapshot: LedgerSnapshot,
    onEdit: (Long) -> Unit,
    onShowTxs: (DesktopBudgetRow) -> Unit
) {
    // Sums cover all rows of the section. For example, limits of 1000 and 500 with spending of 600
    // and 300 give totalLimit 1500 and totalSpent 900.
    val totalLimit = rows.sumOf { it.limitAmount }
    val totalSpent = rows.sumOf { it.spentAmount }
    // In the example, 900 / 1500 * 100 gives 60%. A total limit of zero or less yields 0% instead
    // of dividing by zero.
    val pct = if (totalLimit > 0) (totalSpent / totalLimit * 100).toFloat() else 0f
    // abs keeps the shown difference non-negative in both directions; only the colour tells
    // surplus from shortfall. In the example, an expense section shows 600 left, and an income
    // section shows the same 600 as still missing.
    val diff = abs(if (isIncome) totalSpent - totalLimit else totalLimit - totalSpent)

    GlassCard(Modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            if (title.isNotBlank()) {
                Text(title, fontWeight = FontWeight.Bold, fontSize = 18.sp)
            }
            
            // Income turns green only when the target is reached (pct ≥ 100), while expenses turn
            // red once the limit is reached. So the 60% example is red for income and green for
            // expenses.
            val amountColor = if (isIncome) {
                if (pct < 100) BudgetRed else BudgetGreen
            } else {
                if (pct >= 100) BudgetRed else BudgetGreen
            }
            
            // The label keeps the real percent, truncated (99.9 shows as 99%, and overspending can
            // show 150%). The bar fraction is clamped to 0..1, so 150% draws a full bar.
            BudgetBarHeader(
                percentLabel = "${pct.toInt()}%",
                diffLabel = DesktopBudgetProgress.formatMoney(diff, snapshot),
                amountColor = amountColor,
                progress = (pct / 100f).coerceIn(0f, 1f),
                isIncome = isIncome,
                dayProgress = dayProgress
            )

            Text(
                text = "${DesktopStrings.fact()}: ${DesktopBudgetProgress.formatMoney(totalSpent, snapshot)}   ${DesktopStrings.plan()}: ${DesktopBudgetProgress.formatMoney(totalLimit, snapshot)}",
                fontSize = 14.sp,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f)
            )

            Spacer(Modifier.height(8.dp))

            // Each row's click opens its transactions, and the edit action passes the row's
            // budgetId up to the pane, which resolves it against the snapshot.
            rows.forEach { row ->
                BudgetRowCard(
                    row = row,
                    snapshot = snapshot,
                    onClick = { onShowTxs(row) },
                    onEdit = { onEdit(row.budgetId) }
                )
                Spacer(Modifier.height(8.dp))
            }
        }
    }
}


/**
 * Shows the percent at the left and the colour-coded difference at the right, above the gradient
 * bar in a 14dp strip.
 */
@Composable
private fun BudgetBarHeader(
    percentLabel: String,
    diffLabel: String,
    amountColor: Color,
    progress: Float,
    isIncome: Boolean,
    dayProgress: Float,
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Text(
                text = percentLabel,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.8f),
                fontSize = 14.sp,
            )
            Text(
                text = diffLabel,
                color = amountColor,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        Spacer(Modifier.height(4.dp))
        BudgetGradientBar(
            progress = progress,
            isIncome = isIncome,
            dayProgress = dayProgress,
            modifier = Modifier.fillMaxWidth().height(14.dp),
        )
    }
}

/**
 * progress is expected in 0..1, since it scales the fill width directly. dayProgress places a
 * vertical marker showing how far the period has elapsed.
 */
@Composable
private fun BudgetGradientBar(
    progress: Float,
    isIncome: Boolean,
    dayProgress: Float,
    modifier: Modifier = Modifier,
) {
    val trackColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.1f)
    val indicatorColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f)
    // Income goals run from red to green, spending budgets from green to red
    val gradientColors = if (isIncome) {
        listOf(BudgetRed, BudgetYellow, BudgetGreen)
    } else {
        listOf(BudgetGreen, BudgetYellow, BudgetRed)
    }

    Canvas(modifier = modifier) {
        // The 8dp bar is centred in the canvas. With the 14dp height used by BudgetBarHeader,
        // topOffset is 3dp, which leaves room for the marker to overshoot by 2dp above and below.
        val h = size.height.toFloat()
        val w = size.width.toFloat()
        val barHeight = 8.dp.toPx()
        val topOffset = (h - barHeight) / 2

        // Draw background track
        drawRoundRect(
            color = trackColor,
            topLeft = Offset(0f, topOffset),
            size = androidx.compose.ui.geometry.Size(w, barHeight),
            cornerRadius = CornerRadius(4f),
        )

        // Draw mapped gradient
        val barPath = androidx.compose.ui.graphics.Path().apply {
            // The rounded path has the width of the filled part only, so the fill gets rounded
            // ends at its own right edge. At progress 0 it is empty and nothing is drawn.
            addRoundRect(
                androidx.compose.ui.geometry.RoundRect(
                    left = 0f,
                    top = topOffset,
                    right = w * progress,
                    bottom = topOffset + barHeight,
                    cornerRadius = CornerRadius(
                        x = 4f,
                        y = 4f,
                    ),
                ),
            )
        }
        // The gradient brush has no explicit end, so it stretches over the drawn rectangle. The
        // whole colour sequence therefore fits into the filled part: at 50% the full red-to-green
        // (or green-to-red) run spans half the bar.
        clipPath(barPath) {
            drawRect(
                brush = Brush.horizontalGradient(colors = gradientColors),
                topLeft = Offset(0f, topOffset),
                size = androidx.compose.ui.geometry.Size(w * progress, barHeight),
            )
        }

        // Draw day progress line
        val lineX = w * dayProgress
        // The marker sits at w * dayProgress, so 0.5 puts it at the middle of the bar. It is drawn
        // last, on top of both the track and the fill.
        drawLine(
            color = indicatorColor,
            start = Offset(lineX, topOffset - 2.dp.toPx()),
            end = Offset(lineX, topOffset + barHeight + 2.dp.toPx()),
            strokeWidth = 2.dp.toPx(),
        )
    }
}


// One budget row: progress bar, name, spent/limit amounts and a context menu on secondary press.
@Composable
private fun BudgetRowCard(
    row: DesktopBudgetRow,
    snapshot: LedgerSnapshot,
    onClick: () -> Unit,
    onEdit: () -> Unit,
) {
    // The menu flag is keyed on budgetId, so when a composition slot is reused for a different
    // budget, its menu starts closed.
    val showMenu = remember(row.budgetId) { mutableStateOf(false) }
    // At or above 100%, the colour is fixed: green for income, red for expense. Below that,
    // budgetColor picks a colour from the fraction and the type.
    val barColor = when {
        row.percent >= 1.0f -> if (row.isIncome) BudgetGreen else BudgetRed
        else -> DesktopBudgetProgress.budgetColor(row.percent, row.isIncome)
    }
    // A primary click shows transactions directly. A secondary press opens the menu, which offers
    // the same action plus editing.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .onSecondaryPress(key = row.budgetId, onPress = { showMenu.value = true }),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The bar and the name share the row width 1:2, and the amounts text takes only its
        // natural width. The fraction is clamped so overspent rows draw a full bar.
        LinearProgressIndicator(
            progress = { row.percent.coerceIn(0f, 1f) },
            modifier = Modifier
                .weight(1f)
                .height(10.dp),
            color = barColor,
            trackColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.2f),
            strokeCap = StrokeCap.Round,
        )
        Spacer(Modifier.width(8.dp))
        Text(
            row.name,
            modifier = Modifier.weight(2f),
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 14.sp,
        )
        Spacer(Modifier.width(8.dp))
        Text(
            text = "${DesktopBudgetProgress.formatMoney(row.spentAmount, snapshot)} / " +
                "${DesktopBudgetProgress.formatMoney(row.limitAmount, snapshot)}",
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
            fontSize = 12.sp,
        )
    }
    // Both menu items close the menu before running their action, so the menu does not stay open
    // behind a following dialog or navigation.
    if (showMenu.value) {
        GlassMenuDialog(
            title = row.name,
            items = listOf(
                GlassMenuItem(
                    label = DesktopStrings.t("Показать транзакции", "Show transactions"),
                    icon = Icons.AutoMirrored.Filled.List,
                    onClick = {
                        showMenu.value = false
                        onClick()
                    },
                ),
                GlassMenuItem(
                    label = DesktopStrings.t("Изменить элемент", "Edit item"),
                    icon = Icons.Filled.Edit,
                    onClick = {
                        showMenu.value = false
                        onEdit()
                    },
                ),
            ),
            onDismiss = { showMenu.value = false },
        )
    }
}

/**
 * Plain getters and setters over MutableState. saveBudget uses them to read and reset the state
 * objects passed in from BudgetsPane.
 */
private fun periodTypeOf(state: MutableState<DesktopBudgetPeriod>) = state.value
private fun setPeriodType(state: MutableState<DesktopBudgetPeriod>, period: DesktopBudgetPeriod) { state.value = period }
private fun selectedDateOf(state: MutableState<LocalDate>) = state.value
private fun setSelectedDate(state: MutableState<LocalDate>, date: LocalDate) { state.value = date }
private fun showPeriodPickerOf(state: MutableState<Boolean>) = state.value
private fun setShowPeriodPicker(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun editorOf(state: MutableState<DesktopBudget?>) = state.value
private fun setEditor(state: MutableState<DesktopBudget?>, budget: DesktopBudget?) { state.value = budget }
private fun creatingOf(state: MutableState<Boolean>) = state.value
private fun setCreating(state: MutableState<Boolean>, value: Boolean) { state.value = value }

// Opens the editor for the budget with the given id (or none if it is not in the snapshot).
private fun selectBudget(
    snapshot: LedgerSnapshot,
    editor: MutableState<DesktopBudget?>,
    creating: MutableState<Boolean>,
    id: Long,
) {
    setEditor(editor, snapshot.budgets.firstOrNull { it.id == id })
    setCreating(creating, false)
}

/**
 * The range is the whole shown period from the screen state, not anything specific to the row.
 * With no callback, nothing happens.
 */
private fun showBudgetTxs(
    onShowBudgetTxs: ((row: DesktopBudgetRow, from: Long, to: Long) -> Unit)?,
    state: DesktopBudgetScreenState,
    row: DesktopBudgetRow,
) {
    onShowBudgetTxs?.invoke(row, state.rangeStart, state.rangeEnd)
}

/**
 * Stable item keys ("saving", "hdr-…", "sec-…") let the lazy list keep item state across
 * recompositions when sections appear or disappear.
 */
private fun LazyListScope.savingItem(state: DesktopBudgetScreenState, snapshot: LedgerSnapshot) {
    item(key = "saving") {
        SavingSummary(state = state, snapshot = snapshot)
    }
}

/**
 * stickyHeader is an experimental foundation API, which is why the opt-in is needed. The income
 * header uses the accent colour.
 */
@OptIn(ExperimentalFoundationApi::class)
private fun LazyListScope.incomeHeader(headerBg: Color) {
    stickyHeader(key = "hdr-income") { BudgetSectionHeaderDesktop(DesktopStrings.t("Доходы", "Income"), accentGreen, headerBg) }
}

/**
 * The whole income section is a single lazy item holding one card, with an empty title because the
 * sticky header above already shows it; BudgetSection skips blank titles.
 */
private fun LazyListScope.incomeSection(
    state: DesktopBudgetScreenState,
    snapshot: LedgerSnapshot,
    onEdit: (Long) -> Unit,
    onShowTxs: (DesktopBudgetRow) -> Unit,
) {
    item(key = "sec-income") {
        BudgetSection(
            title = "",
            rows = state.incomeRows,
            isIncome = true,
            dayProgress = state.dayProgress,
            snapshot = snapshot,
            onEdit = onEdit,
            onShowTxs = onShowTxs,
        )
    }
}

@OptIn(ExperimentalFoundationApi::class)
private fun LazyListScope.expenseHeader(headerBg: Color) {
    // A null accent makes the header fall back to the onSurface colour.
    stickyHeader(key = "hdr-expense") { BudgetSectionHeaderDesktop(DesktopStrings.t("Расходы", "Expenses"), null, headerBg) }
}

private fun LazyListScope.expenseSection(
    state: DesktopBudgetScreenState,
    snapshot: LedgerSnapshot,
    onEdit: (Long) -> Unit,
    onShowTxs: (DesktopBudgetRow) -> Unit,
) {
    item(key = "sec-expense") {
        BudgetSection(
            title = "",
            rows = state.expenseRows,
            isIncome = false,
            dayProgress = state.dayProgress,
            snapshot = snapshot,
            onEdit = onEdit,
            onShowTxs = onShowTxs,
        )
    }
}

/**
 * Items are emitted in the order saving, income header and section, expense header and section. A
 * section and its header are left out entirely when that section has no rows.
 */
private fun LazyListScope.populateBudgetList(
    state: DesktopBudgetScreenState,
    snapshot: LedgerSnapshot,
    headerBg: Color,
    onEdit: (Long) -> Unit,
    onShowTxs: (DesktopBudgetRow) -> Unit,
) {
    savingItem(state, snapshot)

    if (state.incomeRows.isNotEmpty()) {
        incomeHeader(headerBg)
        incomeSection(state, snapshot, onEdit, onShowTxs)
    }

    if (state.expenseRows.isNotEmpty()) {
        expenseHeader(headerBg)
        expenseSection(state, snapshot, onEdit, onShowTxs)
    }
}

// Picker index: 0 = week, 2 = year, anything else = month.
private fun onPeriodSelected(
    periodType: MutableState<DesktopBudgetPeriod>,
    selectedDate: MutableState<LocalDate>,
    showPeriodPicker: MutableState<Boolean>,
    i: Int,
) {
    setPeriodType(periodType, when (i) { 0 -> DesktopBudgetPeriod.WEEK; 2 -> DesktopBudgetPeriod.YEAR; else -> DesktopBudgetPeriod.MONTH })
    setSelectedDate(selectedDate, LocalDate.now())
    setShowPeriodPicker(showPeriodPicker, false)
}

// Failures of the upsert are swallowed; the editor stays open in that case.
internal fun saveBudget(
    backupJson: String,
    creating: MutableState<Boolean>,
    editor: MutableState<DesktopBudget?>,
    onApplyJson: (String, String) -> Unit,
    limit: Double,
    period: String,
    type: String,
    catIds: String?,
    projectId: Long?,
    classId: Long?,
    payeeId: Long?,
    recurring: Boolean,
    startDate: Long,
) {
    // A null id is sent in create mode, so the upsert adds a new budget; otherwise the edited
    // budget's id is passed. The current wall-clock time goes in as the last argument.
    val result = runCatching {
        RefsMutator.upsertBudget(
            backupJson,
            if (creatingOf(creating)) null else editorOf(editor)?.id,
            limit,
            period,
            type,
            catIds,
            startDate,
            projectId,
            classId,
            payeeId,
            recurring,
            System.currentTimeMillis(),
        )
    }
    // The creating flag is read for the toast before it is reset, so the text still says created
    // or saved correctly. The editor closes only on success.
    result.onSuccess { newJson ->
        onApplyJson(newJson, budgetSavedToast(creatingOf(creating)))
        setCreating(creating, false)
        setEditor(editor, null)
    }
}

// Track, progress gradient (capped at full width) and a day marker kept 1px inside the bar.
private fun DrawScope.drawBudgetBar(
    track: Color,
    progress: Float,
    colors: List<Color>,
    dayProgress: Float,
    indicator: Color,
) {
    val r = androidx.compose.ui.geometry.CornerRadius(7.dp.toPx())
    drawRoundRect(color = track, cornerRadius = r)
    if (progress > 0f) {
        val brush = Brush.horizontalGradient(colors)
        drawRoundRect(brush = brush, size = androidx.compose.ui.geometry.Size(size.width * progress.coerceAtMost(1f), size.height), cornerRadius = r)
    }
    val dayX = size.width * dayProgress
    if (dayX in 1f..(size.width - 1f)) {
        drawLine(color = indicator, start = androidx.compose.ui.geometry.Offset(dayX, 0f), end = androidx.compose.ui.geometry.Offset(dayX, size.height), strokeWidth = 2.dp.toPx())
    }
}

internal fun DesktopBudget.title(snap: LedgerSnapshot): String {
    // categoryIds is a comma-separated id string. Entries that do not parse, ids missing from the
    // snapshot and blank names are dropped. For example, "3, x, 7", with only 7 known as Food,
    // yields [Food].
    val catNames =
        categoryIds
            ?.split(',')
            ?.mapNotNull { id ->
                id.trim().toLongOrNull()?.let { cid -> snap.categories.firstOrNull { it.id == cid }?.name }
            }?.filter { it.isNotBlank() } ?: emptyList()
    // The classification name is looked up only when the budget has an id; an unknown id gives
    // null.
    val classification = classificationId?.let { id -> snap.classifications.firstOrNull { it.id == id }?.name }
    // Categories plus a classification show only the first category, as in "Food · Home".
    // Categories alone are comma-joined. A classification alone is shown as is, and with neither
    // the general-budget label is used.
    return when {
        catNames.isNotEmpty() && !classification.isNullOrBlank() ->
            catNames.first() + " · " + classification
        catNames.isNotEmpty() -> catNames.joinToString(", ")
        !classification.isNullOrBlank() -> classification
        else -> generalBudgetLabel()
    }
}

internal fun DesktopBudget.periodLabel(snap: LedgerSnapshot): String {
    // Matching is case-insensitive, and any period string other than WEEK or YEAR reads as month.
    val p =
        when (periodType.uppercase()) {
            "WEEK" -> DesktopStrings.t("неделя", "week")
            "YEAR" -> DesktopStrings.t("год", "year")
            else -> DesktopStrings.t("месяц", "month")
        }
    // The %.2f format uses the default locale, so the decimal separator follows the system
    // settings. For example, 1500.0 with base currency RUB gives "1500.00 RUB / month" in English.
    return "${"%.2f".format(limitAmount)} ${snap.baseCurrencyCode} / $p"
}

// The "Savings" line at the top of the budget progress.
@Composable
private fun SavingSummary(state: DesktopBudgetScreenState, snapshot: LedgerSnapshot) {
    // The amount colour comes from savingColor, which compares the saving with the total expense
    // limit.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            text = DesktopStrings.t("Экономия", "Savings"),
            color = textMuted,
            fontSize = 16.sp,
        )
        Text(
            text = DesktopBudgetProgress.formatMoney(state.saving, snapshot),
            color = DesktopBudgetProgress.savingColor(state.saving, state.totalExpenseLimit),
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

// Pinned section header of the budget progress list; scrolled rows pass beneath it.
@Composable
private fun BudgetSectionHeaderDesktop(title: String, accent: Color?, headerBg: Color) {
    // The background fill is what hides the rows scrolling beneath the pinned header; without it
    // they would show through.
    Text(
        text = title,
        modifier = Modifier.fillMaxWidth().background(headerBg).padding(vertical = 6.dp),
        color = accent ?: MaterialTheme.colorScheme.onSurface,
        fontSize = 18.sp,
        fontWeight = FontWeight.Bold,
    )
}

/**
 * Dialog for creating or editing a budget, together with its category, classification,
 * project and payee pickers, the start date picker and the delete confirmation. The built copy:
 * the state and pickers of BudgetsPane.6.kt with the BudgetEditorDialogContent body.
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
    val dateFormatter = remember { DateTimeFormatter.ofPattern("dd.MM.yyyy") }
    // The form fields are keyed on initial, so opening the dialog for another budget resets them.
    // A missing or non-positive start date becomes the current time.
    val startDateMs = remember(initial) { mutableStateOf(initial?.startDate?.takeIf { it > 0 } ?: System.currentTimeMillis()) }
    // The limit is shown without trailing zeros or exponent notation: 1500.0 becomes "1500" and
    // 12.50 becomes "12.5". New budgets start with an empty field.
    val amountText = remember(initial) { mutableStateOf(initial?.limitAmount?.let { java.math.BigDecimal.valueOf(it).stripTrailingZeros().toPlainString() } ?: "") }
    // New budgets default to a monthly, expense, recurring budget with no category,
    // classification, project or payee.
    val periodType = remember(initial) { mutableStateOf(initial?.periodType ?: "MONTH") }
    val budgetType = remember(initial) { mutableStateOf(initial?.budgetType ?: "EXPENSE") }
    // Stored ids are parsed the same way as in DesktopBudget.title, with unparseable entries
    // dropped.
    val selectedCats = remember(initial) {
        mutableStateOf(initial?.categoryIds?.split(',')?.mapNotNull { it.trim().toLongOrNull() }?.toSet() ?: emptySet())
    }
    val classificationId = remember(initial) { mutableStateOf(initial?.classificationId) }
    val projectId = remember(initial) { mutableStateOf(initial?.projectId) }
    val payeeId = remember(initial) { mutableStateOf(initial?.payeeId) }
    val isRecurring = remember(initial) { mutableStateOf(initial?.isRecurring ?: true) }
    // Picker and confirmation flags are not keyed on initial; they only track which sub-dialog is
    // open.
    val showCatPicker = remember { mutableStateOf(false) }
    val showClassPicker = remember { mutableStateOf(false) }
    val showProjectPicker = remember { mutableStateOf(false) }
    val showPayeePicker = remember { mutableStateOf(false) }
    val showDatePicker = remember { mutableStateOf(false) }
    val confirmDelete = remember { mutableStateOf(false) }
    // Commas become dots and spaces are removed before parsing, so "1 234,5" reads as 1234.5.
    // Unparseable text counts as 0.0, which fails limitOk.
    val amountVal = amountText.value.replace(',', '.').replace(" ", "").toDoubleOrNull() ?: 0.0
    val limitOk = amountVal > 0
    // The start date is shown in the system time zone as dd.MM.yyyy. It is recomputed only when
    // the millisecond value changes.
    val startLabel = remember(startDateMs.value) {
        java.time.Instant.ofEpochMilli(startDateMs.value).atZone(ZoneId.systemDefault()).toLocalDate().format(dateFormatter)
    }
    val classificationLabelText = DesktopUiPrefs.classificationLabel()
    // With no categories and no classification, the summary reads as a general budget. With only a
    // classification it shows a dash. Otherwise it lists the names of the known categories, and
    // unknown ids are skipped.
    val selectedCatsText = when {
        selectedCats.value.isEmpty() && classificationId.value == null -> generalBudgetLabel()
        selectedCats.value.isEmpty() -> "—"
        else -> selectedCats.value.mapNotNull { id -> snapshot.categories.find { it.id == id }?.name }.joinToString(", ")
    }
    // Pairs of stored period codes and display labels. The codes match those that periodLabel and
    // the initial form state use.
    val periodChoices = listOf("WEEK" to DesktopStrings.week(), "MONTH" to DesktopStrings.month(), "YEAR" to DesktopStrings.year())

    Dialog(onDismissRequest = onDismiss) {
        GlassCard(modifier = Modifier.widthIn(min = 400.dp, max = 560.dp)) {
            // BudgetEditorDialogContent returns a composable that is invoked at once. A null
            // onDelete is replaced by an empty action here.
            BudgetEditorDialogContent(
                onDismiss, creating, startLabel, selectedCatsText, classificationLabelText, amountText, isRecurring,
                showDatePicker, periodChoices, periodType, budgetType, payeeId, snapshot, showPayeePicker, showCatPicker,
                projectId, showProjectPicker, classificationId, showClassPicker, onDelete ?: {}, selectedCats, onSave,
                startDateMs, limitOk, confirmDelete,
            )()
        }
    }

    // A null result from the date picker leaves the start date unchanged, but the picker still
    // closes.
    if (showDatePicker.value) {
        DesktopDatePickerDialog(
            initialDateMillis = startDateMs.value,
            onDateSelected = { newDate ->
                showDatePicker.value = false
                if (newDate != null) startDateMs.value = newDate
            },
            onDismiss = { showDatePicker.value = false },
        )
    }

    // onDelete is copied to a local so the null check also holds inside the dialog lambdas. The
    // confirmation appears only when it is requested and a delete action exists.
    val confirmDel = onDelete
    if (confirmDelete.value && confirmDel != null) {
        Dialog(onDismissRequest = { confirmDelete.value = false }) {
            GlassCard(modifier = Modifier.widthIn(min = 340.dp, max = 460.dp)) {
                Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                    Text(DesktopStrings.t("Удалить бюджет?", "Delete budget?"), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                    Text(selectedCatsText, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    Text(DesktopStrings.t("Это действие нельзя отменить.", "This cannot be undone."), color = MaterialTheme.colorScheme.onSurfaceVariant)
                    GlassDialogFooter(onDismiss = { confirmDelete.value = false }) { BudgetEditorDeleteButton(confirmDel, confirmDelete)() }
                }
            }
        }
    }

    if (showCatPicker.value) {
        // Only categories matching the current budget type are offered.
        val cats = DesktopCategoryScope.forType(snapshot.categories, budgetType.value)
        // The picker's saved set replaces the whole category selection.
        GlassMultiTreePickerDialog(
            title = DesktopStrings.t("Категории бюджета", "Budget categories"),
            items = cats.map { c -> TreePickerItem(c.id, c.name, c.parentId) },
            selected = selectedCats.value,
            onDismiss = { showCatPicker.value = false },
            onSave = { selectedCats.value = it; showCatPicker.value = false },
        )
    }

    // Clearing the classification sets it to null. With no categories selected, the summary then
    // reads as a general budget again.
    if (showClassPicker.value) {
        GlassTreePickerDialog(
            title = classificationLabelText,
            items = snapshot.classifications.map { c -> TreePickerItem(c.id, c.name, c.parentId) },
            onDismiss = { showClassPicker.value = false },
            onSelect = { item -> classificationId.value = item.id },
            allowClear = true,
            onClear = { classificationId.value = null },
            selectedId = classificationId.value,
        )
    }

    // The project tree is built from parentProjectId. Clearing it stores null.
    if (showProjectPicker.value) {
        GlassTreePickerDialog(
            title = DesktopStrings.t("Проект", "Project"),
            items = snapshot.projects.map { p -> TreePickerItem(p.id, p.name, p.parentProjectId) },
            onDismiss = { showProjectPicker.value = false },
            onSelect = { item -> projectId.value = item.id },
            allowClear = true,
            onClear = { projectId.value = null },
            selectedId = projectId.value,
        )
    }

    // Picker indices refer to positions in snapshot.payees, so the list order must match the items
    // shown.
    if (showPayeePicker.value) {
        // The index maps back through snapshot.payees; -1 clears the payee.
        GlassListPickerDialog(
            title = DesktopStrings.t("Контрагент", "Payee"),
            items = snapshot.payees.map { it.name },
            onDismiss = { showPayeePicker.value = false },
            onSelect = { idx -> payeeId.value = snapshot.payees.getOrNull(idx)?.id; showPayeePicker.value = false },
            allowClear = true,
        )
    }
}

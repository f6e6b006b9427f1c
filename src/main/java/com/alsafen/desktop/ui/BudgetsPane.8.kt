/*
 * Turns budget actions from the list into changes on shared MutableState holders, and draws one
 * budget row as a card. openBudgetEditor and requestBudgetDelete each set one pending state (the
 * budget being edited, or the budget awaiting delete confirmation) and close the row menu.
 * saveBudget sends the editor's values and the current backup JSON to RefsMutator.upsertBudget,
 * passes the new JSON and a toast to onApplyJson, and only then closes the editor. BudgetCard and
 * budgetStatusLabel both read a NaN percent as 0 and use the same 80 and 100 thresholds, so a
 * change to one needs the same change in the other.
 */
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

// This file shows part of the budgets pane's top-level functions. This part builds the
// title and period label of a budget row and holds the callbacks that open and save a
// budget and ask to delete one. It uses these members, declared in other parts:
//   private fun budgetSavedToast(creating: Boolean): String
//   private fun generalBudgetLabel(): String
//   private fun readCreating(creating: MutableState<Boolean>): Boolean
//   private fun writeCreating(creating: MutableState<Boolean>, value: Boolean)
//   private fun readEditor(editor: MutableState<DesktopBudget?>): DesktopBudget?
//   private fun writeEditor(editor: MutableState<DesktopBudget?>, budget: DesktopBudget?)
//   private fun writeMenuFor(menuFor: MutableState<DesktopBudget?>, budget: DesktopBudget?)
//   fun writeConfirmDelete(confirmDelete: MutableState<DesktopBudget?>, budget: DesktopBudget?)
//   @Composable
//   fun BudgetsDirectoryPane(snapshot: LedgerSnapshot, backupJson: String?, onApplyJson: (String, String) -> Unit, query: String?, addRequest: Int, onAddConsumed: () -> Unit, showCreateButton: Boolean)

internal fun openBudgetEditor(
    b: DesktopBudget,
    creating: MutableState<Boolean>,
    editor: MutableState<DesktopBudget?>,
    menuFor: MutableState<DesktopBudget?>,
) {
    // Clearing creating makes the next saveBudget pass this budget's id as existingId, so the save
    // updates this budget instead of adding a new one.
    writeCreating(creating, false)
    writeEditor(editor, b)
    // Closes the row's menu so it does not stay open behind the editor.
    writeMenuFor(menuFor, null)
}

internal fun requestBudgetDelete(
    b: DesktopBudget,
    confirmDelete: MutableState<DesktopBudget?>,
    menuFor: MutableState<DesktopBudget?>,
) {
    // Only records which budget waits for confirmation; the delete itself runs wherever
    // confirmDelete is read.
    writeConfirmDelete(confirmDelete, b)
    writeMenuFor(menuFor, null)
}

/**
 * Reads creating and editor to choose between insert and update, and resets both only when the
 * upsert succeeds.
 */
internal fun saveBudget(
    backupJson: String?,
    creating: MutableState<Boolean>,
    editor: MutableState<DesktopBudget?>,
    onApplyJson: (String, String) -> Unit,
    amount: Double,
    period: String,
    entryType: String,
    categoryIds: String?,
    projectId: Long?,
    classificationId: Long?,
    payeeId: Long?,
    isRecurring: Boolean,
    startDate: Long,
) {
    // A failed upsert is caught and the onSuccess block is skipped, so onApplyJson is not called
    // and creating and editor keep their values.
    runCatching {
        // existingId is null while creating, which asks for a new budget. Otherwise it is the
        // edited budget's id, and it is also null if no editor budget is set.
        RefsMutator.upsertBudget(
            backupJson = backupJson,
            existingId = if (readCreating(creating)) null else readEditor(editor)?.id,
            limitAmount = amount,
            periodType = period,
            entryType = entryType,
            categoryIds = categoryIds,
            startDate = startDate,
            projectId = projectId,
            classificationId = classificationId,
            payeeId = payeeId,
            isRecurring = isRecurring,
            nowMillis = System.currentTimeMillis(),
        )
    }.onSuccess { json ->
        onApplyJson(json, budgetSavedToast(readCreating(creating)))
        // The toast text has already been built from creating before this reset, so it still tells
        // apart a new budget from an edited one.
        writeCreating(creating, false)
        writeEditor(editor, null)
    }
}

/**
 * Shows spent against limit, buttons for transactions, edit and delete, a status line, and a bar
 * whose full width stands for ten times the limit.
 */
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
    // A NaN percent, for example from a zero limit, is shown as 0, giving a green bar and the "✓"
    // status.
    val pct = if (row.pct.isNaN()) 0.0 else row.pct
    // Turns the percent into a multiple of the limit, kept between 0 and 10. For example, 250%
    // gives 2.5, 1500% gives 10.0, and a negative percent gives 0.
    val clamped = (pct / 100.0).coerceIn(0.0, 10.0)
    // Exactly 100% is still yellow and 100.1% is red. 80% is yellow and 79.9% is green.
    val progressColor = when {
        pct > 100.0 -> BudgetRed
        pct >= 80.0 -> BudgetYellow
        else -> BudgetGreen
    }
    // A category row shows its category name, falls back to sourceId, and shows an empty title if
    // both are null.
    val title = when (row.source) {
        DesktopBudgetSource.TOTAL -> DesktopStrings.t("Общий бюджет", "Total budget")
        DesktopBudgetSource.SAVING -> DesktopStrings.t("Бюджет на сбережения", "Savings budget")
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
                // weight(1f) gives the text column all the width the buttons leave free, which
                // keeps the buttons at the right edge.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = title,
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // Both amounts use the row's amountCurrency, so spent and limit are always
                    // shown in the same currency.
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
                // This label uses the unclamped percent, so 1500% reads "1500%" even though the
                // bar stops at 10x.
                Text("${pct.formatUi()}%", style = MaterialTheme.typography.bodySmall)
            }
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(6.dp)
                    .clip(CircleShape)
                    .background(Color.White.copy(alpha = 0.1f)),
            ) {
                // The bar's width fraction is clamped / 10. For example, 250% gives 2.5 / 10 =
                // 0.25 of the track, and exactly 100% gives 0.1.
                Box(
                    modifier = Modifier
                        .fillMaxHeight()
                        .fillMaxWidth((clamped / 10.0).toFloat())
                        .clip(CircleShape)
                        .background(progressColor),
                )
                // This works out to 99 / 1000 = 0.099, well inside the coerce range. The marker
                // therefore sits just left of 0.1, which is where the bar ends at 100% of the
                // limit.
                val markerX = (99.0 / (10.0 * 100.0)).coerceIn(0.0, 0.99).toFloat()
                // The wrapper takes markerX of the track width, and
                // wrapContentWidth(Alignment.End) pushes the 2dp red line to its right edge.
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
 * NaN is treated as 0 here too, so a NaN row reads "✓". The thresholds are above 100 "Over",
 * 80 and above "⚠".
 */
private fun budgetStatusLabel(row: DesktopBudgetRow): String {
    // Same NaN handling and thresholds as BudgetCard, so the label always agrees with the bar
    // colour: red is "Over", yellow is "⚠", green is "✓".
    val pct = if (row.pct.isNaN()) 0.0 else row.pct
    return when {
        pct > 100.0 -> "Over"
        pct >= 80.0 -> "⚠"
        else -> "✓"
    }
}

/**
 * Whole values print with no decimals: 85.0 gives "85". Other values are rounded to one decimal:
 * 85.25 gives "85.3", with the default locale's decimal separator.
 */
private fun Double.formatUi(): String {
    // toLong truncates toward zero, so a value equals its Long only when it has no fractional
    // part. Values past Long's range do not match and fall through to the formatted branch.
    val whole = toLong()
    return if (this == whole.toDouble()) whole.toString() else String.format("%.1f", this)
}

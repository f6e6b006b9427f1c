package com.alsafen.desktop.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp
import com.alsafen.desktop.ledger.DesktopBudget
import com.alsafen.desktop.ledger.DesktopBudgetPeriod
import com.alsafen.desktop.ledger.DesktopBudgetRow
import com.alsafen.desktop.ledger.DesktopBudgetScreenState
import com.alsafen.desktop.ledger.LedgerSnapshot
import com.alsafen.desktop.ledger.RefsMutator
import java.time.LocalDate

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
    // Clearing the creating flag makes a later save update this budget instead of inserting a new
    // one.
    setCreating(creating, false)
}

private fun showBudgetTxs(
    onShowBudgetTxs: ((row: DesktopBudgetRow, from: LocalDate, to: LocalDate) -> Unit)?,
    state: DesktopBudgetScreenState,
    row: DesktopBudgetRow,
) {
    // Does nothing when no callback is given; the range comes from the current screen state.
    onShowBudgetTxs?.invoke(row, state.rangeStart, state.rangeEnd)
}

private fun LazyListScope.savingItem(state: DesktopBudgetScreenState, snapshot: LedgerSnapshot) {
    item(key = "saving") {
        SavingSummary(state = state, snapshot = snapshot)
    }
}

@OptIn(ExperimentalFoundationApi::class)
private fun LazyListScope.incomeHeader(headerBg: Color) {
    stickyHeader(key = "hdr-income") { BudgetSectionHeaderDesktop("Incomes", DesktopTokens.credit, headerBg) }
}

private fun LazyListScope.incomeSection(
    state: DesktopBudgetScreenState,
    snapshot: LedgerSnapshot,
    onEdit: (Long) -> Unit,
    onShowTxs: (DesktopBudgetRow) -> Unit,
) {
    item(key = "sec-income") {
        BudgetSection(
            title = "Incomes",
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
    // Expenses pass no accent colour, unlike incomes.
    stickyHeader(key = "hdr-expense") { BudgetSectionHeaderDesktop("Expenses", null, headerBg) }
}

private fun LazyListScope.expenseSection(
    state: DesktopBudgetScreenState,
    snapshot: LedgerSnapshot,
    onEdit: (Long) -> Unit,
    onShowTxs: (DesktopBudgetRow) -> Unit,
) {
    item(key = "sec-expense") {
        BudgetSection(
            title = "Expenses",
            rows = state.expenseRows,
            isIncome = false,
            dayProgress = state.dayProgress,
            snapshot = snapshot,
            onEdit = onEdit,
            onShowTxs = onShowTxs,
        )
    }
}

private fun LazyListScope.populateBudgetList(
    state: DesktopBudgetScreenState,
    snapshot: LedgerSnapshot,
    headerBg: Color,
    onEdit: (Long) -> Unit,
    onShowTxs: (DesktopBudgetRow) -> Unit,
) {
    // The saving summary always comes first. Each section and its sticky header appear only when
    // they have rows, and all keys must stay unique within the list.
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
    // Changing the period resets the date to today, so the new period starts from the current one.
    setSelectedDate(selectedDate, LocalDate.now())
    setShowPeriodPicker(showPeriodPicker, false)
}

// Failures of the upsert are swallowed; the editor stays open in that case.
private fun saveBudget(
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
    result.onSuccess { newJson ->
        onApplyJson(newJson, budgetSavedToast(creatingOf(creating)))
        // Both are reset only after a successful save, so a failed save keeps the form and its
        // mode unchanged.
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
    // Zero or negative progress leaves only the track. An overspent 1.5 is capped and fills the
    // full width.
    if (progress > 0f) {
        val brush = Brush.horizontalGradient(colors)
        drawRoundRect(brush = brush, size = androidx.compose.ui.geometry.Size(size.width * progress.coerceAtMost(1f), size.height), cornerRadius = r)
    }
    val dayX = size.width * dayProgress
    // The marker is skipped at the very edges. With width 200, dayProgress 0.5 draws at x=100,
    // while 0 or 1 draws nothing. A bar narrower than 2px never shows it.
    if (dayX in 1f..(size.width - 1f)) {
        drawLine(color = indicator, start = androidx.compose.ui.geometry.Offset(dayX, 0f), end = androidx.compose.ui.geometry.Offset(dayX, size.height), strokeWidth = 2.dp.toPx())
    }
}

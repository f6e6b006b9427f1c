package com.alsafen.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alsafen.desktop.ledger.DesktopBudgetProgress
import com.alsafen.desktop.ledger.DesktopBudgetRow
import com.alsafen.desktop.ledger.DesktopBudgetScreenState
import com.alsafen.desktop.ledger.LedgerSnapshot
import com.alsafen.desktop.theme.textMuted

/**
 * The creating flag picks "created" over "saved" wording; each text is given in Russian, then
 * English.
 */
private fun budgetSavedToast(creating: Boolean): String =
    if (creating) DesktopStrings.t("Бюджет создан", "Budget created") else DesktopStrings.t("Бюджет сохранён", "Budget saved")

/**
 * Public, unlike the other helpers here, so it can be called from outside this file.
 */
fun budgetDeletedToast(): String = DesktopStrings.t("Бюджет удалён", "Budget deleted")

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
            // Colour is chosen from the saving measured against the total expense limit, so the
            // same saving can colour differently under different limits.
            Text(
                text = DesktopBudgetProgress.formatMoney(state.saving, snapshot),
                color = DesktopBudgetProgress.savingColor(state.saving, state.totalExpenseLimit),
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        // A section with no rows is left out entirely, so no empty header shows.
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
            // Gets the same dayProgress as the income section, so both are measured against the
            // same point in the period.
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

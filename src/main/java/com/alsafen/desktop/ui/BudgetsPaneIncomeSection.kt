/*
 * Renders the income block of a budgets list, matching the expense section except that invoke
 * passes state.incomeRows and isIncome true to BudgetSection, along with the shared day progress,
 * snapshot and callbacks.
 */
package com.alsafen.desktop.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.alsafen.desktop.ledger.DesktopBudgetRow
import com.alsafen.desktop.ledger.DesktopBudgetScreenState
import com.alsafen.desktop.ledger.LedgerSnapshot

internal class BudgetsPaneIncomeSection(
    private val state: DesktopBudgetScreenState,
    private val snapshot: LedgerSnapshot,
    private val onEdit: (Long) -> Unit,
    private val onShowTxs: (DesktopBudgetRow) -> Unit,
) {
    /**
     * Callable only during composition, such as inside a lazy item.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope) = with(scope) {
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

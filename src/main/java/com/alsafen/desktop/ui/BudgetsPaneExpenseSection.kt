/*
 * Renders the expense block of a budgets list: invoke, run in a lazy item scope, passes the
 * state's expense rows and day progress, the snapshot and both callbacks to BudgetSection with
 * isIncome false.
 */
package com.alsafen.desktop.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.alsafen.desktop.ledger.DesktopBudgetRow
import com.alsafen.desktop.ledger.DesktopBudgetScreenState
import com.alsafen.desktop.ledger.LedgerSnapshot

internal class BudgetsPaneExpenseSection(
    private val state: DesktopBudgetScreenState,
    private val snapshot: LedgerSnapshot,
    private val onEdit: (Long) -> Unit,
    private val onShowTxs: (DesktopBudgetRow) -> Unit,
) {
    /**
     * Being composable, it may only be called during composition, such as inside a lazy item.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope) = with(scope) {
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

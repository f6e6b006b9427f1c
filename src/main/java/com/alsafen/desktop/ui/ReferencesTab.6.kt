package com.alsafen.desktop.ui

import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.alsafen.desktop.ledger.DesktopBudgetMatch
import com.alsafen.desktop.ledger.DesktopBudgetRow
import com.alsafen.desktop.ledger.LedgerSnapshot

@Composable
private fun RefDeleteConfirmDialog(title: String, message: String, onDismiss: () -> Unit, onConfirm: () -> Unit) {
  Dialog(onDismissRequest = onDismiss) {
    // Alert host inside this dialog window.
    RefNameTakenAlertHost()
    GlassCard(modifier = Modifier.widthIn(min = 340.dp, max = 460.dp)) {
      refDeleteConfirmContent(title, message, onDismiss, onConfirm)
    }
  }
}

// Shows the "name taken" alert while RefNameTakenAlert is visible.
@Composable
fun RefNameTakenAlertHost() {
  if (!RefNameTakenAlert.visible) return
  AlertDialog(
    onDismissRequest = remember { { RefNameTakenAlert.visible = false } },
    confirmButton = {
      TextButton(onClick = { RefNameTakenAlert.visible = false }) { Text(DesktopStrings.understand()) }
    },
    text = { Text(DesktopStrings.nameTakenMessage()) },
  )
}

// Closes the search bar and clears the query.
private fun closeSearch(searchOpen: MutableState<Boolean>, query: MutableState<String>) {
  searchOpen.value = false
  query.value = ""
}

// Filters the journal down to the entries that count toward the budget row in the given period.
private fun showBudgetTxs(
  snapshot: LedgerSnapshot,
  entityTxs: MutableState<EntityTxFilter?>,
  row: DesktopBudgetRow,
  start: Long,
  end: Long,
) {
  val budget = snapshot.budgets.firstOrNull { it.id == row.budgetId }
  // The note is computed once from the entries matching now, while the filter re-runs
  // matchesJournal for each entry it checks. The title reads like "Budget · Food · <note>", and
  // the " · " part is dropped when baseTotalNote returns null.
  val totalNote = budget?.let { b ->
    DesktopBudgetMatch.baseTotalNote(
      snapshot,
      snapshot.transactions.filter { tx -> DesktopBudgetMatch.matchesJournal(tx, b, snapshot, start, end, row.isIncome) },
    )?.let { " · $it" }
  } ?: ""
  // With no budget for row.budgetId, the title still shows the row name but the filter matches no
  // entries and the total note is left off.
  entityTxs.value = EntityTxFilter("${DesktopStrings.t("Бюджет", "Budget")} · ${row.name}$totalNote") { tx ->
    budget != null && DesktopBudgetMatch.matchesJournal(tx, budget, snapshot, start, end, row.isIncome)
  }
}

// Filters the journal down to the entries of one category.
private fun showCategoryTxs(entityTxs: MutableState<EntityTxFilter?>, id: Long, name: String) {
  // Matches by id, so categories sharing a name are never mixed.
  entityTxs.value = EntityTxFilter("${DesktopStrings.category()} · $name") { it.categoryId == id }
}

// Filters the journal down to the entries of one payee.
private fun showPayeeTxs(entityTxs: MutableState<EntityTxFilter?>, id: Long, name: String) {
  // Matches by id, so payees sharing a name are never mixed.
  entityTxs.value = EntityTxFilter("${DesktopStrings.payee()} · $name") { it.payeeId == id }
}

package com.alsafen.desktop.ui

import androidx.compose.runtime.MutableState
import com.alsafen.desktop.ledger.DesktopBudget
import com.alsafen.desktop.ledger.LedgerSnapshot
import com.alsafen.desktop.ledger.RefsMutator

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

private fun DesktopBudget.title(snap: LedgerSnapshot): String {
    // Ids that don't parse, point to no category or have blank names are dropped, so " 3,x,9"
    // keeps only category 3 if 9 is unknown.
    val catNames =
        categoryIds
            ?.split(',')
            ?.mapNotNull { id ->
                id.trim().toLongOrNull()?.let { cid -> snap.categories.firstOrNull { it.id == cid }?.name }
            }?.filter { it.isNotBlank() } ?: emptyList()
    val classification = classificationId?.let { id -> snap.classifications.firstOrNull { it.id == id }?.name }
    return when {
        // When a classification is present, only the first category name is shown beside it.
        catNames.isNotEmpty() && !classification.isNullOrBlank() ->
            catNames.first() + " · " + classification
        catNames.isNotEmpty() -> catNames.joinToString(", ")
        !classification.isNullOrBlank() -> classification
        else -> generalBudgetLabel()
    }
}

private fun DesktopBudget.periodLabel(snap: LedgerSnapshot): String {
    // Any period type other than WEEK or YEAR, in any letter case, is shown as a month.
    val p =
        when (periodType.uppercase()) {
            "WEEK" -> DesktopStrings.t("неделя", "week")
            "YEAR" -> DesktopStrings.t("год", "year")
            else -> DesktopStrings.t("месяц", "month")
        }
    // The format uses the default locale, so 1500.0 may print as "1500.00" or "1500,00".
    return "${"%.2f".format(limitAmount)} ${snap.baseCurrencyCode} / $p"
}

internal fun openBudgetEditor(
    b: DesktopBudget,
    creating: MutableState<Boolean>,
    editor: MutableState<DesktopBudget?>,
    menuFor: MutableState<DesktopBudget?>,
) {
    // Clearing creating makes saveBudget pass b's id as existingId, so the save updates b rather
    // than adding a budget.
    writeCreating(creating, false)
    writeEditor(editor, b)
    writeMenuFor(menuFor, null)
}

internal fun requestBudgetDelete(
    b: DesktopBudget,
    confirmDelete: MutableState<DesktopBudget?>,
    menuFor: MutableState<DesktopBudget?>,
) {
    writeConfirmDelete(confirmDelete, b)
    writeMenuFor(menuFor, null)
}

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
    // A failed upsert is dropped silently: no JSON is applied, and creating and editor keep their
    // values so the editor stays open.
    runCatching {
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
        // Runs after the toast so that budgetSavedToast still sees the creating flag from before
        // the reset.
        writeCreating(creating, false)
        writeEditor(editor, null)
    }
}

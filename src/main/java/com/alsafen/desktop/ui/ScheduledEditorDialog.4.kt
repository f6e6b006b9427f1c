package com.alsafen.desktop.ui

import androidx.compose.runtime.MutableState
import com.alsafen.desktop.ledger.DesktopAccount
import com.alsafen.desktop.ledger.DesktopPathUtils
import com.alsafen.desktop.ledger.DesktopPayee
import com.alsafen.desktop.ledger.DesktopScheduled
import com.alsafen.desktop.ledger.LedgerSnapshot

/** Логика редактора периодика: разбор полей, сборка результата и обработчики выбора. */
private object ScheduledEditorLogic {
    /**
     * Accepts a comma as the decimal separator and drops plain spaces, so "1 234,5" parses as
     * 1234.5. Anything still unparsable gives null.
     */
    fun parse(t: String): Double? = t.replace(',', '.').replace(" ", "").toDoubleOrNull()

    /** Неотрицательное число дней или тире. */
    fun daysOrDash(t: String): String = t.toIntOrNull()?.takeIf { it >= 0 }?.toString() ?: "\u2014"

    /** Оставляет только цифры и минус, не длиннее 4 символов. */
    fun digits(t: String): String = t.filter { it.isDigit() || it == '-' }.take(4)

    /**
     * Validates in order: account, amount, category (non-transfers only), then destination
     * account. On the first failure it sets error and returns null. Interval text below 1 or
     * unparsable becomes 1, and days outside 1..31 become null.
     */
    fun buildResult(
        account: DesktopAccount?,
        draft: DesktopScheduled,
        isTransfer: Boolean,
        amountText: String,
        intervalText: String,
        dayText: String,
        secondDayText: String,
        createOffText: String,
        remindOffText: String,
        notifyOffText: String,
        reconcileThresholdText: String,
        error: MutableState<String?>
    ): DesktopScheduled? {
        // An empty or unparsable amount becomes 0.0, so it fails the positive-amount check below
        // instead of passing as null.
        val amount = parse(amountText) ?: 0.0
        if (draft.accountId <= 0L || account == null) {
            error.value = DesktopStrings.t("Выберите счёт", "Choose an account")
            return null
        }
        if (amount <= 0.0) {
            error.value = DesktopStrings.amountPositive()
            return null
        }
        if (!isTransfer && draft.categoryId == null && draft.categoryName.isBlank()) {
            error.value = DesktopStrings.t("Укажите категорию", "Enter a category")
            return null
        }
        // A transfer needs a destination account that differs from the source account.
        if (isTransfer && (draft.toAccountId == null || draft.toAccountId == draft.accountId)) {
            error.value = DesktopStrings.t("Выберите другой счёт зачисления", "Choose a different destination account")
            return null
        }
        // Перевод: категорию/получателя/проект обнуляем.
        return draft.copy(
            amount = amount,
            toAccountId = if (isTransfer) draft.toAccountId else null,
            categoryId = if (isTransfer) null else draft.categoryId,
            categoryName = if (isTransfer) "" else draft.categoryName,
            payeeId = if (isTransfer) null else draft.payeeId,
            payeeName = if (isTransfer) "" else draft.payeeName,
            projectId = if (isTransfer) null else draft.projectId,
            projectName = if (isTransfer) "" else draft.projectName,
            intervalMonths = intervalText.toIntOrNull()?.coerceAtLeast(1) ?: 1,
            dayOfMonth = dayText.toIntOrNull()?.takeIf { it in 1..31 },
            secondDayOfMonth = secondDayText.toIntOrNull()?.takeIf { it in 1..31 },
            autoCreateDaysBefore = createOffText.toIntOrNull() ?: 0,
            reminderDaysBefore = remindOffText.toIntOrNull() ?: 0,
            notifyDaysBefore = notifyOffText.toIntOrNull() ?: 0,
            reconcileThreshold = if (draft.isApproximate) {
                // The threshold is kept only for approximate entries. Unparsable text stores null
                // here rather than an error.
                parse(reconcileThresholdText)
            } else null
        )
    }

    /** Смена счёта списания; счёт зачисления сбрасывается, если совпал с ним. */
    fun onAccountPicked(draft: MutableState<DesktopScheduled>, account: DesktopAccount) {
        // Clearing a destination equal to the new source keeps the two accounts distinct, matching
        // the transfer check in buildResult.
        draft.value = draft.value.copy(
            accountId = account.id,
            toAccountId = draft.value.toAccountId?.takeIf { it != account.id }
        )
    }

    fun onToAccountPicked(draft: MutableState<DesktopScheduled>, account: DesktopAccount) {
        draft.value = draft.value.copy(toAccountId = account.id)
    }

    /** Закрывает pick-диалог и открывает создание новой записи с введённым именем. */
    fun onCreateRequested(
        pick: MutableState<SchedPick?>,
        createInitial: MutableState<String>,
        createPick: MutableState<SchedPick?>,
        name: String,
        target: SchedPick
    ) {
        pick.value = null
        createInitial.value = name
        createPick.value = target
    }

    /** Отрицательный индекс очищает получателя. */
    fun onPayeePicked(
        sortedPayees: List<DesktopPayee>,
        draft: MutableState<DesktopScheduled>,
        pick: MutableState<SchedPick?>,
        index: Int
    ) {
        // A non-negative index must be within sortedPayees. A larger one throws.
        draft.value = if (index < 0) {
            draft.value.copy(payeeName = "", payeeId = null)
        } else {
            val payee = sortedPayees[index]
            draft.value.copy(payeeName = payee.name, payeeId = payee.id)
        }
        pick.value = null
    }

    /**
     * The stored name is the full category path built from the snapshot, not just the picked
     * item's label.
     */
    fun onCategoryPicked(snapshot: LedgerSnapshot, draft: MutableState<DesktopScheduled>, item: TreePickerItem) {
        draft.value = draft.value.copy(
            categoryName = DesktopPathUtils.categoryPath(item.id, snapshot.categories),
            categoryId = item.id
        )
    }

    fun onProjectPicked(snapshot: LedgerSnapshot, draft: MutableState<DesktopScheduled>, item: TreePickerItem) {
        draft.value = draft.value.copy(
            projectId = item.id,
            projectName = DesktopPathUtils.projectPath(item.id, snapshot.projects)
        )
    }
}

package com.alsafen.desktop.ui

import com.alsafen.desktop.ledger.DesktopPathUtils
import com.alsafen.desktop.ledger.DesktopScheduled
import com.alsafen.desktop.ledger.DesktopTransaction
import com.alsafen.desktop.ledger.LedgerSnapshot

/**
 * Index-aligned with recurrenceLabels(): entry i here is the stored value for label i, so both
 * lists must keep the same order and length.
 */
private val RECURRENCE_TYPES = listOf("NONE", "DAILY", "WEEKLY", "MONTHLY", "TWICE_A_MONTH", "YEARLY", "CUSTOM_DAYS")
/**
 * Index-aligned with weekendLabels(); reorder both together.
 */
private val WEEKEND_POLICIES = listOf("DO_NOTHING", "PREVIOUS_WORKDAY", "NEXT_WORKDAY")

/**
 * A function rather than a val, so each call picks up whatever DesktopStrings.t returns at that
 * moment.
 */
private fun recurrenceLabels() = listOf(
    DesktopStrings.t("Без повтора", "No repeat"),
    DesktopStrings.t("Ежедневно", "Daily"),
    DesktopStrings.t("Еженедельно", "Weekly"),
    DesktopStrings.t("Ежемесячно", "Monthly"),
    DesktopStrings.t("Дважды в месяц", "Twice a month"),
    DesktopStrings.t("Ежегодно", "Yearly"),
    DesktopStrings.t("Каждые N дней", "Every N days"),
)
private fun weekendLabels() = listOf(
    DesktopStrings.t("Не менять", "Do not change"),
    DesktopStrings.t("← Рабочий", "← Workday"),
    DesktopStrings.t("Рабочий →", "Workday →"),
)
private fun editorTabs() = listOf(
    DesktopStrings.t("СЧЁТ И СУММА", "ACCOUNT & AMOUNT"),
    DesktopStrings.t("ДАТА", "DATE"),
    DesktopStrings.t("КОНТРАГЕНТ", "PAYEE"),
    DesktopStrings.t("АВТОМАТИЗАЦИЯ", "AUTOMATION"),
)

/** Подставляем поля из транзакции в новый (не повторяющийся) шаблон. */
fun scheduledFromTransaction(tx: DesktopTransaction, snapshot: LedgerSnapshot): DesktopScheduled {
    // The amount is always non-negative; direction is carried by type, so -250.0 becomes 250.0.
    val amount = kotlin.math.abs(tx.amount)
    // Case-insensitive: "income" gives INCOME, and any other type, such as "transfer", falls back
    // to EXPENSE.
    val type = tx.type.uppercase().takeIf { it == "INCOME" } ?: "EXPENSE"
    return DesktopScheduled(
        id = 0,
        amount = amount,
        type = type,
        accountId = tx.accountId,
        categoryPath = DesktopPathUtils.resolveCategory(tx.categoryId, tx.categoryName, snapshot.categories),
        payeeName = tx.payeeName,
        note = tx.note,
        scheduledDate = tx.dateMs,
        executeAutomatically = false,
        categoryId = tx.categoryId,
        payeeId = tx.payeeId,
        projectId = tx.projectId,
        projectName = DesktopPathUtils.resolveProject(tx.projectId, tx.projectName, snapshot.projects),
        classificationId = tx.classificationId,
        classificationName = DesktopPathUtils.resolveClassification(tx.classificationId, tx.classificationName, snapshot.classifications),
        transactionDate = tx.dateMs,
        recurrenceType = "NONE",
    )
}

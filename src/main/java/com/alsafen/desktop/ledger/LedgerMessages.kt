/*
 * Builds each ledger error or label string by pairing a Russian and an English text and handing
 * both to one private helper, which leaves the language choice to DesktopStrings. Messages that
 * take an id or name put that value into both variants, so callers pass the raw value rather than
 * a formatted one.
 */
package com.alsafen.desktop.ledger

import com.alsafen.desktop.ui.DesktopStrings

/** User-facing ledger errors / labels for the desktop app; bilingual RU + EN. */
internal object LedgerMessages {
    /**
     * Every message goes through this helper, so the language choice is made only in
     * DesktopStrings.t and never in this object.
     */
    private fun t(ru: String, en: String): String = DesktopStrings.t(ru, en)

    fun noTransactions(): String = t("Нет операций", "No transactions")

    /**
     * The id is inserted through its toString, so any type works; the overload below with no
     * argument leaves the id out of both texts.
     */
    fun txNotFound(id: Any): String =
        t("Операция $id не найдена", "Transaction $id not found")

    fun txNotFound(): String = t("Операция не найдена", "Transaction not found")

    fun linkedTxNotFound(): String =
        t("Связанная операция не найдена", "Linked transaction not found")

    fun transferOtherLegNotFound(): String =
        t("Вторая часть перевода не найдена", "Other transfer leg not found")

    fun transferAccountsDiffer(): String =
        t("Счета перевода должны отличаться", "Transfer accounts must differ")

    /** Names the closed account in the message. */
    fun accountClosed(name: String): String =
        t(
            "Счёт «$name» закрыт — новые операции по нему запрещены. Откройте счёт, чтобы провести операцию.",
            "Account “$name” is closed — new transactions are not allowed. Reopen the account first.",
        )

    /**
     * For example, id 7 gives "Account 7 not found" in English.
     */
    fun accountNotFound(id: Any): String =
        t("Счёт $id не найден", "Account $id not found")

    fun copyTransferViaDuplicate(): String =
        t("Перевод копируется через дублирование", "Copy a transfer via duplicate")

    fun transferNotMoved(): String =
        t("Перевод не перемещается", "A transfer cannot be moved")

    fun noScheduled(): String = t("Нет запланированных", "No scheduled transactions")

    fun scheduledNotFound(id: Any): String =
        t("Запланированная $id не найдена", "Scheduled transaction $id not found")

    fun scheduledAccountNotFound(): String =
        t("Счёт запланированной не найден", "Scheduled transaction account not found")

    fun txNotPending(): String =
        t("Операция не в ожидании", "Transaction is not pending")

    /**
     * The rule reaches users as the literal text "> 0".
     */
    fun partialAmountPositive(): String =
        t("Сумма части должна быть > 0", "Partial amount must be > 0")

    fun templateNameEmpty(): String = t("Имя шаблона пустое", "Template name is empty")

    fun noTemplates(): String = t("Нет шаблонов", "No templates")

    fun templateNotFound(id: Any): String = t("Шаблон $id не найден", "Template $id not found")

    fun templateAccountNotFound(): String =
        t("Счёт шаблона не найден", "Template account not found")

    fun templateDestAccountNotFound(): String =
        t("Счёт назначения шаблона не найден", "Template destination account not found")

    fun accountNameEmpty(): String = t("Имя счёта пустое", "Account name is empty")

    fun emptyAccountName(): String = t("Пустое имя счёта", "Empty account name")

    fun categoryNotFound(id: Any): String =
        t("Категория $id не найдена", "Category $id not found")

    /**
     * The name sits inside «» guillemets in both languages, while accountClosed uses curly quotes
     * in English.
     */
    fun bookSnapshotMissing(name: String): String =
        t("Нет снимка книги «$name»", "No snapshot for book «$name»")

    /**
     * The caller's result text is wrapped in parentheses, so result "error" gives "No rates in
     * response (error)".
     */
    fun ratesMissingInResponse(result: String): String =
        t("Нет rates в ответе ($result)", "No rates in response ($result)")

    fun emptyRatesList(): String = t("Пустой список курсов", "Empty rates list")

    /**
     * addAtLeastTwoParts states the same two-line minimum as an instruction instead of an error.
     */
    fun splitMinTwoLines(): String =
        t("Сплит: минимум 2 строки", "Split: at least 2 lines")

    fun splitAmountsPositive(): String =
        t("Суммы сплита должны быть > 0", "Split amounts must be > 0")

    fun addAtLeastTwoParts(): String =
        t("Добавьте минимум две части", "Add at least two parts")

    fun splitNotFound(): String = t("Сплит не найден", "Split not found")
}

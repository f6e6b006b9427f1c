/*
 * Supplies the desktop's user-visible text in Russian or English, choosing the language again on
 * every call rather than caching it. Nearly every accessor hands a Russian and an English literal
 * to t, which asks en() for the current choice. en() reads the language preference each time, so a
 * changed setting shows up in the next lookup without rebuilding this object. applyLocale
 * separately pushes the resolved locale into the JVM default, which t never consults. A few
 * accessors return fixed text or delegate to another accessor, so two names share one translation.
 */
package com.alsafen.desktop.ui

import java.util.Locale

/** Desktop app version. */
const val DESKTOP_APP_VERSION = "0.3.28"

/** Локализация десктопа: системная, русский или английский. */
object DesktopStrings {

    /**
     * EN always gives English and RU always Russian. SYSTEM compares only the language code of the
     * resolved locale to "ru", ignoring case, so every other system language falls back to
     * English. For example, a system locale whose language is "uk" gets English, while "RU" gets
     * Russian.
     */
    private fun en(): Boolean {
        val lang = DesktopUiPrefs.appLanguage()
        val loc = lang.resolveLocale()
        return when (lang) {
            DesktopAppLanguage.EN -> true
            DesktopAppLanguage.RU -> false
            DesktopAppLanguage.SYSTEM -> !loc.language.equals("ru", ignoreCase = true)
        }
    }

    /**
     * Makes the resolved preference the JVM-wide default locale for later code that reads
     * Locale.getDefault(). The label choice in t does not depend on this call, so labels switch
     * language whether or not it has run.
     */
    fun applyLocale() {
        Locale.setDefault(DesktopUiPrefs.appLanguage().resolveLocale())
    }

    /**
     * Returns one of its two arguments unchanged. Callers build both strings before the call, so
     * templates such as "$n" or "$label" are evaluated for both languages every time.
     */
    fun t(ru: String, en: String): String = if (en()) en else ru

    // ─── Навигация ────────────────────────────────────────────────────────────
    fun tabHome(): String = t("Главная", "Home")
    /**
     * Navigation labels, re-evaluated on each call like all other accessors here; a screen that
     * stores the returned string keeps the old language until it asks again.
     */
    fun tabAccounts(): String = t("Счета", "Accounts")
    fun tabReferences(): String = t("Справочники", "References")
    fun tabReports(): String = t("Отчёты", "Reports")
    fun tabSettings(): String = t("Настройки", "Settings")

    // ─── Настройки ────────────────────────────────────────────────────────────
    fun appearance(): String = t("Оформление", "Appearance")
    fun language(): String = t("Язык", "Language")
    fun theme(): String = t("Тема оформления", "Theme")
    fun dateFormat(): String = t("Формат даты", "Date format")
    fun tableView(): String = t("Таблица", "Table")
    fun chartView(): String = t("График", "Chart")
    fun noData(): String = t("Нет данных", "No data")
    fun date(): String = t("Дата", "Date")
    fun account(): String = t("Счёт", "Account")
    fun plan(): String = t("План", "Plan")
    fun fact(): String = t("Факт", "Actual")
    fun remaining(): String = t("Остаток", "Left")
    fun periodTypeTitle(): String = t("Тип периода", "Period type")
    fun week(): String = t("Неделя", "Week")
    fun month(): String = t("Месяц", "Month")
    fun year(): String = t("Год", "Year")

    /**
     * Built from week(), month() and year() on every call, so its entries match the language at
     * call time. The order is always week, month, year, in both languages.
     */
    fun periodTypeItems(): List<String> = listOf(week(), month(), year())
    fun langSystem(): String = t("Как в системе", "System default")
    /**
     * Has no translation: each language option reads in its own language whatever the current
     * setting. Only the system-default option goes through t.
     */
    fun langRu(): String = "Русский"
    fun langEn(): String = "English"

    fun themeSystem(): String = t("Как в системе", "System default")
    fun themeLight(): String = t("Светлая", "Light")
    fun themeDark(): String = t("Тёмная", "Dark")

    fun about(): String = t("О приложении", "About")
    fun version(): String = t("Версия", "Version")
    fun checkUpdate(): String = t("Проверить обновление", "Check for updates")
    fun reportBug(): String = t("Сообщить об ошибке", "Report a problem")
    fun privacy(): String = t("Политика конфиденциальности", "Privacy policy")
    fun terms(): String = t("Условия использования", "Terms of use")
    fun openWebsite(): String = t("Открыть сайт", "Open website")
    /**
     * A multi-line call is still one Russian and one English literal passed to t; the line breaks
     * are only formatting.
     */
    fun proHint(): String = t(
        "Десктоп — компаньон Pro. Лицензии: finance-app.example",
        "Desktop is a Pro companion. Licenses: finance-app.example",
    )

    fun restartHint(): String = t(
        "Часть подписей обновится после перезапуска",
        "Some labels update after restart",
    )

    // ─── Общие действия ──────────────────────────────────────────────────────
    fun close(): String = t("Закрыть", "Close")
    fun save(): String = t("Сохранить", "Save")
    fun add(): String = t("Добавить", "Add")
    fun create(): String = t("Создать", "Create")
    fun edit(): String = t("Изменить", "Edit")
    fun delete(): String = t("Удалить", "Delete")
    fun open(): String = t("Открыть", "Open")
    fun search(): String = t("Поиск…", "Search…")
    fun error(): String = t("Ошибка", "Error")
    /**
     * Identical in both languages, so it bypasses t.
     */
    fun ok(): String = "OK"

    // ─── Транзакции ──────────────────────────────────────────────────────────
    fun payee(): String = t("Контрагент", "Payee")
    fun category(): String = t("Категория", "Category")
    fun project(): String = t("Проект", "Project")
    fun classification(): String = t("Классификация", "Classification")
    fun note(): String = t("Примечание", "Note")
    fun amount(): String = t("Сумма", "Amount")
    fun income(): String = t("Доход", "Income")
    fun expense(): String = t("Расход", "Expense")
    fun transfer(): String = t("Перевод", "Transfer")
    fun chooseAccount(): String = t("Выберите счёт", "Choose an account")
    fun amountPositive(): String = t(
        "Введите сумму больше нуля",
        "Enter an amount greater than zero",
    )
    fun noPayee(): String = t("Без контрагента", "No payee")
    fun noCategory(): String = t("Без категории", "No category")
    fun noProject(): String = t("Без проекта", "No project")
    fun searchPayee(): String = t("Поиск контрагента", "Search payee")
    fun searchCategory(): String = t("Поиск категории", "Search category")
    fun searchProject(): String = t("Поиск проекта", "Search project")

    fun capitalMark(): String = t("Метка капитала", "Capital mark")
    /**
     * Branches on en() directly because it returns a list, not a single string. Both lists hold
     * three entries in the same order (own, others', debt), so an index picks the same capital
     * mark in either language.
     */
    fun capitalLabels(): List<String> = if (en()) {
        listOf("Mine", "Others'", "Debt")
    } else {
        listOf("Мои", "Чужие", "Долг")
    }

    fun mirrorSuffix(): String = t("+ парная", "+ mirror")

    // ─── Справочники / отчёты ────────────────────────────────────────────────
    fun name(): String = t("Название", "Name")
    fun nothingFound(): String = t("Ничего не найдено", "Nothing found")
    fun noTransactions(): String = t("Нет операций", "No transactions")
    fun transactionHistory(): String = t("История операций", "Transaction history")
    fun deletedToast(): String = t("Удалено", "Deleted")
    fun savedToast(): String = t("Сохранено", "Saved")
    fun back(): String = t("← Назад", "← Back")
    fun editVerb(): String = t("Редактировать", "Edit")
    /**
     * Paired with rootMasc: Russian needs a feminine or masculine adjective to agree with the
     * referenced noun, while both return the same English text.
     */
    fun rootFem(): String = t("Нет (корневая)", "None (root)")
    fun rootMasc(): String = t("Нет (корневой)", "None (root)")

    // ─── SMS / push-импорт ───────────────────────────────────────────────────
    fun importDefaultAccount(): String = t("Счёт по умолчанию", "Default account")

    fun importDefaultAccountHint(): String = t(
        "Если в файле нет колонки счёта (или для OFX) — операции попадут сюда. SMS-парсеры Android на ПК не переносятся.",
        "If the file has no account column (or for OFX), transactions go here. Android SMS parsers are not available on desktop.",
    )
    fun importAccount(): String = t("Счёт", "Account")
    fun banksPushSms(): String = t("Банки (push / SMS)", "Banks (push / SMS)")
    fun banksPushSmsHint(): String = t(
        "Переключатели и настройки банков уходят в sync. На ПК push/SMS не читаются — импорт идёт на телефоне.",
        "Toggles and bank settings sync to the phone. Desktop does not read push/SMS — import runs on the phone.",
    )
    fun bankPushToggle(): String = t("Push-уведомления банков", "Bank push notifications")
    fun bankSmsToggle(): String = t("SMS от банков", "Bank SMS")
    fun bankPushOn(): String = t("Push банков включён", "Bank push enabled")
    fun bankPushOff(): String = t("Push банков выключен", "Bank push disabled")
    fun bankSmsOn(): String = t("SMS банков включены", "Bank SMS enabled")
    fun bankSmsOff(): String = t("SMS банков выключены", "Bank SMS disabled")
    fun banksConfigureHint(): String = t(
        "Счёт для черновиков, пакеты приложений и отправители SMS — в «Настроить банки».",
        "Draft account, app packages and SMS senders — in Configure banks.",
    )
    fun configureBanks(): String = t("Настроить банки", "Configure banks")
    fun banksTitle(): String = t("Банки", "Banks")
    fun banksDialogHint(): String = t(
        "Счёт, на который телефон пишет черновики из push/SMS этого банка, и откуда их ловить. У встроенных банков пустые пакеты/SMS в архиве показываются как на телефоне — из дефолтов.",
        "Account for bank drafts from push/SMS, and how to detect them. Empty packages/SMS for a built-in bank are filled from phone defaults.",
    )
    fun addBank(): String = t("Добавить банк", "Add bank")
    fun fieldFillTitle(): String = t("Шаблоны заполнения", "Field-fill templates")

    /**
     * n is inserted through Int's default string form with no plural handling; n = 3 gives
     * "Field-fill templates (3)" or its Russian equivalent, and n = 0 gives "(0)".
     */
    fun fieldFillManage(n: Int): String =
        t("Шаблоны заполнения ($n)", "Field-fill templates ($n)")

    fun fieldFillHint(): String = t(
        "Правила из sync: при совпадении текста push/SMS на телефоне подставляют контрагента, категорию, проект и заметку. Редактируйте здесь — телефон применит после синка.",
        "Rules from sync: when push/SMS text matches on the phone, payee, category, project and note are filled. Edit here — the phone applies after sync.",
    )
    fun parseTemplatesTitle(): String = t("Шаблоны распознавания", "Recognition templates")

    /**
     * Same pattern as fieldFillManage: the count goes in brackets unchanged in both languages.
     */
    fun parseTemplatesManage(n: Int): String =
        t("Шаблоны распознавания ($n)", "Recognition templates ($n)")

    fun parseTemplatesHint(): String = t(
        "Regex суммы / получателя / карты и правило типа для push/SMS банка. Срабатывают на телефоне после синка; здесь — правка и тест на образце.",
        "Amount / payee / card regex and type rule for bank push/SMS. Applied on the phone after sync; here you can edit and test on a sample.",
    )

    /**
     * Used wherever a button carries a count; n = 12 yields "Open (12)".
     */
    fun openCount(n: Int): String = t("Открыть ($n)", "Open ($n)")
    fun anyBank(): String = t("Любой банк", "Any bank")
    fun bank(): String = t("Банк", "Bank")
    fun draftAccount(): String = t("Счёт для черновиков", "Account for drafts")
    fun notSelected(): String = t("Не выбран", "Not selected")
    fun customBankTag(): String = t("свой", "custom")

    // Members the screens call that were missing.
    val Name: String get() = name()
    fun cancel(): String = t("Отмена", "Cancel")
    fun clear(): String = t("Очистить", "Clear")
    fun select(): String = t("Выбрать", "Select")
    fun pickerConfirm(): String = t("Готово", "Done")
    fun understand(): String = t("Понятно", "Got it")
    fun archived(): String = t("архив", "archived")
    fun updatedToast(): String = t("Обновлено", "Updated")
    /**
     * A single-line message built with t like the rest; both sentences end with their own
     * punctuation, so callers should not append any.
     */
    fun nameTakenMessage(): String = t("Такое название уже есть. Выберите другое.", "This name is already taken. Choose another one.")
    fun incomeLabel(): String = t("Доход", "Income")
    fun expenseLabel(): String = t("Расход", "Expense")
    fun noParent(): String = t("Нет родителя", "No parent")
    fun nova(): String = t("Новая", "New")
    fun editar(): String = t("Редактировать", "Edit")
    /**
     * Delegates to save() so the two names can never diverge; the same holds for searchMockup with
     * search().
     */
    fun formSave(): String = save()
    fun searchMockup(): String = search()
    fun clearSearch(): String = t("Очистить поиск", "Clear search")
    fun cancelSelection(): String = t("Отменить выбор", "Cancel selection")
    fun selectMany(): String = t("Выбрать несколько", "Select several")
    fun clearAllSelection(): String = t("Снять выделение", "Clear selection")
    fun selectAllShown(): String = t("Выбрать все показанные", "Select all shown")
    fun deleteSelected(): String = t("Удалить выбранные", "Delete selected")
    /**
     * The category name is placed between guillemets in Russian and double quotes in English,
     * exactly as passed and without escaping.
     */
    fun categoryImportMergedHint(category: String): String =
        t("Категория «$category» объединена с существующей", "Category \"$category\" merged with the existing one")
    /**
     * Returns a date-time pattern, not display text. The Russian form is day.month.year with a
     * 24-hour time; the English form uses MMM for an abbreviated month name, whose spelling comes
     * from whatever locale the formatter is given.
     */
    fun messageDateDetailFormat(): String = t("dd.MM.yyyy HH:mm", "MMM d, yyyy HH:mm")
    fun newPayeeTitle(): String = t("Новый получатель", "New payee")
    fun newCategoryTitle(): String = t("Новая категория", "New category")
    fun newProjectTitle(): String = t("Новый проект", "New project")
    /**
     * The label is placed after "New:" in English or its Russian equivalent. An empty label leaves
     * just the prefix and a trailing space.
     */
    fun newClassificationTitle(label: String): String = t("Новое: $label", "New: $label")
    fun payeeLabelShort(): String = t("Получатель", "Payee")
    fun categoryLabelShort(): String = t("Категория", "Category")
    fun projectLabelShort(): String = t("Проект", "Project")
    /**
     * The label comes first and is followed by a colon. For example, a label "Tag" yields "Tag:
     * name" in English.
     */
    fun classificationNameShort(label: String): String = t("$label: название", "$label: name")
    fun budgetsList(): String = t("Бюджеты", "Budgets")
    fun budgetsEntries(): String = t("Операции", "Transactions")
    fun newBudget(): String = t("Новый бюджет", "New budget")
    fun editBudget(): String = t("Редактировать бюджет", "Edit budget")
    fun limit(): String = t("Лимит", "Limit")
    fun type(): String = t("Тип", "Type")
    fun anyLabel(): String = t("Любой", "Any")
    fun categories(): String = t("Категории", "Categories")
    fun tagProject(): String = t("Проект", "Project")
    /**
     * The title is quoted unchanged inside the question, with guillemets in Russian and double
     * quotes in English.
     */
    fun deleteBudgetTitle(title: String): String = t("Удалить бюджет «$title»?", "Delete budget \"$title\"?")
    /**
     * A null msg becomes empty through orEmpty, so the result then ends right after the colon and
     * space instead of showing "null".
     */
    fun deleteErrorMessage(msg: String?): String = t("Не удалось удалить: ${msg.orEmpty()}", "Could not delete: ${msg.orEmpty()}")
    /**
     * The flag only changes the Russian sentence, choosing the masculine or feminine form of "will
     * be deleted". The English sentence is the same for both values.
     */
    fun deletePermanentlyPatternGender(isMale: Boolean): String =
        t(if (isMale) "Он будет удалён навсегда." else "Она будет удалена навсегда.", "It will be deleted permanently.")
    /**
     * An alias for parseTemplatesTitle; fillRulesTitle below likewise reuses fieldFillTitle, so
     * each pair always shows identical text.
     */
    fun parseTemplates(): String = parseTemplatesTitle()
    fun newTemplate(): String = t("Новый шаблон", "New template")
    /**
     * The template name is quoted as given. This follows the same quote convention as
     * deleteBudgetTitle, so both confirmations look alike.
     */
    fun confirmDeleteTemplate(name: String): String = t("Удалить шаблон «$name»?", "Delete template \"$name\"?")
    fun smsSample(): String = t("Пример SMS / push", "SMS / push sample")
    fun amountRegex(): String = t("Regex суммы", "Amount regex")
    /**
     * The helper text says the amount comes from the first group of the regex. It only describes
     * the rule; nothing in this object applies the regex.
     */
    fun amountRegexSupport(): String = t("Первая группа — сумма", "The first group is the amount")
    fun incomeKeywords(): String = t("Слова дохода", "Income keywords")
    fun expenseKeywords(): String = t("Слова расхода", "Expense keywords")
    fun merchantRegexOptional(): String = t("Regex получателя (необязательно)", "Merchant regex (optional)")
    fun bankName(): String = t("Название банка", "Bank name")
    fun bankNameSupporting(): String = t("Как банк подписывает уведомления", "How the bank signs its notifications")
    fun bankPackages(): String = t("Пакеты приложений", "App packages")
    /**
     * Describes the separators the package field accepts, semicolon or line break. The splitting
     * itself is not done by this object.
     */
    fun bankPackagesSupporting(): String = t("Через ; или перенос строки", "Separated by ; or new lines")
    fun bankSenders(): String = t("Отправители SMS", "SMS senders")
    fun newBank(): String = t("Новый банк", "New bank")
    fun fillRulesTitle(): String = fieldFillTitle()
    fun fillRuleHelpTitle(): String = t("Как работают правила", "How rules work")
    fun fillRuleCreate(): String = t("Новое правило", "New rule")
}

package com.alsafen.desktop.ui

import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.alsafen.desktop.ledger.DesktopCategoryScope
import com.alsafen.desktop.ledger.DesktopScheduled
import com.alsafen.desktop.ledger.LedgerSnapshot

// Editor for an existing or new scheduled-operation rule. Builds the editor state,
// then opens the picker and add-reference dialogs chosen by the current pick.
@Composable
fun ScheduledEditorDialog(
    initial: DesktopScheduled?,
    snapshot: LedgerSnapshot,
    backupJson: String,
    onApplyJson: ((String, String) -> Unit)?,
    onDismiss: () -> Unit,
    onSave: (DesktopScheduled) -> Unit,
) {
    // An initial rule with id 0 or less is treated as new, even though its fields still prefill
    // the form.
    val isEdit = initial != null && initial.id > 0L
    val accounts = snapshot.activeAccounts
    // Captured once, so a new rule's start date and nextDueDate are the same instant and don't
    // drift on recomposition.
    val now = remember { System.currentTimeMillis() }

    // Keyed on initial, so passing a different rule resets the draft and all text fields below.
    // The tab, picker and error states are not keyed and survive that change.
    val draft = remember(initial) {
        mutableStateOf(
            initial ?: DesktopScheduled(
                0L, 0.0, "EXPENSE", accounts.firstOrNull()?.id ?: 0L, "", "", "", now, false, null,
                recurrenceType = "MONTHLY", nextDueDate = now,
            )
        )
    }
    val amountText = remember(initial) { mutableStateOf(numText(initial?.amount)) }
    val thresholdText = remember(initial) {
        mutableStateOf(numText(initial?.partialThreshold))
    }
    val intervalText = remember(initial) {
        mutableStateOf((initial?.recurrenceInterval ?: 1).toString())
    }
    val dayText = remember(initial) {
        mutableStateOf((initial?.dayOfMonth ?: 1).toString())
    }
    val secondDayText = remember(initial) {
        mutableStateOf((initial?.secondDayOfMonth ?: 15).toString())
    }
    val createOffText = remember(initial) {
        mutableStateOf((initial?.createOffsetDays ?: 0).toString())
    }
    val remindOffText = remember(initial) {
        mutableStateOf((initial?.remindOffsetDays ?: 0).toString())
    }
    val notifyOffText = remember(initial) {
        mutableStateOf((initial?.notificationOffsetDays ?: 0).toString())
    }
    val isTransfer = remember(initial) {
        mutableStateOf(initial?.toAccountId != null)
    }
    val tab = remember { mutableIntStateOf(0) }

    // Pickers for the editor's dropdowns and nested dialogs; null = closed.
    val pick = remember { mutableStateOf<SchedPick?>(null) }

    // Add-from-picker state.
    val createPick = remember { mutableStateOf<SchedPick?>(null) }
    val createInitial = remember { mutableStateOf("") }
    val error = remember { mutableStateOf("") }
    // Both a non-blank backup and a callback are required. Otherwise every picker gets a null
    // onCreateNew and offers no create option.
    val canCreateRefs = backupJson.isNotBlank() && onApplyJson != null
    // Read once per dialog instance, so a preference change applies the next time the editor
    // opens.
    val classLabel = remember { DesktopUiPrefs.classificationLabel() }

    // Prefer an active account, fall back to any account (e.g. an archived one).
    val account = accounts.firstOrNull { it.id == draft.value.accountId }
        ?: snapshot.accounts.firstOrNull { it.id == draft.value.accountId }
    // Searched across all accounts, not just active ones, so an archived destination still
    // resolves.
    val toAccount = draft.value.toAccountId?.let { id -> snapshot.accounts.firstOrNull { it.id == id } }
    // Recomputed when the operation type changes, so the category picker only lists categories
    // valid for that type.
    val cats = remember(snapshot.categories, draft.value.type) {
        DesktopCategoryScope.forType(snapshot.categories, draft.value.type)
    }
    // Sorted once per payee list, and this same order feeds the payee picker's index lookup.
    val sortedPayees = remember(snapshot.payees) {
        DisplaySort.sortedByName(snapshot.payees) { it.name }
    }

    Dialog(onDismissRequest = onDismiss) {
        GlassCard(Modifier.widthIn(min = 460.dp, max = 600.dp).heightIn(max = 720.dp)) {
            ScheduledEditorDialogContent(
                isEdit = isEdit,
                onDismiss = onDismiss,
                tab = tab,
                account = account,
                amountText = amountText,
                draft = draft,
                thresholdText = thresholdText,
                isTransfer = isTransfer,
                sortedPayees = sortedPayees,
                canCreateRefs = canCreateRefs,
                snapshot = snapshot,
                cats = cats,
                toAccount = toAccount,
                classLabel = classLabel,
                createOffText = createOffText,
                remindOffText = remindOffText,
                notifyOffText = notifyOffText,
                pick = pick,
                intervalText = intervalText,
                dayText = dayText,
                secondDayText = secondDayText,
                createInitial = createInitial,
                createPick = createPick,
                onSave = onSave,
                error = error,
            )
        }
    }

    // The error dialog is shown while the message is non-blank; dismissing it clears the message.
    if (error.value.isNotBlank()) {
        Dialog(onDismissRequest = { error.value = "" }) {
            GlassCard(Modifier.widthIn(min = 320.dp, max = 440.dp)) {
                ErrorBody(message = error.value)
            }
        }
    }

    // ----- Single selection pickers -----------------------------------------
    when (pick.value) {
        null -> {}
        SchedPick.ACCOUNT -> GlassAccountPickerDialog(
            title = DesktopStrings.chooseAccount(),
            accounts = accounts,
            onDismiss = { pick.value = null },
            onSelect = { a -> draft.value = draft.value.copy(accountId = a.id) },
            selectedAccountId = draft.value.accountId,
        )
        // The source account is excluded, so a transfer can't target the account it debits.
        // Changing the source afterwards does not clear toAccountId.
        SchedPick.TO_ACCOUNT -> GlassAccountPickerDialog(
            title = DesktopStrings.t("Счёт зачисления", "Destination account"),
            accounts = accounts.filter { it.id != draft.value.accountId },
            onDismiss = { pick.value = null },
            onSelect = { a -> draft.value = draft.value.copy(toAccountId = a.id) },
            selectedAccountId = draft.value.toAccountId,
        )
        // The picker's items and this lookup both use sortedPayees, so index i always names the
        // same payee in both; sorting or filtering only one of them would select the wrong payee.
        SchedPick.PAYEE -> GlassListPickerDialog(
            title = DesktopStrings.payee(),
            items = sortedPayees.map { it.name },
            onDismiss = { pick.value = null },
            onSelect = { i ->
                draft.value = draft.value.copy(payeeId = sortedPayees[i].id)
                pick.value = null
            },
            searchable = true,
            onCreateNew = if (canCreateRefs) { name: String ->
                pick.value = null
                createInitial.value = name
                createPick.value = SchedPick.PAYEE
            } else null,
        )
        SchedPick.CATEGORY -> GlassTreePickerDialog(
            title = DesktopStrings.category(),
            items = cats.map { TreePickerItem(it.id, it.name, it.parentId) },
            onDismiss = { pick.value = null },
            onSelect = { item -> draft.value = draft.value.copy(categoryId = item.id) },
            searchable = true,
            onClear = { draft.value = draft.value.copy(categoryName = "", categoryId = null) },
            selectedId = draft.value.categoryId,
            onCreateNew = if (canCreateRefs) { name: String ->
                pick.value = null
                createInitial.value = name
                createPick.value = SchedPick.CATEGORY
            } else null,
        )
        SchedPick.PROJECT -> GlassTreePickerDialog(
            title = DesktopStrings.project(),
            items = snapshot.projects.map { TreePickerItem(it.id, it.name, it.parentProjectId) },
            onDismiss = { pick.value = null },
            onSelect = { item -> draft.value = draft.value.copy(projectId = item.id) },
            searchable = true,
            onClear = { draft.value = draft.value.copy(projectId = null, projectName = "") },
            selectedId = draft.value.projectId,
            onCreateNew = if (canCreateRefs) { name: String ->
                pick.value = null
                createInitial.value = name
                createPick.value = SchedPick.PROJECT
            } else null,
        )
        SchedPick.CLASSIFICATION -> GlassTreePickerDialog(
            title = classLabel,
            items = snapshot.classifications.map { TreePickerItem(it.id, it.name, it.parentId) },
            onDismiss = { pick.value = null },
            onSelect = { item -> draft.value = draft.value.copy(classificationId = item.id) },
            searchable = true,
            onClear = { draft.value = draft.value.copy(classificationId = null, classificationName = "") },
            selectedId = draft.value.classificationId,
            onCreateNew = if (canCreateRefs) { name: String ->
                pick.value = null
                createInitial.value = name
                createPick.value = SchedPick.CLASSIFICATION
            } else null,
        )
        // RECURRENCE_TYPES must stay index-aligned with recurrenceLabels(). An unknown type gives
        // selectedIndex -1, so nothing is preselected.
        SchedPick.RECURRENCE_TYPE -> GlassListPickerDialog(
            title = DesktopStrings.t("Тип повторения", "Recurrence type"),
            items = recurrenceLabels(),
            onDismiss = { pick.value = null },
            onSelect = { i ->
                draft.value = draft.value.copy(recurrenceType = RECURRENCE_TYPES[i])
                pick.value = null
            },
            searchable = false,
            selectedIndex = RECURRENCE_TYPES.indexOf(draft.value.recurrenceType),
        )
        // WEEKEND_POLICIES must stay index-aligned with weekendLabels(). A null or unknown policy
        // gives selectedIndex -1.
        SchedPick.WEEKEND_POLICY -> GlassListPickerDialog(
            title = DesktopStrings.t("Обработка выходных", "Weekend handling"),
            items = weekendLabels(),
            onDismiss = { pick.value = null },
            onSelect = { i ->
                draft.value = draft.value.copy(weekendPolicy = WEEKEND_POLICIES[i])
                pick.value = null
            },
            searchable = false,
            selectedIndex = WEEKEND_POLICIES.indexOf(draft.value.weekendPolicy),
        )
        // A null value means "do not record automatically". It leaves the draft's createOffsetDays
        // as it was and only empties the text field. The custom-days entry writes -1 to both the
        // draft and the field.
        SchedPick.CREATE_AHEAD -> {
            val labels = listOf(
                DesktopStrings.t("Не записывать автоматически", "Do not record automatically") to null,
                DesktopStrings.t("Записать в день операции", "Record on the due day") to "0",
                DesktopStrings.t("Записать за день до срока", "Record 1 day before") to "1",
                DesktopStrings.t("Записать за два дня до срока", "Record 2 days before") to "2",
                DesktopStrings.t("Записать за три дня до срока", "Record 3 days before") to "3",
                DesktopStrings.t("Записать за неделю до срока", "Record 1 week before") to "7",
                DesktopStrings.t("Записать за две недели до срока", "Record 2 weeks before") to "14",
                DesktopStrings.t("Записать за три недели до срока", "Record 3 weeks before") to "21",
                DesktopStrings.t("Записать за месяц (30 дней) до срока", "Record 1 month (30 days) before") to "30",
                DesktopStrings.t("Укажите количество дней", "Enter number of days") to "-1",
            )
            GlassListPickerDialog(
                title = DesktopStrings.t("Создавать за", "Create ahead"),
                items = labels.map { it.first },
                onDismiss = { pick.value = null },
                onSelect = { i ->
                    val v = labels[i].second
                    if (v != null) {
                        // Every non-null value in labels is a plain integer literal, so toInt()
                        // cannot throw here.
                        draft.value = draft.value.copy(createOffsetDays = v.toInt())
                    }
                    // "Не записывать автоматически" clears the number field (= disabled)
                    createOffText.value = v ?: ""
                    pick.value = null
                },
                searchable = false,
            )
        }
        // Only remindOffText changes in this branch; the draft's remindOffsetDays is not touched.
        // The first and last entries both write "-1".
        SchedPick.REMIND_OFFSET -> {
            val labels = listOf(
                DesktopStrings.t("Не напоминать", "Do not remind") to "-1",
                DesktopStrings.t("В этот день", "On that day") to "0",
                DesktopStrings.t("За один день", "1 day before") to "1",
                DesktopStrings.t("За два дня", "2 days before") to "2",
                DesktopStrings.t("За неделю", "1 week before") to "7",
                DesktopStrings.t("За две недели", "2 weeks before") to "14",
                DesktopStrings.t("Укажите количество дней", "Enter number of days") to "-1",
            )
            GlassListPickerDialog(
                title = DesktopStrings.t("Напомнить за", "Remind ahead"),
                items = labels.map { it.first },
                onDismiss = { pick.value = null },
                onSelect = { i ->
                    remindOffText.value = labels[i].second
                    pick.value = null
                },
                searchable = false,
            )
        }
        // As with the reminder picker, only notifyOffText is written here, and the first and last
        // entries both write "-1".
        SchedPick.NOTIFY_OFFSET -> {
            val labels = listOf(
                DesktopStrings.t("Не уведомлять", "Do not notify") to "-1",
                DesktopStrings.t("В этот день", "On that day") to "0",
                DesktopStrings.t("За один день", "1 day before") to "1",
                DesktopStrings.t("За два дня", "2 days before") to "2",
                DesktopStrings.t("За неделю", "1 week before") to "7",
                DesktopStrings.t("За две недели", "2 weeks before") to "14",
                DesktopStrings.t("Укажите количество дней", "Enter number of days") to "-1",
            )
            GlassListPickerDialog(
                title = DesktopStrings.t("Уведомить за", "Notify ahead"),
                items = labels.map { it.first },
                onDismiss = { pick.value = null },
                onSelect = { i ->
                    notifyOffText.value = labels[i].second
                    pick.value = null
                },
                searchable = false,
            )
        }
        SchedPick.END_DATE -> {
            // This shadows the initial parameter. With no end date set, the picker opens on the
            // current time.
            val initial = draft.value.endDate ?: System.currentTimeMillis()
            DesktopDatePickerDialog(
                initialTime = initial,
                onPick = { ms -> draft.value = draft.value.copy(endDate = ms); pick.value = null },
                onDismiss = { pick.value = null },
            )
        }
    }

    // ----- Add-from-picker dialogs ------------------------------------------
    when (createPick.value) {
        // Only the new name and the backup JSON are forwarded. The draft's payeeId is left
        // unchanged here.
        SchedPick.PAYEE -> AddPayeeDialog(
            initialName = createInitial.value,
            onDismiss = { createPick.value = null },
            onCreate = { name ->
                onApplyJson?.invoke(backupJson, name)
                createPick.value = null
            },
        )
        SchedPick.CATEGORY -> {
            // Both add callbacks pass id 0L, so after creation the draft holds categoryId 0 with
            // the typed name as categoryName. The lambda is remembered per onApplyJson, draft and
            // snapshot, so a new snapshot rebuilds it.
            val applyCreated = remember(onApplyJson, draft, snapshot) {
                { json: String, id: Long, name: String, parentId: Long?, type: String ->
                    onApplyJson?.invoke(json, name)
                    draft.value = draft.value.copy(categoryId = id, categoryName = name)
                }
            }
            // Top-level and subcategory creation go through the same applyCreated path; only the
            // parentId supplied by the dialog differs.
            AddCategoryDialog(
                initialName = createInitial.value,
                initialType = draft.value.type,
                allCategories = snapshot.categories,
                onDismiss = { createPick.value = null },
                onCreate = { name: String, type: String, parentId: Long? ->
                    applyCreated(backupJson, 0L, name, parentId, type)
                    createPick.value = null
                },
                onCreateSubcategory = { name: String, type: String, parentId: Long? ->
                    applyCreated(backupJson, 0L, name, parentId, type)
                    createPick.value = null
                },
            )
        }
        // The chosen parent project is not forwarded; only the name reaches onApplyJson, and
        // projectId stays as it was.
        SchedPick.PROJECT -> AddProjectDialog(
            initialName = createInitial.value,
            allProjects = snapshot.projects,
            onDismiss = { createPick.value = null },
            onCreate = { name: String, _: Long? ->
                onApplyJson?.invoke(backupJson, name)
                createPick.value = null
            },
        )
        // As with projects, only the name is forwarded and classificationId is left unchanged.
        SchedPick.CLASSIFICATION -> AddClassificationDialog(
            initialName = createInitial.value,
            kindName = classLabel,
            tree = snapshot.classifications,
            onDismiss = { createPick.value = null },
            onCreate = { name: String, _: Long? ->
                onApplyJson?.invoke(backupJson, name)
                createPick.value = null
            },
        )
        else -> {}
    }
}

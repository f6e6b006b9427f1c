/*
 * Builds the editor dialog for creating and changing a scheduled operation, and the list dialog
 * that shows the existing ones. ScheduledListDialog tracks which rule is being edited or whether a
 * new one is being created, and opens ScheduledEditorDialog for it. The editor keeps a
 * DesktopScheduled draft plus separate text states for the numeric fields. Pickers write their
 * choices into the draft through ScheduledEditorLogic and the handlers below it. Add dialogs run
 * RefsMutator over backupJson, pass the new JSON to onApplyJson and point the draft at the new id.
 * Save runs buildResult, which validates and folds the text fields into the draft before onSave,
 * where the list upserts it through RefsMutator.
 */
package com.alsafen.desktop.ui

import com.alsafen.desktop.theme.textMuted
import com.alsafen.desktop.ledger.DesktopReports
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.clickable
import com.alsafen.desktop.ledger.DesktopCategory
import androidx.compose.runtime.MutableIntState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.material3.Button
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.alsafen.desktop.ledger.DesktopAccount
import com.alsafen.desktop.ledger.DesktopCategoryScope
import com.alsafen.desktop.ledger.DesktopPathUtils
import com.alsafen.desktop.ledger.DesktopPayee
import com.alsafen.desktop.ledger.DesktopScheduled
import com.alsafen.desktop.ledger.DesktopTransaction
import com.alsafen.desktop.ledger.LedgerSnapshot
import com.alsafen.desktop.ledger.RefsMutator

/**
 * Parallel to recurrenceLabels() by index: the recurrence picker returns index i and the draft
 * stores RECURRENCE_TYPES[i], so picking "Monthly" at index 3 stores "MONTHLY". Both lists must
 * keep the same order and length.
 */
internal val RECURRENCE_TYPES = listOf("NONE", "DAILY", "WEEKLY", "MONTHLY", "TWICE_A_MONTH", "YEARLY", "CUSTOM_DAYS")
/**
 * Parallel to weekendLabels() by index, in the same way RECURRENCE_TYPES pairs with
 * recurrenceLabels(). Index 2 ("Workday →") stores "NEXT_WORKDAY".
 */
internal val WEEKEND_POLICIES = listOf("DO_NOTHING", "PREVIOUS_WORKDAY", "NEXT_WORKDAY")

/**
 * Seven labels, one for each entry of RECURRENCE_TYPES and in the same positions. A new recurrence
 * type must be inserted at the same index in both lists, or the picker stores the wrong code.
 */
internal fun recurrenceLabels() = listOf(
    DesktopStrings.t("Без повтора", "No repeat"),
    DesktopStrings.t("Ежедневно", "Daily"),
    DesktopStrings.t("Еженедельно", "Weekly"),
    DesktopStrings.t("Ежемесячно", "Monthly"),
    DesktopStrings.t("Дважды в месяц", "Twice a month"),
    DesktopStrings.t("Ежегодно", "Yearly"),
    DesktopStrings.t("Каждые N дней", "Every N days"),
)
/**
 * Three labels matching WEEKEND_POLICIES by position; the arrows show whether the date moves back
 * to the previous workday or forward to the next one.
 */
internal fun weekendLabels() = listOf(
    DesktopStrings.t("Не менять", "Do not change"),
    DesktopStrings.t("← Рабочий", "← Workday"),
    DesktopStrings.t("Рабочий →", "Workday →"),
)
/**
 * The position of each title is the tab index stored in the editor's tab state and handed to the
 * column content, so reordering titles changes which index each tab reports.
 */
private fun editorTabs() = listOf(
    DesktopStrings.t("СЧЁТ И СУММА", "ACCOUNT & AMOUNT"),
    DesktopStrings.t("ДАТА", "DATE"),
    DesktopStrings.t("КОНТРАГЕНТ", "PAYEE"),
    DesktopStrings.t("АВТОМАТИЗАЦИЯ", "AUTOMATION"),
)

/** Подставляем поля из транзакции в новый (не повторяющийся) шаблон. */
fun scheduledFromTransaction(tx: DesktopTransaction, snapshot: LedgerSnapshot): DesktopScheduled {
    // The template always holds a non-negative amount, so a transaction of -250.0 yields 250.0;
    // the direction is carried only by type.
    val amount = kotlin.math.abs(tx.amount)
    // Any type other than income, compared case-insensitively, becomes EXPENSE: "income" gives
    // "INCOME", while "transfer" or "" give "EXPENSE".
    val type = tx.type.uppercase().takeIf { it == "INCOME" } ?: "EXPENSE"
    // Id 0 marks the result as unsaved, so ScheduledEditorDialog (which needs id > 0 for edit
    // mode) opens it as a new rule. Both nextDate and startDate take the transaction's date, and
    // recurrence "NONE" makes it a one-off until the user picks a period. Category, project and
    // classification names are resolved against the snapshot, with the names stored on the
    // transaction passed in as well.
    return DesktopScheduled(
        id = 0,
        amount = amount,
        type = type,
        accountId = tx.accountId,
        categoryName = DesktopPathUtils.resolveCategory(tx.categoryId, tx.categoryName, snapshot.categories),
        payeeName = tx.payeeName,
        note = tx.note,
        nextDate = tx.dateMs,
        isPaused = false,
        categoryId = tx.categoryId,
        payeeId = tx.payeeId,
        projectId = tx.projectId,
        projectName = DesktopPathUtils.resolveProject(tx.projectId, tx.projectName, snapshot.projects),
        classificationId = tx.classificationId,
        classificationName = DesktopPathUtils.resolveClassification(tx.classificationId, tx.classificationName, snapshot.classifications),
        startDate = tx.dateMs,
        recurrenceType = "NONE",
    )
}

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
    // Edit mode needs both a non-null initial and a positive id, so a prefilled template with id 0
    // still gets the "New scheduled" title.
    val isEdit = initial != null && initial.id > 0L
    val accounts = snapshot.activeAccounts
    // Remembered once so the default start and next dates of a new rule do not move forward on
    // every recomposition.
    val now = remember { System.currentTimeMillis() }

    // Keyed on initial, like the text states below, so passing a different rule rebuilds the draft
    // and all its fields. The tab, pick and error states are not keyed and survive the switch. A
    // new rule defaults to an empty monthly expense starting now, on the first active account.
    // With no accounts the account id is 0L, which buildResult rejects with "Choose an account".
    val draft = remember(initial) {
        mutableStateOf(
            initial ?: DesktopScheduled(
                0L, 0.0, "EXPENSE", accounts.firstOrNull()?.id ?: 0L, "", "", "", now, false, null,
                recurrenceType = "MONTHLY", startDate = now,
            )
        )
    }
    // numText shows a missing or zero amount as an empty field instead of "0,00"; 1234.5 appears
    // as "1234,50". On save, ScheduledEditorLogic.parse turns the comma back into a point.
    val amountText = remember(initial) { mutableStateOf(numText(initial?.amount)) }
    // Formatted the same way as the amount; buildResult reads this text only when
    // draft.isApproximate is set, and stores null otherwise.
    val thresholdText = remember(initial) {
        mutableStateOf(numText(initial?.partialThreshold))
    }
    // Defaults: an interval of 1, day 1 and second day 15 for twice-a-month rules. These strings
    // are parsed again and range-checked only on save.
    val intervalText = remember(initial) {
        mutableStateOf((initial?.recurrenceInterval ?: 1).toString())
    }
    val dayText = remember(initial) {
        mutableStateOf((initial?.dayOfMonth ?: 1).toString())
    }
    val secondDayText = remember(initial) {
        mutableStateOf((initial?.secondDayOfMonth ?: 15).toString())
    }
    // A blank create-ahead text is significant: on save it turns isAutoCreated off and stores
    // createOffsetDays 0.
    val createOffText = remember(initial) {
        mutableStateOf((initial?.createOffsetDays ?: 0).toString())
    }
    val remindOffText = remember(initial) {
        mutableStateOf((initial?.remindOffsetDays ?: 0).toString())
    }
    val notifyOffText = remember(initial) {
        mutableStateOf((initial?.notificationOffsetDays ?: 0).toString())
    }
    // Transfer mode is inferred from whether the rule already has a destination account. On save,
    // a transfer drops category, payee and project from the result.
    val isTransfer = remember(initial) {
        mutableStateOf(initial?.toAccountId != null)
    }
    // Index into editorTabs(); starts on the first tab and is not reset when initial changes.
    val tab = remember { mutableIntStateOf(0) }

    // Pickers for the editor's dropdowns and nested dialogs; null = closed.
    val pick = remember { mutableStateOf<SchedPick?>(null) }

    // Add-from-picker state.
    val createPick = remember { mutableStateOf<SchedPick?>(null) }
    // Carries the text typed into a picker's search or create field into the matching add dialog
    // as its initial name.
    val createInitial = remember { mutableStateOf("") }
    // Any non-blank value opens the error dialog below. buildResult sets it on the first failed
    // check, and dismissing sets it back to null.
    val error = remember { mutableStateOf<String?>(null) }
    // New payees, categories, projects and classifications are produced by RefsMutator from
    // backupJson and must be handed to onApplyJson. Without both, the pickers get no create-new
    // action.
    val canCreateRefs = backupJson.isNotBlank() && onApplyJson != null
    // Read once per dialog instance, so the classification title and add-dialog label stay fixed
    // while the editor is open.
    val classLabel = remember { DesktopUiPrefs.classificationLabel() }

    // Prefer an active account, fall back to any account (e.g. an archived one).
    val account = accounts.firstOrNull { it.id == draft.value.accountId }
        ?: snapshot.accounts.firstOrNull { it.id == draft.value.accountId }
    // Looked up among all accounts, not only active ones, so a rule pointing at an archived
    // destination still resolves for display.
    val toAccount = draft.value.toAccountId?.let { id -> snapshot.accounts.firstOrNull { it.id == id } }
    // Only categories valid for the draft's type are offered. The list is recomputed when the type
    // changes, but a category already in the draft is kept.
    val cats = remember(snapshot.categories, draft.value.type) {
        DesktopCategoryScope.forType(snapshot.categories, draft.value.type)
    }
    // The payee picker shows names in this order and returns an index into it, so onPayeePicked
    // must receive this same list for index i to map to the payee the user saw.
    val sortedPayees = remember(snapshot.payees) {
        DisplaySort.sortedByName(snapshot.payees) { it.name }
    }

    // The main editor card is capped at 720.dp tall; the error and picker dialogs below are
    // composed as separate dialogs after it.
    Dialog(onDismissRequest = onDismiss) {
        GlassCard(Modifier.widthIn(min = 460.dp, max = 600.dp).heightIn(max = 720.dp)) {
            // Receives the state holders themselves rather than their values, so edits made inside
            // the content write straight into this composable's remembered state.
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

    // Shown only while error holds non-blank text; both the outside dismiss and the OK button
    // clear it back to null.
    if (!error.value.isNullOrBlank()) {
        Dialog(onDismissRequest = { error.value = null }) {
            GlassCard(Modifier.widthIn(min = 320.dp, max = 440.dp)) {
                ErrorBody(message = error.value.orEmpty(), onDismiss = { error.value = null })
            }
        }
    }

    // ----- Single selection pickers -----------------------------------------
    when (pick.value) {
        // No picker is open.
        null -> {}
        // Only active accounts are offered as the source. onAccountPicked also drops the
        // destination if it now equals the chosen source.
        SchedPick.ACCOUNT -> GlassAccountPickerDialog(
            title = DesktopStrings.chooseAccount(),
            accounts = accounts,
            onDismiss = { pick.value = null },
            onSelect = { a -> ScheduledEditorLogic.onAccountPicked(draft, a) },
            selectedId = draft.value.accountId,
        )
        // The current source account is excluded from the destination list. buildResult still
        // checks that the two differ, since the source can be changed after the destination is
        // set.
        SchedPick.TO_ACCOUNT -> GlassAccountPickerDialog(
            title = DesktopStrings.t("Счёт зачисления", "Destination account"),
            accounts = accounts.filter { it.id != draft.value.accountId },
            onDismiss = { pick.value = null },
            onSelect = { a -> ScheduledEditorLogic.onToAccountPicked(draft, a) },
            selectedId = draft.value.toAccountId,
        )
        // Items are the names of sortedPayees in the same order, so onPayeePicked maps index i
        // back through sortedPayees[i]; a negative index clears the payee. Creating a new payee
        // closes this picker, keeps the typed name and switches to AddPayeeDialog through
        // createPick.
        SchedPick.PAYEE -> GlassListPickerDialog(
            title = DesktopStrings.payee(),
            items = sortedPayees.map { it.name },
            onDismiss = { pick.value = null },
            onSelect = { i -> ScheduledEditorLogic.onPayeePicked(sortedPayees, draft, pick, i) },
            allowClear = true,
            onCreateNew = if (canCreateRefs) { name: String ->
                pick.value = null
                // The picker is closed and the add dialog opened in the same event, so the next
                // composition shows only the add dialog.
                createInitial.value = name
                createPick.value = SchedPick.PAYEE
            } else null,
        )
        // The tree holds only the type-filtered categories. Clearing blanks both name and id,
        // which matters because buildResult accepts a category when either of them is present.
        SchedPick.CATEGORY -> GlassTreePickerDialog(
            title = DesktopStrings.category(),
            items = cats.map { TreePickerItem(it.id, it.name, it.parentId) },
            onDismiss = { pick.value = null },
            onSelect = { item -> ScheduledEditorLogic.onCategoryPicked(snapshot, draft, item) },
            allowClear = true,
            onClear = { draft.value = draft.value.copy(categoryName = "", categoryId = null) },
            selectedId = draft.value.categoryId,
            onCreateNew = if (canCreateRefs) { name: String ->
                pick.value = null
                createInitial.value = name
                createPick.value = SchedPick.CATEGORY
            } else null,
        )
        // Projects nest through parentProjectId. A pick stores the id together with the full path
        // from DesktopPathUtils.projectPath.
        SchedPick.PROJECT -> GlassTreePickerDialog(
            title = DesktopStrings.project(),
            items = snapshot.projects.map { TreePickerItem(it.id, it.name, it.parentProjectId) },
            onDismiss = { pick.value = null },
            onSelect = { item -> ScheduledEditorLogic.onProjectPicked(snapshot, draft, item) },
            allowClear = true,
            onClear = { draft.value = draft.value.copy(projectId = null, projectName = "") },
            selectedId = draft.value.projectId,
            onCreateNew = if (canCreateRefs) { name: String ->
                pick.value = null
                createInitial.value = name
                createPick.value = SchedPick.PROJECT
            } else null,
        )
        // Uses the user-configured classification label as the title. Selection goes through
        // selectClassification, which stores the id and its path.
        SchedPick.CLASSIFICATION -> GlassTreePickerDialog(
            title = classLabel,
            items = snapshot.classifications.map { TreePickerItem(it.id, it.name, it.parentId) },
            onDismiss = { pick.value = null },
            onSelect = { item -> selectClassification(snapshot, draft, item) },
            allowClear = true,
            onClear = { draft.value = draft.value.copy(classificationId = null, classificationName = "") },
            selectedId = draft.value.classificationId,
            onCreateNew = if (canCreateRefs) { name: String ->
                pick.value = null
                createInitial.value = name
                createPick.value = SchedPick.CLASSIFICATION
            } else null,
        )
        // A stored recurrence type that is not in RECURRENCE_TYPES gives indexOf -1 for the
        // selected index.
        SchedPick.RECURRENCE -> GlassListPickerDialog(
            title = DesktopStrings.t("Тип повторения", "Recurrence type"),
            items = recurrenceLabels(),
            onDismiss = { pick.value = null },
            onSelect = { i ->
                draft.value = draft.value.copy(recurrenceType = RECURRENCE_TYPES[i])
                pick.value = null
            },
            selectedIndex = RECURRENCE_TYPES.indexOf(draft.value.recurrenceType),
        )
        // Same index mapping as the recurrence picker, using WEEKEND_POLICIES and weekendLabels().
        SchedPick.WEEKEND -> GlassListPickerDialog(
            title = DesktopStrings.t("Обработка выходных", "Weekend handling"),
            items = weekendLabels(),
            onDismiss = { pick.value = null },
            onSelect = { i ->
                draft.value = draft.value.copy(weekendPolicy = WEEKEND_POLICIES[i])
                pick.value = null
            },
            selectedIndex = WEEKEND_POLICIES.indexOf(draft.value.weekendPolicy),
        )
        // Each label is paired with the text written to the create-ahead field; non-null values
        // are also written to draft.createOffsetDays. The null entry means no automatic recording,
        // so it blanks the field.
        SchedPick.CREATE_OFFSET -> {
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
            // "Record 1 week before" writes 7 to the draft and "7" to the field. The null choice
            // leaves the draft's offset unchanged but blanks the field, and on save the blank
            // field gives createOffsetDays 0 and isAutoCreated false.
            GlassListPickerDialog(
                title = DesktopStrings.t("Создавать за", "Create ahead"),
                items = labels.map { it.first },
                onDismiss = { pick.value = null },
                onSelect = { i ->
                    val v = labels[i].second
                    if (v != null) {
                        // toInt() cannot fail here, because every non-null second value in labels
                        // is a numeric literal.
                        draft.value = draft.value.copy(createOffsetDays = v.toInt())
                    }
                    // "Не записывать автоматически" clears the number field (= disabled)
                    createOffText.value = v ?: ""
                    pick.value = null
                },
            )
        }
        // Unlike the create-ahead picker, these choices write only the text state. The draft gets
        // remindOffsetDays when buildResult parses the text on save, so "7" becomes 7 and "-1"
        // becomes -1.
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
            )
        }
        // Works like the reminder picker: only notifyOffText is set here, and buildResult turns it
        // into notificationOffsetDays on save.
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
            )
        }
        // Opens on the stored end date, or today's date when none is set. A chosen date is written
        // to the draft and closes the picker.
        SchedPick.END_DATE -> {
            // This local initial shadows the composable's initial parameter only inside this
            // branch.
            val initial = draft.value.endDate ?: System.currentTimeMillis()
            DesktopDatePickerDialog(
                initialDateMillis = initial,
                onDateSelected = { ms -> draft.value = draft.value.copy(endDate = ms); pick.value = null },
                onDismiss = { pick.value = null },
            )
        }
    }

    // ----- Add-from-picker dialogs ------------------------------------------
    when (createPick.value) {
        // Each add dialog is opened by createPick; the payee handler applies the new JSON and
        // writes the new payee into the draft.
        SchedPick.PAYEE -> AddPayeeDialog(
            initialName = createInitial.value,
            onDismiss = { createPick.value = null },
            onConfirm = { name -> onPayeeCreated(backupJson, onApplyJson, draft, createPick, name) },
        )
        SchedPick.CATEGORY -> {
            // Remembered with onApplyJson, draft and snapshot as keys, so both the plain and
            // mirror-pair paths below share one callback. The callback applies the JSON and then
            // sets the draft's category to the new id and path.
            val applyCreated = remember(onApplyJson, draft, snapshot) {
                { json: String, id: Long, name: String, parentId: Long?, msg: String ->
                    applyCreatedCategoryToDraft(onApplyJson, draft, snapshot, json, id, name, parentId, msg)
                }
            }
            // Starts with the draft's type so the new category matches the operation. onCreatePair
            // takes the mirror path, which creates the category together with its mirror.
            AddCategoryDialog(
                initialName = createInitial.value,
                initialType = draft.value.type,
                allCategories = snapshot.categories,
                onDismiss = { createPick.value = null },
                onConfirm = { name: String, type: String, parentId: Long? ->
                    onCategoryCreated(backupJson, applyCreated, createPick, name, type, parentId)
                },
                onCreatePair = { name: String, type: String, parentId: Long? ->
                    onCategoryMirrorCreated(backupJson, applyCreated, createPick, name, type, parentId)
                },
            )
        }
        // The new project is applied and selected by onProjectCreated. Its parent can be any
        // existing project in the snapshot.
        SchedPick.PROJECT -> AddProjectDialog(
            initialName = createInitial.value,
            allProjects = snapshot.projects,
            onDismiss = { createPick.value = null },
            onConfirm = { name: String, parentId: Long? ->
                onProjectCreated(backupJson, onApplyJson, draft, snapshot, createPick, name, parentId)
            },
        )
        // Uses the same configurable label as the picker, both for the field and for the
        // confirmation message sent to onApplyJson.
        SchedPick.CLASSIFICATION -> AddClassificationDialog(
            initialName = createInitial.value,
            fieldLabel = classLabel,
            allItems = snapshot.classifications,
            onDismiss = { createPick.value = null },
            onConfirm = { name: String, parentId: Long? ->
                onClassificationCreated(backupJson, onApplyJson, classLabel, draft, snapshot, createPick, name, parentId)
            },
        )
        else -> {}
    }
}

/**
 * A checkbox followed by its label; only the Checkbox has a change handler, so the label text does
 * not toggle it.
 */
@Composable internal fun CheckRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
  Row(verticalAlignment = Alignment.CenterVertically) {
    Checkbox(checked = checked, onCheckedChange = onChange)
    Text(label, fontSize = 14.sp)
  }
}

/**
 * A free-text day field whose calendar icon only calls onOpenPicker. Filtering or parsing of the
 * typed value is left to onValueChange and the caller.
 */
@Composable internal fun DaysField(value: String, onValueChange: (String) -> Unit, onOpenPicker: () -> Unit) {
  OutlinedTextField(
    value = value, onValueChange = onValueChange, modifier = Modifier.fillMaxWidth(),
    label = { Text("Day") }, singleLine = true,
    trailingIcon = { IconButton(onClick = onOpenPicker) { Icon(Icons.Default.CalendarMonth, "Pick day") } },
  )
}

/**
 * Each read/write pair below only reads or replaces the value of one editor state, with no parsing
 * or checks.
 */
private fun readAmountText(st: MutableState<String>) = st.value
private fun writeAmountText(st: MutableState<String>, v: String) { st.value = v }
private fun readThresholdText(st: MutableState<String>) = st.value
private fun writeThresholdText(st: MutableState<String>, v: String) { st.value = v }
private fun readIntervalText(st: MutableState<String>) = st.value
private fun writeIntervalText(st: MutableState<String>, v: String) { st.value = v }
private fun readDayText(st: MutableState<String>) = st.value
private fun writeDayText(st: MutableState<String>, v: String) { st.value = v }
private fun readSecondDayText(st: MutableState<String>) = st.value
private fun writeSecondDayText(st: MutableState<String>, v: String) { st.value = v }
private fun readCreateOffText(st: MutableState<String>) = st.value
private fun writeCreateOffText(st: MutableState<String>, v: String) { st.value = v }
private fun readRemindOffText(st: MutableState<String>) = st.value
private fun writeRemindOffText(st: MutableState<String>, v: String) { st.value = v }
private fun readNotifyOffText(st: MutableState<String>) = st.value
private fun writeNotifyOffText(st: MutableState<String>, v: String) { st.value = v }
private fun readIsTransfer(st: MutableState<Boolean>) = st.value
private fun writeIsTransfer(st: MutableState<Boolean>, v: Boolean) { st.value = v }

/**
 * Uses intValue on the MutableIntState, so the tab index is read and written without boxing.
 */
private fun readTab(st: androidx.compose.runtime.MutableIntState) = st.intValue
private fun writeTab(st: androidx.compose.runtime.MutableIntState, v: Int) { st.intValue = v }

private fun readPick(st: MutableState<SchedPick>) = st.value

/** Two-decimal text with a comma separator; null, zero and negative values give an empty string. */
private fun numText(v: Double?): String =
  v?.takeIf { it > 0.0 }?.let { "%.2f".format(it).replace('.', ',') } ?: ""

/**
 * Reads and replaces a nullable draft holder as is; a null value passes through unchanged.
 */
private fun readDraft(d: MutableState<DesktopScheduled?>) = d.value
private fun writeDraft(d: MutableState<DesktopScheduled?>, v: DesktopScheduled?) { d.value = v }

/** Логика редактора периодика: разбор полей, сборка результата и обработчики выбора. */
internal object ScheduledEditorLogic {
    /**
     * Accepts both decimal separators and plain spaces as group separators: "1 234,50" becomes
     * 1234.5. Text that is still not a number, including "", gives null.
     */
    fun parse(t: String): Double? = t.replace(',', '.').replace(" ", "").toDoubleOrNull()

    /** Неотрицательное число дней или тире. */
    fun daysOrDash(t: String): String = t.toIntOrNull()?.takeIf { it >= 0 }?.toString() ?: "\u2014"

    /** Оставляет только цифры и минус, не длиннее 4 символов. */
    fun digits(t: String): String = t.filter { it.isDigit() || it == '-' }.take(4)

    /**
     * Checks run in a fixed order: a source account, an amount above zero, a category for
     * non-transfers, and then a distinct destination for transfers. The first failure sets error
     * and returns null, so only one message appears. Text fields are folded in as follows: the
     * interval is at least 1 ("0" or "abc" give 1); days outside 1..31 become null ("32" gives
     * null); blank or non-numeric offsets give 0.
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
        // An unparseable amount is treated as 0.0, so it fails the positive-amount check instead
        // of throwing.
        val amount = parse(amountText) ?: 0.0
        // Both a positive id and a resolved account are needed; an id that matches no account in
        // the snapshot fails here too.
        if (draft.accountId <= 0L || account == null) {
            error.value = DesktopStrings.t("Выберите счёт", "Choose an account")
            return null
        }
        if (amount <= 0.0) {
            error.value = DesktopStrings.amountPositive()
            return null
        }
        // Either a category id or a non-blank name is enough, so a typed name without an id
        // passes.
        if (!isTransfer && draft.categoryId == null && draft.categoryName.isBlank()) {
            error.value = DesktopStrings.t("Укажите категорию", "Enter a category")
            return null
        }
        // A transfer needs a destination that differs from the source. After this check the result
        // is returned as a copy, and for transfers the copy also blanks category, payee and
        // project.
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
            recurrenceInterval = intervalText.toIntOrNull()?.coerceAtLeast(1) ?: 1,
            dayOfMonth = dayText.toIntOrNull()?.takeIf { it in 1..31 },
            secondDayOfMonth = secondDayText.toIntOrNull()?.takeIf { it in 1..31 },
            createOffsetDays = createOffText.toIntOrNull() ?: 0,
            // A blank create-ahead field means "do not record automatically".
            isAutoCreated = draft.isAutoCreated && createOffText.isNotBlank(),
            remindOffsetDays = remindOffText.toIntOrNull() ?: 0,
            notificationOffsetDays = notifyOffText.toIntOrNull() ?: 0,
            partialThreshold = if (draft.isApproximate) {
                // The threshold text counts only for approximate rules; otherwise partialThreshold
                // is stored as null whatever the field holds.
                parse(reconcileThresholdText)
            } else null
        )
    }

    /** Смена счёта списания; счёт зачисления сбрасывается, если совпал с ним. */
    fun onAccountPicked(draft: MutableState<DesktopScheduled>, account: DesktopAccount) {
        // With source 3 and destination 5, picking 5 sets the source to 5 and the destination to
        // null, while picking 7 keeps 5. The picker is not closed here.
        draft.value = draft.value.copy(
            accountId = account.id,
            toAccountId = draft.value.toAccountId?.takeIf { it != account.id }
        )
    }

    /**
     * Does not compare against the source account; the destination picker already leaves the
     * source out, and buildResult rejects an equal pair.
     */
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
        // The same three steps as the create-new lambdas in ScheduledEditorDialog: close the
        // picker, keep the typed name, then open the add dialog for target.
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
        // A negative index clears both name and id together. Any other index must be valid for
        // sortedPayees, because it is used to look up the payee directly.
        draft.value = if (index < 0) {
            draft.value.copy(payeeName = "", payeeId = null)
        } else {
            // Looks the payee up in the same sorted list the picker displayed.
            val payee = sortedPayees[index]
            draft.value.copy(payeeName = payee.name, payeeId = payee.id)
        }
        // This handler closes the picker itself, unlike the category and project handlers, which
        // only update the draft.
        pick.value = null
    }

    /**
     * Stores the full category path from DesktopPathUtils.categoryPath as the name, along with the
     * id, rather than the single node name shown in the tree.
     */
    fun onCategoryPicked(snapshot: LedgerSnapshot, draft: MutableState<DesktopScheduled>, item: TreePickerItem) {
        draft.value = draft.value.copy(
            categoryName = DesktopPathUtils.categoryPath(item.id, snapshot.categories),
            categoryId = item.id
        )
    }

    /**
     * Same pattern as categories: the id together with the full project path.
     */
    fun onProjectPicked(snapshot: LedgerSnapshot, draft: MutableState<DesktopScheduled>, item: TreePickerItem) {
        draft.value = draft.value.copy(
            projectId = item.id,
            projectName = DesktopPathUtils.projectPath(item.id, snapshot.projects)
        )
    }
}

/**
 * Stores the picked classification's id together with its full path from
 * DesktopPathUtils.classificationPath.
 */
private fun selectClassification(
    snapshot: LedgerSnapshot,
    draft: MutableState<DesktopScheduled>,
    item: TreePickerItem,
): Unit {
  draft.value = (draft.value.copy(classificationId = item.id,
          classificationName = DesktopPathUtils.classificationPath(item.id, snapshot.classifications))
  )
}

/**
 * Builds a display path for an item that may not be in the snapshot yet, for example one created a
 * moment ago. When path(id) is blank and the parent resolves to "Food", the name "Lunch" becomes
 * "Food : Lunch". With no parent, or a blank parent path, it is just "Lunch".
 */
private fun scheduledEditorDialogPathOr(
    id: Long,
    parentId: Long?,
    name: String,
    path: (Long) -> String,
): String {
  // The item's own path is used whenever the lookup finds it.
  val full = path(id)
  if (full.isNotBlank()) return full
  // A null parentId skips the lookup and falls through to the bare name.
  val parentPath = parentId?.let { path(it) }
  return if (parentPath.isNullOrBlank()) name else "$parentPath : $name"
}

/**
 * RefsMutator.ensurePayee returns the new JSON together with the payee id. Any exception is
 * swallowed by runCatching, which leaves the draft unchanged. The add dialog closes whether or not
 * the call succeeded.
 */
private fun onPayeeCreated(
    backupJson: String,
    onApplyJson: ((String, String) -> Unit)?,
    draft: MutableState<DesktopScheduled>,
    createPick: MutableState<SchedPick?>,
    n: String,
): Unit {
  // The pair is destructured into the new backup JSON and the id to select.
  runCatching { RefsMutator.ensurePayee(backupJson, n) }
      .getOrNull()
      ?.let { (json2, id) ->
        onApplyJson?.invoke(json2, "${DesktopStrings.payee()} «$n»")
        // The JSON is handed to onApplyJson before the draft is pointed at the new id. The create
        // dialogs can only be reached when onApplyJson is non-null.
        val d = draft.value
        draft.value = (d.copy(payeeId = id, payeeName = n))
      }
  createPick.value = null
}

/**
 * Applies the JSON with its message first, then selects the new category in the draft, using the
 * snapshot path when available and the parent-based fallback otherwise.
 */
private fun applyCreatedCategoryToDraft(
    onApplyJson: ((String, String) -> Unit)?,
    draft: MutableState<DesktopScheduled>,
    snapshot: LedgerSnapshot,
    json: String,
    id: Long,
    name: String,
    parentId: Long?,
    msg: String,
): Unit {
  onApplyJson?.invoke(json, msg)
  val d = draft.value
  draft.value = (d.copy(
          categoryId = id,
          categoryName = scheduledEditorDialogPathOr(id, parentId, name) {
            // The path is looked up in the snapshot this dialog was given, which may not yet
            // contain the new id, hence the fallback.
            DesktopPathUtils.categoryPath(it, snapshot.categories)
          },
      )
  )
}

/**
 * If ensureCategory throws, nothing is applied and the draft keeps its old category; the add
 * dialog closes in either case.
 */
private fun onCategoryCreated(
    backupJson: String,
    applyCreated: (String, Long, String, Long?, String) -> Unit,
    createPick: MutableState<SchedPick?>,
    n: String,
    t: String,
    parentId: Long?,
): Unit {
  // The type t comes from the add dialog and may differ from the draft's type.
  runCatching { RefsMutator.ensureCategory(backupJson, n, t, parentId) }
      .getOrNull()
      ?.let { (json2, id) ->
        applyCreated(json2, id, n, parentId, "${DesktopStrings.category()} «$n»")
      }
  createPick.value = null
}

/**
 * Runs two steps on one JSON: ensureCategory creates the category, then mirrorCategory works on
 * that result. A failure in either step drops both, and the draft selects the first category's id,
 * not the mirror's.
 */
private fun onCategoryMirrorCreated(
    backupJson: String,
    applyCreated: (String, Long, String, Long?, String) -> Unit,
    createPick: MutableState<SchedPick?>,
    n: String,
    t: String,
    parentId: Long?,
): Unit {
  runCatching {
        val (j, id) = RefsMutator.ensureCategory(backupJson, n, t, parentId)
        // The pair keeps the original id alongside the mirrored JSON so that applyCreated selects
        // the category the user named.
        RefsMutator.mirrorCategory(j, id) to id
      }
      .getOrNull()
      ?.let { (json2, id) ->
        applyCreated(
            json2,
            id,
            n,
            parentId,
            "${DesktopStrings.category()} «$n» ${DesktopStrings.mirrorSuffix()}",
        )
      }
  createPick.value = null
}

/**
 * Same flow as the payee handler, but the project name comes from the path lookup with the
 * parent-based fallback.
 */
private fun onProjectCreated(
    backupJson: String,
    onApplyJson: ((String, String) -> Unit)?,
    draft: MutableState<DesktopScheduled>,
    snapshot: LedgerSnapshot,
    createPick: MutableState<SchedPick?>,
    n: String,
    parentId: Long?,
): Unit {
  runCatching { RefsMutator.ensureProject(backupJson, n, parentId) }
      .getOrNull()
      ?.let { (json2, id) ->
        onApplyJson?.invoke(json2, "${DesktopStrings.project()} «$n»")
        val d = draft.value
        draft.value = (d.copy(
                projectId = id,
                projectName = scheduledEditorDialogPathOr(id, parentId, n) {
                  DesktopPathUtils.projectPath(it, snapshot.projects)
                },
            )
        )
      }
  createPick.value = null
}

/**
 * Same flow as the project handler. The apply message uses the configurable classification label
 * in place of a fixed word.
 */
private fun onClassificationCreated(
    backupJson: String,
    onApplyJson: ((String, String) -> Unit)?,
    classLabel: String,
    draft: MutableState<DesktopScheduled>,
    snapshot: LedgerSnapshot,
    createPick: MutableState<SchedPick?>,
    n: String,
    parentId: Long?,
): Unit {
  runCatching { RefsMutator.ensureClassification(backupJson, n, parentId) }
      .getOrNull()
      ?.let { (json2, id) ->
        onApplyJson?.invoke(json2, "$classLabel «$n»")
        val d = draft.value
        draft.value = (d.copy(
                classificationId = id,
                classificationName = scheduledEditorDialogPathOr(id, parentId, n) {
                  DesktopPathUtils.classificationPath(it, snapshot.classifications)
                },
            )
        )
      }
  createPick.value = null
}

// Title, the four tabs, the current tab's fields in a scrolling column, and Cancel / Save. Save
// validates through ScheduledEditorLogic.buildResult, which sets error on the first failure.
@Composable
private fun ScheduledEditorDialogContent(
    isEdit: Boolean,
    onDismiss: () -> Unit,
    tab: MutableIntState,
    account: DesktopAccount?,
    amountText: MutableState<String>,
    draft: MutableState<DesktopScheduled>,
    thresholdText: MutableState<String>,
    isTransfer: MutableState<Boolean>,
    sortedPayees: List<DesktopPayee>,
    canCreateRefs: Boolean,
    snapshot: LedgerSnapshot,
    cats: List<DesktopCategory>,
    toAccount: DesktopAccount?,
    classLabel: String,
    createOffText: MutableState<String>,
    remindOffText: MutableState<String>,
    notifyOffText: MutableState<String>,
    pick: MutableState<SchedPick?>,
    intervalText: MutableState<String>,
    dayText: MutableState<String>,
    secondDayText: MutableState<String>,
    createInitial: MutableState<String>,
    createPick: MutableState<SchedPick?>,
    onSave: (DesktopScheduled) -> Unit,
    error: MutableState<String?>,
) {
    // Title, tabs, the scrolling body and the footer are stacked top to bottom in this order.
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The title depends only on isEdit, so a prefilled template with id 0 shows "New
        // scheduled".
        Text(
            if (isEdit) DesktopStrings.t("Изменить запланированную", "Edit scheduled") else DesktopStrings.t("Новая запланированная", "New scheduled"),
            style = MaterialTheme.typography.titleLarge,
        )
        // Clicking a tab writes its index into the shared tab state, which the column content also
        // receives.
        TabRow(selectedTabIndex = tab.intValue) {
            editorTabs().forEachIndexed { i, label ->
                Tab(selected = tab.intValue == i, onClick = { tab.intValue = i }, text = { Text(label, fontSize = 11.sp) })
            }
        }
        // weight(1f, fill = false) lets the scroll area shrink inside the 720.dp card so the
        // footer stays visible, while heightIn caps it at 520.dp.
        ScrollableColumnWithBar(
            modifier = Modifier.weight(1f, fill = false).heightIn(max = 520.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Positional arguments, so their order must match the parameter list of
            // ScheduledEditorColumnContent exactly.
            ScheduledEditorColumnContent(
                account, amountText, draft, thresholdText, isTransfer, sortedPayees, canCreateRefs, snapshot, cats,
                toAccount, classLabel, createOffText, remindOffText, notifyOffText, tab, pick, intervalText, dayText,
                secondDayText, createInitial, createPick,
            )
        }
        GlassDialogFooter(onDismiss = onDismiss) {
            // A null result means validation failed and error is already set, so onSave is skipped
            // and the editor stays open. Closing after a successful save is left to the caller's
            // onSave.
            Button(onClick = {
                ScheduledEditorLogic.buildResult(
                    account, draft.value, isTransfer.value, amountText.value, intervalText.value, dayText.value,
                    secondDayText.value, createOffText.value, remindOffText.value, notifyOffText.value, thresholdText.value, error,
                )?.let(onSave)
            }) { Text(DesktopStrings.save()) }
        }
    }
}

@Composable
private fun ErrorBody(message: String, onDismiss: () -> Unit) {
    // A title, the message, and a single OK button on the right that calls onDismiss.
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(DesktopStrings.t("Ошибка", "Error"), style = MaterialTheme.typography.titleMedium)
        Text(message)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            TextButton(onClick = onDismiss) { Text("OK") }
        }
    }
}

/**
 * The book's scheduled transactions: next date, amount and what they are for; a click opens the
 * editor, the secondary press offers Edit / Pause or Resume / Delete, "+" adds one.
 */
@Composable
fun ScheduledListDialog(snapshot: LedgerSnapshot, backupJson: String, onDismiss: () -> Unit, onApplyJson: (String, String) -> Unit) {
    // Editing an existing rule means editor is non-null; creating means creating is true with
    // editor null. Each click sets both so that only one mode is active.
    val editor = remember { mutableStateOf<DesktopScheduled?>(null) }
    val creating = remember { mutableStateOf(false) }
    // menuFor drives the secondary-press menu, and deleteFor the delete confirmation; null means
    // closed.
    val menuFor = remember { mutableStateOf<DesktopScheduled?>(null) }
    val deleteFor = remember { mutableStateOf<DesktopScheduled?>(null) }
    Dialog(onDismissRequest = onDismiss) {
        GlassCard(Modifier.widthIn(min = 460.dp, max = 620.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(DesktopStrings.t("Запланированные", "Scheduled"), style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
                // Clearing editor first makes the editor start from its empty defaults, not from
                // the last rule edited.
                GlassAddButton(onClick = { editor.value = null; creating.value = true })
            }
            ScrollableColumnWithBar(Modifier.weight(1f, fill = false).heightIn(max = 520.dp)) {
                // The empty-state text is shown when there are no scheduled rules; the loop below
                // then draws nothing.
                if (snapshot.scheduled.isEmpty()) Text(DesktopStrings.nothingFound(), color = textMuted)
                // Rows are shown soonest first, sorted again on each composition. The account
                // lookup covers all accounts, so archived ones still show their name.
                snapshot.scheduled.sortedBy { it.nextDate }.forEach { s ->
                    val account = snapshot.accounts.firstOrNull { it.id == s.accountId }
                    Column(
                        Modifier.fillMaxWidth()
                            .clickable { creating.value = false; editor.value = s }
                            .onSecondaryPress(s.id) { menuFor.value = s }
                            .padding(vertical = 6.dp),
                    ) {
                        // The row's description is the first non-blank of note, payee and
                        // category; when all three are blank it is "".
                        val what = listOf(s.note, s.payeeName, s.categoryName).firstOrNull { it.isNotBlank() }.orEmpty()
                        // Paused rules are drawn in the muted color.
                        Text("${DesktopReports.formatDate(s.nextDate)} · $what", color = if (s.isPaused) textMuted else MaterialTheme.colorScheme.onSurface)
                        // Without a matching account, the currency and account name print as empty
                        // strings after the formatted amount.
                        Text(
                            "${"%.2f".format(s.amount)} ${account?.currencyCode.orEmpty()} · ${account?.name.orEmpty()}" +
                                (if (s.isPaused) DesktopStrings.t(" · на паузе", " · paused") else ""),
                            color = textMuted, style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
            GlassDialogFooter(onDismiss, DesktopStrings.close())
        }
    }
    // The menu title falls back to the category name when the note is blank; Edit opens the same
    // editor as a row click.
    menuFor.value?.let { s ->
        GlassMenuDialog(
            title = s.note.ifBlank { s.categoryName },
            items = listOf(
                GlassMenuItem(DesktopStrings.editVerb(), Icons.Default.Edit) { creating.value = false; editor.value = s },
                GlassMenuItem(
                    if (s.isPaused) DesktopStrings.t("Возобновить", "Resume") else DesktopStrings.t("Пауза", "Pause"),
                    if (s.isPaused) Icons.Default.PlayArrow else Icons.Default.Pause,
                ) {
                    // Flips the paused flag through RefsMutator and applies the result with a
                    // saved toast. A failure is dropped silently and the list is unchanged.
                    runCatching { RefsMutator.setScheduledPaused(backupJson, s.id, !s.isPaused) }.onSuccess { onApplyJson(it, DesktopStrings.savedToast()) }
                },
                GlassMenuItem(DesktopStrings.delete(), Icons.Default.Delete, MaterialTheme.colorScheme.error) { deleteFor.value = s },
            ),
            onDismiss = { menuFor.value = null },
        )
    }
    // The confirmation closes after a delete attempt whether it succeeded or not; only a success
    // applies the new JSON and shows the deleted toast.
    deleteFor.value?.let { s ->
        RefDeleteConfirmDialog(
            title = DesktopStrings.t("Удалить запланированную?", "Delete scheduled transaction?"),
            message = s.note.ifBlank { s.categoryName },
            onDismiss = { deleteFor.value = null },
            onConfirm = {
                runCatching { RefsMutator.deleteScheduled(backupJson, s.id) }.onSuccess { onApplyJson(it, DesktopStrings.deletedToast()) }
                deleteFor.value = null
            },
        )
    }
    // The editor stays composed while either mode is active. Dismissing clears both flags.
    if (creating.value || editor.value != null) {
        // A save upserts the rule and closes the editor only on success; if RefsMutator throws,
        // the editor stays open without a message. onApplyJson is always non-null here, so only a
        // blank backupJson disables creating references inside the editor.
        ScheduledEditorDialog(editor.value, snapshot, backupJson, onApplyJson, { creating.value = false; editor.value = null }) { s ->
            runCatching { RefsMutator.upsertScheduled(backupJson, s) }
                .onSuccess { onApplyJson(it, DesktopStrings.savedToast()); creating.value = false; editor.value = null }
        }
    }
}

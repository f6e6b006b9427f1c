/*
 * Shows a dialog of quick templates that can be searched, posted for today, edited, deleted or
 * created, plus the editor used for the last two. QuickTemplatesDialog owns the dialog state as
 * remembered holders and passes them down, so the list, the row menu, the delete confirmation and
 * the editor read and clear the same flags. Each change runs a LedgerMutator or RefsMutator call
 * on backupJson and, on success, hands the returned JSON and a toast text to onApplyJson. In the
 * editor, the string in pick chooses the open picker, createPick chooses the open create dialog,
 * and createInitial carries the typed name between them.
 */
package com.alsafen.desktop.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.alsafen.desktop.ledger.DesktopCapital
import com.alsafen.desktop.ledger.DesktopCategoryScope
import com.alsafen.desktop.ledger.DesktopPathUtils
import com.alsafen.desktop.ledger.DesktopQuickTemplate
import com.alsafen.desktop.ledger.LedgerMutator
import com.alsafen.desktop.ledger.LedgerSnapshot
import com.alsafen.desktop.ledger.RefsMutator
import com.alsafen.desktop.theme.glassBorder
import com.alsafen.desktop.theme.textMuted
import com.alsafen.refsearch.ReferenceSearch

/**
 * Quick templates: list with search, a click posts today's transaction from the template, the
 * secondary press opens Edit / Delete, "+" creates one. Every change is handed up as new JSON.
 */
@Composable
fun QuickTemplatesDialog(
    snapshot: LedgerSnapshot,
    backupJson: String,
    onDismiss: () -> Unit,
    onApplyJson: (String, String) -> Unit,
) {
    // Dialog state lives here and is handed down as holders, so child composables write to it
    // directly rather than through callbacks.
    val searchOpen = remember { mutableStateOf(false) }
    val search = remember { mutableStateOf("") }
    val searchFocus = remember { FocusRequester() }
    // creating and editor together select the editor mode: creating true opens an empty editor, a
    // non-null editor opens that template, and clearing both closes it.
    val creating = remember { mutableStateOf(false) }
    val editor = remember { mutableStateOf<DesktopQuickTemplate?>(null) }
    // Holds the message of the last failed post or save; a successful post resets it to null.
    val applyError = remember { mutableStateOf<String?>(null) }
    // The template whose row menu is open and the template awaiting delete confirmation; null
    // means that menu or confirmation is not shown.
    val menuTemplate = remember { mutableStateOf<DesktopQuickTemplate?>(null) }
    val toDelete = remember { mutableStateOf<DesktopQuickTemplate?>(null) }
    // Runs each time searchOpen changes and asks for focus only when it has become true;
    // runCatching keeps an exception from requestFocus, such as one thrown while the field is not
    // yet attached, from escaping the effect.
    LaunchedEffect(searchOpen.value) { if (searchOpen.value) runCatching { searchFocus.requestFocus() } }
    // Recomputed only when the template list or the query changes: templates are ordered by
    // sortOrder and kept when the query matches their name, payee or category, so a query that
    // matches only a payee still keeps that template.
    val filtered = remember(snapshot.quickTemplates, search.value) {
        snapshot.quickTemplates.sortedBy { it.sortOrder }.filter {
            ReferenceSearch.matchesAny(listOf(it.name, it.payeeName, it.categoryName), search.value)
        }
    }
    Dialog(onDismissRequest = onDismiss) {
        GlassCard(Modifier.widthIn(min = 420.dp, max = 560.dp)) {
            QuickTemplatesDialogContent(
                onDismiss, searchOpen, searchFocus, search, creating, editor, applyError, snapshot, filtered,
                backupJson, onApplyJson, menuTemplate,
            )
        }
    }
    // Edit clears creating before setting editor, so the editor opens with this template as its
    // initial value rather than as a new one.
    menuTemplate.value?.let { t ->
        GlassMenuDialog(
            title = t.name,
            items = listOf(
                GlassMenuItem(DesktopStrings.editVerb(), Icons.Default.Edit) { creating.value = false; editor.value = t },
                GlassMenuItem(DesktopStrings.delete(), Icons.Default.Delete, MaterialTheme.colorScheme.error) { toDelete.value = t },
            ),
            onDismiss = { menuTemplate.value = null },
        )
    }
    toDelete.value?.let { t ->
        Dialog(onDismissRequest = { toDelete.value = null }) {
            GlassCard(Modifier.widthIn(min = 340.dp, max = 460.dp)) {
                Text(DesktopStrings.t("Удалить шаблон «${t.name}»?", "Delete template «${t.name}»?"), style = MaterialTheme.typography.titleMedium)
                GlassDialogFooter(onDismiss = { toDelete.value = null }) {
                    // A failed delete shows nothing and changes nothing; toDelete is cleared after
                    // the attempt either way, so the confirmation closes in both cases.
                    RefDeleteConfirmButton {
                        runCatching { LedgerMutator.deleteQuickTemplate(backupJson, t.id) }
                            .onSuccess { onApplyJson(it, DesktopStrings.deletedToast()) }
                        toDelete.value = null
                    }
                }
            }
        }
    }
    // initial is null while creating, and the editor treats that as a new template; a template
    // held in editor fills the fields instead.
    if (creating.value || editor.value != null) {
        QuickTemplateEditorDialog(
            initial = editor.value,
            snapshot = snapshot,
            backupJson = backupJson,
            onApplyJson = onApplyJson,
            onDismiss = { creating.value = false; editor.value = null },
            onSave = { t ->
                runCatching { LedgerMutator.upsertQuickTemplate(backupJson, t) }
                    .onSuccess {
                        // The editor closes only after a successful save. On failure applyError
                        // takes the message and both holders stay set, so the editor remains open
                        // with the user's input intact.
                        onApplyJson(it, DesktopStrings.savedToast())
                        creating.value = false
                        editor.value = null
                    }
                    .onFailure { applyError.value = it.message }
            },
        )
    }
}

// One row per template: a click posts it for today, a secondary press opens its menu.
@Composable
internal fun ColumnScope.QuickTemplatesList(
    snapshot: LedgerSnapshot,
    filtered: List<DesktopQuickTemplate>,
    backupJson: String,
    onApplyJson: (String, String) -> Unit,
    applyError: MutableState<String?>,
    menuTemplate: MutableState<DesktopQuickTemplate?>,
) {
    // The empty message appears both when there are no templates and when the query matches none.
    if (filtered.isEmpty()) Text(DesktopStrings.nothingFound(), color = textMuted)
    filtered.forEach { t ->
        val account = snapshot.accounts.firstOrNull { it.id == t.accountId }
        Column(
            Modifier.fillMaxWidth()
                .clickable {
                    // A click posts the template at once. Success clears any earlier error, while
                    // failure stores the message, or the exception's text when it has no message.
                    runCatching { LedgerMutator.applyQuickTemplate(backupJson, t.id) }
                        .onSuccess { applyError.value = null; onApplyJson(it, DesktopStrings.t("Записано: ${t.name}", "Posted: ${t.name}")) }
                        .onFailure { applyError.value = it.message ?: it.toString() }
                }
                .onSecondaryPress(t.id) { menuTemplate.value = t }
                .padding(vertical = 6.dp),
        ) {
            Text(t.name, style = MaterialTheme.typography.bodyLarge)
            // With no matching account, the symbol and the account name are empty. Blank parts are
            // dropped from the joined line, so a template with account Cash, no payee and category
            // Food reads Cash · Food.
            val symbol = account?.let { DesktopCapital.symbolFor(it.currencyCode, snapshot) }.orEmpty()
            val what = listOf(account?.name.orEmpty(), t.payeeName, t.categoryName).filter { it.isNotBlank() }.joinToString(" · ")
            // The amount always shows two decimals in the default locale; for example, 12.5 is
            // shown as 12.50.
            Text("${"%.2f".format(t.amount)} $symbol · $what", color = textMuted, style = MaterialTheme.typography.bodySmall)
        }
        HorizontalDivider(color = glassBorder)
    }
}

// Escape clears the query first, then closes the search.
internal fun quickTemplatesSearchKeyHandler(search: MutableState<String>, searchOpen: MutableState<Boolean>): (KeyEvent) -> Boolean = { e ->
    if (e.type == KeyEventType.KeyDown && e.key == Key.Escape) {
        // The first Escape on a non-empty query only empties it; a second Escape closes the
        // search.
        if (search.value.isNotEmpty()) search.value = "" else searchOpen.value = false
        // Returning true marks the Escape as handled; every other key returns false and is left to
        // other handlers.
        true
    } else {
        false
    }
}


/** Editor of one quick template with its pickers and the create-a-reference dialogs. */
@Composable
fun QuickTemplateEditorDialog(
    initial: DesktopQuickTemplate?,
    snapshot: LedgerSnapshot,
    backupJson: String,
    onApplyJson: (String, String) -> Unit,
    onDismiss: () -> Unit,
    onSave: (DesktopQuickTemplate) -> Unit,
) {
    // Each field below is keyed on initial, so opening the editor for another template resets them
    // all. A non-empty name goes through selectedTextFieldValue; an empty or missing name starts
    // as an empty field.
    val nameField = remember(initial) { mutableStateOf(initial?.name?.takeIf { it.isNotEmpty() }?.let { selectedTextFieldValue(it) } ?: TextFieldValue("")) }
    // A stored toAccountId makes the type TRANSFER whatever the stored type says; a new template
    // starts as EXPENSE.
    val type = remember(initial) { mutableStateOf(initial?.let { if (it.toAccountId != null) "TRANSFER" else it.type } ?: "EXPENSE") }
    // A new template takes the first active account, or 0 when there is none; canSave then stays
    // false unless some account has id 0.
    val accountId = remember(initial) { mutableStateOf(initial?.accountId ?: snapshot.activeAccounts.firstOrNull()?.id ?: 0L) }
    val toAccountId = remember(initial) { mutableStateOf(initial?.toAccountId) }
    // A zero or negative stored amount starts as an empty field rather than as 0.00.
    val amountText = remember(initial) { mutableStateOf(initial?.amount?.takeIf { it > 0 }?.let { "%.2f".format(it) } ?: "") }
    val targetAmountText = remember(initial) { mutableStateOf(initial?.targetAmount?.let { "%.2f".format(it) } ?: "") }
    val note = remember(initial) { mutableStateOf(initial?.note.orEmpty()) }
    val categoryId = remember(initial) { mutableStateOf(initial?.categoryId) }
    val categoryName = remember(initial) { mutableStateOf(initial?.categoryName.orEmpty()) }
    val payeeId = remember(initial) { mutableStateOf(initial?.payeeId) }
    val payeeName = remember(initial) { mutableStateOf(initial?.payeeName.orEmpty()) }
    val projectId = remember(initial) { mutableStateOf(initial?.projectId) }
    val projectName = remember(initial) { mutableStateOf(initial?.projectName.orEmpty()) }
    val classificationId = remember(initial) { mutableStateOf(initial?.classificationId) }
    val classificationName = remember(initial) { mutableStateOf(initial?.classificationName.orEmpty()) }
    val capitalLabel = remember(initial) { mutableStateOf(initial?.capitalLabel ?: "OWN") }
    val debtDirection = remember(initial) { mutableStateOf(initial?.debtDirection) }
    // The debt direction counts as chosen by hand whenever the template already stores one.
    val debtDirectionManual = remember(initial) { mutableStateOf(initial?.debtDirection != null) }
    // These holders are not keyed on initial; each holds the name of the open picker or create
    // dialog, or null for none.
    val pick = remember { mutableStateOf<String?>(null) }
    val createPick = remember { mutableStateOf<String?>(null) }
    val createInitial = remember { mutableStateOf<String?>(null) }
    val nameFocus = remember { FocusRequester() }
    // Focuses the name field once, when the editor first composes; a failure to focus is
    // swallowed.
    LaunchedEffect(Unit) { runCatching { nameFocus.requestFocus() } }
    val isTransfer = type.value == "TRANSFER"
    val name = nameField.value.text
    // Commas become dots and spaces are dropped before parsing, so 1 234,50 reads as 1234.5, and
    // unparsable text counts as 0. A transfer is also accepted when only the target amount is
    // positive.
    val amountOk = (amountText.value.replace(',', '.').replace(" ", "").toDoubleOrNull() ?: 0.0) > 0 ||
        (isTransfer && (targetAmountText.value.replace(',', '.').replace(" ", "").toDoubleOrNull() ?: 0.0) > 0)
    // Saving needs a non-blank name, a positive amount and an account present in the snapshot. A
    // transfer also needs a destination that is set and differs from the source.
    val canSave = name.isNotBlank() && amountOk && snapshot.accounts.any { it.id == accountId.value } &&
        (!isTransfer || (toAccountId.value != null && toAccountId.value != accountId.value))
    val account = snapshot.accounts.firstOrNull { it.id == accountId.value }
    val toAccount = snapshot.accounts.firstOrNull { it.id == toAccountId.value }
    // Transfers list expense categories, the same type the editor offers when creating a category.
    val cats = remember(snapshot.categories, type.value) { DesktopCategoryScope.forType(snapshot.categories, if (isTransfer) "EXPENSE" else type.value) }
    // The order of these labels matches OWN, EXTERNAL and DEBT in the capital picker, which maps
    // the chosen index back to the stored code.
    val capitalLabels = listOf(
        DesktopStrings.t("Собственные", "Own"), DesktopStrings.t("Внешние", "External"), DesktopStrings.t("Долг", "Debt"),
    )
    val classLabel = DesktopUiPrefs.classificationLabel()
    val sortedPayees = remember(snapshot.payees) { DisplaySort.sortedByName(snapshot.payees) { it.name } }

    Dialog(onDismissRequest = onDismiss) {
        GlassCard(Modifier.widthIn(min = 440.dp, max = 580.dp)) {
            QuickTemplateEditorDialogContent(
                initial == null, onDismiss, nameFocus, canSave, amountText, targetAmountText, onSave, initial, name, isTransfer,
                type, accountId, toAccountId, note, categoryId, categoryName, payeeId, payeeName, projectId, projectName,
                classificationId, classificationName, capitalLabel, debtDirection, nameField,
                DesktopStrings.t("Со счёта", "From account"), account?.let { "${it.name} (${it.currencyCode})" }.orEmpty(),
                DesktopStrings.t("На счёт", "To account"), toAccount?.let { "${it.name} (${it.currencyCode})" }.orEmpty(),
                snapshot, cats, capitalLabels, classLabel, pick, createInitial, createPick, debtDirectionManual,
            ).Content()
        }
    }

    // Only one picker shows at a time, and every selection or dismissal sets pick back to null. In
    // the type picker, a negative index keeps the current type but still closes the picker.
    when (pick.value) {
        "type" -> GlassListPickerDialog(
            title = DesktopStrings.t("Тип", "Type"),
            items = listOf(DesktopStrings.expense(), DesktopStrings.income(), DesktopStrings.transfer()),
            onDismiss = { pick.value = null },
            onSelect = { i -> if (i >= 0) type.value = listOf("EXPENSE", "INCOME", "TRANSFER")[i]; pick.value = null },
        )
        "account", "toAccount" -> {
            // The destination picker leaves out the source account, so a transfer cannot be
            // pointed at its own account from here.
            val to = pick.value == "toAccount"
            GlassAccountPickerDialog(
                title = if (to) DesktopStrings.t("На счёт", "To account") else DesktopStrings.account(),
                accounts = snapshot.activeAccounts.filter { !to || it.id != accountId.value },
                onDismiss = { pick.value = null },
                onSelect = { a -> if (to) toAccountId.value = a.id else accountId.value = a.id; pick.value = null },
                selectedId = if (to) toAccountId.value else accountId.value,
            )
        }
        "payee" -> GlassListPickerDialog(
            title = DesktopStrings.payee(),
            items = sortedPayees.map { it.name },
            onDismiss = { pick.value = null },
            onSelect = { i ->
                payeeId.value = sortedPayees.getOrNull(i)?.id
                payeeName.value = sortedPayees.getOrNull(i)?.name.orEmpty()
                pick.value = null
            },
            allowClear = true,
            onCreateNew = { n -> pick.value = null; createInitial.value = n; createPick.value = "payee" },
        )
        "category" -> GlassTreePickerDialog(
            title = DesktopStrings.category(),
            items = cats.map { TreePickerItem(it.id, it.name, it.parentId) },
            onDismiss = { pick.value = null },
            onSelect = { categoryId.value = it.id; categoryName.value = DesktopPathUtils.categoryPath(it.id, snapshot.categories) },
            allowClear = true,
            onClear = { categoryId.value = null; categoryName.value = "" },
            selectedId = categoryId.value,
            onCreateNew = { n -> pick.value = null; createInitial.value = n; createPick.value = "category" },
        )
        "project" -> GlassTreePickerDialog(
            title = DesktopStrings.project(),
            items = snapshot.projects.map { TreePickerItem(it.id, it.name, it.parentProjectId) },
            onDismiss = { pick.value = null },
            onSelect = { projectId.value = it.id; projectName.value = DesktopPathUtils.projectPath(it.id, snapshot.projects) },
            allowClear = true,
            onClear = { projectId.value = null; projectName.value = "" },
            selectedId = projectId.value,
            onCreateNew = { n -> pick.value = null; createInitial.value = n; createPick.value = "project" },
        )
        "class" -> GlassTreePickerDialog(
            title = classLabel,
            items = snapshot.classifications.map { TreePickerItem(it.id, it.name, it.parentId) },
            onDismiss = { pick.value = null },
            onSelect = { classificationId.value = it.id; classificationName.value = DesktopPathUtils.classificationPath(it.id, snapshot.classifications) },
            allowClear = true,
            onClear = { classificationId.value = null; classificationName.value = "" },
            selectedId = classificationId.value,
            onCreateNew = { n -> pick.value = null; createInitial.value = n; createPick.value = "class" },
        )
        "capital" -> GlassListPickerDialog(
            title = DesktopStrings.t("Капитал", "Capital"),
            items = capitalLabels,
            onDismiss = { pick.value = null },
            onSelect = { i -> if (i >= 0) capitalLabel.value = listOf("OWN", "EXTERNAL", "DEBT")[i]; pick.value = null },
        )
    }

    // A created reference is written to the book at once and selected in the template.
    val done = { json: String, msg: String -> onApplyJson(json, msg); createPick.value = null }
    // The name typed in the picker before choosing to create; it is empty when none was passed.
    val initialName = createInitial.value.orEmpty()
    when (createPick.value) {
        "payee" -> AddPayeeDialog(initialName = initialName, onDismiss = { createPick.value = null }, onConfirm = { n ->
            runCatching { RefsMutator.ensurePayee(backupJson, n.trim()) }.onSuccess { (json, id) ->
                payeeId.value = id; payeeName.value = n.trim(); done(json, "${DesktopStrings.payee()} «${n.trim()}»")
            }.onFailure(RefNameTakenAlert::onError)
        })
        "category" -> {
            // Shared by plain creation and pair creation. With pair set, mirrorCategory runs on
            // the JSON that already holds the new category, and the selected id is the one
            // returned by ensureCategory.
            val create = { n: String, t: String, parent: Long?, pair: Boolean ->
                runCatching {
                    val (json, id) = RefsMutator.ensureCategory(backupJson, n.trim(), t, parent)
                    (if (pair) RefsMutator.mirrorCategory(json, id) else json) to id
                }.onSuccess { (json, id) ->
                    categoryId.value = id
                    // The path is built from the freshly returned JSON, because snapshot does not
                    // yet contain the category just created.
                    categoryName.value = DesktopPathUtils.categoryPath(id, RefsMutator.parse(json).categories)
                    done(json, "${DesktopStrings.category()} «${n.trim()}»")
                }.onFailure(RefNameTakenAlert::onError)
                Unit
            }
            // A transfer offers EXPENSE as the new category's type, matching the list shown in the
            // category picker.
            AddCategoryDialog(
                initialName = initialName,
                initialType = if (isTransfer) "EXPENSE" else type.value,
                allCategories = snapshot.categories,
                onDismiss = { createPick.value = null },
                onConfirm = { n, t, parent -> create(n, t, parent, false) },
                onCreatePair = { n, t, parent -> create(n, t, parent, true) },
            )
        }
        "project" -> AddProjectDialog(initialName = initialName, allProjects = snapshot.projects, onDismiss = { createPick.value = null }, onConfirm = { n, parent ->
            runCatching { RefsMutator.ensureProject(backupJson, n.trim(), parent) }.onSuccess { (json, id) ->
                projectId.value = id
                // As with categories, the path comes from the new JSON; any failure goes to
                // RefNameTakenAlert and leaves the current selection as it was.
                projectName.value = DesktopPathUtils.projectPath(id, RefsMutator.parse(json).projects)
                done(json, "${DesktopStrings.project()} «${n.trim()}»")
            }.onFailure(RefNameTakenAlert::onError)
        })
        "class" -> AddClassificationDialog(initialName = initialName, fieldLabel = classLabel, allItems = snapshot.classifications, onDismiss = { createPick.value = null }, onConfirm = { n, parent ->
            runCatching { RefsMutator.ensureClassification(backupJson, n.trim(), parent) }.onSuccess { (json, id) ->
                classificationId.value = id
                // Classifications use the user's classLabel both for the path selection and for
                // the toast text below.
                classificationName.value = DesktopPathUtils.classificationPath(id, RefsMutator.parse(json).classifications)
                done(json, "$classLabel «${n.trim()}»")
            }.onFailure(RefNameTakenAlert::onError)
        })
    }
}

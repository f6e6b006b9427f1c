/*
 * Lets the user browse, search, create, edit and delete field-fill rules, each of which pairs a
 * match text with the payee, category, project, classification or note it fills in. Every change
 * goes through a mutator that takes the current backup JSON and returns a new one, which is handed
 * to onApplyJson together with a short message. If the mutator throws, nothing is applied and the
 * open dialog stays as it was. The composables own their MutableState holders and pass the holders
 * themselves to plain helper functions, which write them to open or close dialogs. In the editor,
 * the string keys in pick and createPick choose which picker or create dialog is shown. Saving
 * always flows from trySaveRule (validate and build) to onSave, then to saveDraftRule (upsert and
 * apply).
 */
package com.alsafen.desktop.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.alsafen.desktop.ledger.BankProfilesMutator
import com.alsafen.desktop.ledger.DesktopFieldFillMatcher
import com.alsafen.desktop.ledger.DesktopFieldFillRule
import com.alsafen.desktop.ledger.DesktopFieldFillRulesJson
import com.alsafen.desktop.ledger.DesktopPathUtils
import com.alsafen.desktop.ledger.DesktopTransaction
import com.alsafen.desktop.ledger.FieldFillRulesMutator
import com.alsafen.desktop.ledger.LedgerSnapshot
import com.alsafen.desktop.ledger.RefsMutator

import com.alsafen.desktop.theme.textMuted

// Main dialog: keeps the dialog state, filters the rules by the search text and opens the menu, delete, help and
// editor dialogs.
@Composable
fun FieldFillRulesDialog(
    snapshot: LedgerSnapshot,
    backupJson: String,
    onDismiss: () -> Unit,
    onApplyJson: (String, String) -> Unit,
) {
    // Each flag is kept as a holder plus a delegated var: the holder objects are handed to
    // FieldFillRulesContent and to the helper functions, which write them, and the vars are for
    // reads and writes inside this function. None of these remember calls has a key, so the values
    // last across recompositions but start fresh each time the dialog enters composition.
    val searchOpenState = remember { mutableStateOf(false) }
    val searchOpen by searchOpenState
    val searchTextState = remember { mutableStateOf("") }
    val searchText by searchTextState
    val menuRuleState = remember { mutableStateOf<DesktopFieldFillRule?>(null) }
    var menuRule by menuRuleState
    val toDeleteState = remember { mutableStateOf<DesktopFieldFillRule?>(null) }
    var toDelete by toDeleteState
    val editorState = remember { mutableStateOf<DesktopFieldFillRule?>(null) }
    var editor by editorState
    val creatingState = remember { mutableStateOf(false) }
    var creating by creatingState
    val showHelpState = remember { mutableStateOf(false) }
    var showHelp by showHelpState
    val searchFocus = remember { FocusRequester() }
    // Reruns whenever searchOpen changes and asks for focus only when it becomes true. runCatching
    // absorbs the exception Compose throws when no composed node uses this FocusRequester yet, so
    // a search field that is not laid out cannot crash the dialog.
    LaunchedEffect(searchOpen) {
        if (searchOpen) runCatching { searchFocus.requestFocus() }
    }

    // Recomputed only when the rule list or the search text changes. The query is trimmed and
    // lowercased, so " Taxi " becomes "taxi". A blank query returns the snapshot list itself,
    // unfiltered.
    val filtered = remember(snapshot.fieldFillRules, searchText) {
        val q = searchText.trim().lowercase()
        if (q.isEmpty()) snapshot.fieldFillRules
        else snapshot.fieldFillRules.filter {
            // Case-insensitive substring match on the title, the match text or the payee name. For
            // example, "taxi" matches a rule titled "City Taxi". A null payeeName gives null, and
            // null == true is false, so a missing payee never matches.
            it.displayName.lowercase().contains(q) ||
                it.matchText.lowercase().contains(q) ||
                it.payeeName?.lowercase()?.contains(q) == true
        }
    }

    // The main list dialog. The help, menu, delete and editor dialogs below are composed after it,
    // so each one is shown above it and the main dialog keeps its state underneath.
    Dialog(
        onDismissRequest = onDismiss,
    ) {
        GlassCard(
            modifier = Modifier
                .widthIn(min = 480.dp, max = 720.dp)
                .heightIn(max = 640.dp),
        ) {
            FieldFillRulesContent(
                onDismiss = onDismiss,
                searchOpen = searchOpenState,
                searchFocus = searchFocus,
                search = searchTextState,
                showHelp = showHelpState,
                creating = creatingState,
                editor = editorState,
                snapshot = snapshot,
                filtered = filtered,
                menuRule = menuRuleState,
            )
        }
    }

    // Help appears only while showHelp is true. Both the outside-dismiss here and the Close button
    // in FieldFillRulesHelpBody clear the same flag.
    if (showHelp) {
        Dialog(
            onDismissRequest = { showHelp = false },
        ) {
            GlassCard(
                modifier = Modifier
                    .widthIn(min = 400.dp, max = 560.dp)
                    .heightIn(max = 420.dp),
            ) {
                FieldFillRulesHelpBody(showHelp = showHelpState)
            }
        }
    }

    // The per-rule action menu, shown while menuRule holds a rule. Its title falls back to the
    // match text when the display name is blank. Each action moves the rule into editor or
    // toDelete and clears menuRule in the same click, so the menu closes as the follow-up dialog
    // opens.
    menuRule?.let { rule ->
        GlassMenuDialog(
            title = rule.displayName.ifBlank { rule.matchText },
            items = listOf(
                GlassMenuItem(
                    label = DesktopStrings.edit(),
                    icon = Icons.Filled.Edit,
                    onClick = { resetEditorAndMenu(rule, editorState, menuRuleState) },
                ),
                GlassMenuItem(
                    label = DesktopStrings.delete(),
                    icon = Icons.Filled.Delete,
                    color = MaterialTheme.colorScheme.error,
                    onClick = { deleteRule(rule, toDeleteState, menuRuleState) },
                ),
            ),
            onDismiss = { menuRule = null },
        )
    }

    // Delete confirmation for the rule in toDelete. The body gets a setter lambda rather than the
    // holder, so it can close this dialog by passing null once the delete succeeds.
    toDelete?.let { rule ->
        Dialog(
            onDismissRequest = { toDelete = null },
        ) {
            GlassCard(
                modifier = Modifier
                    .widthIn(min = 360.dp, max = 480.dp),
            ) {
                FieldFillRuleDeleteBody(
                    rule = rule,
                    toDelete = { toDelete = it },
                    backupJson = backupJson,
                    onApplyJson = onApplyJson,
                )
            }
        }
    }

    // The editor is open either for a new rule (creating) or for the rule held in editor. If both
    // are set, creating wins and initial is null. existingIds lets trySaveRule generate an id that
    // does not collide. Dismissing clears both flags. A successful save clears them inside
    // saveDraftRule; a failed upsert clears neither, so the editor stays open.
    if (creating || editor != null) {
        FieldFillRuleEditorDialog(
            initial = if (creating) null else editor,
            snapshot = snapshot,
            backupJson = backupJson,
            onApplyJson = onApplyJson,
            existingIds = snapshot.fieldFillRules.map { it.id }.toSet(),
            onDismiss = {
                creating = false
                editor = null
            },
            onSave = { saved ->
                saveDraftRule(backupJson, onApplyJson, creatingState, editorState, saved)
            },
        )
    }
}

/**
 * Builds an unsaved rule prefilled from a transaction. Its id is blank, so the editor opens it in
 * create mode and trySaveRule assigns a fresh id. The match text comes from the first available
 * of: the matcher's suggestion for the note, the payee name, the first 48 characters of the note,
 * and finally the literal "draft". For example, if there is no suggestion, payee "A" (1 character)
 * and an empty note both fail the two-character minimum, so the match text becomes "draft".
 */
fun fieldFillRuleDraftFromTx(tx: DesktopTransaction): DesktopFieldFillRule {
    // A payee name of "—" is treated the same as no payee, just like a name shorter than two
    // characters.
    val payeeDraft = tx.payeeName.trim().takeIf { it.length >= 2 && it != "—" }
    // The note is cut to 48 characters before the length check. A 200-character note yields its
    // first 48 characters, while a one-character note yields null.
    val noteDraft = tx.note.trim().take(48).takeIf { it.length >= 2 }
    val sampleMatch = DesktopFieldFillMatcher.suggestMatchFromSample(tx.note)
    val match = sampleMatch ?: payeeDraft ?: noteDraft ?: "draft"
    // The fill fields copy the transaction's ids as they are, and its names only when they are
    // non-blank. The payee and category names also reject "—". The note is left null, because the
    // transaction note only feeds the match text here.
    return DesktopFieldFillRule(
        id = "",
        displayName = tx.payeeName.trim().takeIf { it.isNotBlank() && it != "—" } ?: "",
        matchText = match,
        payeeId = tx.payeeId,
        payeeName = tx.payeeName.takeIf { it.isNotBlank() && it != "—" },
        categoryId = tx.categoryId,
        categoryName = tx.categoryName.takeIf { it.isNotBlank() && it != "—" },
        projectId = tx.projectId,
        projectName = tx.projectName.takeIf { it.isNotBlank() },
        classificationId = tx.classificationId,
        classificationName = tx.classificationName.takeIf { it.isNotBlank() },
        note = null,
    )
}

/**
 * The create/edit form for a single rule. It holds one state holder per rule field, seeded from
 * initial. Save (the button, or Enter via fieldFillRuleKeyHandler) runs trySaveRule, which
 * validates the holders and passes a built rule to onSave. Pickers and create-new dialogs are
 * chosen by the pick and createPick keys. Creating a payee, category, project or classification
 * applies new JSON right away through onApplyJson, independently of saving the rule.
 */
@Composable
fun FieldFillRuleEditorDialog(
    initial: DesktopFieldFillRule?,
    snapshot: LedgerSnapshot,
    backupJson: String,
    onApplyJson: (json: String, message: String) -> Unit,
    existingIds: Set<String>,
    onDismiss: () -> Unit,
    onSave: (DesktopFieldFillRule) -> Unit,
) {

    // Edit mode requires a non-blank id. A draft from fieldFillRuleDraftFromTx has id "", so it
    // gets the create title even though its fields are filled.
    val isEdit = !initial?.id.isNullOrBlank()
    // Every field below is keyed on initial, so passing a different rule rebuilds all of them from
    // that rule and discards unsaved typing.
    val name = remember(initial) { mutableStateOf(selectedTextFieldValue(initial?.displayName.orEmpty())) }
    // Seeds the sample text from the rule's note only when the note is at least 8 characters long.
    // A 5-character note leaves the sample empty.
    val sampleDescription = remember(initial) {
        mutableStateOf((initial?.note ?: "").takeIf { it.length >= 8 }.orEmpty())
    }
    val matchText = remember(initial) { mutableStateOf(initial?.matchText.orEmpty()) }
    val suggestFailed = remember(initial) { mutableStateOf(false) }
    val profileId = remember(initial) { mutableStateOf(initial?.profileId) }
    val payeeId = remember(initial) { mutableStateOf(initial?.payeeId) }
    val payeeName = remember(initial) { mutableStateOf(initial?.payeeName ?: "") }
    val categoryId = remember(initial) { mutableStateOf(initial?.categoryId) }
    // The category shown is computed from the stored id, the stored name and the snapshot
    // categories. The project and classification fields below do the same with their own lists.
    val categoryName = remember(initial) {
        mutableStateOf(
            DesktopPathUtils.resolveCategory(
                initial?.categoryId,
                initial?.categoryName ?: "",
                snapshot.categories,
            ),
        )
    }
    val projectId = remember(initial) { mutableStateOf(initial?.projectId) }
    val projectName = remember(initial) {
        mutableStateOf(
            DesktopPathUtils.resolveProject(
                initial?.projectId,
                initial?.projectName ?: "",
                snapshot.projects,
            ),
        )
    }
    val classificationId = remember(initial) { mutableStateOf(initial?.classificationId) }
    val classificationName = remember(initial) {
        mutableStateOf(
            DesktopPathUtils.resolveClassification(
                initial?.classificationId,
                initial?.classificationName ?: "",
                snapshot.classifications,
            ),
        )
    }
    val note = remember(initial) { mutableStateOf(initial?.note ?: "") }
    // Error, pick, createPick and createInitial are remembered without a key, so they keep their
    // values when initial changes. An error message left over from one rule would still show for
    // the next.
    val error = remember { mutableStateOf("") }
    // pick names the open picker: "profile", "payee", "category", "project" or "classification".
    // Null means no picker is open. createPick uses the same keys for the create dialogs, and
    // createInitial carries the text typed into the picker.
    val pick = remember { mutableStateOf<String?>(null) }
    val createPick = remember { mutableStateOf<String?>(null) }
    val createInitial = remember { mutableStateOf("") }
    val nameFocus = remember { FocusRequester() }
    // Keyed on Unit, so focus is requested once when the editor enters composition, not again on
    // later recompositions. runCatching covers the case where the name field is not attached yet.
    LaunchedEffect(Unit) {
        runCatching { nameFocus.requestFocus() }
    }
    // Shows "any bank" when no profile is chosen. Otherwise it shows the display name of the
    // matching profile, and falls back to the raw id when the profile is not found or has no
    // display name.
    val profileLabel = when {
        profileId.value == null -> DesktopStrings.anyBank()
        else -> BankProfilesMutator.profilesOrBuiltIn(snapshot).find { it.id == profileId.value }?.displayName
            ?: profileId.value.orEmpty()
    }
    val payeeLabel = DesktopStrings.t("Контрагент", "Payee")
    val categoryLabel = DesktopStrings.t("Категория", "Category")
    val projectLabel = DesktopStrings.t("Проект", "Project")
    val classificationLabel = DesktopStrings.t("Классификация", "Classification")

    Dialog(onDismissRequest = onDismiss) {
        GlassCard(modifier = Modifier.widthIn(min = 420.dp, max = 560.dp).heightIn(max = 640.dp)) {
            Text(
                if (isEdit) DesktopStrings.edit() else DesktopStrings.fillRuleCreate(),
                style = MaterialTheme.typography.titleLarge,
            )
            // One save lambda serves the footer button. The Enter-key handler calls the same
            // trySaveRule with the same holders, so both paths validate identically.
            val save = {
                trySaveRule(
                    initial, existingIds, onSave, matchText, error, payeeId, payeeName, categoryId, categoryName,
                    projectId, projectName, classificationId, classificationName, note, name, profileId,
                )
            }
            // weight(1f, fill = false) lets the form take at most the height left under the 640 dp
            // cap and scroll inside it, which keeps the footer with Save visible.
            ScrollableColumnWithBar(Modifier.weight(1f, fill = false).padding(vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                FieldFillRuleEditorForm(
                    nameField = name, profileId = profileId, sampleText = sampleDescription, suggestFailed = suggestFailed,
                    matchText = matchText, profileLabel = profileLabel, payeeLabel = payeeLabel, snapshot = snapshot,
                    payeeId = payeeId, payeeName = payeeName, pick = pick, createInitial = createInitial, createPick = createPick,
                    categoryLabel = categoryLabel, categoryId = categoryId, categoryName = categoryName,
                    projectLabel = projectLabel, projectId = projectId, projectName = projectName,
                    classificationLabel = classificationLabel, classificationId = classificationId,
                    classificationName = classificationName, note = note, errorText = error, nameFocus = nameFocus,
                    initial = initial, existingIds = existingIds, onSave = onSave,
                )
            }
            GlassDialogFooter(onDismiss = onDismiss) {
                GlassFilledButton(onClick = save) { Text(DesktopStrings.save()) }
            }
        }
    }
    // The error dialog shows whenever trySaveRule has stored a message. Both the outside-dismiss
    // and the Close button clear the text, and that alone hides the dialog.
    if (error.value.isNotBlank()) {
        Dialog(onDismissRequest = { error.value = "" }) {
            GlassCard(modifier = Modifier.widthIn(min = 320.dp, max = 440.dp)) {
                FieldFillRuleErrorContent(error)
            }
        }
    }
    // Only one picker is composed at a time, chosen by pick. Each selection writes the id and the
    // display text, then sets pick back to null to close the picker.
    when (pick.value) {
        "profile" -> GlassListPickerDialog(
            DesktopStrings.bank(),
            listOf(DesktopStrings.anyBank()) + BankProfilesMutator.profilesOrBuiltIn(snapshot).map { profile ->
                profile.displayName?.takeIf { it.isNotBlank() } ?: profile.id
            },
            { pick.value = null },
            { selected ->
                profileId.value = if (selected == 0) null
                else BankProfilesMutator.profilesOrBuiltIn(snapshot).getOrNull(selected - 1)?.id
                // Index 0 of the list is the "any bank" entry, so profiles are offset by one. For
                // example, selected 2 maps to profile index 1, and selected 0 maps to null.
                pick.value = null
            },
            selectedIndex = when {
                // This is the reverse of that offset. A profile at index 1 is shown as row 2. An
                // id not found gives -1, which fails takeIf, so row 0 ("any bank") is highlighted.
                profileId.value == null -> 0
                else -> BankProfilesMutator.profilesOrBuiltIn(snapshot).indexOfFirst { it.id == profileId.value }.takeIf { it >= 0 }?.plus(1) ?: 0
            },
        )
        "payee" -> GlassListPickerDialog(
            payeeLabel,
            DisplaySort.sortedByName(snapshot.payees) { it.name }.map { it.name },
            { pick.value = null },
            { selected ->
                val payee = DisplaySort.sortedByName(snapshot.payees) { it.name }.getOrNull(selected)
                // The selected index refers to the sorted list built for display. The same sort is
                // therefore repeated here to map the index back to a payee. An index out of range
                // gives a null payee and an empty name.
                payeeId.value = payee?.id
                payeeName.value = payee?.name.orEmpty()
                pick.value = null
            },
            onCreateNew = { value ->
                pick.value = null
                createInitial.value = value
                createPick.value = "payee"
            },
        )
        "category" -> GlassTreePickerDialog(
            categoryLabel,
            snapshot.categories.map { row -> TreePickerItem(row.id, row.name, row.parentId) },
            { pick.value = null },
            { item ->
                categoryId.value = item.id
                // Stores the category's full path from the snapshot rather than just its own name.
                // The project and classification pickers below do the same.
                categoryName.value = DesktopPathUtils.categoryPath(item.id, snapshot.categories)
                pick.value = null
            },
            allowClear = true,
            onClear = {
                categoryId.value = null
                categoryName.value = ""
                pick.value = null
            },
            selectedId = categoryId.value,
            onCreateNew = { value ->
                pick.value = null
                createInitial.value = value
                createPick.value = "category"
            },
        )
        "project" -> GlassTreePickerDialog(
            projectLabel,
            snapshot.projects.map { row -> TreePickerItem(row.id, row.name, row.parentProjectId) },
            { pick.value = null },
            { item ->
                projectId.value = item.id
                projectName.value = DesktopPathUtils.projectPath(item.id, snapshot.projects)
                pick.value = null
            },
            allowClear = true,
            onClear = {
                projectId.value = null
                projectName.value = ""
                pick.value = null
            },
            selectedId = projectId.value,
            onCreateNew = { value ->
                pick.value = null
                createInitial.value = value
                createPick.value = "project"
            },
        )
        "classification" -> GlassTreePickerDialog(
            classificationLabel,
            snapshot.classifications.map { row -> TreePickerItem(row.id, row.name, row.parentId) },
            { pick.value = null },
            { item ->
                classificationId.value = item.id
                classificationName.value = DesktopPathUtils.classificationPath(item.id, snapshot.classifications)
                pick.value = null
            },
            allowClear = true,
            onClear = {
                classificationId.value = null
                classificationName.value = ""
                pick.value = null
            },
            selectedId = classificationId.value,
            onCreateNew = { value ->
                pick.value = null
                createInitial.value = value
                createPick.value = "classification"
            },
        )
    }
    // Only one create dialog is composed at a time, chosen by createPick. Each confirm calls a
    // helper that applies the new JSON, selects the new item in the rule, and clears createPick
    // only on success.
    when (createPick.value) {
        "payee" -> AddPayeeDialog(
            initialName = createInitial.value,
            onDismiss = { createPick.value = null },
            onConfirm = { n -> onPayeeCreated(backupJson, onApplyJson, payeeLabel, payeeId, payeeName, createPick, n) },
        )
        "category" -> AddCategoryDialog(
            initialName = createInitial.value,
            allCategories = snapshot.categories,
            onDismiss = { createPick.value = null },
            onConfirm = { n, type, parentId ->
                onCategoryCreated(backupJson, onApplyJson, categoryLabel, categoryId, snapshot, categoryName, createPick, n, type, parentId)
            },
            onCreatePair = { n, type, parentId ->
                onCategoryMirrorCreated(backupJson, onApplyJson, categoryLabel, categoryId, snapshot, categoryName, createPick, n, type, parentId)
            },
        )
        "project" -> AddProjectDialog(
            initialName = createInitial.value,
            allProjects = snapshot.projects,
            onDismiss = { createPick.value = null },
            onConfirm = { n, parentId ->
                onProjectCreated(backupJson, onApplyJson, projectLabel, projectId, snapshot, projectName, createPick, n, parentId)
            },
        )
        "classification" -> AddClassificationDialog(
            initialName = createInitial.value,
            allItems = snapshot.classifications,
            onDismiss = { createPick.value = null },
            onConfirm = { n, parentId ->
                onClassificationCreated(backupJson, onApplyJson, classificationLabel, classificationId, snapshot, classificationName, createPick, n, parentId)
            },
        )
    }
}

/**
 * The body of the editor's error dialog. Close empties the shared error holder, and the editor
 * shows this dialog only while that text is non-blank.
 */
@Composable
private fun FieldFillRuleErrorContent(
    error: MutableState<String>,
) {
    Text(DesktopStrings.fieldFillTitle(), style = MaterialTheme.typography.titleSmall)
    Text(error.value, style = MaterialTheme.typography.bodySmall, color = textMuted)
    Spacer(Modifier.height(12.dp))
    GlassGhostButton(
        onClick = { error.value = "" },
        modifier = Modifier.fillMaxWidth(),
    ) {
        Text(DesktopStrings.close())
    }
}

// This file holds one part of the field fill rules dialog: small read and write helpers
// for its remembered state and for the state of the rule editor, plus the helpers that
// open a rule for editing, mark a rule for deletion and save a rule. It relies on the
// dialog itself, which is declared elsewhere:
//   FieldFillRulesDialog(snapshot: LedgerSnapshot, backupJson: String, onDismiss: () -> Unit, onApplyJson: (String, String) -> Unit)

private fun readSearchOpen(searchOpen: MutableState<Boolean>) = searchOpen.value
/**
 * Each read/write pair simply gets or sets the holder's value. Writing a value recomposes whatever
 * reads that holder, which is how these helpers open and close dialogs.
 */
private fun writeSearchOpen(searchOpen: MutableState<Boolean>, value: Boolean) { searchOpen.value = value }

private fun readSearch(search: MutableState<String>) = search.value
private fun writeSearch(search: MutableState<String>, s: String) { search.value = s }

private fun readMenuRule(menuRule: MutableState<DesktopFieldFillRule?>) = menuRule.value
private fun writeMenuRule(menuRule: MutableState<DesktopFieldFillRule?>, rule: DesktopFieldFillRule?) { menuRule.value = rule }

private fun readToDelete(toDelete: MutableState<DesktopFieldFillRule?>) = toDelete.value
private fun writeToDelete(toDelete: MutableState<DesktopFieldFillRule?>, rule: DesktopFieldFillRule?) { toDelete.value = rule }

private fun readEditor(editor: MutableState<DesktopFieldFillRule?>) = editor.value
private fun writeEditor(editor: MutableState<DesktopFieldFillRule?>, rule: DesktopFieldFillRule?) { editor.value = rule }

private fun readCreating(creating: MutableState<Boolean>) = creating.value
private fun writeCreating(creating: MutableState<Boolean>, value: Boolean) { creating.value = value }

private fun readShowHelp(showHelp: MutableState<Boolean>) = showHelp.value
private fun writeShowHelp(showHelp: MutableState<Boolean>, value: Boolean) { showHelp.value = value }

// Rule editor state

private fun readName(name: MutableState<TextFieldValue>) = name.value
private fun writeName(name: MutableState<TextFieldValue>, value: TextFieldValue) { name.value = value }

private fun readSampleText(sampleText: MutableState<String>) = sampleText.value
private fun writeSampleText(sampleText: MutableState<String>, s: String) { sampleText.value = s }

private fun readMatchText(matchText: MutableState<String>) = matchText.value
private fun writeMatchText(matchText: MutableState<String>, s: String) { matchText.value = s }

private fun readSuggestFailed(suggestFailed: MutableState<Boolean>) = suggestFailed.value
private fun writeSuggestFailed(suggestFailed: MutableState<Boolean>, value: Boolean) { suggestFailed.value = value }

private fun readProfileId(profileId: MutableState<String>) = profileId.value
private fun writeProfileId(profileId: MutableState<String>, s: String) { profileId.value = s }

private fun readPayeeId(payeeId: MutableState<Long?>) = payeeId.value
private fun writePayeeId(payeeId: MutableState<Long?>, l: Long?) { payeeId.value = l }

private fun readPayeeName(payeeName: MutableState<String>) = payeeName.value
private fun writePayeeName(payeeName: MutableState<String>, s: String) { payeeName.value = s }

private fun readCategoryId(categoryId: MutableState<Long?>) = categoryId.value
private fun writeCategoryId(categoryId: MutableState<Long?>, l: Long?) { categoryId.value = l }

private fun readCategoryName(categoryName: MutableState<String>) = categoryName.value
private fun writeCategoryName(categoryName: MutableState<String>, s: String) { categoryName.value = s }

private fun readProjectId(projectId: MutableState<Long?>) = projectId.value
private fun writeProjectId(projectId: MutableState<Long?>, l: Long?) { projectId.value = l }

private fun readProjectName(projectName: MutableState<String>) = projectName.value
private fun writeProjectName(projectName: MutableState<String>, s: String) { projectName.value = s }

/**
 * Putting the rule into editor opens the editor in edit mode, as long as creating is false.
 * Clearing menuRule closes the menu. Both writes happen in one click.
 */
private fun resetEditorAndMenu(
    rule: DesktopFieldFillRule,
    editor: MutableState<DesktopFieldFillRule?>,
    menuRule: MutableState<DesktopFieldFillRule?>,
) {
    writeEditor(editor, rule)
    writeMenuRule(menuRule, null)
}

/**
 * Only marks the rule for deletion, which opens the confirmation dialog. The rule is removed from
 * the book later, in FieldFillRuleDeleteBody, when the user confirms.
 */
private fun deleteRule(
    rule: DesktopFieldFillRule,
    toDelete: MutableState<DesktopFieldFillRule?>,
    menuRule: MutableState<DesktopFieldFillRule?>,
) {
    writeToDelete(toDelete, rule)
    writeMenuRule(menuRule, null)
}

/**
 * Upserts the draft by id into the backup JSON and applies the result. If upsert throws, nothing
 * is applied, the flags stay set and the editor remains open without a message.
 */
private fun saveDraftRule(
    backupJson: String,
    onApplyJson: (String, String) -> Unit,
    creating: MutableState<Boolean>,
    editor: MutableState<DesktopFieldFillRule?>,
    draft: DesktopFieldFillRule,
) {
    val result = runCatching { FieldFillRulesMutator.upsert(backupJson, draft) }
    result.onSuccess { json ->
        onApplyJson(json, if (readCreating(creating)) DesktopStrings.t("Правило создано", "Rule created") else DesktopStrings.t("Правило сохранено", "Rule saved"))
        writeCreating(creating, false)
        writeEditor(editor, null)
    }
}

// Callbacks of the field fill rule editor dialog. They react to the pickers and the
// create-new steps, and ensure a payee, category, project or classification exists
// and report the result back to the caller.
private fun onCategoryPicked(
    snapshot: LedgerSnapshot,
    categoryIdState: MutableState<Long?>,
    categoryNameState: MutableState<String>,
    pickState: MutableState<String?>,
    it: TreePickerItem,
) {
    // The same steps as the inline category picker: store the id, then the full path from the
    // snapshot, then close the picker by clearing pick.
    categoryIdState.value = it.id
    categoryNameState.value = DesktopPathUtils.categoryPath(it.id, snapshot.categories)
    pickState.value = null
}

private fun onCategoryCreateRequested(
    pickState: MutableState<String?>,
    createInitialState: MutableState<String>,
    createPickState: MutableState<String?>,
    n: String,
) {
    // Close the picker and open the create popup pre-filled with the typed name.
    pickState.value = null
    createInitialState.value = n
    createPickState.value = "category"
}

private fun onProjectPicked(
    snapshot: LedgerSnapshot,
    projectIdState: MutableState<Long?>,
    projectNameState: MutableState<String>,
    pickState: MutableState<String?>,
    it: TreePickerItem,
) {
    // The same as the category version, but the path comes from the snapshot's project list.
    projectIdState.value = it.id
    projectNameState.value = DesktopPathUtils.projectPath(it.id, snapshot.projects)
    pickState.value = null
}

private fun onProjectCreateRequested(
    pickState: MutableState<String?>,
    createInitialState: MutableState<String>,
    createPickState: MutableState<String?>,
    n: String,
) {
    // Close the picker and open the create popup pre-filled with the typed name.
    pickState.value = null
    createInitialState.value = n
    createPickState.value = "project"
}

private fun onClassificationPicked(
    snapshot: LedgerSnapshot,
    classificationIdState: MutableState<Long?>,
    classificationNameState: MutableState<String>,
    pickState: MutableState<String?>,
    it: TreePickerItem,
) {
    // The same as the category version, but the path comes from the snapshot's classification
    // list.
    classificationIdState.value = it.id
    classificationNameState.value = DesktopPathUtils.classificationPath(it.id, snapshot.classifications)
    pickState.value = null
}

private fun onClassificationCreateRequested(
    pickState: MutableState<String?>,
    createInitialState: MutableState<String>,
    createPickState: MutableState<String?>,
    n: String,
) {
    // Close the picker and open the create popup pre-filled with the typed name.
    pickState.value = null
    createInitialState.value = n
    createPickState.value = "classification"
}

// Full path of the new item; if the snapshot doesn't know it yet, built from the parent's path and the name.
private fun pathOr(id: Long, parentId: Long?, name: String, path: (Long) -> String): String {
    // The snapshot is the one from before the item was created, so it usually cannot resolve the
    // new id yet. For example, new id 42 resolves to blank, parent 7 resolves to "Transport", and
    // the name "Taxi" gives "Transport : Taxi". With no parent, or a parent path that is blank,
    // the result is just "Taxi".
    val resolved = path(id)
    if (resolved.isNotBlank()) return resolved
    val parentPath = parentId?.let(path)
    return if (parentPath.isNullOrBlank()) name else "$parentPath : $name"
}

private fun onPayeeCreated(
    backupJson: String,
    onApplyJson: (String, String) -> Unit,
    payeeLabel: String,
    payeeIdState: MutableState<Long?>,
    payeeNameState: MutableState<String>,
    createPickState: MutableState<String?>,
    n: String,
) {
    // ensurePayee returns the new JSON paired with the payee's id, and the pair is destructured on
    // success. If it throws, no JSON is applied and the rule's payee is left unchanged.
    runCatching { RefsMutator.ensurePayee(backupJson, n) }
        .onSuccess { (newJson, id) ->
            onApplyJson(newJson, "$payeeLabel «$n»")
            payeeIdState.value = id
            payeeNameState.value = n
            // The create popup closes only once the payee exists; otherwise it stays open.
            createPickState.value = null
        }
}

private fun onCategoryCreated(
    backupJson: String,
    onApplyJson: (String, String) -> Unit,
    categoryLabel: String,
    categoryIdState: MutableState<Long?>,
    snapshot: LedgerSnapshot,
    categoryNameState: MutableState<String>,
    createPickState: MutableState<String?>,
    n: String,
    catType: String,
    parentId: Long?,
) {
    // The category is created with the type and parent chosen in the dialog. The new JSON and id
    // are applied exactly as in onPayeeCreated, and the displayed name comes from pathOr.
    runCatching { RefsMutator.ensureCategory(backupJson, n, catType, parentId) }
        .onSuccess { (newJson, id) ->
            onApplyJson(newJson, "$categoryLabel «$n»")
            categoryIdState.value = id
            categoryNameState.value = pathOr(id, parentId, n) { DesktopPathUtils.categoryPath(it, snapshot.categories) }
            createPickState.value = null
        }
}

private fun onCategoryMirrorCreated(
    backupJson: String,
    onApplyJson: (String, String) -> Unit,
    categoryLabel: String,
    categoryIdState: MutableState<Long?>,
    snapshot: LedgerSnapshot,
    categoryNameState: MutableState<String>,
    createPickState: MutableState<String?>,
    n: String,
    catType: String,
    parentId: Long?,
) {
    // Creation and mirroring run inside one runCatching, and the mirror is applied to the JSON
    // returned by the creation. If mirroring throws, neither change reaches onApplyJson and the
    // create dialog stays open.
    runCatching {
        val (afterCreate, id) = RefsMutator.ensureCategory(backupJson, n, catType, parentId)
        val newJson = RefsMutator.mirrorCategory(afterCreate, id)
        newJson to id
    }.onSuccess { (newJson, id) ->
        onApplyJson(newJson, "$categoryLabel «$n» ${DesktopStrings.t("+ парная", "+ mirror")}")
        // The rule points at the category just created, not at its mirror.
        categoryIdState.value = id
        categoryNameState.value = pathOr(id, parentId, n) { DesktopPathUtils.categoryPath(it, snapshot.categories) }
        createPickState.value = null
    }
}

private fun onProjectCreated(
    backupJson: String,
    onApplyJson: (String, String) -> Unit,
    projectLabel: String,
    projectIdState: MutableState<Long?>,
    snapshot: LedgerSnapshot,
    projectNameState: MutableState<String>,
    createPickState: MutableState<String?>,
    n: String,
    parentId: Long?,
) {
    // Projects take a parent but no type. Otherwise this follows the same steps as
    // onCategoryCreated.
    runCatching { RefsMutator.ensureProject(backupJson, n, parentId) }
        .onSuccess { (newJson, id) ->
            onApplyJson(newJson, "$projectLabel «$n»")
            projectIdState.value = id
            projectNameState.value = pathOr(id, parentId, n) { DesktopPathUtils.projectPath(it, snapshot.projects) }
            createPickState.value = null
        }
}

private fun onClassificationCreated(
    backupJson: String,
    onApplyJson: (String, String) -> Unit,
    classificationLabel: String,
    classificationIdState: MutableState<Long?>,
    snapshot: LedgerSnapshot,
    classificationNameState: MutableState<String>,
    createPickState: MutableState<String?>,
    n: String,
    parentId: Long?,
) {
    // Classifications take a parent but no type. Otherwise this follows the same steps as
    // onCategoryCreated.
    runCatching { RefsMutator.ensureClassification(backupJson, n, parentId) }
        .onSuccess { (newJson, id) ->
            onApplyJson(newJson, "$classificationLabel «$n»")
            classificationIdState.value = id
            classificationNameState.value = pathOr(id, parentId, n) { DesktopPathUtils.classificationPath(it, snapshot.classifications) }
            createPickState.value = null
        }
}

/** Help on field-fill rules; Close hides it. */
@Composable
private fun FieldFillRulesHelpBody(showHelp: MutableState<Boolean>) {
    Text(DesktopStrings.fillRuleHelpTitle(), style = MaterialTheme.typography.titleLarge)
    Text(DesktopStrings.fieldFillHint(), modifier = Modifier.padding(vertical = 12.dp))
    // The footer's dismiss clears showHelp, which removes the help dialog composed in
    // FieldFillRulesDialog.
    GlassDialogFooter(onDismiss = { showHelp.value = false }, dismissLabel = DesktopStrings.close())
}

/** Confirms deleting [rule]; the book loses it through the mutator. */
@Composable
private fun FieldFillRuleDeleteBody(
    rule: DesktopFieldFillRule,
    toDelete: (DesktopFieldFillRule?) -> Unit,
    backupJson: String,
    onApplyJson: (String, String) -> Unit,
) {
    // Names the rule by its display name, falling back to the match text when that is blank, just
    // as the menu title does.
    Text(DesktopStrings.t("Удалить правило «${rule.displayName.ifBlank { rule.matchText }}»?", "Delete rule «${rule.displayName.ifBlank { rule.matchText }}»?"))
    GlassDialogFooter(onDismiss = { toDelete(null) }) {
        // Deletes by rule id through the mutator. The confirmation closes only if the delete
        // succeeds; on an exception nothing is applied and the dialog stays open.
        GlassButton(onClick = {
            runCatching { FieldFillRulesMutator.delete(backupJson, rule.id) }
                .onSuccess {
                    onApplyJson(it, DesktopStrings.deletedToast())
                    toDelete(null)
                }
        }, variant = GlassButtonVariant.Danger) { Text(DesktopStrings.delete()) }
    }
}

/** The "+ New rule" action of the list footer. */
@Composable
internal fun FieldFillRulesFooterActions(creating: MutableState<Boolean>, editor: MutableState<DesktopFieldFillRule?>) {
    // Sets creating and clears editor in the same click, so the editor opens with initial null
    // rather than with a rule left over from an earlier edit.
    GlassFilledButton(onClick = { creating.value = true; editor.value = null }) { Text(DesktopStrings.fillRuleCreate()) }
}

/** One row of the rules list: title, match text, bank and what it fills. */
@Composable
internal fun FieldFillRulesItem(rule: DesktopFieldFillRule, summary: String, profileName: String?) {
    // The title falls back to the match text when the display name is blank.
    Text(rule.displayName.ifBlank { rule.matchText }, style = MaterialTheme.typography.titleSmall)
    // For example, match "TAXI" with profile "Main" gives «TAXI» · Main, and a null profile gives
    // just «TAXI».
    Text("«${rule.matchText}»" + (profileName?.let { " · $it" } ?: ""), color = textMuted, fontSize = 12.sp)
    Text(summary, fontSize = 13.sp)
}

/** Enter in the title field saves the rule as the Save button does. */
internal fun fieldFillRuleKeyHandler(
    initial: DesktopFieldFillRule?,
    existingIds: Set<String>,
    onSave: (DesktopFieldFillRule) -> Unit,
    matchText: MutableState<String>,
    errorText: MutableState<String>,
    payeeId: MutableState<Long?>,
    payeeName: MutableState<String>,
    categoryId: MutableState<Long?>,
    categoryName: MutableState<String>,
    projectId: MutableState<Long?>,
    projectName: MutableState<String>,
    classificationId: MutableState<Long?>,
    classificationName: MutableState<String>,
    note: MutableState<String>,
    nameField: MutableState<TextFieldValue>,
    profileId: MutableState<String?>,
): (KeyEvent) -> Boolean = { e ->
    if (e.type == KeyEventType.KeyDown && (e.key == Key.Enter || e.key == Key.NumPadEnter)) {
        // Runs only on KeyDown for Enter or NumPadEnter, so the key-up of the same press does not
        // save a second time. Returning true consumes the event, so the title field does not
        // receive the Enter.
        trySaveRule(
            initial, existingIds, onSave, matchText, errorText, payeeId, payeeName, categoryId, categoryName,
            projectId, projectName, classificationId, classificationName, note, nameField, profileId,
        )
        true
    } else {
        // Any other key, and any key-up, is passed on, so normal typing in the field is
        // unaffected.
        false
    }
}

/**
 * Saves the rule when it is complete: a match text of at least 2 characters and at least one field to
 * fill; otherwise [errorText] says what is missing. A new rule gets a fresh id.
 */
internal fun trySaveRule(
    initial: DesktopFieldFillRule?,
    existingIds: Set<String>,
    onSave: (DesktopFieldFillRule) -> Unit,
    matchText: MutableState<String>,
    errorText: MutableState<String>,
    payeeId: MutableState<Long?>,
    payeeName: MutableState<String>,
    categoryId: MutableState<Long?>,
    categoryName: MutableState<String>,
    projectId: MutableState<Long?>,
    projectName: MutableState<String>,
    classificationId: MutableState<Long?>,
    classificationName: MutableState<String>,
    note: MutableState<String>,
    nameField: MutableState<TextFieldValue>,
    profileId: MutableState<String?>,
) {
    // The match text is trimmed before the length check, so " a " counts as one character and is
    // rejected.
    val match = matchText.value.trim()
    if (match.length < 2) {
        errorText.value = DesktopStrings.t("Укажите текст совпадения (не меньше 2 символов)", "Enter match text (at least 2 characters)")
        return
    }
    // Any single fill is enough: an id, a non-blank name, or a non-blank note. A rule that only
    // sets a note passes this check.
    val hasFill = payeeId.value != null || payeeName.value.isNotBlank() || categoryId.value != null ||
        categoryName.value.isNotBlank() || projectId.value != null || projectName.value.isNotBlank() ||
        classificationId.value != null || classificationName.value.isNotBlank() || note.value.isNotBlank()
    if (!hasFill) {
        // Like the message above, this stops the save, and the editor's error dialog shows the
        // text. On a successful save, trySaveRule leaves errorText untouched.
        errorText.value = DesktopStrings.t(
            "Заполните хотя бы одно поле: контрагент, категория, проект, классификация или заметка",
            "Fill at least one field: payee, category, project, classification or note",
        )
        return
    }
    onSave(
        DesktopFieldFillRule(
            id = initial?.id?.takeIf { it.isNotBlank() } ?: DesktopFieldFillRulesJson.newId(match, existingIds),
            displayName = nameField.value.text.trim(),
            matchText = match,
            profileId = profileId.value,
            payeeId = payeeId.value,
            payeeName = payeeName.value.trim().takeIf { it.isNotEmpty() },
            categoryId = categoryId.value,
            categoryName = categoryName.value.trim().takeIf { it.isNotEmpty() },
            projectId = projectId.value,
            projectName = projectName.value.trim().takeIf { it.isNotEmpty() },
            classificationId = classificationId.value,
            classificationName = classificationName.value.trim().takeIf { it.isNotEmpty() },
            note = note.value.trim().takeIf { it.isNotEmpty() },
        ),
    )
}

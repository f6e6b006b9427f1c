package com.alsafen.desktop.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

import com.alsafen.desktop.ledger.BankProfilesMutator
import com.alsafen.desktop.ledger.DesktopFieldFillRule
import com.alsafen.desktop.ledger.DesktopPathUtils
import com.alsafen.desktop.ledger.LedgerSnapshot

/**
 * Editor for one field-fill rule, used both to create and to edit. New payees, categories,
 * projects and classifications are written to the ledger as soon as they are created here, through
 * onApplyJson, even if the rule itself is never saved.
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

    // A null initial or one with a blank id opens the editor in create mode.
    val isEdit = !initial?.id.isNullOrBlank()
    val name = remember(initial) { mutableStateOf(selectedTextFieldValue(initial?.displayName.orEmpty())) }
    val sampleDescription = remember(initial) {
        // The note only seeds the sample text when it is at least 8 characters long. For example,
        // "coffee" (6) leaves it empty, while "coffee shop" (11) fills it.
        mutableStateOf((initial?.note ?: "").takeIf { it.length >= 8 }.orEmpty())
    }
    val matchText = remember(initial) { mutableStateOf(initial?.matchText.orEmpty()) }
    val suggestFailed = remember(initial) { mutableStateOf(false) }
    val profileId = remember(initial) { mutableStateOf(initial?.profileId) }
    val payeeId = remember(initial) { mutableStateOf(initial?.payeeId) }
    val payeeName = remember(initial) { mutableStateOf(initial?.payeeName ?: "") }
    val categoryId = remember(initial) { mutableStateOf(initial?.categoryId) }
    // This is keyed on initial only, so the label is resolved against the snapshot at first
    // composition and does not refresh when the snapshot changes.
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
    // The dialog and picker state below is not keyed on initial, so an open picker or error
    // survives a change of initial.
    val error = remember { mutableStateOf("") }
    val pick = remember { mutableStateOf<String?>(null) }
    val createPick = remember { mutableStateOf<String?>(null) }
    val createInitial = remember { mutableStateOf("") }
    val nameFocus = remember { FocusRequester() }
    // Runs once on entry. If the requester is not yet attached, requestFocus throws, and the
    // failure is ignored.
    LaunchedEffect(Unit) {
        runCatching { nameFocus.requestFocus() }
    }
    // A null profile id means any bank. An id missing from the profile list is shown as the raw
    // id.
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
            // All arguments are positional, and many share the type MutableState. Reordering them
            // here or in the form's signature can swap fields without a compile error.
            FieldFillRuleEditorForm(
                isEdit,
                onDismiss,
                nameFocus,
                name,
                profileId,
                sampleDescription,
                suggestFailed,
                profileLabel,
                matchText,
                payeeId,
                payeeName,
                categoryId,
                categoryName,
                projectId,
                projectName,
                classificationId,
                classificationName,
                note,
                initial,
                existingIds,
                onSave,
                payeeLabel,
                categoryLabel,
                projectLabel,
                classificationLabel,
                snapshot,
                pick,
                createInitial,
                createPick,
                error,
            )
        }
    }
    // Drawn after the editor so it sits on top. Clearing the text is what closes it.
    if (error.value.isNotBlank()) {
        Dialog(onDismissRequest = { error.value = "" }) {
            GlassCard(modifier = Modifier.widthIn(min = 320.dp, max = 440.dp)) {
                FieldFillRuleErrorContent(error)
            }
        }
    }
    // Only one picker is open at a time. Every confirm, dismiss or create path resets pick to
    // null.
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
                pick.value = null
            },
            selectedIndex = when {
                // Mirrors the shift above. An id not found in the list highlights row 0.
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
                payeeId.value = payee?.id
                payeeName.value = payee?.name.orEmpty()
                pick.value = null
            },
            true,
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
                categoryId.value = item?.id
                // Stores the full path label rather than the bare name, so nested entries stay
                // distinguishable.
                categoryName.value = item?.let { DesktopPathUtils.categoryPathLabel(it.id, snapshot.categories) }.orEmpty()
                pick.value = null
            },
            confirmEnabled = true,
            onUseEmpty = {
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
                projectId.value = item?.id
                projectName.value = item?.let { DesktopPathUtils.projectPathLabel(it.id, snapshot.projects) }.orEmpty()
                pick.value = null
            },
            confirmEnabled = true,
            onUseEmpty = {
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
                classificationId.value = item?.id
                classificationName.value = item?.let { DesktopPathUtils.classificationPathLabel(it.id, snapshot.classifications) }.orEmpty()
                pick.value = null
            },
            confirmEnabled = true,
            onUseEmpty = {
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
    // onCreateNew closes the picker before setting createPick, so a create dialog never stacks on
    // a picker. createInitial carries the text typed in the picker.
    when (createPick.value) {
        "payee" -> AddPayeeDialog(
            initialName = createInitial.value,
            onDismiss = { createPick.value = null },
            onSave = { name ->
                mutateSnapshotWithHistory(
                    backupJson = backupJson,
                    interactionTitle = payeeLabel,
                    notify = onApplyJson,
                ) { snap ->
                    val draft = ReferenceDraft.payee(name)
                    // The lambda returns the snapshot paired with a message. A non-null message
                    // means a duplicate, and the snapshot is returned unchanged. The check runs
                    // twice, once to test and once to build the result.
                    if (GeneralReferenceMutator.duplicatePayeeMessage(snap, name, draft.id) != null) {
                        return@mutateSnapshotWithHistory snap to GeneralReferenceMutator.duplicatePayeeMessage(snap, name, draft.id)
                    }
                    val next = GeneralReferenceMutator.upsertPayee(snap, draft)
                    // The new payee is found by its trimmed name, ignoring case, not by draft.id.
                    // If no row matches, the id becomes null while the name still shows the
                    // trimmed input.
                    payeeId.value = next.payees.firstOrNull { existing -> existing.name.equals("${name.trim()}", ignoreCase = true) }?.id
                    payeeName.value = next.payees.firstOrNull { existing -> existing.name.equals("${name.trim()}", ignoreCase = true) }?.name ?: name.trim()
                    next to null
                }
                createPick.value = null
            },
        )
        "category" -> AddCategoryDialog(
            initialName = createInitial.value,
            kindHint = "EXPENSE",
            categories = snapshot.categories,
            onDismiss = { createPick.value = null },
            onSave = { name, kind, parentId ->
                mutateSnapshotWithHistory(
                    backupJson = backupJson,
                    interactionTitle = categoryLabel,
                    notify = onApplyJson,
                ) { snap ->
                    val draft = ReferenceDraft.category(name, kind, parentId)
                    // The duplicate check for categories is scoped by parent and kind.
                    if (GeneralReferenceMutator.duplicateCategoryNameMessage(
                            snap,
                            name,
                            draft.id,
                            parentId,
                            kind,
                        ) != null
                    ) {
                        return@mutateSnapshotWithHistory snap to GeneralReferenceMutator.duplicateCategoryNameMessage(
                            snap,
                            name,
                            draft.id,
                            parentId,
                            kind,
                        )
                    }
                    val next = GeneralReferenceMutator.upsertCategory(snap, draft)
                    // Matches on the same name, parent and kind that the duplicate check uses, so
                    // the row picked here is the one just upserted.
                    val match = next.categories.firstOrNull { row ->
                        row.name.equals(name.trim(), ignoreCase = true) &&
                            row.parentId == parentId &&
                            row.kind == kind
                    }
                    categoryId.value = match?.id
                    // The path label is built from next.categories, because snapshot.categories
                    // does not yet contain the new row.
                    categoryName.value = match?.let { DesktopPathUtils.categoryPathLabel(it.id, next.categories) } ?: name.trim()
                    next to null
                }
                createPick.value = null
            },
            onSaveSubgroup = { subgroupName, kind, parentRef ->
                mutateSnapshotWithHistory(
                    backupJson = backupJson,
                    interactionTitle = categoryLabel,
                    notify = onApplyJson,
                ) { snap ->
                    val draft = ReferenceDraft.category(subgroupName, kind, parentRef)
                    if (GeneralReferenceMutator.duplicateCategoryNameMessage(
                            snap,
                            subgroupName,
                            draft.id,
                            parentRef,
                            kind,
                        ) != null
                    ) {
                        return@mutateSnapshotWithHistory snap to GeneralReferenceMutator.duplicateCategoryNameMessage(
                            snap,
                            subgroupName,
                            draft.id,
                            parentRef,
                            kind,
                        )
                    }
                    val next = GeneralReferenceMutator.upsertCategory(snap, draft)
                    // A subgroup is looked up by name and parent only, without kind.
                    val child = DesktopPathUtils.findCategoryIdByName(next.categories, subgroupName.trim(), parentRef)
                    categoryId.value = child
                    categoryName.value = child?.let { DesktopPathUtils.categoryPathLabel(it, next.categories) }
                        ?: subgroupName.trim()
                    next to null
                }
                createPick.value = null
            },
        )
        "project" -> AddProjectDialog(
            initialName = createInitial.value,
            projects = snapshot.projects,
            onDismiss = { createPick.value = null },
            onSave = { name, parentId ->
                mutateSnapshotWithHistory(
                    backupJson = backupJson,
                    interactionTitle = projectLabel,
                    notify = onApplyJson,
                ) { snap ->
                    val draft = ReferenceDraft.project(name, parentId)
                    if (GeneralReferenceMutator.duplicateProjectMessage(
                            snap,
                            name,
                            parentId,
                            draft.id,
                        ) != null
                    ) {
                        return@mutateSnapshotWithHistory snap to GeneralReferenceMutator.duplicateProjectMessage(
                            snap,
                            name,
                            parentId,
                            draft.id,
                        )
                    }
                    val next = GeneralReferenceMutator.upsertProject(snap, draft)
                    // Projects are matched on name and parent only. Kind does not apply to them.
                    val match = next.projects.firstOrNull { row ->
                        row.name.equals(name.trim(), ignoreCase = true) && row.parentProjectId == parentId
                    }
                    projectId.value = match?.id
                    projectName.value = match?.let { DesktopPathUtils.projectPathLabel(it.id, next.projects) } ?: name.trim()
                    next to null
                }
                createPick.value = null
            },
        )
        "classification" -> AddClassificationDialog(
            initialName = createInitial.value,
            classifications = snapshot.classifications,
            onDismiss = { createPick.value = null },
            onSave = { name, parentId ->
                mutateSnapshotWithHistory(
                    backupJson = backupJson,
                    interactionTitle = classificationLabel,
                    notify = onApplyJson,
                ) { snap ->
                    val draft = ReferenceDraft.classification(name, parentId)
                    if (GeneralReferenceMutator.duplicateClassificationNameMessage(
                            snap,
                            name,
                            parentId,
                            draft.id,
                        ) != null
                    ) {
                        return@mutateSnapshotWithHistory snap to GeneralReferenceMutator.duplicateClassificationNameMessage(
                            snap,
                            name,
                            parentId,
                            draft.id,
                        )
                    }
                    val next = GeneralReferenceMutator.upsertClassification(snap, draft)
                    val match = next.classifications.firstOrNull { row ->
                        row.name.equals(name.trim(), ignoreCase = true) && row.parentId == parentId
                    }
                    classificationId.value = match?.id
                    // If no matching row is found, the label falls back to the trimmed input while
                    // the id stays null.
                    classificationName.value = match?.let { DesktopPathUtils.classificationPathLabel(it.id, next.classifications) }
                        ?: name.trim()
                    next to null
                }
                createPick.value = null
            },
        )
    }
}

/**
 * Body of the error dialog. Clearing the shared state both empties the text and closes the dialog.
 */
@Composable
private fun FieldFillRuleErrorContent(
    error: MutableState<String>,
) {
    Text(DesktopStrings.fillRulesTitle(), style = MaterialTheme.typography.titleSmall)
    Text(error.value, style = MaterialTheme.typography.bodySmall, color = BudgetColors.Text2)
    Spacer(Modifier.height(12.dp))
    // Setting the text to empty makes the isNotBlank check in the caller fail, which removes the
    // dialog.
    GlassGhostPillButton(
        onClick = { error.value = "" },
        modifier = Modifier.fillMaxWidth(),
    ) {
        Text(DesktopStrings.close())
    }
}

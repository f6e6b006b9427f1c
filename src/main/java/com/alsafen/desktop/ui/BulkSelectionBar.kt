/*
 * Renders a bulk-edit toolbar for selected ledger rows and hosts the picker or confirm dialog that
 * matches a caller-held picker key. Each edit runs BulkMutator.apply on the backup JSON for the
 * selected ids, hands the returned JSON and a localized status message to onApplyJson, then clears
 * the picker and calls onDone, in that order. Apply failures are kept in a shared error state and
 * shown in a separate dialog. The delete flow first works out which extra linked rows go too,
 * checks for an overdraft, and only then applies, so the confirmation shows the true count.
 */
package com.alsafen.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Category
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Label
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.StickyNote2
import androidx.compose.material.icons.filled.Work
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.alsafen.desktop.ledger.BulkMutator
import com.alsafen.desktop.ledger.DesktopOverdraft
import com.alsafen.desktop.ledger.DesktopPathUtils
import com.alsafen.desktop.ledger.LedgerMutator
import com.alsafen.desktop.ledger.LedgerSnapshot
import com.alsafen.desktop.theme.accentGreen
import com.alsafen.desktop.theme.accentRed

/**
 * Stateless toolbar: every action is reported through a callback, and the caller owns the
 * selection count and the select-all flag. With zero rows selected, all six action buttons are
 * disabled and their icons are dimmed to 35% alpha of onSurface.
 */
@Composable
fun BulkSelectionBar(
    selectedCount: Int,
    allSelected: Boolean,
    classificationLabel: String,
    onToggleSelectAll: () -> Unit,
    onChangePayee: () -> Unit,
    onChangeCategory: () -> Unit,
    onChangeProject: () -> Unit,
    onChangeClassification: () -> Unit,
    onEditNote: () -> Unit,
    onDelete: () -> Unit,
) {
    GlassCard(Modifier.fillMaxWidth()) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 4.dp, vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Row(
                Modifier.weight(1f),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Checked only when allSelected is true and at least one row is selected, so an
                // empty selection never shows a ticked box. The new checked value is ignored and
                // onToggleSelectAll decides what toggling means.
                Checkbox(checked = allSelected && selectedCount > 0, onCheckedChange = { onToggleSelectAll() })
                Text(DesktopStrings.t("Выбрано: $selectedCount", "Selected: $selectedCount"), fontSize = 13.sp, fontWeight = FontWeight.Medium, maxLines = 1)
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A single flag drives both the enabled state and the tint, so buttons and icons
                // stay in step.
                val enabled = selectedCount > 0
                val tint = if (enabled) accentGreen else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.35f)
                HoverTipIconButton(DesktopStrings.payee(), onChangePayee, enabled = enabled) {
                    Icon(Icons.Default.Person, contentDescription = null, tint = tint)
                }
                HoverTipIconButton(DesktopStrings.category(), onChangeCategory, enabled = enabled) {
                    Icon(Icons.Default.Category, contentDescription = null, tint = tint)
                }
                HoverTipIconButton(DesktopStrings.project(), onChangeProject, enabled = enabled) {
                    Icon(Icons.Default.Work, contentDescription = null, tint = tint)
                }
                // The tooltip comes from the caller's classificationLabel rather than a fixed
                // string, matching the configurable label the host uses as its picker title.
                HoverTipIconButton(classificationLabel, onChangeClassification, enabled = enabled) {
                    Icon(Icons.Default.Label, contentDescription = null, tint = tint)
                }
                HoverTipIconButton(DesktopStrings.note(), onEditNote, enabled = enabled) {
                    Icon(Icons.Default.StickyNote2, contentDescription = null, tint = tint)
                }
                HoverTipIconButton(DesktopStrings.delete(), onDelete, enabled = enabled) {
                    // Delete keeps the same disabled dimming but uses the red accent when enabled,
                    // so it stands apart from the green edit actions.
                    Icon(Icons.Default.Delete, contentDescription = null, tint = if (enabled) accentRed else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.35f))
                }
            }
        }
    }
}

/**
 * The note starts empty and is not prefilled from the selected rows, so saving writes exactly the
 * typed text, which may be an empty string. The editor's clear action closes the dialog instead of
 * wiping the text.
 */
@Composable
fun BulkEditNoteDialog(onDismiss: () -> Unit, onSave: (String) -> Unit) {
    val noteState = remember { mutableStateOf("") }
    val noteFocus = remember { FocusRequester() }
    // Asks for focus once, when the dialog first enters composition. Any exception is discarded so
    // the dialog still opens, just without focus.
    LaunchedEffect(Unit) { runCatching { noteFocus.requestFocus() } }
    Dialog(onDismissRequest = onDismiss) {
        GlassCard(
            Modifier.widthIn(min = 360.dp, max = 480.dp),
        ) {
            NoteEditor(
                focusRequester = noteFocus,
                onNoteChange = noteState,
                showLabel = false,
                onCommit = { onSave(noteState.value) },
                onClear = { onDismiss() },
                saveEnabled = true,
            )
        }
    }
}

/**
 * Shows nothing for a null or unrecognized picker key apart from a pending apply error.
 * onApplyDelete defaults to onApplyJson, so callers only pass it to handle deletes differently or
 * to suppress the JSON hand-off.
 */
@Composable
fun BulkActionsHost(
    snapshot: LedgerSnapshot,
    backupJson: String,
    selectedIds: Set<Long>,
    picker: String?,
    onPickerChange: (String?) -> Unit,
    onApplyJson: (String, String) -> Unit,
    onApplyDelete: ((String, String) -> Unit)? = onApplyJson,
    onDone: () -> Unit,
) {
    // remember has no keys, so the label is read once while this host stays in composition. A
    // preference change shows up only after the host is recomposed from scratch.
    val classLabel = remember { DesktopUiPrefs.classificationLabel() }
    val applyError = remember { mutableStateOf<String?>(null) }
    // Shared by the payee, category, project, class and note branches. It falls back to toString
    // when the exception has no message, so the error dialog never receives null from a failure.
    val showApplyError = { e: Throwable -> applyError.value = e.message ?: e.toString() }

    when (picker) {
        "payee" -> {
            // The names list is built from this same sorted list, so the picker index maps
            // straight back to the matching payee.
            val payees = DisplaySort.sortedByName(snapshot.payees) { it.name }
            val names = payees.map { it.name }
            GlassListPickerDialog(
                title = DesktopStrings.payee(),
                items = names,
                onDismiss = { onPickerChange(null) },
                allowClear = true,
                onSelect = { idx ->
                    val id = if (idx < 0) null else payees[idx].id
                    val name = if (idx < 0) "" else payees[idx].name
                    runCatching {
                        // A negative index means the payee is cleared, sent as a null id with an
                        // empty name. If apply throws, nothing is applied and the error is shown.
                        BulkMutator.apply(backupJson, selectedIds, payeeId = id, payeeName = name)
                    }.onSuccess {
                        onApplyJson(it, DesktopStrings.t("Контрагент обновлён", "Payee updated"))
                        onPickerChange(null)
                        onDone()
                    }.onFailure(showApplyError)
                },
            )
        }

        "category" -> {
            // The category type is passed along so the picker's type filter has something to
            // filter on. The project and class pickers leave it out.
            val items = snapshot.categories.map { TreePickerItem(it.id, it.name, it.parentId, it.type) }
            GlassTreePickerDialog(
                title = DesktopStrings.category(),
                items = items,
                showTypeFilter = true,
                onDismiss = { onPickerChange(null) },
                onSelect = { item ->
                    val path = DesktopPathUtils.categoryPath(item.id, snapshot.categories)
                    runCatching {
                        // The stored name is the full category path from DesktopPathUtils; if that
                        // path is blank, the picked item's own name is used instead.
                        BulkMutator.apply(
                            backupJson, selectedIds,
                            categoryId = item.id,
                            categoryName = path.ifBlank { item.name },
                        )
                    }.onSuccess {
                        onApplyJson(it, DesktopStrings.t("Категория обновлена", "Category updated"))
                        onPickerChange(null)
                        onDone()
                    }.onFailure(showApplyError)
                },
            )
        }

        "project" -> {
            val items = snapshot.projects.map { TreePickerItem(it.id, it.name, it.parentProjectId) }
            GlassTreePickerDialog(
                title = DesktopStrings.project(),
                items = items,
                onDismiss = { onPickerChange(null) },
                onSelect = { item ->
                    val path = DesktopPathUtils.projectPath(item.id, snapshot.projects)
                    runCatching {
                        // The note is passed explicitly as null here and in the clear branch.
                        BulkMutator.apply(
                            backupJson, selectedIds,
                            projectId = item.id,
                            projectName = path.ifBlank { item.name },
                            note = null,
                        )
                    }.onSuccess {
                        onApplyJson(it, DesktopStrings.t("Проект обновлён", "Project updated"))
                        onPickerChange(null)
                        onDone()
                    }.onFailure(showApplyError)
                },
                allowClear = true,
                onClear = {
                    runCatching {
                        // Clearing sends a null project id with an empty name, the same convention
                        // the payee branch uses for a negative index.
                        BulkMutator.apply(backupJson, selectedIds, projectId = null, projectName = "", note = null)
                    }.onSuccess {
                        onApplyJson(it, DesktopStrings.t("Проект сброшен", "Project cleared"))
                        onPickerChange(null)
                        onDone()
                    }.onFailure(showApplyError)
                },
            )
        }

        "class" -> {
            val items = snapshot.classifications.map { TreePickerItem(it.id, it.name, it.parentId) }
            GlassTreePickerDialog(
                title = classLabel,
                items = items,
                onDismiss = { onPickerChange(null) },
                onSelect = { item ->
                    val path = DesktopPathUtils.classificationPath(item.id, snapshot.classifications)
                    runCatching {
                        BulkMutator.apply(
                            backupJson, selectedIds,
                            classificationId = item.id,
                            classificationName = path.ifBlank { item.name },
                        )
                    }.onSuccess {
                        // Both the Russian and English messages are built from the configurable
                        // label, so they read naturally whatever the user renamed the
                        // classification to.
                        onApplyJson(it, DesktopStrings.t("$classLabel обновлена", "$classLabel updated"))
                        onPickerChange(null)
                        onDone()
                    }.onFailure(showApplyError)
                },
                allowClear = true,
                onClear = {
                    runCatching {
                        // Clears the classification the same way projects are cleared: a null id
                        // and an empty name.
                        BulkMutator.apply(backupJson, selectedIds, classificationId = null, classificationName = "")
                    }.onSuccess {
                        onApplyJson(it, DesktopStrings.t("$classLabel сброшена", "$classLabel cleared"))
                        onPickerChange(null)
                        onDone()
                    }.onFailure(showApplyError)
                },
            )
        }

        "note" -> {
            BulkEditNoteDialog(
                onDismiss = { onPickerChange(null) },
                onSave = { note ->
                    runCatching {
                        // Only the note argument is set, so this edit changes the note and nothing
                        // else.
                        BulkMutator.apply(backupJson, selectedIds, note = note)
                    }.onSuccess {
                        onApplyJson(it, DesktopStrings.t("Примечание обновлено", "Note updated"))
                        onPickerChange(null)
                        onDone()
                    }.onFailure(showApplyError)
                },
            )
        }

        "delete" -> {
            // Keyed on selectedIds, so a new selection starts with no stale delete error.
            val deleteError = remember(selectedIds) { mutableStateOf<String?>(null) }
            // Recomputed whenever the selection or snapshot changes. It can be larger than
            // selectedIds: selecting 2 rows that pull in one linked row gives a set of 3, and the
            // confirmation then reads "Selected: 2. Deleted with linked rows: 3."
            val expandIds = remember(selectedIds, snapshot) {
                LedgerMutator.idsRemovedByDelete(snapshot, selectedIds)
            }
            // While a delete error is set, the error dialog replaces the confirmation. Dismissing
            // it clears the error and closes the picker, so the user has to reopen delete to try
            // again.
            if (deleteError.value != null) {
                Dialog(onDismissRequest = { deleteError.value = null; onPickerChange(null) }) {
                    GlassCard(Modifier.widthIn(min = 320.dp, max = 440.dp)) {
                        DeleteErrorContent(deleteError, onPickerChange)
                    }
                }
            } else {
                Dialog(onDismissRequest = { onPickerChange(null) }) {
                    GlassCard(Modifier.widthIn(min = 360.dp, max = 480.dp)) {
                        DeleteConfirmContent(expandIds, selectedIds, onPickerChange, snapshot, deleteError, backupJson, onApplyDelete, onDone)
                    }
                }
            }
        }
    }
    // Drawn after the when block, so an apply error appears even while the picker dialog is still
    // open. Dismissing it clears the error and closes the picker.
    if (applyError.value != null) {
        Dialog(onDismissRequest = { applyError.value = null; onPickerChange(null) }) {
            GlassCard(Modifier.widthIn(min = 320.dp, max = 440.dp)) {
                DeleteErrorContent(applyError, onPickerChange)
            }
        }
    }
}

/**
 * Works for any nullable string state: the host uses it for both delete errors and apply errors.
 * OK clears that state and closes the picker.
 */
@Composable
private fun DeleteErrorContent(deleteError: MutableState<String?>, onPickerChange: (String?) -> Unit) {
    Text(DesktopStrings.t("Ошибка", "Error"), style = MaterialTheme.typography.titleMedium)
    // orEmpty keeps the body from failing during the frame in which the state is being cleared.
    Text(deleteError.value.orEmpty(), modifier = Modifier.padding(vertical = 8.dp))
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
        TextButton(onClick = { deleteError.value = null; onPickerChange(null) }) { Text(DesktopStrings.ok()) }
    }
}

/** Confirms the bulk delete: counts include linked transfer legs and whole split groups; an overdraft refuses. */
@Composable
private fun DeleteConfirmContent(
    expandIds: Set<Long>,
    selectedIds: Set<Long>,
    onPickerChange: (String?) -> Unit,
    snapshot: LedgerSnapshot,
    deleteError: MutableState<String?>,
    backupJson: String,
    onApplyDelete: ((String, String) -> Unit)?,
    onDone: () -> Unit,
) {
    Text(DesktopStrings.t("Удалить выбранные операции?", "Delete the selected transactions?"), style = MaterialTheme.typography.titleMedium)
    Text(
        if (expandIds.size > selectedIds.size) {
            DesktopStrings.t(
                "Выбрано: ${selectedIds.size}. Будет удалено вместе со связанными: ${expandIds.size}.",
                "Selected: ${selectedIds.size}. Deleted with linked rows: ${expandIds.size}.",
            )
        } else {
            // Reached when expansion added no rows, so the selected count is the number that will
            // be deleted.
            DesktopStrings.t("Будет удалено: ${selectedIds.size}.", "To delete: ${selectedIds.size}.")
        },
        modifier = Modifier.padding(vertical = 8.dp),
    )
    // Cancel only closes the picker and leaves deleteError untouched, which is fine because the
    // confirmation is shown only while that error is null.
    GlassDialogFooter(onCancel = { onPickerChange(null) }) {
        // The overdraft check and the reported count both use the expanded ids, but
        // BulkMutator.apply receives only selectedIds. A violation sets deleteError instead of
        // applying, which makes the host swap this dialog for the error dialog.
        Button(
            colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
            onClick = {
                val violation = DesktopOverdraft.forDelete(snapshot, expandIds)
                if (violation != null) {
                    deleteError.value = DesktopOverdraft.message(violation)
                } else {
                    // A thrown exception is routed to deleteError, not to the host's applyError,
                    // so delete failures stay inside the delete dialog flow.
                    runCatching { BulkMutator.apply(backupJson, selectedIds, delete = true) }
                        .onSuccess {
                            // When onApplyDelete is null, the returned JSON is not handed on, yet
                            // the picker still closes and onDone still runs. The message reports
                            // the expanded count, such as "Deleted: 3" for the example above.
                            onApplyDelete?.invoke(it, DesktopStrings.t("Удалено: ${expandIds.size}", "Deleted: ${expandIds.size}"))
                            onPickerChange(null)
                            onDone()
                        }
                        .onFailure { deleteError.value = it.message ?: it.toString() }
                }
            },
        ) { Text(DesktopStrings.delete()) }
    }
}

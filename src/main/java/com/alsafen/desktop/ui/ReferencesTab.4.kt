package com.alsafen.desktop.ui

import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.alsafen.desktop.ledger.DesktopProject
import com.alsafen.desktop.ledger.RefsMutator

// Project list with its context menu, delete confirmation and create/edit dialog.
@Composable
private fun ProjectsPane(
    addRequest: Int = 0,
    onAddConsumed: () -> Unit = {},
    all: List<DesktopProject>,
    query: String,
    backupJson: String,
    onApplyJson: (json: String, newName: String) -> Unit,
    onApplyDelete: (json: String, removedName: String) -> Unit = onApplyJson,
    highlightId: Long? = null,
    onShowTxs: (id: Long, name: String) -> Unit,
) {
    // Project being edited (null = none).
    val editor = remember { mutableStateOf<DesktopProject?>(null) }
    val creating = remember { mutableStateOf(false) }
    val menuFor = remember { mutableStateOf<DesktopProject?>(null) }
    val deleteFor = remember { mutableStateOf<DesktopProject?>(null) }
    // Open the new-project editor on each add request (0 means none) and consume it.
    LaunchedEffect(addRequest) {
        // The effect reruns only when addRequest changes, so sending the same positive value again
        // opens nothing.
        if (addRequest > 0) {
            creating.value = true
            // Clear any open edit so the dialog starts as a blank new project instead of keeping
            // the previous one.
            editor.value = null
            onAddConsumed()
        }
    }
    val visible = remember(all, query) {
        filterWithAncestors(all, query, DesktopProject::name, DesktopProject::id, DesktopProject::parentProjectId)
    }
    // Ancestors of the highlighted project, so its branch opens expanded.
    val byId = remember(all) { all.associateBy { it.id } }
    val expandIds = remember(all, highlightId) { ancestorIds(highlightId, all, DesktopProject::id, DesktopProject::parentProjectId) }

    val listState = rememberLazyListState()
    GlassCard(modifier = Modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxSize()) {
            Box(modifier = Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.TopStart) {
                // The end padding leaves room for the scrollbar drawn over the right edge of the
                // box.
                LazyColumn(modifier = Modifier.fillMaxSize().padding(end = 12.dp), state = listState) {
                    item {
                        // All rows render inside a single lazy item, so the list scrolls them as
                        // one block.
                        ProjectsPaneRows(visible, highlightId, query, onShowTxs, byId, expandIds, editor, menuFor)
                    }
                }
                val adapter = rememberScrollbarAdapter(listState)
                VerticalScrollbar(
                    adapter = adapter,
                    modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight().padding(vertical = 4.dp),
                )
            }
        }
    }

    // `...` action modal: Edit/Delete for the project it was opened on. Delete asks for confirmation below.
    menuFor.value?.let { p ->
        GlassMenuDialog(
            title = p.name,
            items = listOf(
                GlassMenuItem(DesktopStrings.editVerb(), Icons.Default.Edit) {
                    // Reset creating so the dialog edits this project rather than creating a new
                    // one.
                    creating.value = false
                    editor.value = p
                    menuFor.value = null
                },
                GlassMenuItem(DesktopStrings.delete(), Icons.Default.Delete, MaterialTheme.colorScheme.error) {
                    deleteFor.value = p
                    menuFor.value = null
                },
            ),
            onDismiss = { menuFor.value = null },
        )
    }

    // Delete confirmation; existing transactions keep the project's name.
    deleteFor.value?.let { p ->
        RefDeleteConfirmDialog(
            DesktopStrings.t("Удалить проект?", "Delete project?"),
            DesktopStrings.t(
                "Проект «${p.name}» будет удалён. В существующих операциях сохранится его имя.",
                "Project «${p.name}» will be deleted. Existing transactions keep its name.",
            ),
            onDismiss = { deleteFor.value = null },
            onConfirm = {
                runCatching { RefsMutator.deleteProject(backupJson, p.id) }
                    .onSuccess { json ->
                        onApplyDelete(json, DesktopStrings.deletedToast())
                        // Close the editor if it was showing the deleted project, so it cannot
                        // save a project that no longer exists.
                        if (editor.value?.id == p.id) editor.value = null
                        deleteFor.value = null
                    }
            },
        )
    }

    // The dialog shows while either flag is set; dismissing clears both.
    if (creating.value || editor.value != null) {
        val editing = editor.value
        // Preselect the existing name so typing replaces it; a new project starts empty.
        val nameField =
            remember(editing) {
                val t0 = editing?.name ?: ""
                mutableStateOf(if (t0.isEmpty()) TextFieldValue("") else selectedTextFieldValue(t0))
            }
        val name = nameField.value.text
        // Keyed on the edited project, so switching projects reloads its parent; a new project
        // starts with a null parent, meaning root.
        val parentId = remember(editing) { mutableStateOf(editing?.parentProjectId) }
        val showParent = remember { mutableStateOf(false) }
        val parents =
            remember(all, editing?.id) {
                parentCandidates(all, editing?.id, DesktopProject::id, DesktopProject::parentProjectId, DesktopProject::name)
            }
        // Focus the name field once the dialog opens.
        val nameFocus = remember { FocusRequester() }
        // requestFocus throws if the requester is not yet attached to the field; the failure is
        // ignored and the field is simply left unfocused.
        LaunchedEffect(Unit) { runCatching { nameFocus.requestFocus() } }
        Dialog(onDismissRequest = { creating.value = false; editor.value = null }) {
            RefNameTakenAlertHost()
            GlassCard(modifier = Modifier.widthIn(min = 380.dp, max = 520.dp)) {
                RefEditorBody(nameField, nameFocus, name, backupJson, parentId, onApplyJson, all, creating, editor, showParent)
            }
        }
        // The picker is a separate dialog layered over the editor; a pick writes straight into
        // parentId.
        if (showParent.value) {
            GlassTreePickerDialog(
                title = DesktopStrings.t("Родительский проект", "Parent project"),
                items = parents.map { TreePickerItem(it.id, it.name, it.parentProjectId) },
                onDismiss = { showParent.value = false },
                onPick = { item -> parentId.value = item.id },
                rootCreating = creating.value,
                rootLabel = DesktopStrings.rootMasc(),
                onPickRoot = { parentId.value = null },
                selectedId = parentId.value,
            )
        }
    }
}

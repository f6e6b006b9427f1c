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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.alsafen.desktop.ledger.DesktopClassification
import com.alsafen.desktop.ledger.RefsMutator

@Composable
private fun ClassificationsPane(
    addRequest: Int = 0,
    onAddConsumed: () -> Unit = {},
    all: List<DesktopClassification>,
    query: String,
    backupJson: String,
    onApplyJson: (String, String) -> Unit, // (newJson, toast)
    onApplyDelete: (String, String) -> Unit = onApplyJson,
    highlightId: Long? = null,
    onShowTxs: (Long, String) -> Unit,
) {
    var editor by remember { mutableStateOf<DesktopClassification?>(null) }

    var creating by remember { mutableStateOf(false) }

    // Runs each time addRequest changes. Values of 0 or below never open the dialog, so the
    // default 0 is a no-op. A positive value switches to create mode, clears any open edit and
    // calls onAddConsumed right away.
    LaunchedEffect(addRequest) {
        if (addRequest > 0) {
            creating = true
            editor = null
            onAddConsumed()
        }
    }

    var menuFor by remember { mutableStateOf<DesktopClassification?>(null) }

    var deleteFor by remember { mutableStateOf<DesktopClassification?>(null) }

    val visible =
        remember(all, query) {
            filterWithAncestors(all, query, { it.id }, { it.parentId }, { it.name })
        }

    val byId =
        remember(all) { all.associateBy { it.id } }

    // Recomputed when the highlighted id changes, so a newly highlighted entry gets its own
    // ancestors expanded.
    val expandIds =
        remember(all, highlightId) {
            ancestorIds(highlightId, all, { it.id }, { it.parentId })
        }

    val listState =
        rememberLazyListState()

    GlassCard(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            Box(Modifier.fillMaxWidth().weight(1f)) {
                LazyColumn(
                    modifier = Modifier.fillMaxSize().padding(end = 12.dp),
                    state = listState,
                ) {
                    // The whole tree is one lazy item, so rows are not virtualized individually.
                    // The scrollbar measures the tree as a single block.
                    item {
                        ClassificationTree(
                            items = visible,
                            byId = byId,
                            expandIds = expandIds,
                            query = query,
                            highlightId = highlightId,
                            onEdit = { editor = it },
                            onLongPress = { menuFor = it },
                            onShowTxs = onShowTxs,
                        )
                        // Blank query with no results means there are no classifications at all.
                        // Otherwise the filter matched nothing.
                        if (visible.isEmpty()) {
                            Text(
                                if (query.isBlank()) {
                                    DesktopStrings.t(
                                        "Нет классификаций. Добавьте первую через +.",
                                        "No classifications. Add the first with +.",
                                    )
                                } else {
                                    DesktopStrings.nothingFound()
                                },
                                Modifier.padding(24.dp),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                }
                VerticalScrollbar(
                    rememberScrollbarAdapter(listState),
                    Modifier
                        .align(Alignment.CenterEnd)
                        .fillMaxHeight()
                        .padding(vertical = 4.dp),
                )
            }
        }
    }
    // Action menu for a classification: edit or delete.
    menuFor?.let { c ->
        GlassMenuDialog(
            title = c.name,
            items =
                listOf(
                    GlassMenuItem(
                        DesktopStrings.editVerb(),
                        Icons.Default.Edit,
                    ) {
                        // Clears create mode so the dialog opens as an edit of c rather than a new
                        // entry.
                        creating = false
                        editor = c
                        menuFor = null
                    },
                    GlassMenuItem(
                        DesktopStrings.delete(),
                        Icons.Default.Delete,
                        MaterialTheme.colorScheme.error,
                    ) {
                        deleteFor = c
                        menuFor = null
                    },
                ),
            onDismiss = { menuFor = null },
        )
    }
    deleteFor?.let { c ->
        RefDeleteConfirmDialog(
            title =
                DesktopStrings.t(
                    "Удалить классификацию?",
                    "Delete classification?",
                ),
            message =
                DesktopStrings.t(
                    "Классификация «${c.name}» будет удалена. В существующих операциях сохранится её имя.",
                    "Classification «${c.name}» will be deleted." +
                        " Existing transactions keep its name.",
                ),
            onDismiss = { deleteFor = null },
            onConfirm = {
                runCatching { RefsMutator.deleteClassification(backupJson, c.id) }
                    .onSuccess {
                        // Runs only on success. If deleteClassification throws, nothing is applied
                        // and the confirm dialog stays open.
                        onApplyDelete(it, DesktopStrings.deletedToast())
                        // Closes the editor if it was showing the deleted entry, so it cannot
                        // upsert a classification that is gone.
                        if (editor?.id == c.id) editor = null
                        deleteFor = null
                    }
            },
        )
    }

    // One dialog serves both modes. Editor set means edit, otherwise create.
    if (creating || editor != null) {
        // Keyed on editor, so switching to another entry, or between create and edit, resets the
        // field. An existing name starts fully selected so typing replaces it. Create mode starts
        // empty.
        var nameField by
            remember(editor) {
                val text = editor?.name.orEmpty()
                mutableStateOf(
                    if (text.isEmpty()) TextFieldValue("") else selectedTextFieldValue(text),
                )
            }

        val name = nameField.text
        // Also keyed on editor, so an unsaved parent choice is dropped when the edited entry
        // changes. Null means top level.
        var parentId by remember(editor) { mutableStateOf(editor?.parentId) }

        var showParent by remember { mutableStateOf(false) }

        // Recomputed only when the list or the edited id changes, not on every keystroke in the
        // form.
        val parents =
            remember(all, editor?.id) {
                parentCandidates(
                    all,
                    editor?.id,
                    { it.id },
                    { it.name },
                    { it.parentId },
                )
            }

        val classLabel = DesktopUiPrefs.classificationLabel()
        val nameFocus = remember { FocusRequester() }
        // Keyed on Unit, so it runs once each time the editor enters composition. runCatching
        // keeps a failed focus request from crashing the dialog.
        LaunchedEffect(Unit) { runCatching { nameFocus.requestFocus() } }

        // Dismissing clears both flags, so neither mode reopens on the next recomposition.
        Dialog(
            onDismissRequest = {
                creating = false
                editor = null
            },
        ) {
            RefNameTakenAlertHost()
            GlassCard(Modifier.widthIn(min = 380.dp, max = 520.dp)) {
                RefEditorForm(
                    entityLabel = classLabel,
                    nameField = nameField,
                    onNameChange = { nameField = it },
                    nameFocus = nameFocus,
                    name = name,
                    backupJson = backupJson,
                    current = editor,
                    parentId = parentId,
                    onParentChange = { parentId = it },
                    candidates = all,
                    onPickParent = { showParent = true },
                    onApplyJson = onApplyJson,
                    onClose = {
                        creating = false
                        editor = null
                    },
                    upsert = { json, id, nm, newName, parent ->
                        RefsMutator.upsertClassification(json, id, nm, newName, parent)
                    },
                )
            }
        }

        if (showParent) {
            GlassTreePickerDialog(
                title =
                    DesktopStrings.t(
                        "Родительская $classLabel",
                        "Parent $classLabel",
                    ),
                items =
                    parents.map {
                        TreePickerItem(
                            it.id,
                            it.name,
                            it.parentId,
                        )
                    },
                selectedId = parentId,
                includeRoot = true,
                rootLabel = DesktopStrings.rootFem(),
                onPick = { parentId = it.id },
                onPickRoot = { parentId = null },
                onDismiss = { showParent = false },
            )
        }
    }
}

package com.alsafen.desktop.ui

import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.alsafen.desktop.ledger.DesktopCategory
import com.alsafen.desktop.ledger.DesktopCategoryScope
import com.alsafen.desktop.ledger.RefsMutator

@Composable
private fun CategoriesPane(
    addRequest: Int = 0,
    onAddConsumed: () -> Unit = {},
    all: List<DesktopCategory>,
    query: String,
    backupJson: String,
    onApplyJson: (String, String) -> Unit,
    onApplyDelete: (String, String) -> Unit = onApplyJson,
    highlightId: Long? = null,
    onShowTxs: (Long, String) -> Unit
) {
    var editor by remember { mutableStateOf<DesktopCategory?>(null) }
    var creating by remember { mutableStateOf(false) }
    // Запрос «+ Категория» извне открывает пустой редактор и сразу гасится.
    LaunchedEffect(addRequest) {
        // addRequest acts as a counter: 0 means no request, and each new value opens the editor
        // once.
        if (addRequest > 0) {
            creating = true
            // Clears any category being edited so the dialog opens empty in create mode.
            editor = null
            onAddConsumed()
        }
    }
    var menuFor by remember { mutableStateOf<DesktopCategory?>(null) }
    var deleteFor by remember { mutableStateOf<DesktopCategory?>(null) }

    val unified = DesktopCategoryScope.unified
    val scoped = remember(all, unified) { DesktopCategoryScope.visibleAll(all, unified) }
    // Совпадения поиска показываются вместе с их предками.
    val visible = remember(scoped, query) {
        filterWithAncestors(scoped, query, { it.id }, { it.parentId }, { it.name })
    }
    // Built from all rather than scoped, so a parent outside the visible scope can still be looked
    // up by id.
    val byId = remember(all) { all.associateBy { it.id } }
    // Ветки, ведущие к подсвеченной категории, раскрыты заранее.
    val expandIds = remember(scoped, highlightId) {
        // Uses scoped, not the search-filtered list, so a highlighted branch still opens when the
        // query hides it.
        ancestorIds(highlightId, scoped, { it.id }, { it.parentId })
    }

    // Свой state списка — для скроллбара.
    val listState = rememberLazyListState()

    GlassCard(modifier = Modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxSize()) {
            Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                // The 12dp end padding leaves room for the scrollbar drawn over the list's right
                // edge.
                LazyColumn(
                    modifier = Modifier.fillMaxSize().padding(end = 12.dp),
                    state = listState,
                ) {
                    // The whole category tree renders inside this one lazy item.
                    item {
                        categoryListItem(
                            visible = visible,
                            highlightId = highlightId, query = query, onShowTxs = onShowTxs,
                            byId = byId, expandIds = expandIds,
                            unified = unified, editor = editor, onMenu = { menuFor = it }
                        )
                    }
                }
                VerticalScrollbar(
                    adapter = rememberScrollbarAdapter(listState),
                    modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight().padding(vertical = 4.dp)
                )
            }
        }
    }

    // Each menu action closes the menu before it opens the editor or the delete dialog.
    menuFor?.let { c ->
        val items = listOf(
            GlassMenuItem(
                label = DesktopStrings.editVerb(),
                icon = Icons.Default.Edit,
                onClick = {
                    creating = false
                    editor = c
                    menuFor = null
                }
            ),
            GlassMenuItem(
                label = DesktopStrings.delete(), icon = Icons.Default.Delete,
                tint = MaterialTheme.colorScheme.error,
                onClick = { menuFor = null; deleteFor = c }
            )
        )
        GlassMenuDialog(title = c.name, items = items, onDismiss = { menuFor = null })
    }

    deleteFor?.let { target ->
        val title = DesktopStrings.t("Удалить категорию?", "Delete category?")
        val body = DesktopStrings.t(
            "Категория «${target.name}» будет удалена. В существующих операциях сохранится её имя.",
            "Category «${target.name}» will be deleted. Existing transactions keep its name."
        )
        // If deleteCategory throws, nothing is applied and this dialog stays open, because
        // deleteFor is cleared only on success.
        RefDeleteConfirmDialog(
            title = title, text = body,
            onDismiss = { deleteFor = null },
            onConfirm = {
                runCatching { RefsMutator.deleteCategory(backupJson, target.id) }
                    .onSuccess { result ->
                        onApplyDelete(result, DesktopStrings.deletedToast())
                        // Closing the editor here keeps a later save or mirror from acting on the
                        // id that was just deleted.
                        if (editor?.id == target.id) editor = null
                        deleteFor = null
                    }
            }
        )
    }

    // Редактор открывается по запросу создания или из меню «Изменить».
    if (creating || editor != null) {
        // Mirroring needs an existing id, so a new category being created gets no mirror action.
        val onMirror: (() -> Unit)? = if (editor != null) {
            {
                // Reads editor when clicked, not when this lambda is built; a failure applies
                // nothing and leaves the editor open.
                runCatching { RefsMutator.mirrorCategory(backupJson, editor!!.id) }
                    .onSuccess {
                        onApplyJson(it, DesktopStrings.t("Парная категория создана", "Mirror category created"))
                    }
            }
        } else {
            null
        }
        CategoryEditorDialog(
            allCategories = all,
            editing = editor, creating = creating,
            onDismiss = { creating = false; editor = null },
            onMirror = onMirror,
            onSave = { name, category, parentId, peerOperation ->
                val result = if (creating) {
                    // creating is checked first; the add request clears editor and the edit action
                    // clears creating, so these paths never set both.
                    RefsMutator.addCategory(
                        backupJson = backupJson, name = name, category = category,
                        parentCategoryId = parentId, peerOperation = peerOperation
                    )
                } else {
                    RefsMutator.editCategory(
                        backupJson = backupJson, id = editor!!.id,
                        name = name, category = category,
                        parentCategoryId = parentId, peerOperation = peerOperation
                    )
                }
                onApplyJson(result, DesktopStrings.updatedToast())
                creating = false
                editor = null
            }
        )
    }
}

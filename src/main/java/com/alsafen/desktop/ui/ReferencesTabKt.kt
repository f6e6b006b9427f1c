/*
 * Shared helpers for the references tab, plus two Compose dialogs built on them. The tree helpers
 * are generic: callers pass lambdas for id, parent id and name, so one set of functions serves any
 * hierarchical reference list. They filter with ancestors, pick parent candidates, and build path
 * labels and ancestor sets. CategoryEditorDialog keeps its editing state in remembered
 * MutableStates and passes them into its content, with parentCandidates feeding the parent tree
 * picker. EntityOpsDialog narrows the snapshot's transactions by predicate and then by search,
 * groups them into journal items, and hosts the bulk, menu and editor dialogs on the same state
 * objects.
 */
package com.alsafen.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.rememberLazyListState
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
import com.alsafen.desktop.ledger.DesktopAccount
import com.alsafen.desktop.ledger.DesktopCategory
import com.alsafen.desktop.ledger.DesktopCategoryScope
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.alsafen.desktop.ledger.DesktopTransaction
import com.alsafen.desktop.ledger.LedgerSnapshot
import com.alsafen.desktop.ledger.TxCardFormat
import com.alsafen.desktop.ledger.buildJournalItems
import com.alsafen.refsearch.ReferenceSearch

/**
 * Maps each section to its localized tab title; the classifications title comes from
 * DesktopUiPrefs rather than a fixed string pair.
 */
internal fun RefsSection.label(): String = when (this) {
    RefsSection.BUDGETS -> DesktopStrings.t("Бюджеты", "Budgets")
    RefsSection.CATEGORIES -> DesktopStrings.t("Категории", "Categories")
    RefsSection.PAYEES -> DesktopStrings.t("Контрагенты", "Payees")
    RefsSection.PROJECTS -> DesktopStrings.t("Проекты", "Projects")
    RefsSection.CLASSIFICATIONS -> DesktopUiPrefs.classificationLabel()
    RefsSection.CURRENCIES -> DesktopStrings.t("Валюты", "Currencies")
}

/**
 * Thin wrapper that keeps tab code calling a local name while the matching is done by
 * ReferenceSearch.
 */
internal fun <T> filterWithAncestors(
    items: List<T>, query: String, idOf: (T) -> Long, parentOf: (T) -> Long?, nameOf: (T) -> String
): List<T> = ReferenceSearch.filterWithAncestors(items, query, idOf, parentOf, nameOf)

/** Возможные родители: все элементы, кроме самого элемента и его потомков. */
internal fun <T> parentCandidates(
    all: List<T>, selfId: Long?, idOf: (T) -> Long, parentOf: (T) -> Long?, nameOf: (T) -> String
): List<T> {
    // A null selfId means a new item with no descendants yet, so every element is a candidate,
    // only sorted.
    if (selfId == null) return DisplaySort.sortedByName(all, nameOf)
    // The item itself and its whole subtree are banned, because making a descendant the parent
    // would close a loop in the tree; the rest is sorted by name.
    val banned = mutableSetOf(selfId); collectParentCandidates(all, parentOf, banned, idOf, selfId); return DisplaySort.sortedByName(all.filter { idOf(it) !in banned }, nameOf)
}

/** Collects the ids of every descendant of `id` under `parentOf`. */
internal fun <T> collectParentCandidates(
    all: List<T>,
    parentOf: (T) -> Long?,
    banned: MutableSet<Long>,
    idOf: (T) -> Long,
    id: Long,
) {
    // Each call scans the full list for direct children of id and recurses into each one
    // depth-first, so a child is banned before its own children are visited.
    all.filter { parentOf(it) == id }.forEach {
        banned += idOf(it)
        collectParentCandidates(all, parentOf, banned, idOf, idOf(it))
    }
}

/** «Materials : Plywood» — полный путь элемента. */
fun <T> pathLabel(
    id: Long?, all: List<T>, idOf: (T) -> Long, parentOf: (T) -> Long?, nameOf: (T) -> String
): String {
    // Null stands for the top level, which gets the localized root label instead of a path.
    if (id == null) return DesktopStrings.t("— корень —", "— root —")
    // associateBy keeps the last item for a repeated id.
    val byId = all.associateBy { idOf(it) }
    val parts = mutableListOf<String>(); var cur: Long? = id; var guard = 0
    // Walks upward, prepending each name, and stops at a null parent, at an id not in the list, or
    // after 20 steps. For example, Plywood whose parent is Materials gives ["Materials",
    // "Plywood"], joined as "Materials : Plywood". An unknown id yields an empty string.
    while (cur != null && guard++ < 20) { val e = byId[cur] ?: break; parts.add(0, nameOf(e)); cur = parentOf(e) }
    return parts.joinToString(" : ")
}

/** Предки узла. */
internal fun <T> ancestorIds(id: Long?, all: List<T>, idOf: (T) -> Long, parentOf: (T) -> Long?): Set<Long> {
    // Starts from the node's parent, so the node itself is never in the result; a null or unknown
    // id gives an empty set.
    if (id == null) return emptySet(); val byId = all.associateBy(idOf); val out = mutableSetOf<Long>(); var cur = byId[id]?.let(parentOf); var g = 0
    // Stops at a null parent, at an id already collected (out.add returns false), or when the
    // counter reaches 40. For example, with A under B and B under C, ancestorIds(A) is {B, C}.
    while (cur != null && out.add(cur) && g++ < 40) cur = byId[cur]?.let(parentOf); return out
}


// Editor dialog for a category: name, type and parent, with the parent tree picker shown on top
// of it. The built copy: the shell of ReferencesTabKt.2.kt with the CategoryEditorDialogContent body.
@Composable
internal fun CategoryEditorDialog(
    all: List<DesktopCategory>,
    initial: DesktopCategory?,
    creating: Boolean,
    onDismiss: () -> Unit,
    onSave: (String, String, Long?, Boolean) -> Unit,
    onMirror: (() -> Unit)? = null,
) {
    // Keyed on initial so that opening the dialog for another category resets the field; a
    // non-empty name goes through selectedTextFieldValue, and an empty one starts blank.
    val nameField = remember(initial) {
        val t = initial?.name.orEmpty()
        mutableStateOf(if (t.isEmpty()) TextFieldValue("") else selectedTextFieldValue(t))
    }
    val name = nameField.value.text
    // New categories default to the "EXPENSE" type.
    val type = remember(initial) { mutableStateOf(initial?.type ?: "EXPENSE") }
    val parentId = remember(initial) { mutableStateOf(initial?.parentId) }
    // In unified scope parents of any type may be chosen.
    val unified = DesktopCategoryScope.unified
    // Starts false for every item; the content reads and writes it and passes it to onSave.
    val createPaired = remember(initial) { mutableStateOf(false) }
    val showParent = remember { mutableStateOf(false) }
    // Recomputed when the list, the edited id or the chosen type changes. Outside unified scope
    // only same-type parents remain, compared case-insensitively.
    val parents = remember(all, initial?.id, type.value) {
        parentCandidates(all, initial?.id, { it.id }, { it.parentId }, { it.name })
            .filter { unified || it.type.equals(type.value, ignoreCase = true) }
    }
    val nameFocus = remember { FocusRequester() }
    // Runs once per composition of the dialog; a failed focus request is swallowed instead of
    // crashing the dialog.
    LaunchedEffect(Unit) { runCatching { nameFocus.requestFocus() } }
    val parentLabel = DesktopStrings.t("Родительская категория", "Parent category")
    Dialog(onDismissRequest = onDismiss) {
        RefNameTakenAlertHost()
        GlassCard(modifier = Modifier.widthIn(min = 380.dp, max = 520.dp)) {
            // The mirror callback, when given, is wrapped so that the editor closes first and then
            // runs it.
            CategoryEditorDialogContent(
                creating, nameField, nameFocus, name, onSave, type, parentId, createPaired, unified, parentLabel, all,
                onMirror?.let { m -> { onDismiss(); m() } }, onDismiss, showParent,
            ).Content()
        }
    }
    // Composed outside the editor's Dialog so it appears as its own window over it. Selecting
    // writes the new parent id, and clearing sets it to null, which means root.
    if (showParent.value) {
        GlassTreePickerDialog(
            title = parentLabel,
            items = parents.map { TreePickerItem(it.id, it.name, it.parentId) },
            onDismiss = { showParent.value = false },
            onSelect = { parentId.value = it.id },
            allowClear = true,
            clearLabel = DesktopStrings.rootFem(),
            onClear = { parentId.value = null },
            selectedId = parentId.value,
        )
    }
}

// Lists, searches, bulk-selects and edits the transactions matching [predicate].
@Composable
internal fun EntityOpsDialog(
    title: String,
    snapshot: LedgerSnapshot,
    backupJson: String,
    onApplyJson: (String, String) -> Unit,
    onApplyDelete: (String, String) -> Unit = onApplyJson,
    predicate: (DesktopTransaction) -> Boolean,
    onDismiss: () -> Unit,
    onGoToHomeDate: ((Long) -> Unit)? = null,
    otherEntries: Map<String, ByteArray> = emptyMap(),
    onApplyEntries: ((Map<String, ByteArray>, String, String) -> Unit)? = null,
    onGoToAccount: ((DesktopAccount, Long) -> Unit)? = null,
    onGoToReference: ((RefsSection, Long) -> Unit)? = null,
) {
    // The states are held whole: the body (EntityOpsDialogContent) reads and writes them.
    val editor = remember { mutableStateOf<TxEditorState?>(null) }
    // Transaction whose action menu is open; null means no menu.
    val txMenu = remember { mutableStateOf<DesktopTransaction?>(null) }
    // Bulk selection: mode flag, selected ids and the open bulk picker.
    val selectionMode = remember { mutableStateOf(false) }
    // Ids chosen in selection mode; replaced as a whole set so Compose sees each change.
    val selectedIds = remember { mutableStateOf<Set<Long>>(emptySet()) }
    // Key of the open bulk picker, or null when none is shown.
    val bulkPicker = remember { mutableStateOf<String?>(null) }
    val searchOpen = remember { mutableStateOf(false) }
    val search = remember { mutableStateOf("") }
    val searchFocus = remember { FocusRequester() }
    // Keyed on the open flag, so focus moves to the search field each time search opens, not on
    // close.
    LaunchedEffect(searchOpen.value) { if (searchOpen.value) runCatching { searchFocus.requestFocus() } }
    val listState = rememberLazyListState()
    // Journal entries: newest first, pending and archived ones excluded.
    val txs = remember(snapshot.transactions, predicate) {
        // Keyed on the predicate instance as well as the transaction list, so a new predicate
        // lambda triggers a refilter.
        snapshot.transactions.filter { predicate(it) && !it.isPending && !it.isArchived }
            .sortedByDescending { it.dateMs }
    }
    // The snapshot is passed along so the search can match related data, not only the
    // transaction's own fields.
    val filtered = remember(txs, search.value) {
        txs.filter { TxCardFormat.matchesJournalSearch(it, search.value, snapshot) }
    }
    // Grouping happens after search, so the headers reflect only the visible rows.
    val journalItems = remember(filtered) { buildJournalItems(filtered) }
    // Dismissal goes back one layer (selection, then search) before it closes the dialog.
    Dialog(onDismissRequest = { onBackPressed(onDismiss, selectionMode, selectedIds, searchOpen, search) }) {
        // Width is bounded to 520–780 dp, and height is 85% of the window.
        GlassCard(modifier = Modifier.widthIn(min = 520.dp, max = 780.dp).fillMaxHeight(0.85f)) {
            Column(
                modifier = Modifier.fillMaxSize().padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                // Header with search and selection toggles, the bulk bar and the grouped journal;
                // an empty list (or a search that hides every row) shows the list's own empty text.
                EntityOpsDialogContent(
                    filtered, onDismiss, searchOpen, searchFocus, search, title, selectionMode, selectedIds,
                    bulkPicker, snapshot, journalItems, listState, editor, txMenu,
                )()
            }
        }
    }
    // Composed outside the Dialog like the other hosts. Its last callback leaves selection mode
    // and empties the selection.
    BulkActionsHost(
        snapshot, backupJson, selectedIds.value, bulkPicker.value,
        { bulkPicker.value = it }, onApplyJson, onApplyDelete,
        { selectionMode.value = false; selectedIds.value = emptySet() }
    )
    // Shared transaction menu and editor
    TransactionActionsHost(
        transaction = txMenu.value, snapshot = snapshot, backupJson = backupJson,
        onDismiss = { txMenu.value = null }, onApplyJson = onApplyJson,
        onEdit = { tx -> editTx(snapshot, editor, tx) },
        onApplyDelete = onApplyDelete,
        onGoToAccount = onGoToAccount,
        onGoToReference = onGoToReference,
        onGoToHomeDate = onGoToHomeDate
    )
    // editTx sets the editor and dismissal resets it to null, which closes it.
    editor.value?.let { st ->
        TxEditorDialog(
            state = st, snapshot = snapshot, onDismiss = { editor.value = null },
            onSave = { edited, option -> applyEdit(backupJson, onApplyJson, editor, edited, option) },
            backupJson = backupJson, onApplyJson = onApplyJson,
            otherEntries = otherEntries, onApplyEntries = onApplyEntries,
        )
    }
}

/*
 * Builds the categories list of the references tab with its inline add and edit form, and defines
 * small transaction predicates that set a project or classification filter. CategoriesPane filters
 * the given categories by a search query and pins a deep-linked row that the query hides. It also
 * tracks which row has its menu open, which category is being edited and which is waiting for
 * deletion. Each change is made by passing backupJson through RefsMutator and handing the
 * resulting JSON, with a status message, to onApplyJson or onApplyDelete. CategoryDetailRow draws
 * one row and its action menu, while CategoryEditorDialog owns the form fields and reports the
 * chosen name, type, parent and pairing flag back through onSave.
 */
package com.alsafen.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.alsafen.desktop.ledger.DesktopCategory
import com.alsafen.desktop.ledger.DesktopTransaction
import com.alsafen.desktop.ledger.RefsMutator

private fun isUnassignedPayee(tx: DesktopTransaction): Boolean = tx.payeeId == null

private fun isInProject(id: Long, it: DesktopTransaction): Boolean = it.projectId == id

/**
 * Replaces any current entity filter with one labelled with the project word and the given name,
 * which matches transactions whose projectId equals id.
 */
private fun projectFilter(entityTxs: MutableState<EntityTxFilter?>, id: Long, name: String) {
    entityTxs.value = EntityTxFilter("${DesktopStrings.project()} · $name") { isInProject(id, it) }
}

private fun isInClassification(id: Long, it: DesktopTransaction): Boolean = it.classificationId == id

/**
 * Works like projectFilter, but the label uses the configured classification label and the
 * predicate matches on classificationId.
 */
private fun classificationFilter(entityTxs: MutableState<EntityTxFilter?>, id: Long, name: String) {
    entityTxs.value = EntityTxFilter("${DesktopUiPrefs.classificationLabel()} · $name") { isInClassification(id, it) }
}


@Composable
private fun CategoriesPane(
    addRequest: Int,
    onAddConsumed: () -> Unit,
    all: List<DesktopCategory>,
    query: String,
    backupJson: String,
    onApplyJson: (String, String) -> Unit,
    onApplyDelete: (String, String) -> Unit,
    highlightId: Long?,
    onShowTxs: (String, String) -> Unit,
) {
    // The query is trimmed and lowercased again only when it changes, so a query of only spaces
    // counts as empty and every category is shown.
    val q = remember(query) { query.trim().lowercase() }
    // Maps id to name so each row can print its parent; a parentId that is null or not in the list
    // yields null, and the row then has no parent line.
    val parentName = remember(all) { all.associateBy({ it.id }, { it.name }) }
    // Matching ignores case and checks the type as well as the name, so the query "exp" also lists
    // every category whose type is EXPENSE.
    val visible = remember(all, query) {
        if (q.isEmpty()) all
        else all.filter { it.name.lowercase().contains(q) || it.type.lowercase().contains(q) }
    }
    // Highlighted-but-filtered-out: pin the deep-linked row to the top.
    val pinned = remember(all, highlightId, visible) {
        // This is null when nothing is highlighted, when the id is not in all, or when the row is
        // already in visible, so a highlighted row never appears twice.
        if (highlightId == null) null
        else all.find { it.id == highlightId }?.takeIf { r -> visible.none { it.id == r.id } }
    }

    // The form is open while creating is true or editor is set; menuFor and deleteFor hold the row
    // whose menu or delete dialog is showing, and rows compare them by id.
    var creating by remember { mutableStateOf(false) }
    var editor by remember { mutableStateOf<DesktopCategory?>(null) }
    var menuFor by remember { mutableStateOf<DesktopCategory?>(null) }
    var deleteFor by remember { mutableStateOf<DesktopCategory?>(null) }

    // A category with transactions is deleted alone; otherwise its whole subtree goes.
    val affected = deleteFor?.let { remove ->
        if (DesktopLedgerViewModelHolder.instance.categoryTransactionCount(remove.id) > 0) null
        else affectedByCategoryDelete(RefsMutator.parse(backupJson), remove.id).ifEmpty { setOf(remove.id) }
    }

    // A positive add request opens a blank form and is then consumed.
    LaunchedEffect(addRequest) {
        // Keyed on the counter value, so each new positive value opens a blank form once;
        // onAddConsumed is called right away to tell the caller the request was handled.
        if (addRequest > 0) {
            creating = true
            onAddConsumed()
        }
    }

    Column(Modifier.fillMaxSize()) {
        // The form is drawn above the list inside the same column rather than in a separate
        // window, so the list stays visible while editing.
        if (creating || editor != null) {
            // unified is true when the categories span at most one distinct type, ignoring case:
            // "expense" and "EXPENSE" count as one type, while EXPENSE together with INCOME makes
            // it false.
            CategoryEditorDialog(
                category = editor,
                categories = all,
                unified = all.mapTo(mutableSetOf()) { it.type.uppercase() }.size <= 1,
                isCreating = creating,
                onSave = { name, type, parentId, createPaired ->
                    val result = runCatching {
                        val id = if (creating) null else editor?.id
                        val json = RefsMutator.upsertCategory(backupJson, id, name, type, parentId)
                        if (createPaired) {
                            // A new category has no id yet, so it is looked up in the updated JSON
                            // by name, type and parent before mirroring; if that lookup returns
                            // null, the upserted JSON is applied without a mirror.
                            val targetId = if (creating) RefsMutator.findCategoryId(json, name, type, parentId) else editor?.id
                            if (targetId == null) json else RefsMutator.mirrorCategory(json, targetId)
                        } else json
                    }
                    // Stay on the form for a duplicate key; the popup is the visible failure.
                    result.exceptionOrNull()?.let { RefNameTakenAlert.onError(it) }
                    result.onSuccess { json ->
                        onApplyJson(
                            json,
                            if (createPaired) DesktopStrings.t("Категория и парная сохранены", "Category and mirror saved")
                            else DesktopStrings.t("Категория сохранена", "Category saved"),
                        )
                        // The form closes only after a successful apply; on failure creating and
                        // editor keep their values, so the typed input survives.
                        creating = false
                        editor = null
                    }
                },
                onCancel = {
                    creating = false
                    editor = null
                },
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
            )
        }

        // The pinned row is always drawn highlighted and sits outside the LazyColumn, so it stays
        // above the list and does not scroll with it.
        if (pinned != null) {
            CategoryDetailRow(
                pinned, parentName[pinned.parentId], highlighted = true, compact = false,
                menuOpen = menuFor?.id == pinned.id,
                onMenuOpenChange = { menuFor = if (it) pinned else null },
                onEdit = { creating = false; editor = pinned; menuFor = null },
                onShowTxs = {
                    menuFor = null
                    onShowTxs("${DesktopStrings.category()} · ${pinned.name}", "CATEGORY:${pinned.id}")
                },
                onDelete = { deleteFor = pinned; menuFor = null },
            )
            // The divider appears only under a pinned row, to set it apart from the filtered
            // results.
            HorizontalDivider(
                Modifier.padding(horizontal = 16.dp),
                thickness = DesktopLayout.HairlineDivider,
                color = MaterialTheme.colorScheme.outlineVariant,
            )
        }

        // The empty message shows only when neither the filtered list nor a pinned row has
        // anything to show.
        if (visible.isEmpty() && pinned == null) {
            Text(
                tr("Категорий нет", "No Categories"),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(32.dp),
                textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = RefRowsPad,
                verticalArrangement = Arrangement.spacedBy(ReferenceRowSpacing),
            ) {
                // Rows are keyed by category id, so ids must be unique, because LazyColumn rejects
                // duplicate keys.
                items(visible, key = { it.id }) { cat ->
                    CategoryDetailRow(
                        cat, parentName[cat.parentId], highlighted = cat.id == highlightId,
                        compact = false,
                        menuOpen = menuFor?.id == cat.id,
                        onMenuOpenChange = { menuFor = if (it) cat else null },
                        onEdit = { creating = false; editor = cat; menuFor = null },
                        onShowTxs = {
                            menuFor = null
                            onShowTxs("${DesktopStrings.category()} · ${cat.name}", "CATEGORY:${cat.id}")
                        },
                        onDelete = { deleteFor = cat; menuFor = null },
                    )
                }
            }
        }
    }

    // The dialog stays up for as long as deleteFor is set; a confirm, whether it succeeds or
    // fails, clears it, and so does a dismiss.
    deleteFor?.let { del ->
        ReferenceDeleteDialog(
            title = tr("Удалить категорию?", "Delete category?"),
            noun = tr("категорию", "category"),
            name = del.name,
            onConfirm = {
                val result = runCatching {
                    // When the category has transactions, `affected` is null, so only this one id
                    // is removed. Any failure is reported and then closes the dialog.
                    RefsMutator.deleteCategories(backupJson, affected ?: setOf(del.id))
                }
                result.onSuccess { json ->
                    onApplyDelete(json, tr("Категория удалена", "Category deleted"))
                    deleteFor = null
                }.onFailure { onApplyJson(backupJson, DesktopStrings.deleteErrorMessage(it.message)); deleteFor = null }
            },
            onDismiss = { deleteFor = null },
            confirmColor = Color.Unspecified,
        )
    }
}

@Composable
private fun CategoryDetailRow(
    category: DesktopCategory,
    parentName: String?,
    highlighted: Boolean,
    compact: Boolean,
    menuOpen: Boolean,
    onMenuOpenChange: (Boolean) -> Unit,
    onEdit: () -> Unit,
    onShowTxs: () -> Unit,
    onDelete: () -> Unit,
) {
    // Read once and kept for as long as this row stays composed. When false, the row has no menu
    // button and no menu, which leaves the row click, showing its transactions, as its only
    // action.
    val allowMenu = remember { DesktopUiPrefs.effectivePlanStatus().allowPeopleProjectsManagement }
    // Clicking anywhere on the row does the same as the menu's show-transactions item; a
    // highlighted row switches both its fill and its border to the mint colours.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(DesktopLayout.RadiusMd))
            .background(if (highlighted) MintHighlightFill else MaterialTheme.colorScheme.surface)
            .border(
                DesktopLayout.HairlineDivider,
                if (highlighted) MintHighlight else MaterialTheme.colorScheme.outlineVariant,
                RoundedCornerShape(DesktopLayout.RadiusMd),
            )
            .clickable(onClick = onShowTxs)
            .padding(horizontal = 16.dp, vertical = if (compact) 9.dp else 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        if (allowMenu) {
            IconButton(
                onClick = { onMenuOpenChange(true) },
                modifier = Modifier.size(34.dp),
            ) {
                Icon(Icons.Default.MoreVert, contentDescription = tr("Действия", "Actions"))
            }
        }

        Column(Modifier.weight(1f)) {
            Text(
                category.name,
                style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Medium),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // A blank or missing parent name prints no parent line, so top-level rows show only
            // their own name.
            if (!parentName.isNullOrBlank()) {
                Text(
                    "${tr("Родитель", "Parent")}: $parentName",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        TransactionTypeIcon(category.type)

        if (allowMenu) {
            // Whether the menu is expanded comes from the caller, so CategoriesPane, which matches
            // menuFor against each row's id, keeps at most one row's menu open.
            DropdownMenu(
                expanded = menuOpen,
                onDismissRequest = { onMenuOpenChange(false) },
            ) {
                DropdownMenuItem(
                    text = { Text(tr("Изменить", "Edit")) },
                    leadingIcon = { Icon(Icons.Default.Edit, contentDescription = null) },
                    onClick = onEdit,
                )
                DropdownMenuItem(
                    text = { Text(tr("Показать транзакции", "Show transactions")) },
                    leadingIcon = { Icon(Icons.Default.Receipt, contentDescription = null) },
                    onClick = onShowTxs,
                )
                DropdownMenuItem(
                    text = { Text(tr("Удалить", "Delete")) },
                    leadingIcon = { Icon(Icons.Default.Delete, contentDescription = null) },
                    onClick = onDelete,
                )
            }
        }
    }
}

@Composable
private fun CategoryEditorDialog(
    category: DesktopCategory?,
    categories: List<DesktopCategory>,
    unified: Boolean,
    isCreating: Boolean,
    onSave: (name: String, type: String, parentId: Long?, createPaired: Boolean) -> Unit,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Every field is keyed on category, so opening another category, or switching from edit to
    // create, resets the form to that category's values. A new form starts with an empty name,
    // type EXPENSE and no parent.
    var nameField by remember(category) { mutableStateOf(TextFieldValue(category?.name.orEmpty())) }
    var type by remember(category) { mutableStateOf(category?.type ?: "EXPENSE") }
    var parentId by remember(category) { mutableStateOf(category?.parentId) }
    var createPaired by remember(category) { mutableStateOf(false) }
    var showParent by remember(category, categories) { mutableStateOf(category?.parentId == null) }
    val target = category
    // This is the label for the type notice shown outside unified mode: the edited category's
    // type, or while creating, the selected type, which starts as EXPENSE.
    val typeLabel = if (unified) null else target?.type ?: type

    // Excluded on edit: self, descendants (cycle), and off-type unified nodes.
    val excluded = if (target == null) emptySet<Long>() else buildSet {
        // For an EXPENSE target in unified mode, an INCOME category is excluded, while TRANSFER
        // categories and other EXPENSE categories stay unless they are the target or below it. A
        // new category (target null) excludes nothing.
        add(target.id)
        collectParentCandidates(categories, { it.parentId }, this, { it.id }, target.id)
        if (unified) categories.forEach { c ->
            if (!c.type.equals(target.type, ignoreCase = true) && !c.type.equals("TRANSFER", ignoreCase = true)) add(c.id)
        }
    }
    val parentItems = categories.asSequence()
        .filter { it.id !in excluded }
        .map {
            // typeCode is set only in unified mode and is always uppercased; outside unified mode
            // it is null.
            TreePickerItem(
                id = it.id,
                name = it.name,
                parentId = it.parentId,
                typeCode = if (unified) it.type.uppercase() else null,
            )
        }
        .toList()
    // Outside a unified tree the parent must share the new type, otherwise it is cleared.
    fun setType(next: String) {
        // Choosing the type that is already selected does nothing, so the parent is kept. Outside
        // unified mode, switching to INCOME under an EXPENSE parent clears parentId. A parent id
        // missing from categories also fails the check, because a null type never equals next, and
        // having no parent always passes.
        if (type != next) {
            type = next
            val ok = if (unified) true
            else parentId?.let { categories.find { c -> c.id == it }?.type.equals(next, true) } ?: true
            if (!ok) parentId = null
        }
    }
    fun trySave(name: String) {
        // Blank names are rejected here as well as by the disabled save button; a name that is not
        // blank is passed on untrimmed, spaces included.
        if (name.isNotBlank()) onSave(name, type, parentId, createPaired)
    }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(DesktopLayout.RadiusMd))
            .background(MaterialTheme.colorScheme.surface)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.Edit, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
            Text(
                if (isCreating) tr("Добавить категорию", "Add Category") else tr("Изменить категорию", "Edit Category"),
                modifier = Modifier.padding(start = 8.dp),
                style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold),
            )
        }
        DesktopTextField(
            value = nameField,
            onValueChange = { nameField = it },
            label = { Text(tr("Название", "Name")) },
            leadingIcon = { Icon(Icons.Default.Edit, contentDescription = null) },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
        )

        // TypePicker goes through setType so the parent check runs on each change; outside unified
        // mode this form offers no way to change the type and only shows it.
        if (unified) TypePicker(type, { setType(it) }) else UnifiedTypeNotice(typeLabel.orEmpty())

        ParentPickerField(
            value = parentId,
            onValueChange = { parentId = it.id },
            items = parentItems,
            label = tr("Родитель", "Parent"),
            allowNone = true,
            modifier = Modifier.fillMaxWidth(),
        )

        // The pairing switch is shown only when creating, so while editing createPaired keeps its
        // initial false.
        if (isCreating) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(tr("Парная категория", "Paired category"), style = MaterialTheme.typography.labelLarge)
                Switch(
                    checked = createPaired,
                    onCheckedChange = { createPaired = it },
                    modifier = Modifier.padding(start = 8.dp),
                )
            }
        }

        // enabled reads the live text on each recomposition, so Save turns off as soon as the name
        // field is cleared or holds only spaces.
        EditorSaveRow(
            isCreating = isCreating,
            enabled = nameField.text.isNotBlank(),
            onCancel = onCancel,
            onSave = { trySave(nameField.text) },
        )
    }
}

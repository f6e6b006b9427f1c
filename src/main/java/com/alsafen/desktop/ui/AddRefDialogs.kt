/*
 * Collects a name in a modal dialog and hands the raw values back through the callbacks without
 * saving anything itself. For categories, projects and classifications it also collects a parent
 * node, and for categories an income or expense type. Each dialog keeps its own remembered state:
 * the name field, the chosen parent id, and flags that open a secondary picker dialog composed
 * beside the main one. The parent picker shows a tree built from the supplied list, writes its
 * choice into parentId, and shows it as a path label, while clearing it returns to the root label.
 * Private token objects and thin field wrappers at the end give the forms their shared
 * theme-derived spacing, colours and type.
 */
package com.alsafen.desktop.ui

import com.alsafen.desktop.theme.textMuted
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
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
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.alsafen.desktop.ledger.DesktopCategory
import com.alsafen.desktop.ledger.DesktopCategoryScope
import com.alsafen.desktop.ledger.DesktopClassification
import com.alsafen.desktop.ledger.DesktopPathUtils
import com.alsafen.desktop.ledger.DesktopProject
import java.util.Locale

/**
 * Dialogs for creating new payees, categories, projects and classifications inline.
 */

@Composable
fun AddPayeeDialog(
    initialName: String = "",
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    // The field state is keyed on initialName, so a new initial value resets any typed text. An
    // empty initial value starts with a plain empty field, and any other value goes through
    // selectedTextFieldValue.
    var nameField by remember(initialName) {
        mutableStateOf(
            if (initialName.isEmpty()) TextFieldValue("") else selectedTextFieldValue(initialName)
        )
    }
    // The text is read on every recomposition and handed to onConfirm exactly as typed, so
    // trimming or rejecting a blank name is left to the caller.
    val name = nameField.text
    val focus = remember { FocusRequester() }
    // Keyed on Unit, the effect runs once when the dialog first enters composition. requestFocus
    // throws if the requester is not attached to any node, and runCatching turns that case into a
    // silent no-op.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }

    Dialog(onDismissRequest = onDismiss) {
        GlassCard(modifier = Modifier.widthIn(min = 360.dp, max = 480.dp)) {
            Column(
                modifier = Modifier.padding(DesktopTokens.Space3),
                verticalArrangement = Arrangement.spacedBy(DesktopTokens.Space3),
            ) {
                Text(
                    text = DesktopStrings.newPayeeTitle(),
                    style = DesktopType.H2,
                    color = DesktopTokens.Text,
                )
                GlassOutlinedField(
                    value = nameField,
                    onValueChange = { nameField = it },
                    modifier = Modifier.fillMaxWidth().focusRequester(focus),
                    singleLine = true,
                    label = { Text(DesktopStrings.payeeLabelShort()) },
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    GlassTextButton(onClick = onDismiss) {
                        Text(DesktopStrings.cancel())
                    }
                    GlassGhostButton(onClick = { onConfirm(name) }) {
                        Text(DesktopStrings.create())
                    }
                }
            }
        }
    }
}

/**
 * Besides the name, this dialog gathers a type and an optional parent. onConfirm and, when given,
 * onCreatePair both receive the same triple of name, type string ("INCOME" or "EXPENSE") and
 * parent id, with null meaning root.
 */
@Composable
fun AddCategoryDialog(
    initialName: String = "",
    initialType: String = "EXPENSE",
    allCategories: List<DesktopCategory>,
    onDismiss: () -> Unit,
    onConfirm: (String, String, Long?) -> Unit,
    onCreatePair: ((String, String, Long?) -> Unit)? = null,
) {
    var nameField by remember(initialName) {
        mutableStateOf(
            if (initialName.isEmpty()) TextFieldValue("") else selectedTextFieldValue(initialName)
        )
    }
    val name = nameField.text
    // This value is read on each recomposition and not remembered. While it is true the type
    // picker field is not composed, so the type keeps its initial value, which is still passed to
    // the callbacks.
    val unified = DesktopCategoryScope.unified
    var type by remember {
        // Any casing of "income" becomes "INCOME", and every other value, including an empty or
        // unknown string, becomes "EXPENSE": "Income" gives "INCOME" and "TRANSFER" gives
        // "EXPENSE". Locale.ROOT keeps the uppercasing independent of the system locale. The state
        // has no key, so a later change of initialType does not reset it.
        mutableStateOf(if (initialType.uppercase(Locale.ROOT) == "INCOME") "INCOME" else "EXPENSE")
    }
    // Null stands for the root. It is the starting value and also what both the clear action and a
    // type change set.
    var parentId by remember { mutableStateOf<Long?>(null) }
    var showType by remember { mutableStateOf(false) }
    var showParent by remember { mutableStateOf(false) }
    val focus = remember { FocusRequester() }
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }

    // The list is recomputed only when the category list or the selected type changes, so the
    // offered parents follow the type picker.
    val parents = remember(allCategories, type) {
        DesktopCategoryScope.forType(allCategories, type)
    }
    // There are three cases: no parent chosen gives the root label, a chosen id whose path comes
    // back blank also falls back to the root label, and otherwise the path string is shown.
    val parentLabel = parentId?.let { DesktopPathUtils.categoryPath(it, allCategories) }
        ?.takeIf { it.isNotBlank() }
        ?: DesktopStrings.rootFem()
    val typeLabel = DesktopStrings.t("Тип транзакции", "Transaction type")
    val parentCatLabel = DesktopStrings.t("Родительская категория", "Parent category")

    Dialog(onDismissRequest = onDismiss) {
        GlassCard(modifier = Modifier.widthIn(min = 400.dp, max = 520.dp)) {
            Column(
                modifier = Modifier.padding(DesktopTokens.Space3),
                verticalArrangement = Arrangement.spacedBy(DesktopTokens.Space3),
            ) {
                Text(
                    text = DesktopStrings.newCategoryTitle(),
                    style = DesktopType.H2,
                    color = DesktopTokens.Text,
                )
                GlassOutlinedField(
                    value = nameField,
                    onValueChange = { nameField = it },
                    modifier = Modifier.fillMaxWidth().focusRequester(focus),
                    singleLine = true,
                    label = { Text(DesktopStrings.categoryLabelShort()) },
                )
                // With a unified category scope the type is not chosen separately
                if (!unified) {
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(typeLabel, style = DesktopType.Eyebrow, color = DesktopTokens.TextMuted)
                        GlassPickerField(
                            value = if (type == "INCOME") DesktopStrings.income() else DesktopStrings.expense(),
                            onClick = { showType = true },
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                }
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(parentCatLabel, style = DesktopType.Eyebrow, color = DesktopTokens.TextMuted)
                    GlassPickerField(
                        value = parentLabel,
                        onClick = { showParent = true },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    GlassTextButton(onClick = onDismiss) {
                        Text(DesktopStrings.cancel())
                    }
                    // The pair button appears only when a handler is supplied, and it receives the
                    // same name, type and parent as Create.
                    if (onCreatePair != null) {
                        GlassGhostButton(onClick = { onCreatePair(name, type, parentId) }) {
                            Text(DesktopStrings.t("Создать пару", "Create pair"))
                        }
                    }
                    GlassGhostButton(onClick = { onConfirm(name, type, parentId) }) {
                        Text(DesktopStrings.create())
                    }
                }
            }
        }
    }

    if (showType) {
        // The index order ties items to types, with 0 for income and 1 for expense. The selected
        // index uses the same mapping so the current type is marked.
        val options = listOf(DesktopStrings.income(), DesktopStrings.expense())
        val selected = if (type == "INCOME") 0 else 1
        // Choosing a type also clears parentId, because the parent list is filtered by type and
        // the old parent may not belong to the new one. The picker then closes.
        GlassListPickerDialog(
            title = typeLabel,
            items = options,
            onDismiss = { showType = false },
            onSelect = { idx ->
                type = if (idx == 0) "INCOME" else "EXPENSE"
                parentId = null
                showType = false
            },
            selectedIndex = selected,
        )
    }
    if (showParent) {
        // Only the parents returned for the current type are offered. Each item carries the
        // category's type along with its id, name and parent id.
        val items = parents.map { c ->
            TreePickerItem(c.id, c.name, c.parentId, c.type)
        }
        // Selecting a node only sets parentId. Clearing sets it back to null and uses the same
        // root text that the field shows when nothing is chosen.
        GlassTreePickerDialog(
            title = parentCatLabel,
            items = items,
            onDismiss = { showParent = false },
            onSelect = { node -> parentId = node.id },
            allowClear = true,
            clearLabel = DesktopStrings.rootFem(),
            onClear = { parentId = null },
            selectedId = parentId,
        )
    }
}

/**
 * This follows the category dialog without a type. The parent picker lists every supplied project
 * unfiltered, and onConfirm receives the typed name and the chosen parent id, or null for root.
 */
@Composable
fun AddProjectDialog(
    initialName: String = "",
    allProjects: List<DesktopProject>,
    onDismiss: () -> Unit,
    onConfirm: (String, Long?) -> Unit,
) {
    var nameField by remember(initialName) {
        mutableStateOf(
            if (initialName.isEmpty()) TextFieldValue("") else selectedTextFieldValue(initialName)
        )
    }
    val name = nameField.text
    var parentId by remember { mutableStateOf<Long?>(null) }
    var showParent by remember { mutableStateOf(false) }
    val focus = remember { FocusRequester() }
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }

    // As in the category dialog, an unset parent and a blank path both show the root label.
    val parentLabel = parentId?.let { DesktopPathUtils.projectPath(it, allProjects) }
        ?.takeIf { it.isNotBlank() }
        ?: DesktopStrings.rootMasc()
    val parentProjLabel = DesktopStrings.t("Родительский проект", "Parent project")

    Dialog(onDismissRequest = onDismiss) {
        GlassCard(modifier = Modifier.widthIn(min = 400.dp, max = 520.dp)) {
            Column(
                modifier = Modifier.padding(DesktopTokens.Space3),
                verticalArrangement = Arrangement.spacedBy(DesktopTokens.Space3),
            ) {
                Text(
                    text = DesktopStrings.newProjectTitle(),
                    style = DesktopType.H2,
                    color = DesktopTokens.Text,
                )
                GlassOutlinedField(
                    value = nameField,
                    onValueChange = { nameField = it },
                    modifier = Modifier.fillMaxWidth().focusRequester(focus),
                    singleLine = true,
                    label = { Text(DesktopStrings.projectLabelShort()) },
                )
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(parentProjLabel, style = DesktopType.Eyebrow, color = DesktopTokens.TextMuted)
                    GlassPickerField(
                        value = parentLabel,
                        onClick = { showParent = true },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    GlassTextButton(onClick = onDismiss) {
                        Text(DesktopStrings.cancel())
                    }
                    GlassGhostButton(onClick = { onConfirm(name, parentId) }) {
                        Text(DesktopStrings.create())
                    }
                }
            }
        }
    }

    if (showParent) {
        // Projects link to their parent through parentProjectId, which becomes the item's
        // parentId.
        val items = allProjects.map { p ->
            TreePickerItem(id = p.id, name = p.name, parentId = p.parentProjectId)
        }
        GlassTreePickerDialog(
            title = parentProjLabel,
            items = items,
            onDismiss = { showParent = false },
            onSelect = { node -> parentId = node.id },
            allowClear = true,
            clearLabel = DesktopStrings.rootMasc(),
            onClear = { parentId = null },
            selectedId = parentId,
        )
    }
}

/**
 * When fieldLabel is omitted, its default is read from DesktopUiPrefs at call time. The same label
 * is worked into the title, the name field's label and the parent caption.
 */
@Composable
fun AddClassificationDialog(
    initialName: String = "",
    fieldLabel: String = DesktopUiPrefs.classificationLabel(),
    allItems: List<DesktopClassification>,
    onDismiss: () -> Unit,
    onConfirm: (String, Long?) -> Unit,
) {
    var nameField by remember(initialName) {
        mutableStateOf(
            if (initialName.isEmpty()) TextFieldValue("") else selectedTextFieldValue(initialName)
        )
    }
    val name = nameField.text
    var parentId by remember { mutableStateOf<Long?>(null) }
    var showParent by remember { mutableStateOf(false) }
    val focus = remember { FocusRequester() }
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }

    val parentLabel = parentId?.let { DesktopPathUtils.classificationPath(it, allItems) }
        ?.takeIf { it.isNotBlank() }
        ?: DesktopStrings.rootFem()
    // Both language variants interpolate fieldLabel as given, so the parent caption follows
    // whatever label the caller passes.
    val parentClassLabel = DesktopStrings.t(
        "Родительская ${fieldLabel}",
        "Parent $fieldLabel",
    )

    Dialog(onDismissRequest = onDismiss) {
        GlassCard(modifier = Modifier.widthIn(min = 400.dp, max = 520.dp)) {
            Column(
                modifier = Modifier.padding(DesktopTokens.Space3),
                verticalArrangement = Arrangement.spacedBy(DesktopTokens.Space3),
            ) {
                Text(
                    text = DesktopStrings.newClassificationTitle(fieldLabel),
                    style = DesktopType.H2,
                    color = DesktopTokens.Text,
                )
                GlassOutlinedField(
                    value = nameField,
                    onValueChange = { nameField = it },
                    modifier = Modifier.fillMaxWidth().focusRequester(focus),
                    singleLine = true,
                    label = { Text(DesktopStrings.classificationNameShort(fieldLabel)) },
                )
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(parentClassLabel, style = DesktopType.Eyebrow, color = DesktopTokens.TextMuted)
                    GlassPickerField(
                        value = parentLabel,
                        onClick = { showParent = true },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    GlassTextButton(onClick = onDismiss) {
                        Text(DesktopStrings.cancel())
                    }
                    GlassGhostButton(onClick = { onConfirm(name, parentId) }) {
                        Text(DesktopStrings.create())
                    }
                }
            }
        }
    }

    if (showParent) {
        // The whole supplied list is offered as parent candidates, linked by each item's parentId.
        val items = allItems.map { i ->
            TreePickerItem(id = i.id, name = i.name, parentId = i.parentId)
        }
        GlassTreePickerDialog(
            title = parentClassLabel,
            items = items,
            onDismiss = { showParent = false },
            onSelect = { node -> parentId = node.id },
            allowClear = true,
            clearLabel = DesktopStrings.rootFem(),
            onClear = { parentId = null },
            selectedId = parentId,
        )
    }
}

// The spacing, colours and type these forms are written with, on the app theme.
private object DesktopTokens {
    /**
     * Space3 is 16.dp. It serves both as the card padding and as the gap between rows in each
     * dialog above.
     */
    val Space3 = 16.dp
    /**
     * The colours are composable getters because MaterialTheme.colorScheme can only be read inside
     * composition. Each read follows the current theme rather than caching a value.
     */
    val Text: Color @Composable get() = MaterialTheme.colorScheme.onSurface
    val TextMuted: Color @Composable get() = textMuted
}

/**
 * The type styles map to Material 3 typography slots: H2 to titleLarge for dialog titles, and
 * Eyebrow to labelMedium for the small captions above picker fields. Like the colours, they must
 * be read from a composable.
 */
private object DesktopType {
    val H2: TextStyle @Composable get() = MaterialTheme.typography.titleLarge
    val Eyebrow: TextStyle @Composable get() = MaterialTheme.typography.labelMedium
}

/**
 * This passes straight through to the Material 3 OutlinedTextField overload that takes a
 * TextFieldValue. That value carries the selection along with the text, so whatever selection the
 * initial value holds reaches the field.
 */
@Composable
private fun GlassOutlinedField(
    value: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
    modifier: Modifier = Modifier,
    singleLine: Boolean = false,
    label: @Composable (() -> Unit)? = null,
) {
    OutlinedTextField(value = value, onValueChange = onValueChange, modifier = modifier, singleLine = singleLine, label = label)
}

// A read-only field that opens a picker on click.
@Composable
private fun GlassPickerField(value: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // The label is left empty because each caller draws its caption as a separate Eyebrow text
    // above the field.
    ReadOnlyPickerField(label = "", value = value, onClick = onClick, modifier = modifier)
}

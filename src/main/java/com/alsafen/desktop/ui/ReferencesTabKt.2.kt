/*
 * Shows a Compose dialog that creates or edits a category's name, type and parent, and hands the
 * result to onSave without storing anything itself. Its state sits in remember holders keyed on
 * initial, so opening it for another category resets the name, type, parent and paired flag. The
 * parent is picked in a separate tree picker that is drawn while showParent is true. That picker
 * lists parentCandidates filtered to the current type, unless the unified scope is on. The buttons
 * that are shown depend on creating and on whether onMirror is given.
 */
package com.alsafen.desktop.ui

import androidx.compose.ui.Alignment
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.alsafen.desktop.ledger.DesktopCategory
import com.alsafen.desktop.ledger.DesktopCategoryScope

// Editor dialog for a category: name, type and parent, with an optional
// parent tree picker shown on top of it.
@Composable
private fun CategoryEditorDialog(
    all: List<DesktopCategory>,
    initial: DesktopCategory?,
    creating: Boolean,
    onDismiss: () -> Unit,
    onSave: (String, String, Long?, Boolean) -> Unit,
    onMirror: (() -> Unit)? = null,
) {
    val nameField = remember(initial) {
        val t = initial?.name.orEmpty()
        // A non-empty name goes through selectedTextFieldValue. A null or empty name, as when
        // creating, starts as a plain blank TextFieldValue.
        mutableStateOf(if (t.isEmpty()) TextFieldValue("") else selectedTextFieldValue(t))
    }
    val name = nameField.value.text
    // Type defaults to "EXPENSE" when there is no initial category. An initial type is kept as
    // given, but the radio buttons only ever set "EXPENSE" or "INCOME".
    val type = remember(initial) { mutableStateOf(initial?.type ?: "EXPENSE") }
    val parentId = remember(initial) { mutableStateOf(initial?.parentId) }
    // In unified scope parents of any type may be chosen.
    val unified = DesktopCategoryScope.unified
    val createPaired = remember(initial) { mutableStateOf(false) }
    // Not keyed on initial, so an open picker stays open if initial changes.
    val showParent = remember { mutableStateOf(false) }
    // Keyed on type.value, so picking a radio button rebuilds the candidate list. The type match
    // ignores case, so "income" matches "INCOME".
    val parents = remember(all, initial?.id, type.value) {
        parentCandidates(all, initial?.id, { it.id }, { it.parentId }, { it.name })
            .filter { unified || it.type.equals(type.value, ignoreCase = true) }
    }
    val nameFocus = remember { FocusRequester() }
    // Runs once because of the Unit key. runCatching means a failed focus request is dropped
    // instead of thrown.
    LaunchedEffect(Unit) { runCatching { nameFocus.requestFocus() } }
    val parentLabel = DesktopStrings.t("Родительская категория", "Parent category")
    Dialog(onDismissRequest = onDismiss) {
        RefNameTakenAlertHost()
        GlassCard(modifier = Modifier.widthIn(min = 380.dp, max = 520.dp)) {
            Column(modifier = Modifier.padding(20.dp)) {
                Text(if (creating) DesktopStrings.nova() else DesktopStrings.editar(), style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(12.dp))
                GlassTextField(nameField.value, { nameField.value = it },
                    label = DesktopStrings.t("Название", "Name"), singleLine = true,
                    modifier = Modifier.focusRequester(nameFocus))
                Spacer(Modifier.height(10.dp))
                // The parent is chosen in a separate tree picker dialog.
                val type0 = type.value
                // Mirroring and the paired checkbox are mutually exclusive. The mirror button
                // appears only when editing, and the paired flag is passed on only when creating.
                val showMirror = creating
                GlassButton(
                    label = "↳ $parentLabel: ${treePathLabel(all, parentId.value, { it.id }, { it.parentId }, { it.name }) ?: DesktopStrings.noParent()}",
                    onClick = { showParent.value = true },
                    variant = ButtonVariant.SECONDARY, fullWidth = true,
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    androidx.compose.material3.RadioButton(selected = type0 == "EXPENSE", onClick = { type.value = "EXPENSE" })
                    Text(DesktopStrings.expense())
                    Spacer(Modifier.width(8.dp))
                    androidx.compose.material3.RadioButton(selected = type0 == "INCOME", onClick = { type.value = "INCOME" })
                    Text(DesktopStrings.income())
                }
                // On create, the paired counterpart can be created along with the category.
                if (creating) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        androidx.compose.material3.Checkbox(
                            checked = createPaired.value,
                            onCheckedChange = { createPaired.value = it },
                        )
                        Text(DesktopStrings.t("Создать и в паре с CBD", "Also create in the other half"))
                    }
                }
                Spacer(Modifier.height(12.dp))
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
                    // The dialog is dismissed before onMirror runs, so the mirror action starts
                    // with the editor already closed.
                    if (!showMirror && onMirror != null) {
                        GlassButton(DesktopStrings.t("⇄ Отзеркалить в пару", "⇄ Mirror in pair"),
                            { onDismiss(); onMirror() }, ButtonVariant.SECONDARY)
                        // The weighted spacer pushes the mirror button to the left edge while
                        // cancel and save stay on the right.
                        Spacer(Modifier.weight(1f))
                    }
                    GlassButton(DesktopStrings.cancel(), onDismiss, ButtonVariant.SECONDARY)
                    if (creating) {
                        Spacer(Modifier.width(6.dp))
                        // This create-only button always passes false for the paired flag. With
                        // the checkbox ticked, this button calls onSave(name, type, parent,
                        // false), while the formSave button passes true.
                        GlassButton(DesktopStrings.t("Сохранить", "Save"),
                            { onSave(name, type.value, parentId.value, false) },
                            ButtonVariant.SECONDARY, enabled = name.isNotBlank())
                    }
                    Spacer(Modifier.width(6.dp))
                    // Both save buttons use name.isNotBlank(), so a name of only spaces keeps them
                    // disabled. The name is passed untrimmed.
                    GlassButton(DesktopStrings.formSave(),
                        { onSave(name, type.value, parentId.value, if (showMirror) createPaired.value else false) },
                        enabled = name.isNotBlank())
                }
            }
        }
    }
    // The picker is drawn outside the editor's Dialog, so it opens as its own dialog over the
    // editor.
    if (showParent.value) {
        val rootLabel = DesktopStrings.rootFem()
        // The first callback closes the picker, the second stores the chosen item's id, and the
        // later one sets parentId to null. The current parentId.value is passed as the last
        // argument.
        GlassTreePickerDialog(
            parentLabel,
            parents.map {
                // Items whose type is "INCOME" in any case go under the income section. Every
                // other type value lands under expense.
                TreePickerItem(
                    id = it.id, name = it.name, parentId = it.parentId,
                    section = if (it.type.equals("INCOME", true)) DesktopStrings.income() else DesktopStrings.expense(),
                )
            },
            { showParent.value = false },
            { parentId.value = it.id },
            true,
            rootLabel,
            null,
            { parentId.value = null },
            parentId.value,
        )
    }
}

/*
 * Renders the body of a category create/edit dialog from state owned by the caller: a name field,
 * income/expense kind buttons, a read-only parent field, an optional pairing checkbox, a mirror
 * button and a save footer. Name text, type, parent id, pairing flag and picker visibility live in
 * MutableState objects passed in, so changes made here reach the caller directly. Saving goes
 * through trySave from both the Enter key and the footer button, and both skip blank names.
 * Changing the kind goes through setType, which may clear a parent of the other kind.
 */
package com.alsafen.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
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
import com.alsafen.desktop.ledger.DesktopCategory

/**
 * Body content for [CategoryEditorDialog]: name field, kind buttons, parent
 * picker, paired checkbox and footer.
 */
internal class CategoryEditorDialogContent(
    private val creating: Boolean,
    private val nameField: MutableState<TextFieldValue>,
    private val nameFocus: FocusRequester,
    private val name: String,
    private val onSave: (String, String, Long?, Boolean) -> Unit,
    private val type: MutableState<String>,
    private val parentId: MutableState<Long?>,
    private val createPaired: MutableState<Boolean>,
    private val unified: Boolean,
    private val parentCategoryLabel: String,
    private val all: List<DesktopCategory>,
    private val onMirror: (() -> Unit)?,
    private val onDismiss: () -> Unit,
    private val showParent: MutableState<Boolean>,
) {
    /**
     * When unified is true, the kind buttons, pairing checkbox and mirror button are all hidden,
     * leaving only name, parent and footer.
     */
    @Composable
    fun Content() {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                if (creating) DesktopStrings.t("Новая категория", "New category") else DesktopStrings.t("Изменить категорию", "Edit category"),
                style = MaterialTheme.typography.titleMedium,
            )
            // FULL TextFieldValue so the caret survives every keystroke.
            var tf by nameField
            // Keyed on the state object, so the same change lambda is reused across recompositions
            // until a different nameField is passed.
            val nameChange = remember(nameField) { { v: TextFieldValue -> tf = v } }
            val nameFocusModifier = Modifier.fillMaxWidth().focusRequester(nameFocus)
            val canConfirmName = name.isNotBlank()
            // The lambda reads type, parentId and createPaired only when invoked, so Enter saves
            // whatever those states hold at that moment.
            val confirmName = remember(name, onSave, type, parentId, createPaired) { {
                trySave(name, onSave, type, parentId, createPaired)
            } }
            OutlinedTextField(tf, nameChange, modifier = nameFocusModifier.enterToConfirm(canConfirmName, confirmName), label = { Text(DesktopStrings.t("Наименование", "Name")) })
            if (!unified) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Matching ignores case; the current kind draws as a filled Button and the
                    // other as outlined, so a type holding neither value shows both outlined.
                    if (type.value.equals("INCOME", ignoreCase = true)) Button({ setType(unified, type, parentId, all, "INCOME") }) { Text(DesktopStrings.t("Доход", "Income")) }
                    else OutlinedButton({ setType(unified, type, parentId, all, "INCOME") }) { Text(DesktopStrings.t("Доход", "Income")) }
                    if (type.value.equals("EXPENSE", ignoreCase = true)) Button({ setType(unified, type, parentId, all, "EXPENSE") }) { Text(DesktopStrings.t("Расход", "Expense")) }
                    else OutlinedButton({ setType(unified, type, parentId, all, "EXPENSE") }) { Text(DesktopStrings.t("Расход", "Expense")) }
                }
            }
            // Parent: read-only field that opens the parent picker. Values are never typed.
            val parentNow = parentId.value
            // A null parent shows the root label; otherwise pathLabel is given accessors for id,
            // parent id and name over the full category list.
            val parentLabel =
                if (parentNow == null) DesktopStrings.rootFem() else pathLabel(parentNow, all, { it.id }, { it.parentId }, { it.name })
            ReadOnlyPickerField(parentCategoryLabel, parentLabel, { showParent.value = true })
            // Offered only when creating outside a unified tree, the only case in which
            // createPaired can reach onSave as true.
            if (creating && !unified) Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                val checked = createPaired.value
                Checkbox(checked, remember(createPaired) { { v: Boolean -> createPaired.value = v } })
                Text(DesktopStrings.t("Создать парную", "Create mirror"))
            }
            // Shown only for an existing category when a mirror callback was supplied.
            if (onMirror != null && !creating && !unified) OutlinedButton(onMirror, modifier = Modifier.fillMaxWidth()) { MirrorButtonContent(type) }
            GlassDialogFooter(onDismiss = onDismiss) {
                FooterContent(name, onSave, type, parentId, createPaired, creating)
            }
        }
    }
}

// Save of the category editor: a blank name saves nothing.
private fun trySave(
    name: String,
    onSave: (String, String, Long?, Boolean) -> Unit,
    type: MutableState<String>,
    parentId: MutableState<Long?>,
    createPaired: MutableState<Boolean>,
) {
    // State values are read here, at save time, not when the save lambda was built.
    if (name.isNotBlank()) onSave(name, type.value, parentId.value, createPaired.value)
}

// Outside a unified tree the parent must share the new type, otherwise it is cleared.
private fun setType(unified: Boolean, type: MutableState<String>, parentId: MutableState<Long?>, all: List<DesktopCategory>, next: String) {
    // This check is case-sensitive while the later parent check ignores case, so "income" to
    // "INCOME" still runs the steps below.
    if (type.value == next) return
    type.value = next
    // Example: type EXPENSE with parent 5 of type EXPENSE, switching to INCOME, gives false and
    // clears the parent. A null parent keeps ok true through the elvis. A parent id missing from
    // all yields a null type, whose ignore-case equals is false, so it is cleared too.
    val ok = unified || parentId.value?.let { id -> all.find { it.id == id }?.type.equals(next, true) } ?: true
    if (!ok) parentId.value = null
}

/**
 * When editing, a fresh false state replaces createPaired, so onSave always gets false for pairing
 * whatever the checkbox held.
 */
@Composable
private fun FooterContent(
    name: String,
    onSave: (String, String, Long?, Boolean) -> Unit,
    type: MutableState<String>,
    parentId: MutableState<Long?>,
    createPaired: MutableState<Boolean>,
    creating: Boolean,
) {
    // Edits never create the pair; the mirror button does that.
    Button(
        onClick = { trySave(name, onSave, type, parentId, if (creating) createPaired else mutableStateOf(false)) },
        enabled = name.isNotBlank(),
    ) { Text(DesktopStrings.save()) }
}

@Composable
private fun MirrorButtonContent(type: MutableState<String>) {
    // Any type other than INCOME, ignoring case, is treated as expense, so the label names income
    // as the opposite kind.
    val other = if (type.value.equals("INCOME", true)) DesktopStrings.expense() else DesktopStrings.income()
    Text(DesktopStrings.t("⇄ Отзеркалить в пару: $other", "⇄ Mirror to the pair: $other"))
}

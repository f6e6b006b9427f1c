/*
 * Renders the body of the field-fill rule editor inside a column: title, sample text with fragment
 * extraction, match substring, bank, payee, category, project, classification and note. Every
 * value lives in a MutableState owned by the caller, and the form only reads and writes those
 * holders, so the caller sees each edit as it happens. Picker dialogs are requested by writing a
 * key string into pick, and creating a new entity by writing the typed text into createInitial and
 * a key into createPick; the caller is left to open the matching dialog. Key presses in the title
 * field go to a handler built from the same state and onSave.
 */
package com.alsafen.desktop.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.sp
import com.alsafen.desktop.ledger.DesktopFieldFillMatcher
import com.alsafen.desktop.ledger.DesktopFieldFillRule
import com.alsafen.desktop.ledger.DesktopPathUtils
import com.alsafen.desktop.ledger.LedgerSnapshot

/**
 * Each chosen entity is kept as a separate id state and name state, and the choosers below always
 * write both together. Labels arrive already resolved. initial and existingIds are used here only
 * by the title field's key handler.
 */
@Composable
internal fun ColumnScope.FieldFillRuleEditorForm(
    nameField: MutableState<TextFieldValue>,
    profileId: MutableState<String?>,
    sampleText: MutableState<String>,
    suggestFailed: MutableState<Boolean>,
    matchText: MutableState<String>,
    profileLabel: String,
    payeeLabel: String,
    snapshot: LedgerSnapshot,
    payeeId: MutableState<Long?>,
    payeeName: MutableState<String>,
    pick: MutableState<String?>,
    createInitial: MutableState<String>,
    createPick: MutableState<String?>,
    categoryLabel: String,
    categoryId: MutableState<Long?>,
    categoryName: MutableState<String>,
    projectLabel: String,
    projectId: MutableState<Long?>,
    projectName: MutableState<String>,
    classificationLabel: String,
    classificationId: MutableState<Long?>,
    classificationName: MutableState<String>,
    note: MutableState<String>,
    errorText: MutableState<String>,
    nameFocus: FocusRequester,
    initial: DesktopFieldFillRule?,
    existingIds: Set<String>,
    onSave: (DesktopFieldFillRule) -> Unit,
) {
    // The title field takes nameFocus so the caller can focus it. onPreviewKeyEvent sees keys
    // before the text field does, and the handler gets every state the rule is made from plus
    // onSave.
    OutlinedTextField(
        value = nameField.value,
        onValueChange = { nameField.value = it },
        label = { Text(DesktopStrings.t("Название", "Title")) },
        singleLine = true,
        modifier = Modifier
            .fillMaxWidth()
            .focusRequester(nameFocus)
            .onPreviewKeyEvent(
                fieldFillRuleKeyHandler(
                    initial = initial,
                    existingIds = existingIds,
                    onSave = onSave,
                    matchText = matchText,
                    errorText = errorText,
                    payeeId = payeeId,
                    payeeName = payeeName,
                    categoryId = categoryId,
                    categoryName = categoryName,
                    projectId = projectId,
                    projectName = projectName,
                    classificationId = classificationId,
                    classificationName = classificationName,
                    note = note,
                    nameField = nameField,
                    profileId = profileId,
                ),
            ),
    )
    // Editing the sample clears suggestFailed, so an error from an earlier extraction attempt is
    // not left showing against new text.
    OutlinedTextField(
        value = sampleText.value,
        onValueChange = {
            sampleText.value = it
            suggestFailed.value = false
        },
        label = { Text(DesktopStrings.t("Пример входящего текста (вставьте)", "Example incoming text (paste)")) },
        supportingText = {
            Text(
                DesktopStrings.t(
                    "Кнопка ниже вытащит повторяющийся кусок (номер, IBAN); вручную — имя или фамилия.",
                    "The button below will extract a repeating fragment (a number, IBAN); enter a person's name manually.",
                ),
            )
        },
        minLines = 2,
        maxLines = 5,
        modifier = Modifier.fillMaxWidth(),
    )
    // The button is disabled while the sample is blank. On click, suggestFailed is set exactly
    // when the matcher returns null; in that case matchText and the title stay as they were and
    // the error text below appears.
    OutlinedButton(
        onClick = {
            val suggestion = DesktopFieldFillMatcher.suggestMatchFromSample(sampleText.value)
            suggestFailed.value = suggestion == null
            if (suggestion != null) {
                matchText.value = suggestion
                // The title is filled from the suggestion only when it is blank, so a title the
                // user typed is never overwritten, while matchText is always replaced.
                if (nameField.value.text.isBlank()) {
                    nameField.value = selectedTextFieldValue(suggestion)
                }
            }
        },
        enabled = sampleText.value.isNotBlank(),
        modifier = Modifier.fillMaxWidth(),
    ) {
        Text(DesktopStrings.t("Извлечь фрагмент правила из текста", "Extract rule fragment from text"))
    }
    // Stays visible until the sample text is edited or a later extraction succeeds.
    if (suggestFailed.value) {
        Text(
            DesktopStrings.t(
                "Не удалось вытащить фрагмент — укажите вручную (например, имя или телефон из текста).",
                "Could not extract a fragment — enter one manually (e.g. a name or phone from the text).",
            ),
            color = MaterialTheme.colorScheme.error,
            fontSize = 12.sp,
        )
    }
    // Free text that the extract button writes into, but the user may type any substring here
    // instead.
    OutlinedTextField(
        value = matchText.value,
        onValueChange = { matchText.value = it },
        label = { Text(DesktopStrings.t("Правило совпадения", "Match rule")) },
        supportingText = { Text(DesktopStrings.t("Подстрока в описании или ID операции", "Substring in description or transaction ID")) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
    // The bank cannot be typed here. A click only sets pick to "profile", and the shown label
    // comes from the caller.
    ReadOnlyPickerField(
        label = DesktopStrings.bank(),
        value = profileLabel,
        onClick = { pick.value = "profile" },
    )
    // Payees are sorted by name for display, and each item pairs an id with its name. onCreate
    // stores the typed text in createInitial before setting createPick, so the dialog keyed by
    // createPick can start from that text.
    EntityChooserField(
        label = payeeLabel,
        selectedId = payeeId.value,
        selectedName = payeeName.value,
        items = DisplaySort.sortedByName(snapshot.payees) { it.name }.map { it.id to it.name },
        onSelected = { id, name ->
            payeeId.value = id
            payeeName.value = name
        },
        onOpenPicker = { pick.value = "payee" },
        onCreate = {
            createInitial.value = it
            createPick.value = "payee"
        },
    )
    // Categories keep snapshot order, and each label is the full path from categoryPath, so the
    // name stored on selection is that path, not the bare category name.
    EntityChooserField(
        label = categoryLabel,
        selectedId = categoryId.value,
        selectedName = categoryName.value,
        items = snapshot.categories.map { it.id to DesktopPathUtils.categoryPath(it.id, snapshot.categories) },
        onSelected = { id, name ->
            categoryId.value = id
            categoryName.value = name
        },
        onOpenPicker = { pick.value = "category" },
        onCreate = {
            createInitial.value = it
            createPick.value = "category"
        },
    )
    // Same pattern as categories: snapshot order, full project path as the stored name, and pick
    // or createPick set to "project".
    EntityChooserField(
        label = projectLabel,
        selectedId = projectId.value,
        selectedName = projectName.value,
        items = snapshot.projects.map { it.id to DesktopPathUtils.projectPath(it.id, snapshot.projects) },
        onSelected = { id, name ->
            projectId.value = id
            projectName.value = name
        },
        onOpenPicker = { pick.value = "project" },
        onCreate = {
            createInitial.value = it
            createPick.value = "project"
        },
    )
    // Same pattern again, with classification paths and the "classification" key.
    EntityChooserField(
        label = classificationLabel,
        selectedId = classificationId.value,
        selectedName = classificationName.value,
        items = snapshot.classifications.map { it.id to DesktopPathUtils.classificationPath(it.id, snapshot.classifications) },
        onSelected = { id, name ->
            classificationId.value = id
            classificationName.value = name
        },
        onOpenPicker = { pick.value = "classification" },
        onCreate = {
            createInitial.value = it
            createPick.value = "classification"
        },
    )
    // Unlike the title and match fields, the note is not singleLine, so it accepts multiple lines.
    OutlinedTextField(
        value = note.value,
        onValueChange = { note.value = it },
        label = { Text(DesktopStrings.t("Заметка", "Note")) },
        modifier = Modifier.fillMaxWidth(),
    )
}

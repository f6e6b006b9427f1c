package com.alsafen.desktop.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import com.alsafen.desktop.ledger.DesktopFieldFillRule
import com.alsafen.desktop.ledger.FieldFillRulesMutator

// This file holds one part of the field fill rules dialog: small read and write helpers
// for its remembered state and for the state of the rule editor, plus the helpers that
// open a rule for editing, mark a rule for deletion and save a rule. It relies on the
// dialog itself, which is declared elsewhere:
//   FieldFillRulesDialog(snapshot: LedgerSnapshot, backupJson: String, onDismiss: () -> Unit, onApplyJson: (String, String) -> Unit)

private fun readSearchOpen(searchOpen: MutableState<Boolean>) = searchOpen.value
private fun writeSearchOpen(searchOpen: MutableState<Boolean>, value: Boolean) { searchOpen.value = value }

private fun readSearch(search: MutableState<String>) = search.value
private fun writeSearch(search: MutableState<String>, s: String) { search.value = s }

private fun readMenuRule(menuRule: MutableState<DesktopFieldFillRule?>) = menuRule.value
private fun writeMenuRule(menuRule: MutableState<DesktopFieldFillRule?>, rule: DesktopFieldFillRule?) { menuRule.value = rule }

private fun readToDelete(toDelete: MutableState<DesktopFieldFillRule?>) = toDelete.value
private fun writeToDelete(toDelete: MutableState<DesktopFieldFillRule?>, rule: DesktopFieldFillRule?) { toDelete.value = rule }

private fun readEditor(editor: MutableState<DesktopFieldFillRule?>) = editor.value
private fun writeEditor(editor: MutableState<DesktopFieldFillRule?>, rule: DesktopFieldFillRule?) { editor.value = rule }

private fun readCreating(creating: MutableState<Boolean>) = creating.value
private fun writeCreating(creating: MutableState<Boolean>, value: Boolean) { creating.value = value }

private fun readShowHelp(showHelp: MutableState<Boolean>) = showHelp.value
private fun writeShowHelp(showHelp: MutableState<Boolean>, value: Boolean) { showHelp.value = value }

// Rule editor state

private fun readName(name: MutableState<TextFieldValue>) = name.value
private fun writeName(name: MutableState<TextFieldValue>, value: TextFieldValue) { name.value = value }

private fun readSampleText(sampleText: MutableState<String>) = sampleText.value
private fun writeSampleText(sampleText: MutableState<String>, s: String) { sampleText.value = s }

private fun readMatchText(matchText: MutableState<String>) = matchText.value
private fun writeMatchText(matchText: MutableState<String>, s: String) { matchText.value = s }

private fun readSuggestFailed(suggestFailed: MutableState<Boolean>) = suggestFailed.value
private fun writeSuggestFailed(suggestFailed: MutableState<Boolean>, value: Boolean) { suggestFailed.value = value }

private fun readProfileId(profileId: MutableState<String>) = profileId.value
private fun writeProfileId(profileId: MutableState<String>, s: String) { profileId.value = s }

private fun readPayeeId(payeeId: MutableState<Long?>) = payeeId.value
private fun writePayeeId(payeeId: MutableState<Long?>, l: Long?) { payeeId.value = l }

private fun readPayeeName(payeeName: MutableState<String>) = payeeName.value
private fun writePayeeName(payeeName: MutableState<String>, s: String) { payeeName.value = s }

private fun readCategoryId(categoryId: MutableState<Long?>) = categoryId.value
private fun writeCategoryId(categoryId: MutableState<Long?>, l: Long?) { categoryId.value = l }

private fun readCategoryName(categoryName: MutableState<String>) = categoryName.value
private fun writeCategoryName(categoryName: MutableState<String>, s: String) { categoryName.value = s }

private fun readProjectId(projectId: MutableState<Long?>) = projectId.value
private fun writeProjectId(projectId: MutableState<Long?>, l: Long?) { projectId.value = l }

private fun readProjectName(projectName: MutableState<String>) = projectName.value
private fun writeProjectName(projectName: MutableState<String>, s: String) { projectName.value = s }

private fun resetEditorAndMenu(
    rule: DesktopFieldFillRule,
    editor: MutableState<DesktopFieldFillRule?>,
    menuRule: MutableState<DesktopFieldFillRule?>,
) {
    // This opens the rule in the editor, and clearing menuRule closes its context menu so the two
    // never show at once.
    writeEditor(editor, rule)
    writeMenuRule(menuRule, null)
}

private fun deleteRule(
    rule: DesktopFieldFillRule,
    toDelete: MutableState<DesktopFieldFillRule?>,
    menuRule: MutableState<DesktopFieldFillRule?>,
) {
    // This only records the rule as pending deletion; backupJson is not touched here.
    writeToDelete(toDelete, rule)
    // The menu is cleared so it does not stay open over the pending delete.
    writeMenuRule(menuRule, null)
}

private fun saveDraftRule(
    backupJson: String,
    onApplyJson: (String, String) -> Unit,
    creating: MutableState<Boolean>,
    editor: MutableState<DesktopFieldFillRule?>,
    draft: DesktopFieldFillRule,
) {
    // Any exception from upsert is caught here, so a failed save changes nothing: the editor stays
    // open with the draft, and the creating flag keeps its value.
    val result = runCatching { FieldFillRulesMutator.upsert(backupJson, draft) }
    // The caller gets the whole updated backup JSON plus a localized message, and is responsible
    // for applying both.
    result.onSuccess { json ->
        onApplyJson(json, if (readCreating(creating)) DesktopStrings.t("Правило создано", "Rule created") else DesktopStrings.t("Правило сохранено", "Rule saved"))
        // The creating flag must be read for the message before it is cleared here; clearing it
        // first would always report "Rule saved", even for a new rule.
        writeCreating(creating, false)
        // Closing the editor comes only after a successful upsert, so the user never loses an
        // unsaved draft on failure.
        writeEditor(editor, null)
    }
}

package com.alsafen.desktop.ui

import androidx.compose.runtime.MutableState
import com.alsafen.desktop.ledger.DesktopAccount
import com.alsafen.desktop.ledger.DesktopPathUtils
import com.alsafen.desktop.ledger.LedgerSnapshot
import com.alsafen.desktop.ledger.RefsMutator
import com.alsafen.desktop.ledger.SplitLine

// Helpers that create new payees, categories, projects and classifications from the
// editor and fill the split lines or the draft with the results.
private fun createProjectNamed(
    idx: Int,
    splitPicker: MutableState<Pair<Int, PickerKind>?>,
    createInitial: MutableState<String>,
    createSplitIndex: MutableState<Int>,
    createKind: MutableState<PickerKind?>,
    name: String,
) {
    // The split picker is closed before the create dialog opens. The stored index tells the later
    // apply step which split line to fill.
    setSplitPicker(splitPicker, null)
    setCreateInitial(createInitial, name)
    // This index drives the split-or-draft choice in applyCreatedProject.
    setCreateSplitIndex(createSplitIndex, idx)
    setCreateKind(createKind, PickerKind.PROJECT)
}

private fun clearSplitProject(idx: Int, splitLines: MutableState<List<SplitLine>>) =
    updateSplitLine(splitLines, idx) { it.copy(projectId = null, projectPath = "") }

/**
 * The path is derived from the current snapshot rather than from the picker item, so it matches
 * the ledger's own path format.
 */
private fun projectSplitLine(item: TreePickerItem, snapshot: LedgerSnapshot, it: SplitLine) =
    it.copy(
        projectId = item.id,
        projectPath = DesktopPathUtils.projectPath(item.id, snapshot.projects)
    )

private fun pickProjectForSplit(
    idx: Int,
    snapshot: LedgerSnapshot,
    splitLines: MutableState<List<SplitLine>>,
    item: TreePickerItem,
) {
    updateSplitLine(splitLines, idx) { projectSplitLine(item, snapshot, it) }
}

private fun createCategoryNamed(
    idx: Int,
    splitPicker: MutableState<Pair<Int, PickerKind>?>,
    createInitial: MutableState<String>,
    createSplitIndex: MutableState<Int>,
    createKind: MutableState<PickerKind?>,
    name: String,
) {
    setSplitPicker(splitPicker, null)
    setCreateInitial(createInitial, name)
    setCreateSplitIndex(createSplitIndex, idx)
    setCreateKind(createKind, PickerKind.CATEGORY)
}

private fun blankCategoryLine(it: SplitLine) =
    it.copy(categoryId = null, categoryPath = "")

private fun clearSplitCategory(idx: Int, splitLines: MutableState<List<SplitLine>>) =
    updateSplitLine(splitLines, idx) { blankCategoryLine(it) }

private fun categorySplitLine(item: TreePickerItem, snapshot: LedgerSnapshot, it: SplitLine) =
    it.copy(
        categoryId = item.id,
        categoryPath = DesktopPathUtils.categoryPath(item.id, snapshot.categories)
    )

private fun pickCategoryForSplit(
    idx: Int,
    snapshot: LedgerSnapshot,
    splitLines: MutableState<List<SplitLine>>,
    item: TreePickerItem,
) {
    updateSplitLine(splitLines, idx) { categorySplitLine(item, snapshot, it) }
}

private fun splitLineWithCategory(id: Long, path: String, it: SplitLine) =
    it.copy(categoryId = id, categoryPath = path)

private fun applyCreatedCategory(
    snapshot: LedgerSnapshot,
    createSplitIndex: MutableState<Int>,
    splitLines: MutableState<List<SplitLine>>,
    draft: MutableState<TxEditorState>,
    allowAutofill: Boolean,
    txType: String,
    accounts: List<DesktopAccount>,
    accountManuallySelected: MutableState<Boolean>,
    id: Long, name: String, parentId: Long?,
) {
    // The snapshot is not refreshed after creation, so the new id may not resolve here. When its
    // path is blank, the path is built from the parent: parent "Food" and name "Snacks" give "Food
    // : Snacks", and no parent gives "Snacks".
    val ui = DesktopPathUtils.categoryPath(id, snapshot.categories)
    val path = if (ui.isNotBlank()) ui else {
        val p = parentId?.let { pid -> DesktopPathUtils.categoryPath(pid, snapshot.categories) }
        if (p.isNullOrBlank()) name else "$p : $name"
    }
    // A non-negative index means the create dialog was opened from a split line. A negative index
    // means the target is the main draft.
    if (readCreateSplitIndex(createSplitIndex) >= 0) {
        updateSplitLine(splitLines, readCreateSplitIndex(createSplitIndex)) { splitLineWithCategory(id, path, it) }
        // Returning here keeps the draft's own category and account untouched when a split line
        // was the target.
        return
    }
    writeDraft(draft, readDraft(draft).copy(categoryId = id, categoryPath = path))
    // The account hint runs only for the draft's category and never for split lines.
    applyCategoryAccountHint(allowAutofill, snapshot, txType, accounts, accountManuallySelected, draft, id)
}

private fun splitLineWithProject(id: Long, path: String, it: SplitLine) =
    it.copy(projectId = id, projectPath = path)

private fun applyCreatedProject(
    snapshot: LedgerSnapshot,
    createSplitIndex: MutableState<Int>,
    splitLines: MutableState<List<SplitLine>>,
    draft: MutableState<TxEditorState>,
    id: Long, name: String, parentId: Long?,
) {
    val ui = DesktopPathUtils.projectPath(id, snapshot.projects)
    // Same fallback as for categories: a path that doesn't resolve is rebuilt as "parent : name",
    // or as the bare name without a parent.
    val path = if (ui.isNotBlank()) ui else {
        val p = parentId?.let { pid -> DesktopPathUtils.projectPath(pid, snapshot.projects) }
        if (p.isNullOrBlank()) name else "$p : $name"
    }
    if (readCreateSplitIndex(createSplitIndex) >= 0) {
        updateSplitLine(splitLines, readCreateSplitIndex(createSplitIndex)) { splitLineWithProject(id, path, it) }
        return
    }
    writeDraft(draft, readDraft(draft).copy(projectId = id, projectPath = path))
}

@Suppress("LongParameterList")
private fun payeeCreated(
    backupJson: String,
    onApplyJson: ((String, String) -> Unit)?,
    allowAutofill: Boolean,
    snapshot: LedgerSnapshot,
    txType: String,
    accounts: List<DesktopAccount>,
    draft: MutableState<TxEditorState>,
    accountManuallySelected: MutableState<Boolean>,
    amountText: MutableState<String>,
    createKind: MutableState<PickerKind?>,
    name: String,
) {
    // On failure the exception is dropped and nothing is applied. The JSON and draft stay as they
    // were.
    runCatching { RefsMutator.ensurePayee(backupJson, name) }.onSuccess { (newJson, id) ->
        onApplyJson?.invoke(newJson, "${DesktopStrings.payee()} «$name»")
        applyPayeeAutofill(allowAutofill, snapshot, txType, accounts, draft, accountManuallySelected, amountText, id, name)
    }
    // This runs whether creation succeeded or failed, so the create dialog always closes.
    setCreateKind(createKind, null)
}

@Suppress("LongParameterList")
private fun categoryCreated(
    backupJson: String,
    onApplyJson: ((String, String) -> Unit)?,
    snapshot: LedgerSnapshot,
    createSplitIndex: MutableState<Int>,
    splitLines: MutableState<List<SplitLine>>,
    draft: MutableState<TxEditorState>,
    allowAutofill: Boolean,
    txType: String,
    accounts: List<DesktopAccount>,
    accountManuallySelected: MutableState<Boolean>,
    createKind: MutableState<PickerKind?>,
    name: String,
    type: String,
    parentId: Long?,
) {
    runCatching { RefsMutator.ensureCategory(backupJson, name, type, parentId) }.onSuccess { (newJson, id) ->
        onApplyJson?.invoke(newJson, "${DesktopStrings.category()} «$name»")
        applyCreatedCategory(snapshot, createSplitIndex, splitLines, draft, allowAutofill, txType, accounts, accountManuallySelected, id, name, parentId)
    }
    setCreateKind(createKind, null)
}

@Suppress("LongParameterList")
private fun categoryMirrored(
    backupJson: String,
    onApplyJson: ((String, String) -> Unit)?,
    snapshot: LedgerSnapshot,
    createSplitIndex: MutableState<Int>,
    splitLines: MutableState<List<SplitLine>>,
    draft: MutableState<TxEditorState>,
    allowAutofill: Boolean,
    txType: String,
    accounts: List<DesktopAccount>,
    accountManuallySelected: MutableState<Boolean>,
    createKind: MutableState<PickerKind?>,
    name: String,
    type: String,
    parentId: Long?,
) {
    // Both steps share one runCatching. If mirroring fails, the JSON from ensureCategory is
    // discarded too and no category is applied.
    runCatching {
        val (json, id) = RefsMutator.ensureCategory(backupJson, name, type, parentId)
        // The id comes from ensureCategory, not from the mirror, so the editor points at the
        // category the user named.
        Pair(RefsMutator.mirrorCategory(json, id), id)
    }.onSuccess { (newJson, id) ->
        onApplyJson?.invoke(newJson, "${DesktopStrings.category()} «$name» ${DesktopStrings.mirrorSuffix()}")
        applyCreatedCategory(snapshot, createSplitIndex, splitLines, draft, allowAutofill, txType, accounts, accountManuallySelected, id, name, parentId)
    }
    setCreateKind(createKind, null)
}

@Suppress("LongParameterList")
private fun projectCreated(
    backupJson: String,
    onApplyJson: ((String, String) -> Unit)?,
    snapshot: LedgerSnapshot,
    createSplitIndex: MutableState<Int>,
    splitLines: MutableState<List<SplitLine>>,
    draft: MutableState<TxEditorState>,
    createKind: MutableState<PickerKind?>,
    name: String,
    parentId: Long?,
) {
    runCatching { RefsMutator.ensureProject(backupJson, name, parentId) }.onSuccess { (newJson, id) ->
        onApplyJson?.invoke(newJson, "${DesktopStrings.project()} «$name»")
        applyCreatedProject(snapshot, createSplitIndex, splitLines, draft, id, name, parentId)
    }
    setCreateKind(createKind, null)
}

@Suppress("LongParameterList")
private fun classificationCreated(
    backupJson: String,
    onApplyJson: ((String, String) -> Unit)?,
    snapshot: LedgerSnapshot,
    draft: MutableState<TxEditorState>,
    createKind: MutableState<PickerKind?>,
    name: String,
    parentId: Long?,
) {
    runCatching { RefsMutator.ensureClassification(backupJson, name, parentId) }.onSuccess { (newJson, id) ->
        onApplyJson?.invoke(newJson, "${DesktopUiPrefs.classificationLabel()} «$name»")
        // Classifications only ever go to the draft, so there is no split index here.
        val ui = DesktopPathUtils.classificationPath(id, snapshot.classifications)
        val path = if (ui.isNotBlank()) ui else {
            val p = parentId?.let { pid -> DesktopPathUtils.classificationPath(pid, snapshot.classifications) }
            if (p.isNullOrBlank()) name else "$p : $name"
        }
        // The draft is written even when onApplyJson is null, so the editor can reference an id
        // whose JSON was never applied.
        writeDraft(draft, readDraft(draft).copy(classificationId = id, classificationPath = path))
    }
    setCreateKind(createKind, null)
}

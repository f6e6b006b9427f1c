package com.alsafen.desktop.ui

import androidx.compose.runtime.MutableState
import com.alsafen.desktop.ledger.DesktopPathUtils
import com.alsafen.desktop.ledger.LedgerSnapshot
import com.alsafen.desktop.ledger.RefsMutator

// Callbacks of the field fill rule editor dialog. They react to the pickers and the
// create-new steps, and ensure a payee, category, project or classification exists
// and report the result back to the caller.
private fun onCategoryPicked(
    snapshot: LedgerSnapshot,
    categoryIdState: MutableState<Long>,
    categoryNameState: MutableState<String>,
    pickState: MutableState<String?>,
    it: TreePickerItem,
) {
    categoryIdState.value = it.id
    // Show the full path of the picked category rather than its leaf name. Clearing pickState
    // afterwards closes the picker.
    categoryNameState.value = DesktopPathUtils.categoryPath(it.id, snapshot.categories)
    pickState.value = null
}

private fun onCategoryCreateRequested(
    pickState: MutableState<String?>,
    createInitialState: MutableState<String>,
    createPickState: MutableState<String?>,
    n: String,
) {
    // Close the picker and open the create popup pre-filled with the typed name.
    pickState.value = null
    createInitialState.value = n
    // createPickState holds the kind of item being created. The created callbacks set it back to
    // null to close the popup.
    createPickState.value = "category"
}

private fun onProjectPicked(
    snapshot: LedgerSnapshot,
    projectIdState: MutableState<Long>,
    projectNameState: MutableState<String>,
    pickState: MutableState<String?>,
    it: TreePickerItem,
) {
    projectIdState.value = it.id
    projectNameState.value = DesktopPathUtils.projectPath(it.id, snapshot.projects)
    pickState.value = null
}

private fun onProjectCreateRequested(
    pickState: MutableState<String?>,
    createInitialState: MutableState<String>,
    createPickState: MutableState<String?>,
    n: String,
) {
    // Close the picker and open the create popup pre-filled with the typed name.
    pickState.value = null
    createInitialState.value = n
    createPickState.value = "project"
}

private fun onClassificationPicked(
    snapshot: LedgerSnapshot,
    classificationIdState: MutableState<Long>,
    classificationNameState: MutableState<String>,
    pickState: MutableState<String?>,
    it: TreePickerItem,
) {
    classificationIdState.value = it.id
    classificationNameState.value = DesktopPathUtils.classificationPath(it.id, snapshot.classifications)
    pickState.value = null
}

private fun onClassificationCreateRequested(
    pickState: MutableState<String?>,
    createInitialState: MutableState<String>,
    createPickState: MutableState<String?>,
    n: String,
) {
    // Close the picker and open the create popup pre-filled with the typed name.
    pickState.value = null
    createInitialState.value = n
    createPickState.value = "classification"
}

// Full path of the new item; if the snapshot doesn't know it yet, built from the parent's path and the name.
private fun pathOr(id: Long, parentId: Long?, name: String, path: (Long) -> String): String {
    val resolved = path(id)
    if (resolved.isNotBlank()) return resolved
    val parentPath = parentId?.let(path)
    // With parent path "Food" and name "Cafe" this gives "Food : Cafe". A null parent or a blank
    // parent path yields the name alone.
    return if (parentPath.isNullOrBlank()) name else "$parentPath : $name"
}

private fun onPayeeCreated(
    backupJson: String,
    onApplyJson: (String, String) -> Unit,
    payeeLabel: String,
    payeeIdState: MutableState<Long>,
    payeeNameState: MutableState<String>,
    createPickState: MutableState<String?>,
    n: String,
) {
    // If ensurePayee throws, the error is swallowed: no JSON is applied, and the id and name
    // fields keep their previous values.
    runCatching { RefsMutator.ensurePayee(backupJson, n) }
        .onSuccess { (newJson, id) ->
            onApplyJson(newJson, "$payeeLabel «$n»")
            payeeIdState.value = id
            // Unlike the other kinds, the payee name is stored exactly as typed, with no path
            // lookup.
            payeeNameState.value = n
        }
    // This runs on success and on failure alike, so the create popup always closes, even when
    // nothing was created.
    createPickState.value = null
}

private fun onCategoryCreated(
    backupJson: String,
    onApplyJson: (String, String) -> Unit,
    categoryLabel: String,
    categoryIdState: MutableState<Long>,
    snapshot: LedgerSnapshot,
    categoryNameState: MutableState<String>,
    createPickState: MutableState<String?>,
    n: String,
    catType: String,
    parentId: Long?,
) {
    runCatching { RefsMutator.ensureCategory(backupJson, n, catType, parentId) }
        .onSuccess { (newJson, id) ->
            onApplyJson(newJson, "$categoryLabel «$n»")
            categoryIdState.value = id
            // The name field holds the full path, not just the typed name. It is resolved through
            // the snapshot passed in, with pathOr as the fallback.
            categoryNameState.value = pathOr(id, parentId, n) { DesktopPathUtils.categoryPath(it, snapshot.categories) }
        }
    createPickState.value = null
}

private fun onCategoryMirrorCreated(
    backupJson: String,
    onApplyJson: (String, String) -> Unit,
    categoryLabel: String,
    categoryIdState: MutableState<Long>,
    snapshot: LedgerSnapshot,
    categoryNameState: MutableState<String>,
    createPickState: MutableState<String?>,
    n: String,
    catType: String,
    parentId: Long?,
) {
    // Create and mirror share one runCatching, so if mirrorCategory throws, the JSON holding the
    // new category is dropped as well and nothing is applied.
    runCatching {
        val (afterCreate, id) = RefsMutator.ensureCategory(backupJson, n, catType, parentId)
        val newJson = RefsMutator.mirrorCategory(afterCreate, id)
        newJson to id
    }.onSuccess { (newJson, id) ->
        onApplyJson(newJson, "$categoryLabel «$n» ${DesktopStrings.t("+ парная", "+ mirror")}")
        categoryIdState.value = id
        categoryNameState.value = pathOr(id, parentId, n) { DesktopPathUtils.categoryPath(it, snapshot.categories) }
    }
    // This closes the popup whether or not the create-and-mirror step succeeded.
    createPickState.value = null
}

private fun onProjectCreated(
    backupJson: String,
    onApplyJson: (String, String) -> Unit,
    projectLabel: String,
    projectIdState: MutableState<Long>,
    snapshot: LedgerSnapshot,
    projectNameState: MutableState<String>,
    createPickState: MutableState<String?>,
    n: String,
    parentId: Long?,
) {
    runCatching { RefsMutator.ensureProject(backupJson, n, parentId) }
        .onSuccess { (newJson, id) ->
            onApplyJson(newJson, "$projectLabel «$n»")
            projectIdState.value = id
            projectNameState.value = pathOr(id, parentId, n) { DesktopPathUtils.projectPath(it, snapshot.projects) }
        }
    createPickState.value = null
}

private fun onClassificationCreated(
    backupJson: String,
    onApplyJson: (String, String) -> Unit,
    classificationLabel: String,
    classificationIdState: MutableState<Long>,
    snapshot: LedgerSnapshot,
    classificationNameState: MutableState<String>,
    createPickState: MutableState<String?>,
    n: String,
    parentId: Long?,
) {
    runCatching { RefsMutator.ensureClassification(backupJson, n, parentId) }
        .onSuccess { (newJson, id) ->
            onApplyJson(newJson, "$classificationLabel «$n»")
            classificationIdState.value = id
            classificationNameState.value = pathOr(id, parentId, n) { DesktopPathUtils.classificationPath(it, snapshot.classifications) }
        }
    createPickState.value = null
}

/*
 * Shows a modal editor for one field-fill rule: a match text, an optional bank restriction, and
 * the payee, category, project, classification and note values the rule fills in. Every field
 * lives in local Compose state seeded from the rule being edited, and the `pick` state switches
 * the screen between the editor dialog and one list-picker dialog at a time. A separate
 * `createPick` state lays a new-payee dialog over the editor. Saving checks the fields, builds a
 * new `DesktopFieldFillRule` and passes it to `onSave`; the editor never closes itself, so
 * `onDismiss` is the caller's exit path.
 */
package com.alsafen.desktop.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.alsafen.desktop.ledger.BankProfilesMutator
import com.alsafen.desktop.ledger.DesktopCategory
import com.alsafen.desktop.ledger.DesktopClassification
import com.alsafen.desktop.ledger.DesktopFieldFillRule
import com.alsafen.desktop.ledger.DesktopFieldFillRulesJson
import com.alsafen.desktop.ledger.DesktopProject
import com.alsafen.desktop.ledger.LedgerSnapshot

/**
 * When `initial` is null the dialog edits a new rule. Otherwise its values seed the fields and its
 * id is kept. `existingIds` is used only to mint an id for a rule that lacks one. `categories`,
 * `projects` and `classifications` feed the pickers directly, while payees and bank profiles come
 * from `snapshot`.
 */
@Composable
private fun FieldFillRuleEditorDialog(
    snapshot: LedgerSnapshot,
    labels: LedgerLabels,
    accountProfileId: String?,
    categories: List<DesktopCategory>,
    projects: List<DesktopProject>,
    classifications: List<DesktopClassification>,
    initial: DesktopFieldFillRule?,
    existingIds: Set<String>,
    onDismiss: () -> Unit,
    onSave: (DesktopFieldFillRule) -> Unit,
) {
    // `remember` has no keys here, so every field is seeded from `initial` only once. A different
    // `initial` passed while the dialog stays composed does not reset them. The name keeps a
    // `TextFieldValue` so that `copy(text = it)` carries over the previous selection and
    // composition.
    var name by remember { mutableStateOf(TextFieldValue(initial?.name.orEmpty())) }
    var matchText by remember { mutableStateOf(initial?.matchText.orEmpty()) }
    var profileId by remember { mutableStateOf(initial?.profileId) }
    // Each id/name pair works together. A picker sets both, and typing in the matching text field
    // clears the id. A rule can therefore hold either a linked entity or only a free-text name.
    var payeeId by remember { mutableStateOf(initial?.payeeId) }
    var payeeName by remember { mutableStateOf(initial?.payeeName.orEmpty()) }
    var categoryId by remember { mutableStateOf(initial?.categoryId) }
    var categoryName by remember { mutableStateOf(initial?.categoryName.orEmpty()) }
    var projectId by remember { mutableStateOf(initial?.projectId) }
    var projectName by remember { mutableStateOf(initial?.projectName.orEmpty()) }
    var classificationId by remember { mutableStateOf(initial?.classificationId) }
    var classificationName by remember { mutableStateOf(initial?.classificationName.orEmpty()) }
    var note by remember { mutableStateOf(initial?.note.orEmpty()) }
    // An empty string hides the message. It is cleared when the match text is edited or a picker
    // button is pressed.
    var error by remember { mutableStateOf("") }
    // Which picker is open; null shows the editor itself.
    var pick by remember { mutableStateOf<String?>(null) }
    // Which entity kind is being created from a picker; null when none.
    var createPick by remember { mutableStateOf<String?>(null) }
    // Prefills the new-payee dialog. Every picker button resets it to empty, and the "New payee"
    // entry sets it to the trimmed payee text.
    var createInitial by remember { mutableStateOf("") }

    // Validates in two steps, stopping at the first failure with a message in `error`. On success
    // it calls `onSave` exactly once.
    fun trySave() {
        // Length is measured after trimming: " a " becomes "a", length 1, and is rejected, while
        // "ab" passes.
        val match = matchText.trim()
        if (match.length < 2) {
            error = DesktopStrings.t(
                "Укажите текст совпадения (не меньше 2 символов)",
                "Enter match text (at least 2 characters)",
            )
            return
        }
        // A field counts only if it has a picked id or a non-blank name. The rule name and the
        // bank restriction never count, so a rule whose only setting is a bank is rejected.
        val hasFill = payeeId != null ||
            payeeName.isNotBlank() ||
            categoryId != null ||
            categoryName.isNotBlank() ||
            projectId != null ||
            projectName.isNotBlank() ||
            classificationId != null ||
            classificationName.isNotBlank() ||
            note.isNotBlank()
        if (!hasFill) {
            error = DesktopStrings.t(
                "Заполните хотя бы одно поле: контрагент, категория, проект, классификация или заметка",
                "Fill at least one field: payee, category, project, classification or note",
            )
            return
        }
        // A non-blank existing id is kept, so editing replaces rather than duplicates. A new rule,
        // or one with a blank id, gets an id from `newId` based on the match text and the ids
        // already in use.
        val id = initial?.id?.takeIf { it.isNotBlank() }
            ?: DesktopFieldFillRulesJson.newId(match, existingIds)
        // Blank or whitespace-only names are stored as null rather than empty. The rule name stays
        // a trimmed string, even if empty.
        onSave(
            DesktopFieldFillRule(
                id = id,
                name = name.text.trim(),
                matchText = match,
                profileId = profileId,
                payeeId = payeeId,
                payeeName = payeeName.trim().takeIf { it.isNotEmpty() },
                categoryId = categoryId,
                categoryName = categoryName.trim().takeIf { it.isNotEmpty() },
                projectId = projectId,
                projectName = projectName.trim().takeIf { it.isNotEmpty() },
                classificationId = classificationId,
                classificationName = classificationName.trim().takeIf { it.isNotEmpty() },
                note = note.trim().takeIf { it.isNotEmpty() },
            ),
        )
    }

    // The new-payee entry asks for a name and fills the payee field with it, as typing there does.
    if (createPick == "payee") {
        // Confirming stores only the typed name and drops any payee id, so a newly created payee
        // is referenced by name. This runs before the `pick` check, and the "New payee" entry has
        // already set `pick` to null, so the editor stays composed under this dialog.
        AddPayeeDialog(createInitial, { createPick = null }) { n -> payeeId = null; payeeName = n; createPick = null }
    }
    // The editor appears only while no picker is open. The `return` at the end of this branch
    // keeps the picker code below from running at the same time.
    if (pick == null) {
        Dialog(onCloseRequest = onDismiss) {
            // The width check only changes the layout of the picker buttons: all four in one row
            // when wide, otherwise two rows of two.
            val wide = isDialogWide(760.dp)
            Surface(
                Modifier.width(dialogContentWidth(760.dp, min = 360.dp)),
                shape = RoundedCornerShape(8.dp),
                color = MaterialTheme.colorScheme.surface,
            ) {
                Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text(
                        if (initial == null) T("field_rule.title_new") else T("field_rule.title_edit"),
                        fontWeight = FontWeight.SemiBold,
                        fontSize = 18.sp,
                    )
                    DesktopTextField(
                        value = name.text,
                        onValueChange = { name = name.copy(text = it) },
                        label = T("field_rule.name"),
                        placeholder = T("field_rule.name_hint"),
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                    )
                    DesktopTextField(
                        value = matchText,
                        onValueChange = { matchText = it; error = "" },
                        label = T("field_rule.match"),
                        placeholder = T("field_rule.match_hint"),
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                    )
                    // `indexOfFirst` returns -1 when no profile matches, so the +1 maps both a
                    // null and an unknown `profileId` to index 0, "any bank". A `profileId`
                    // matching `bankProfiles[2]` shows as index 3. An unknown id keeps its stored
                    // value until the user picks another entry.
                    val bankProfiles = BankProfilesMutator.profilesOrBuiltIn(snapshot)
                    // Index 0 is "any bank"; index i maps to bankProfiles[i - 1].
                    DesktopDropdownField(
                        DesktopStrings.t("Ограничить банком", "Restrict to bank"),
                        listOf(T("field_rule.any_bank")) + bankProfiles.map { it.name },
                        bankProfiles.indexOfFirst { it.id == profileId } + 1,
                        { i ->
                            profileId = if (i <= 0) null else BankProfilesMutator.profilesOrBuiltIn(snapshot)[i - 1].id
                            pick = null
                        },
                        Modifier.fillMaxWidth(),
                    )
                    // Each button opens its picker by setting `pick`, which hides the editor on
                    // the next composition. The button also clears the pending create text and any
                    // error.
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        DesktopSecondaryButton(
                            T("field_rule.pick_payee"),
                            { pick = "payee"; createInitial = ""; error = "" },
                            Modifier,
                            enabled = true,
                        )
                        DesktopSecondaryButton(
                            T("field_rule.pick_category"),
                            { pick = "category"; createInitial = ""; error = "" },
                            Modifier,
                            enabled = true,
                        )
                        if (wide) {
                            DesktopSecondaryButton(
                                DesktopStrings.t("Проект…", "Project…"),
                                { pick = "project"; createInitial = ""; error = "" },
                                Modifier,
                                enabled = true,
                            )
                            DesktopSecondaryButton(
                                DesktopStrings.t("Классификация…", "Classification…"),
                                { pick = "classification"; createInitial = ""; error = "" },
                                Modifier,
                                enabled = true,
                            )
                        }
                    }
                    // The same Project and Classification buttons as in the wide row, moved to a
                    // second row on narrow dialogs.
                    if (!wide) {
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            DesktopSecondaryButton(
                                DesktopStrings.t("Проект…", "Project…"),
                                { pick = "project"; createInitial = ""; error = "" },
                                enabled = true,
                            )
                            DesktopSecondaryButton(
                                DesktopStrings.t("Классификация…", "Classification…"),
                                { pick = "classification"; createInitial = ""; error = "" },
                                enabled = true,
                            )
                        }
                    }
                    // Typing here clears `payeeId`, so editing the text of a picked payee turns it
                    // back into a free-text name. The category, project and classification fields
                    // below follow the same rule.
                    DesktopTextField(
                        payeeName,
                        { payeeName = it; payeeId = null },
                        Modifier.fillMaxWidth(),
                        label = labels.payee,
                        singleLine = true,
                    )
                    DesktopTextField(
                        categoryName,
                        { categoryName = it; categoryId = null },
                        Modifier.fillMaxWidth(),
                        label = labels.category,
                        singleLine = true,
                    )
                    DesktopTextField(
                        projectName,
                        { projectName = it; projectId = null },
                        Modifier.fillMaxWidth(),
                        label = labels.project,
                        singleLine = true,
                    )
                    DesktopTextField(
                        classificationName,
                        { classificationName = it; classificationId = null },
                        Modifier.fillMaxWidth(),
                        label = labels.classification,
                        singleLine = true,
                    )
                    // The note has no id and spans multiple lines. Only its trimmed, non-blank
                    // text is saved.
                    DesktopTextField(
                        note,
                        { note = it },
                        Modifier.fillMaxWidth(),
                        label = T("field.note"),
                        singleLine = false,
                    )
                    if (error.isNotEmpty()) {
                        Text(error, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
                    }
                    Row(
                        Modifier.fillMaxWidth(),
                        Arrangement.spacedBy(10.dp, alignment = Alignment.End),
                        Alignment.CenterVertically,
                    ) {
                        DesktopSecondaryButton(T("common.cancel"), onDismiss, Modifier, enabled = true)
                        // On a failed check, Save leaves the dialog open with the error shown. On
                        // success, closing is left to `onSave`.
                        DesktopPrimaryButton(T("common.save"), ::trySave, Modifier, enabled = true)
                    }
                }
            }
        }
        return
    }

    // Shown only when a picker is open. The `else` branch of both `when` blocks covers
    // "classification", since only these four keys are ever set.
    pick?.let { active ->
        val title = when (active) {
            "payee" -> DesktopStrings.t("Контрагент", "Payee")
            "category" -> DesktopStrings.t("Категория", "Category")
            "project" -> labels.project
            else -> labels.classification
        }
        // Dismissing, or pressing Close, only sets `pick` back to null. The editor then returns
        // with its fields unchanged.
        AlertDialog(
            onDismissRequest = { pick = null },
            title = {
                Text(
                    DesktopStrings.t("Выбор: $title", "Pick: $title"),
                    fontWeight = FontWeight.SemiBold,
                )
            },
            text = {
                Column(
                    Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    when (active) {
                        "payee" -> {
                            // "No change" clears both the id and the name, so the saved rule will
                            // not fill this field. The same entry in each picker below works the
                            // same way.
                            Text(
                                DesktopStrings.t("Без изменений", "No change"),
                                Modifier.fillMaxWidth().clickable {
                                    payeeId = null
                                    payeeName = ""
                                    pick = null
                                }.padding(10.dp),
                                color = DesktopTheme.muted,
                            )
                            // Closes the picker and opens the new-payee dialog with the current
                            // payee text as its starting value. Because `pick` becomes null, the
                            // editor is shown again underneath.
                            Text(
                                DesktopStrings.t("Новый контрагент…", "New payee…"),
                                Modifier.fillMaxWidth().clickable {
                                    pick = null
                                    createInitial = payeeName.trim()
                                    createPick = "payee"
                                }.padding(10.dp),
                                color = MaterialTheme.colorScheme.primary,
                            )
                            // Payees come from the snapshot, sorted by name. Choosing one stores
                            // its id and name together, which the id/name pairing above relies on.
                            DisplaySort.sortedByName(snapshot.payees) { it.name }.forEach { p ->
                                Text(
                                    p.name,
                                    Modifier.fillMaxWidth().clickable {
                                        payeeId = p.id
                                        payeeName = p.name
                                        pick = null
                                    }.padding(10.dp),
                                )
                            }
                        }
                        "category" -> {
                            Text(
                                DesktopStrings.t("Без изменений", "No change"),
                                Modifier.fillMaxWidth().clickable {
                                    categoryId = null
                                    categoryName = ""
                                    pick = null
                                }.padding(10.dp),
                                color = DesktopTheme.muted,
                            )
                            // Categories come from the `categories` parameter rather than from the
                            // snapshot.
                            DisplaySort.sortedByName(categories) { it.name }.forEach { c ->
                                Text(
                                    c.name,
                                    Modifier.fillMaxWidth().clickable {
                                        categoryId = c.id
                                        categoryName = c.name
                                        pick = null
                                    }.padding(10.dp),
                                )
                            }
                        }
                        "project" -> {
                            Text(
                                DesktopStrings.t("Без изменений", "No change"),
                                Modifier.fillMaxWidth().clickable {
                                    projectId = null
                                    projectName = ""
                                    pick = null
                                }.padding(10.dp),
                                color = DesktopTheme.muted,
                            )
                            // Projects are listed as flattened tree rows, indented by depth. The
                            // stored name is the bare `p.name` without the prefix.
                            ledgerProjectTree(projects).forEach { row ->
                                val p = row.item
                                Text(
                                    desktopPlainNodePrefix(row.depth) + p.name,
                                    Modifier.fillMaxWidth().clickable {
                                        projectId = p.id
                                        projectName = p.name
                                        pick = null
                                    }.padding(10.dp),
                                )
                            }
                        }
                        else -> {
                            Text(
                                DesktopStrings.t("Без изменений", "No change"),
                                Modifier.fillMaxWidth().clickable {
                                    classificationId = null
                                    classificationName = ""
                                    pick = null
                                }.padding(10.dp),
                                color = DesktopTheme.muted,
                            )
                            // The visible label comes from the row plus an id lookup into
                            // `classifications`, but the saved name is the plain `c.name`. The
                            // lookup scans the whole list each time it is called.
                            ledgerClassificationTree(classifications).forEach { row ->
                                val c = row.item
                                Text(
                                    ledgerClassificationTreePlainLabel(row) { classifications.find { x -> x.id == it } },
                                    Modifier.fillMaxWidth().clickable {
                                        classificationId = c.id
                                        classificationName = c.name
                                        pick = null
                                    }.padding(10.dp),
                                )
                            }
                        }
                    }
                }
            },
            confirmButton = {
                TextButton({ pick = null }) { Text(DesktopStrings.t("Закрыть", "Close")) }
            },
        )
    }
}

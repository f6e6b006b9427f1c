/*
 * Renders the quick-template editing form inside a Compose column, reading and writing
 * MutableState holders owned by the caller, so each edit lands straight in the caller's state. The
 * layout branches on isTransfer: transfers get a source account, a target account and one shared
 * amount, while other types get an amount, payee, category, project, capital kind and, for debts,
 * a direction. Classification and note always follow. Picker and create actions open nothing here;
 * they only write a key into pick or createPick (and seed createInitial), leaving any dialog to
 * whatever reads those states. Pressing Enter in the name field hands the current holders to
 * saveTemplate.
 */
package com.alsafen.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.alsafen.desktop.ledger.DesktopCategory
import com.alsafen.desktop.ledger.DesktopPathUtils
import com.alsafen.desktop.ledger.DesktopQuickTemplate
import com.alsafen.desktop.ledger.LedgerSnapshot
import com.alsafen.desktop.theme.textMuted

/**
 * Constructor values split into two kinds: plain values such as name, isTransfer, the labels,
 * snapshot and cats are fixed at construction, so changes to them only appear when the caller
 * builds a new instance, while the MutableState holders are shared and update live.
 */
internal class QuickTemplateEditorContent(
    private val nameFocus: FocusRequester,
    private val canSave: Boolean,
    private val amountText: MutableState<String>,
    private val targetAmountText: MutableState<String>,
    private val onSave: (DesktopQuickTemplate) -> Unit,
    private val initial: DesktopQuickTemplate?,
    private val name: String,
    private val isTransfer: Boolean,
    private val type: MutableState<String>,
    private val accountId: MutableState<Long>,
    private val toAccountId: MutableState<Long?>,
    private val note: MutableState<String>,
    private val categoryId: MutableState<Long?>,
    private val categoryName: MutableState<String>,
    private val payeeId: MutableState<Long?>,
    private val payeeName: MutableState<String>,
    private val projectId: MutableState<Long?>,
    private val projectName: MutableState<String>,
    private val classificationId: MutableState<Long?>,
    private val classificationName: MutableState<String>,
    private val capitalLabel: MutableState<String>,
    private val debtDirection: MutableState<String?>,
    private val nameField: MutableState<TextFieldValue>,
    private val fromAccLabel: String,
    private val accountLabel: String,
    private val toAccLabel: String,
    private val toAccountName: String,
    private val snapshot: LedgerSnapshot,
    private val cats: List<DesktopCategory>,
    private val capitalLabels: List<String>,
    private val classLabel: String,
    private val pick: MutableState<String?>,
    private val createInitial: MutableState<String?>,
    private val createPick: MutableState<String?>,
    private val debtDirectionManual: MutableState<Boolean>,
) {
    // Declared as a ColumnScope extension so the fields stack inside the caller's Column, which
    // means it can only be called from within that scope.
    @Composable
    fun ColumnScope.Content() {

        OutlinedTextField(
            value = nameField.value,
            onValueChange = { nameField.value = it },
            modifier = Modifier.fillMaxWidth().focusRequester(nameFocus).enterToConfirm(canSave) {
                // saveTemplate receives the state holders themselves rather than their values, so
                // it sees whatever they hold when Enter is pressed. The name it gets is the
                // constructor String, not nameField, and canSave goes both to enterToConfirm and
                // to saveTemplate.
                saveTemplate(
                    canSave, onSave, initial, name, isTransfer, amountText, targetAmountText, type,
                    accountId, toAccountId, note, categoryId, categoryName, payeeId, payeeName,
                    projectId, projectName, classificationId, classificationName, capitalLabel,
                    debtDirection,
                )
            },
            label = { Text(DesktopStrings.t("Имя для поиска", "Search name")) },
            singleLine = true,
        )

        // Any type value other than INCOME or TRANSFER, including an empty string, is shown as
        // expense.
        ReadOnlyPickerField(
            label = DesktopStrings.t("Тип", "Type"),
            value = when (type.value) {
                "INCOME" -> DesktopStrings.income()
                "TRANSFER" -> DesktopStrings.transfer()
                else -> DesktopStrings.expense()
            },
            onClick = { pick.value = "type" },
        )

        // fromAccLabel is used only for transfers; in every case the shown value is accountLabel.
        ReadOnlyPickerField(
            label = if (isTransfer) fromAccLabel else DesktopStrings.account(),
            value = accountLabel,
            onClick = { pick.value = "account" },
        )
        // The branch follows the constructor flag isTransfer, not type.value, so picking a new
        // type only changes this layout once the caller rebuilds the content with a new flag.
        if (isTransfer) {
            ReadOnlyPickerField(
                label = toAccLabel,
                value = toAccountName.ifBlank { "—" },
                onClick = { pick.value = "toAccount" },
            )
            // If the target amount is blank, the field shows the source amount instead. For
            // example, amountText "50" with an empty targetAmountText shows "50". Typing "75" then
            // writes "75" into both holders, so the two amounts stay equal from that point on.
            AmountField(
                value = targetAmountText.value.ifBlank { amountText.value },
                onValueChange = {
                    targetAmountText.value = it
                    amountText.value = it
                },
                label = DesktopStrings.amount(),
            )
        } else {
            AmountField(
                value = amountText.value,
                onValueChange = { amountText.value = it },
                label = DesktopStrings.amount(),
            )
            // Payees are sorted by name through DisplaySort and passed on as (id, name) pairs.
            EntityChooserField(
                label = DesktopStrings.payee(),
                selectedId = payeeId.value,
                selectedName = payeeName.value,
                items = DisplaySort.sortedByName(snapshot.payees) { it.name }.map { it.id to it.name },
                onSelected = { id, n ->
                    payeeId.value = id
                    payeeName.value = n
                },
                onOpenPicker = { pick.value = "payee" },
                onCreate = {
                    createInitial.value = it
                    createPick.value = "payee"
                },
            )
            // The displayed name comes from resolveCategory, which is given the id, the stored
            // name and the full category list. Items come from cats, but each path is built from
            // all of snapshot.categories, so a path can include parents that are not in cats.
            EntityChooserField(
                label = DesktopStrings.category(),
                selectedId = categoryId.value,
                selectedName = DesktopPathUtils.resolveCategory(
                    categoryId.value,
                    categoryName.value,
                    snapshot.categories,
                ),
                items = cats.map { it.id to DesktopPathUtils.categoryPath(it.id, snapshot.categories) },
                onSelected = { id, n ->
                    categoryId.value = id
                    categoryName.value = n
                },
                onOpenPicker = { pick.value = "category" },
                onCreate = {
                    createInitial.value = it
                    createPick.value = "category"
                },
            )
            // Unlike categories, projects are offered from the whole snapshot list, each shown
            // with its full path.
            EntityChooserField(
                label = DesktopStrings.project(),
                selectedId = projectId.value,
                selectedName = DesktopPathUtils.resolveProject(
                    projectId.value,
                    projectName.value,
                    snapshot.projects,
                ),
                items = snapshot.projects.map { it.id to DesktopPathUtils.projectPath(it.id, snapshot.projects) },
                onSelected = { id, n ->
                    projectId.value = id
                    projectName.value = n
                },
                onOpenPicker = { pick.value = "project" },
                onCreate = {
                    createInitial.value = it
                    createPick.value = "project"
                },
            )

            // capitalLabels needs at least three entries: index 1 for EXTERNAL, index 2 for DEBT
            // and index 0 for any other value. A shorter list throws IndexOutOfBoundsException
            // when the needed index is read.
            ReadOnlyPickerField(
                label = DesktopStrings.t("Капитал", "Capital"),
                value = when (capitalLabel.value) {
                    "EXTERNAL" -> capitalLabels[1]
                    "DEBT" -> capitalLabels[2]
                    else -> capitalLabels[0]
                },
                onClick = { pick.value = "capital" },
            )

            // The direction chips appear only for DEBT. Switching capital away from DEBT does not
            // clear debtDirection here, so the old value stays in state.
            if (capitalLabel.value == "DEBT") {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Each chip sets debtDirectionManual to true before it sets the direction,
                    // which records that the user picked it. A null direction leaves both chips
                    // unselected.
                    FilterChip(
                        selected = debtDirection.value == "RECEIVABLE",
                        onClick = {
                            debtDirectionManual.value = true
                            debtDirection.value = "RECEIVABLE"
                        },
                        label = { Text(DesktopStrings.t("Кто-то должен мне", "Owed to me")) },
                        colors = FilterChipDefaults.filterChipColors(
                            selectedContainerColor = Color(0xFF2196F3),
                            selectedLabelColor = Color.White,
                        ),
                    )
                    FilterChip(
                        selected = debtDirection.value == "PAYABLE",
                        onClick = {
                            debtDirectionManual.value = true
                            debtDirection.value = "PAYABLE"
                        },
                        label = { Text(DesktopStrings.t("Я должен", "I owe")) },
                        colors = FilterChipDefaults.filterChipColors(
                            selectedContainerColor = Color(0xFF2196F3),
                            selectedLabelColor = Color.White,
                        ),
                    )
                }
            }
        }

        // Classification sits outside the transfer branch, so it is offered for every type.
        EntityChooserField(
            label = classLabel,
            selectedId = classificationId.value,
            selectedName = DesktopPathUtils.resolveClassification(
                classificationId.value,
                classificationName.value,
                snapshot.classifications,
            ),
            items = snapshot.classifications.map {
                it.id to DesktopPathUtils.classificationPath(it.id, snapshot.classifications)
            },
            onSelected = { id, n ->
                classificationId.value = id
                classificationName.value = n
            },
            onOpenPicker = { pick.value = "class" },
            onCreate = {
                createInitial.value = it
                createPick.value = "class"
            },
        )

        // singleLine is not set, so the note may span several lines.
        OutlinedTextField(
            value = note.value,
            onValueChange = { note.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(DesktopStrings.t("Заметка", "Note")) },
        )

        // orEmpty turns a null initial or a null splitPartsJson into an empty string, which hides
        // the hint. The split itself is kept but cannot be edited in this form.
        if (initial?.splitPartsJson.orEmpty().isNotBlank()) {
            Text(
                DesktopStrings.t(
                    "Сплит из телефона сохранён и применится при записи шаблона.",
                    "Phone split is kept and will apply when the template is posted.",
                ),
                style = MaterialTheme.typography.bodySmall,
                color = textMuted,
            )
        }
    }
}

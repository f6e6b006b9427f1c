/*
 * Shows a dialog for creating or editing a quick template, with a title, a scrollable body drawn
 * by QuickTemplateEditorContent, and a footer whose action comes from
 * QuickTemplateEditorDialogFooterAction. The dialog class holds the form's MutableState objects
 * and passes the same instances to both body and footer, so edits made in the body are what the
 * footer reads. saveTemplate turns that shared state into a DesktopQuickTemplate and passes it to
 * onSave. It starts from the edited template, or from a fresh EXPENSE template when there is none.
 */
package com.alsafen.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp

import com.alsafen.desktop.ledger.DesktopCategory
import com.alsafen.desktop.ledger.DesktopQuickTemplate
import com.alsafen.desktop.ledger.LedgerSnapshot

import kotlin.text.replace
import kotlin.text.toDoubleOrNull
import kotlin.text.trim

/**
 * Holds only references to values and states owned by the caller. creating selects the title, and
 * onDismiss is handed to the footer; every other parameter is forwarded unchanged.
 */
internal class QuickTemplateEditorDialogContent(
    private val creating: Boolean,
    private val onDismiss: () -> Unit,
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
    @Composable
    fun Content() {
        // Lays out title, body and footer top to bottom with 10 dp gaps, aligned to the start
        // edge.
        Column(
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Each title is given in Russian and English; DesktopStrings.t picks one of the pair.
            Text(
                if (creating) DesktopStrings.t("Новый шаблон", "New template") else DesktopStrings.t("Изменить шаблон", "Edit template"),
                style = MaterialTheme.typography.titleLarge,
            )
            // weight(1f, fill = false) plus heightIn(max = 560.dp) lets the body shrink to its
            // natural height for short forms. It never grows past 560 dp or past the space left
            // beside the title and footer.
            ScrollableColumnWithBar(
                modifier = Modifier.weight(1f, fill = false).heightIn(max = 560.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Builds the body object from the same state instances the dialog holds and calls
                // its Content composable as the receiver, so anything the body writes lands in the
                // shared state.
                with(QuickTemplateEditorContent(
                    nameFocus = nameFocus,
                    canSave = canSave,
                    amountText = amountText,
                    targetAmountText = targetAmountText,
                    onSave = onSave,
                    initial = initial,
                    name = name,
                    isTransfer = isTransfer,
                    type = type,
                    accountId = accountId,
                    toAccountId = toAccountId,
                    note = note,
                    categoryId = categoryId,
                    categoryName = categoryName,
                    payeeId = payeeId,
                    payeeName = payeeName,
                    projectId = projectId,
                    projectName = projectName,
                    classificationId = classificationId,
                    classificationName = classificationName,
                    capitalLabel = capitalLabel,
                    debtDirection = debtDirection,
                    nameField = nameField,
                    fromAccLabel = fromAccLabel,
                    accountLabel = accountLabel,
                    toAccLabel = toAccLabel,
                    toAccountName = toAccountName,
                    snapshot = snapshot,
                    cats = cats,
                    capitalLabels = capitalLabels,
                    classLabel = classLabel,
                    pick = pick,
                    createInitial = createInitial,
                    createPick = createPick,
                    debtDirectionManual = debtDirectionManual,
                )) { Content() }
            }
            // The footer action gets only the values saveTemplate uses. They are passed by
            // position, so their order must match that class's constructor, which differs from
            // saveTemplate's parameter order.
            GlassDialogFooter(onDismiss = onDismiss) {
                with(QuickTemplateEditorDialogFooterAction(
                    canSave, amountText, targetAmountText, onSave, initial, name, isTransfer, type, accountId, toAccountId,
                    note, categoryId, categoryName, payeeId, payeeName, projectId, projectName, classificationId,
                    classificationName, capitalLabel, debtDirection,
                )) { Content() }
            }
        }
    }



}

/**
 * Reads every state's current value once and makes one onSave call. It never writes to the states,
 * so the form keeps its contents after saving.
 */
internal fun saveTemplate(
canSave: Boolean,
onSave: (DesktopQuickTemplate) -> Unit,
initial: DesktopQuickTemplate?,
name: String,
isTransfer: Boolean,
amountText: MutableState<String>,
targetAmountText: MutableState<String>,
type: MutableState<String>,
accountId: MutableState<Long>,
toAccountId: MutableState<Long?>,
note: MutableState<String>,
categoryId: MutableState<Long?>,
categoryName: MutableState<String>,
payeeId: MutableState<Long?>,
payeeName: MutableState<String>,
projectId: MutableState<Long?>,
projectName: MutableState<String>,
classificationId: MutableState<Long?>,
classificationName: MutableState<String>,
capitalLabel: MutableState<String>,
debtDirection: MutableState<String?>,
) {
    // When the form is not savable, onSave is not called at all.
    if (!canSave) return
    // An amount that cannot be parsed becomes 0.0. For example, "1 234,50" is normalised to
    // "1234.50" and gives 1234.5, while "abc" gives 0.0.
    val amt = quickTemplateAmount(amountText.value).toDoubleOrNull() ?: 0.0
    // The target amount is null unless it parses to a value above zero, so "0" and "-5" both give
    // null.
    val targetAmt = quickTemplateAmount(targetAmountText.value).toDoubleOrNull()?.takeIf { it > 0 }
    // copy keeps every field of the edited template that is not set below, such as its id. A new
    // template starts with id 0. splitPartsJson and sortOrder always come from initial, or null
    // and 0 when creating. Example transfer: an amount of "0" and a target of "50" save amount
    // 50.0; if both are empty, the amount is 0.0.
    val base = initial ?: DesktopQuickTemplate(
        id = 0,
        name = "",
        amount = 0.0,
        type = "EXPENSE",
    )
    // For transfers, the saved amount is amt, or the target amount when amt is not above zero, and
    // the target amount is kept in targetAmount.
    // Category, payee and project are cleared, and capitalLabel is forced to OWN.
    onSave(
        base.copy(
            name = name.trim(),
            amount = if (isTransfer && amt <= 0.0) targetAmt ?: amt else amt,
            type = type.value,
            accountId = accountId.value,
            toAccountId = if (isTransfer) toAccountId.value else null,
            targetAmount = if (isTransfer) targetAmt else null,
            note = note.value,
            categoryId = if (isTransfer) null else categoryId.value,
            categoryName = if (isTransfer) "" else categoryName.value,
            payeeId = if (isTransfer) null else payeeId.value,
            payeeName = if (isTransfer) "" else payeeName.value,
            projectId = if (isTransfer) null else projectId.value,
            projectName = if (isTransfer) "" else projectName.value,
            classificationId = classificationId.value,
            classificationName = classificationName.value,
            capitalLabel = if (isTransfer) "OWN" else capitalLabel.value,
            debtDirection = if (!isTransfer && capitalLabel.value == "DEBT") {
                // The direction is kept only for a non-transfer whose capital label is DEBT. A
                // transfer, or any other label, stores null even when a direction is still held in
                // state.
                debtDirection.value
            } else {
                null
            },
            splitPartsJson = initial?.splitPartsJson,
            sortOrder = initial?.sortOrder ?: 0,
        ),
    )
}

/**
 * Turns commas into dots and strips ordinary spaces only, so "12,5" becomes "12.5" and "1 000"
 * becomes "1000" before parsing.
 */
private fun quickTemplateAmount(raw: String): String =
    raw.replace(',', '.').replace(" ", "")

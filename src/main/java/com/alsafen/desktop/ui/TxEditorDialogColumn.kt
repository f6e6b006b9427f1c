/*
 * Lays out the transaction editor's fields one after another inside a caller's Column, reading and
 * writing state that the caller owns through MutableState parameters. Most transaction fields live
 * in the immutable draft, which is replaced with copy() on each edit; the amount texts, split
 * lines, picker requests and creation requests are kept in separate states. Pickers and "create"
 * actions open nothing here: they only set picker, splitPicker or the
 * createInitial/createSplitIndex/createKind trio, which the caller acts on. In split mode one
 * "auto" line, named by splitAutoIdx (-1 for none), absorbs the difference between the total and
 * the other lines. Which sections appear depends on txType, draft.mode, editsTransfer, useSplit
 * and differentCurrencies.
 */
package com.alsafen.desktop.ui

import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.alsafen.desktop.ledger.DesktopAccount
import com.alsafen.desktop.ledger.DesktopCategory
import com.alsafen.desktop.ledger.DesktopPathUtils
import com.alsafen.desktop.ledger.DesktopPayee
import com.alsafen.desktop.ledger.DesktopSplitRemainder
import com.alsafen.desktop.ledger.LedgerSnapshot
import com.alsafen.desktop.ledger.SplitLine
import com.alsafen.desktop.ledger.TxCardFormat
import com.alsafen.desktop.theme.AccentGreen
import com.alsafen.desktop.theme.TextMuted
import com.alsafen.desktop.theme.expenseColor

/**
 * Body of the transaction editor's scrollable column: header, type and debt-direction chips,
 * date, account, payee/category/project pickers, amounts, note, attachments and the split section.
 */
@Composable
internal fun ColumnScope.TxEditorDialogColumn(
    title: String,
    txType: String,
    draft: MutableState<TxEditorState>,
    fromAccountLabel: String,
    toAccountLabel: String,
    differentCurrencies: Boolean,
    parsedAmount: Double,
    fromSymbol: String,
    crossRate: Double,
    toSymbol: String,
    sortedPayees: List<DesktopPayee>,
    canCreateRefs: Boolean,
    snapshot: LedgerSnapshot,
    allowAutofill: Boolean,
    accountManuallySelected: MutableState<Boolean>,
    accounts: List<DesktopAccount>,
    amountText: MutableState<String>,
    cats: List<DesktopCategory>,
    toAmountText: MutableState<String>,
    autoCalcTarget: MutableState<Boolean>,
    otherEntries: Map<String, ByteArray>,
    attachPaths: MutableState<List<String>>,
    onApplyEntries: (Map<String, ByteArray>, String, String) -> Unit,
    backupJson: String,
    splitLines: MutableState<List<SplitLine>>,
    splitAutoIdx: MutableState<Int>,
    picker: MutableState<PickerKind?>,
    debtDirectionManual: MutableState<Boolean>,
    useSplit: MutableState<Boolean>,
    createInitial: MutableState<String>,
    createSplitIndex: MutableState<Int>,
    createKind: MutableState<PickerKind?>,
    classLabel: String,
    sessionAdded: MutableState<Set<String>>,
    splitPicker: MutableState<Pair<Int, PickerKind>?>,
) {
    // Forwards to the four-argument setTxType overload with this editor's draft,
    // debtDirectionManual and useSplit states, so the chip handlers below only pass the new type
    // string.
    fun setTxType(type: String) {
        setTxType(draft, debtDirectionManual, useSplit, type)
    }

    // Appends a split line prefilled with whatever DesktopSplitRemainder.unallocated reports for
    // the parsed total and the current line amounts, and makes that line the auto line.
    fun addSplitLine() {
        val remaining = DesktopSplitRemainder.unallocated(
            DesktopSplitRemainder.parse(amountText.value),
            splitLines.value.map { it.amount },
        )
        // A remainder of zero or less is clamped to 0.0, so a new line never starts negative when
        // the parts already reach or exceed the total. For example, a reported remainder of 40
        // becomes the new line's amount, while -5 becomes 0.0.
        splitLines.value = splitLines.value + SplitLine(amount = if (remaining > 0.0) remaining else 0.0)
        // Pointing splitAutoIdx at the new last index means later edits to the total flow into
        // this line through the amount field's handler.
        splitAutoIdx.value = splitLines.value.lastIndex
    }

    // SpaceBetween together with weight(1f) on the title keeps the capital button pinned to the
    // right end of the header.
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
        // Transfers get no capital marker, and the debt-direction block below is skipped for them
        // as well.
        if (txType != "TRANSFER") {
            // The label is uppercased before matching, so "debt" and "Debt" get the same tint. Any
            // other value, including an empty one, falls to a 55%-alpha onSurface colour.
            val cap = draft.value.capitalLabel.uppercase()
            val capTint = when (cap) {
                "DEBT" -> Color(0xFF2196F3)
                "EXTERNAL" -> Color(0xFFFF9800)
                else -> MaterialTheme.colorScheme.onSurface.copy(alpha = 0.55f)
            }
            // The button only records a CAPITAL picker request; the caller is the one that shows
            // the choice.
            IconButton(onClick = { picker.value = PickerKind.CAPITAL }) {
                TxKindDot(capTint)
            }
        }
    }
    // The match ignores case here, which agrees with the uppercase match used for the header tint,
    // so the chips appear exactly when the dot shows the debt tint.
    if (txType != "TRANSFER" &&
        draft.value.capitalLabel.equals("DEBT", ignoreCase = true)
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The two chips are complementary: RECEIVABLE is selected only on a case-insensitive
            // match, and PAYABLE is selected in every other case. Exactly one chip therefore
            // always shows as selected, even when debtDirection is empty or unknown. Each click
            // marks the direction as manual, writes it into the draft and stores it through
            // DesktopUiPrefs as the last direction used.
            FilterChip(
                selected = draft.value.debtDirection.equals("RECEIVABLE", ignoreCase = true),
                onClick = {
                    debtDirectionManual.value = true
                    draft.value = draft.value.copy(debtDirection = "RECEIVABLE")
                    DesktopUiPrefs.setLastDebtDirection("RECEIVABLE")
                },
                label = { Text("RECEIVABLE") },
                colors = FilterChipDefaults.filterChipColors(
                    selectedContainerColor = Color(0xFF2196F3),
                    selectedLabelColor = Color.White,
                ),
            )
            // PAYABLE is the fallback state: any debtDirection other than RECEIVABLE, including an
            // empty string, renders this chip as selected.
            FilterChip(
                selected = !draft.value.debtDirection.equals("RECEIVABLE", ignoreCase = true),
                onClick = {
                    debtDirectionManual.value = true
                    draft.value = draft.value.copy(debtDirection = "PAYABLE")
                    DesktopUiPrefs.setLastDebtDirection("PAYABLE")
                },
                label = { Text("PAYABLE") },
                colors = FilterChipDefaults.filterChipColors(
                    selectedContainerColor = Color(0xFFF44336),
                    selectedLabelColor = Color.White,
                ),
            )
        }
    }
    // While a transfer is being edited its type is fixed, so a plain label replaces the type
    // chips.
    if (draft.value.editsTransfer) {
        Text(DesktopStrings.transfer(), color = Color(0xFFFF9800), fontSize = 16.sp)
    } else {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
        ) {
            FilterChip(
                selected = txType == "INCOME",
                onClick = { setTxType("INCOME") },
                label = { Text("INCOME") },
                colors = FilterChipDefaults.filterChipColors(
                    selectedContainerColor = AccentGreen,
                    selectedLabelColor = Color.White,
                ),
            )
            Spacer(Modifier.width(8.dp))
            FilterChip(
                selected = txType == "EXPENSE",
                onClick = { setTxType("EXPENSE") },
                label = { Text("EXPENSE") },
                colors = FilterChipDefaults.filterChipColors(
                    selectedContainerColor = expenseColor(),
                    selectedLabelColor = Color.White,
                ),
            )
            // Both this spacer and the transfer chip are hidden in EDIT mode. This leaves no
            // trailing gap, and an existing income or expense cannot be switched to a transfer
            // from here.
            if (draft.value.mode != TxMode.EDIT) {
                Spacer(Modifier.width(8.dp))
            }
            if (draft.value.mode != TxMode.EDIT) {
                FilterChip(
                    selected = txType == "TRANSFER",
                    onClick = { setTxType("TRANSFER") },
                    label = { Text("TRANSFER") },
                    colors = FilterChipDefaults.filterChipColors(
                        selectedContainerColor = Color(0xFFFF9800),
                        selectedLabelColor = Color.White,
                    ),
                )
            }
        }
    }
    // Each date change replaces the draft with a copy carrying the new dateMs. Assigning a new
    // object to the MutableState is what makes dependent fields recompose.
    DateField(draft.value.dateMs, { draft.value = draft.value.copy(dateMs = it) })
    // The label switches to fromAccountLabel for transfers. The value reads "name · currency", or
    // is empty when no account is set.
    ReadOnlyPickerField(
        if (txType == "TRANSFER") fromAccountLabel else DesktopStrings.importAccount(),
        draft.value.account?.let { "${it.name} · ${it.currencyCode}" }.orEmpty(),
        { picker.value = PickerKind.ACCOUNT },
    )
    // The destination account appears only for transfers, and its click requests the TO_ACCOUNT
    // picker instead of ACCOUNT.
    if (txType == "TRANSFER") {
        ReadOnlyPickerField(
            toAccountLabel,
            draft.value.toAccount?.let { "${it.name} · ${it.currencyCode}" }.orEmpty(),
            { picker.value = PickerKind.TO_ACCOUNT },
        )
        // When the two accounts' currencies differ, a checkbox controls auto-calculation of the
        // received amount; its state is only stored here and is used by the caller.
        if (differentCurrencies) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Checkbox(
                    checked = autoCalcTarget.value,
                    onCheckedChange = { checked -> autoCalcTarget.value = checked },
                )
                Text(DesktopStrings.t("Автоматически по курсу", "Auto by exchange rate"), fontSize = 14.sp)
            }
            // The rate line waits until the sent amount has parsed to a positive value. The rate
            // is shown to four decimals, so a crossRate of 0.0123456 reads "0.0123". String.format
            // follows the default locale, so the decimal separator may be a comma.
            if (parsedAmount > 0.0) {
                Text(
                    "${DesktopStrings.t("Курс", "Rate")}: 1 $fromSymbol = ${String.format("%.4f", crossRate)} $toSymbol",
                    color = TextMuted,
                    fontSize = 12.sp,
                )
            }
        }
    }
    // Transfers offer payee and project but no category or cheque number.
    if (txType == "TRANSFER") {
        EntityChooserField(
            DesktopStrings.payee(),
            draft.value.payeeId,
            draft.value.payee,
            sortedPayees.map { it.id to it.name },
            onSelected = { id, name ->
                draft.value = draft.value.copy(payeeId = id, payee = name)
            },
            onOpenPicker = { picker.value = PickerKind.PAYEE },
            onCreate = if (canCreateRefs) {
                {
                    // A createSplitIndex of -1 marks the requested entity as belonging to the
                    // transaction itself. The split rows further down pass their own index
                    // instead.
                    createInitial.value = it
                    createSplitIndex.value = -1
                    createKind.value = PickerKind.PAYEE
                }
            } else {
                // A null onCreate means EntityChooserField receives no create action when
                // canCreateRefs is false.
                null
            },
        )
        // The displayed project comes from resolveProject, built from the draft's id, its stored
        // name and the snapshot's projects. Each option is labelled with its full project path.
        EntityChooserField(
            DesktopStrings.project(),
            draft.value.projectId,
            DesktopPathUtils.resolveProject(
                draft.value.projectId,
                draft.value.project,
                snapshot.projects,
            ),
            snapshot.projects.map { it.id to DesktopPathUtils.projectPath(it.id, snapshot.projects) },
            onSelected = { id, name ->
                draft.value = draft.value.copy(projectId = id, project = name)
            },
            onOpenPicker = { picker.value = PickerKind.PROJECT },
            onCreate = if (canCreateRefs) {
                {
                    createInitial.value = it
                    createSplitIndex.value = -1
                    createKind.value = PickerKind.PROJECT
                }
            } else {
                null
            },
        )
    }
    // Income and expense always show a payee. Category and project appear only without a split,
    // because in split mode every line carries its own category and project.
    if (txType != "TRANSFER") {
        EntityChooserField(
            DesktopStrings.payee(),
            draft.value.payeeId,
            draft.value.payee,
            sortedPayees.map { it.id to it.name },
            onSelected = { id, name ->
                draft.value = draft.value.copy(payeeId = id, payee = name)
                if (allowAutofill && txType == "EXPENSE" && !accountManuallySelected.value) {
                    // Autofill takes effect only for expenses, only when autofill is allowed and
                    // the user has not picked an account by hand. Even then, the elvis operator
                    // keeps any account already set, and an empty accounts list leaves the account
                    // null.
                    draft.value =
                        draft.value.copy(account = draft.value.account ?: accounts.firstOrNull())
                }
            },
            onOpenPicker = { picker.value = PickerKind.PAYEE },
            onCreate = if (canCreateRefs) {
                {
                    createInitial.value = it
                    createSplitIndex.value = -1
                    createKind.value = PickerKind.PAYEE
                }
            } else {
                null
            },
        )
        if (!useSplit.value) {
            // On select the stored category name is re-resolved through resolveCategory rather
            // than taken from the option label, unlike payee and project, which store the picked
            // name as given.
            EntityChooserField(
                DesktopStrings.category(),
                draft.value.categoryId,
                DesktopPathUtils.resolveCategory(
                    draft.value.categoryId,
                    draft.value.category,
                    snapshot.categories,
                ),
                cats.map { it.id to DesktopPathUtils.categoryPath(it.id, snapshot.categories) },
                onSelected = { id, name ->
                    draft.value = draft.value.copy(
                        categoryId = id,
                        category = DesktopPathUtils.resolveCategory(
                            id,
                            name,
                            snapshot.categories,
                        ),
                    )
                    if (allowAutofill && txType == "EXPENSE" && !accountManuallySelected.value) {
                        // This applies the same account autofill rule as choosing a payee, so
                        // either pick can fill an empty account on an expense.
                        draft.value =
                            draft.value.copy(account = draft.value.account ?: accounts.firstOrNull())
                    }
                },
                onOpenPicker = { picker.value = PickerKind.CATEGORY },
                onCreate = if (canCreateRefs) {
                    {
                        createInitial.value = it
                        createSplitIndex.value = -1
                        createKind.value = PickerKind.CATEGORY
                    }
                } else {
                    null
                },
            )
            // This project field mirrors the transfer's project field and is likewise hidden in
            // split mode.
            EntityChooserField(
                DesktopStrings.project(),
                draft.value.projectId,
                DesktopPathUtils.resolveProject(
                    draft.value.projectId,
                    draft.value.project,
                    snapshot.projects,
                ),
                snapshot.projects.map { it.id to DesktopPathUtils.projectPath(it.id, snapshot.projects) },
                onSelected = { id, name ->
                    draft.value = draft.value.copy(projectId = id, project = name)
                },
                onOpenPicker = { picker.value = PickerKind.PROJECT },
                onCreate = if (canCreateRefs) {
                    {
                        createInitial.value = it
                        createSplitIndex.value = -1
                        createKind.value = PickerKind.PROJECT
                    }
                } else {
                    null
                },
            )
        }
    }
    // Shown before the amount for ordinary transactions, after the note when editing a transfer.
    val classificationField: @Composable () -> Unit = {
        EntityChooserField(
            classLabel,
            draft.value.classificationId,
            DesktopPathUtils.resolveClassification(
                draft.value.classificationId,
                draft.value.classification,
                snapshot.classifications,
            ),
            snapshot.classifications.map {
                // Options carry full paths from classificationPath, while selection stores only
                // the picked id and name.
                it.id to DesktopPathUtils.classificationPath(it.id, snapshot.classifications)
            },
            onSelected = { id, name ->
                draft.value = draft.value.copy(classificationId = id, classification = name)
            },
            onOpenPicker = { picker.value = PickerKind.CLASSIFICATION },
            onCreate = if (canCreateRefs) {
                {
                    createInitial.value = it
                    createSplitIndex.value = -1
                    createKind.value = PickerKind.CLASSIFICATION
                }
            } else {
                null
            },
        )
    }
    if (!draft.value.editsTransfer) {
        classificationField()
    }
    // The text is stored first. With split on and a valid auto index, the auto line is then
    // recomputed as the parsed total minus the sum of every other line.
    AmountField(
        amountText.value,
        { text ->
            amountText.value = text
            val idx = splitAutoIdx.value
            if (useSplit.value && idx in splitLines.value.indices) {
                val total = DesktopSplitRemainder.parse(text)
                if (total != null) {
                    // Example: lines [30, auto 70, 20]. Typing "150" gives others = 50, so the
                    // auto line becomes 100. Typing "40" gives -10, which fails the check below,
                    // so the auto line keeps 70. Text that does not parse, or an auto index of -1,
                    // leaves every line untouched.
                    val others = splitLines.value.filterIndexed { i, _ -> i != idx }.sumOf { it.amount }
                    val remainder = total - others
                    if (remainder >= 0.0) {
                        splitLines.value = splitLines.value.mapIndexed { i, line ->
                            if (i == idx) line.copy(amount = remainder) else line
                        }
                    }
                }
            }
        },
        if (useSplit.value && txType != "TRANSFER") {
            // The label depends on context: "Total amount" for a split income or expense, "Amount
            // sent" when currencies differ, and the plain amount label otherwise.
            DesktopStrings.t("Общая сумма ($fromSymbol)", "Total amount ($fromSymbol)")
        } else if (differentCurrencies) {
            DesktopStrings.t("Сумма списания ($fromSymbol)", "Amount sent ($fromSymbol)")
        } else {
            DesktopStrings.amount()
        },
    )
    if (differentCurrencies) {
        // The received amount is editable only across currencies. Any keystroke here unchecks
        // auto-calculation, and the guard writes the state only when it is still true.
        AmountField(
            toAmountText.value,
            {
                toAmountText.value = it
                if (autoCalcTarget.value) autoCalcTarget.value = false
            },
            DesktopStrings.t("Сумма получения ($toSymbol)", "Amount received ($toSymbol)"),
        )
    }
    // The note is kept between two and four visible lines and is written straight into the draft.
    StableOutlinedTextField(
        draft.value.note,
        { draft.value = draft.value.copy(note = it) },
        Modifier.fillMaxWidth(),
        DesktopStrings.note(),
        minLines = 2,
        maxLines = 4,
    )
    if (draft.value.editsTransfer) {
        classificationField()
    }
    // The cheque number applies to income and expense only.
    if (txType != "TRANSFER") {
        StableOutlinedTextField(
            draft.value.chequeNumber,
            { draft.value = draft.value.copy(chequeNumber = it) },
            Modifier.fillMaxWidth(),
            DesktopStrings.t("Номер чека", "Cheque number"),
            singleLine = true,
        )
    }
    if (txType != "TRANSFER" && !useSplit.value) {
        // Transaction-level attachments are hidden in split mode, where each line has its own
        // section. onPathsChange hands the old and new path lists to dropSessionAttachments before
        // attachPaths is overwritten, because after the assignment the old list would be gone.
        // Entry changes go to onApplyEntries with the backup JSON and an empty third argument.
        TransactionAttachmentsSection(
            attachmentPaths = attachPaths.value,
            entries = otherEntries,
            onPathsChange = { merged ->
                dropSessionAttachments(attachPaths.value, merged, sessionAdded, otherEntries, backupJson, onApplyEntries)
                attachPaths.value = merged
                if (draft.value.mode != TxMode.EDIT) {
                    // Only when creating a transaction, the first path is stored as its attachment path.
                    draft.value = draft.value.copy(attachmentPath = merged.firstOrNull())
                }
            },
            onEntriesChange = { entries -> onApplyEntries(entries, backupJson, "") },
            onSessionAdded = { filename -> sessionAdded.value = sessionAdded.value + filename },
        )
    }
    // The split toggle exists only while creating an income or expense.
    if ((txType == "EXPENSE" || txType == "INCOME") && draft.value.mode != TxMode.EDIT) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(
                checked = useSplit.value,
                onCheckedChange = { checked ->
                    useSplit.value = checked
                    if (checked && splitLines.value.isEmpty()) {
                        splitLines.value = listOf(SplitLine(amount = amountText.value.toDoubleOrNull() ?: 0.0))
                        // The seeded line becomes the auto line, so editing the total keeps it in
                        // step.
                        splitAutoIdx.value = 0
                    }
                    // The first empty part takes what is left of the total.
                    if (checked) splitLines.value = rebalanceSplit(splitAutoIdx, amountText.value, splitLines.value)
                },
            )
            Text(
                DesktopStrings.t("Разделить сумму", "Split amount"),
                fontSize = 14.sp,
            )
        }
    }
    // This section depends on useSplit and the type only, not on the mode. A split that is already
    // on therefore still shows in EDIT mode, where the toggle is hidden.
    if (useSplit.value && (txType == "EXPENSE" || txType == "INCOME")) {
        Text(
            DesktopStrings.t(
                "Добавьте части, указав категорию, проект, сумму и примечание.",
                "Add parts with category, project, amount and note.",
            ),
            color = TextMuted,
            fontSize = 12.sp,
        )
        splitLines.value.forEachIndexed { idx, line ->
            key(idx) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Per-line pickers record an (index, kind) pair in splitPicker, so the caller
                    // knows which line the choice belongs to.
                    EntityChooserField(
                        DesktopStrings.category(),
                        line.categoryId,
                        DesktopPathUtils.resolveCategory(line.categoryId, line.categoryName, snapshot.categories),
                        cats.map { it.id to DesktopPathUtils.categoryPath(it.id, snapshot.categories) },
                        onSelected = { id, name ->
                            splitLines.value = splitLines.value.mapIndexed { i, l ->
                                if (i == idx) l.copy(categoryId = id, categoryName = name) else l
                            }
                        },
                        onOpenPicker = { splitPicker.value = idx to PickerKind.CATEGORY },
                        onCreate = if (canCreateRefs) {
                            {
                                createInitial.value = it
                                // Passing idx routes a newly created category to this line instead
                                // of the transaction.
                                createSplitIndex.value = idx
                                createKind.value = PickerKind.CATEGORY
                            }
                        } else {
                            null
                        },
                    )
                    EntityChooserField(
                        DesktopStrings.project(),
                        line.projectId,
                        DesktopPathUtils.resolveProject(line.projectId, line.projectName, snapshot.projects),
                        snapshot.projects.map { it.id to DesktopPathUtils.projectPath(it.id, snapshot.projects) },
                        onSelected = { id, name ->
                            splitLines.value = splitLines.value.mapIndexed { i, l ->
                                if (i == idx) l.copy(projectId = id, projectName = name) else l
                            }
                        },
                        onOpenPicker = { splitPicker.value = idx to PickerKind.PROJECT },
                        onCreate = if (canCreateRefs) {
                            {
                                createInitial.value = it
                                createSplitIndex.value = idx
                                createKind.value = PickerKind.PROJECT
                            }
                        } else {
                            null
                        },
                    )
                    // A line without its own classification inherits the transaction's one.
                    val lineClassId =
                        if (line.hasClassification) line.classificationId else draft.value.classificationId
                    val lineClassName =
                        if (line.hasClassification) line.classificationName else draft.value.classification
                    // Classifications cannot be created from a split line; only existing ones can
                    // be picked.
                    EntityChooserField(
                        classLabel,
                        lineClassId,
                        DesktopPathUtils.resolveClassification(lineClassId, lineClassName, snapshot.classifications),
                        snapshot.classifications.map {
                            it.id to DesktopPathUtils.classificationPath(it.id, snapshot.classifications)
                        },
                        onSelected = { id, name ->
                            splitLines.value = splitLines.value.mapIndexed { i, l ->
                                if (i == idx) {
                                    // Picking a classification sets hasClassification, so the line
                                    // stops inheriting the transaction's classification from then
                                    // on.
                                    l.copy(hasClassification = true, classificationId = id, classificationName = name)
                                } else {
                                    l
                                }
                            }
                        },
                        onOpenPicker = { splitPicker.value = idx to PickerKind.CLASSIFICATION },
                        onCreate = null,
                    )
                    // The amount is shown to two decimals with the dot replaced by a comma, for
                    // example 12.5 becomes "12,50". Zero or negative amounts show as empty. Text
                    // that fails to parse is stored as 0.0.
                    AmountField(
                        if (line.amount > 0.0) String.format("%.2f", line.amount).replace('.', ',') else "",
                        { text ->
                            val value = DesktopSplitRemainder.parse(text) ?: 0.0
                            splitLines.value = splitLines.value.mapIndexed { i, l ->
                                if (i == idx) l.copy(amount = value) else l
                            }
                            // Typing into the auto line itself detaches it, so later changes to
                            // the total no longer overwrite this value; typing into another line
                            // moves the difference into the auto line.
                            if (splitAutoIdx.value == idx) splitAutoIdx.value = -1
                            else splitLines.value = rebalanceSplit(splitAutoIdx, amountText.value, splitLines.value)
                        },
                    )
                    // Each line's note is stored separately from the transaction note.
                    StableOutlinedTextField(
                        line.note,
                        { text ->
                            splitLines.value = splitLines.value.mapIndexed { i, l ->
                                if (i == idx) l.copy(note = text) else l
                            }
                        },
                        Modifier.fillMaxWidth(),
                        DesktopStrings.note(),
                    )
                    // Per-line attachments follow the same order as the transaction-level ones:
                    // dropSessionAttachments sees this line's old paths before the line is
                    // replaced with the merged list.
                    TransactionAttachmentsSection(
                        attachmentPaths = line.attachmentPaths,
                        entries = otherEntries,
                        onPathsChange = { merged ->
                            dropSessionAttachments(line.attachmentPaths, merged, sessionAdded, otherEntries, backupJson, onApplyEntries)
                            splitLines.value = splitLines.value.mapIndexed { i, l ->
                                if (i == idx) l.copy(attachmentPaths = merged) else l
                            }
                        },
                        onEntriesChange = { entries -> onApplyEntries(entries, backupJson, "") },
                        onSessionAdded = { filename -> sessionAdded.value = sessionAdded.value + filename },
                    )
                    // The Remove button appears only while there are at least two lines, so this
                    // button can never empty the split.
                    if (splitLines.value.size > 1) {
                        TextButton(
                            onClick = {
                                splitLines.value = splitLines.value.filterIndexed { i, _ -> i != idx }
                                val auto = splitAutoIdx.value
                                if (auto == idx) {
                                    // Removing the auto line clears the auto index, and the
                                    // rebalance below picks the next one. Removing a line before it
                                    // shifts its index down by one to keep pointing at the same line.
                                    splitAutoIdx.value = -1
                                } else if (auto > idx) {
                                    splitAutoIdx.value = auto - 1
                                }
                                splitLines.value = rebalanceSplit(splitAutoIdx, amountText.value, splitLines.value)
                            },
                        ) { Text(DesktopStrings.t("Удалить", "Remove")) }
                    }
                    Spacer(Modifier.height(8.dp))
                }
            }
        }
        // The parts total sums every line as it stands and is shown in the sending currency
        // through TxCardFormat.
        val totalSplit = splitLines.value.sumOf { it.amount }
        Text(
            "${DesktopStrings.t("Сумма частей", "Parts total")}: $fromSymbol ${TxCardFormat.formatAmount(totalSplit)}",
            color = MaterialTheme.colorScheme.primary,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
        )
        val parsedTx = DesktopSplitRemainder.parse(amountText.value)
        // The warning appears only for a positive unallocated amount, so over-allocation shows no
        // message here.
        val remaining = DesktopSplitRemainder.unallocated(parsedTx, splitLines.value.map { it.amount })
        if (remaining > 0.0) {
            Text(
                "${DesktopStrings.t("Не распределено", "Not allocated")}: $fromSymbol ${TxCardFormat.formatAmount(remaining)}",
                color = MaterialTheme.colorScheme.error,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        // Adding a line goes through addSplitLine, which prefills the remainder and moves the auto
        // index onto the new line.
        TextButton(onClick = { addSplitLine() }) { Text(DesktopStrings.t("Добавить строку", "Add line")) }
    }
}

/** The capital mark's coloured dot on the editor's header button. */
@Composable
private fun TxKindDot(color: Color) {
    // The dot is a fixed 12 dp circle filled with the tint the header picked from the capital
    // label.
    Box(Modifier.size(12.dp).background(color, CircleShape))
}

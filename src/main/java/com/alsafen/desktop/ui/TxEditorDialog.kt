package com.alsafen.desktop.ui

import com.alsafen.desktop.ledger.DesktopJournalDate
import com.alsafen.desktop.ledger.LedgerMutator
import com.alsafen.desktop.ledger.SplitMutator
import com.alsafen.desktop.ledger.TransferRefs
import org.json.JSONObject

/** Applies the editor state to a backup JSON string and returns the updated JSON. */
fun TxEditorState.applyTo(backupJson: String): String {
    // The split path returns before withJournalDate, so its dateMs is saved exactly as picked.
    if (isSplitEditor) {
        val from = account ?: error(DesktopStrings.chooseAccount())
        val splitGroupId = splitGroupId
        return if (splitGroupId != null) {
            SplitMutator.updateSplitGroup(
                backupJson = backupJson,
                splitGroupId = splitGroupId,
                account = from,
                counterpartyPayeeId = payeeId,
                counterpartyPayeeName = payee,
                dateMs = dateMs,
                note = note,
                lines = splitLines,
            )
        } else {
            // Only the JSON from the returned pair is kept. Converting needs editId, so a missing
            // id fails here.
            SplitMutator.convertTransactionToSplit(
                backupJson = backupJson,
                transactionId = editId ?: error(DesktopStrings.t("Операция не найдена", "Transaction not found")),
                account = from,
                counterpartyPayeeId = payeeId,
                counterpartyPayeeName = payee,
                dateMs = dateMs,
                note = note,
                lines = splitLines,
            ).first
        }
    }
    return withJournalDate(backupJson).applyResolved(backupJson)
}

// Resolves the picked date against the journal's existing transactions, ignoring the edited pair.
private fun TxEditorState.withJournalDate(backupJson: String): TxEditorState {
    // With no transactions array, the state is returned unchanged and the picked date stands.
    val arr = JSONObject(backupJson).optJSONArray("transactions") ?: return this
    // The edited record and its linked transfer leg are excluded, so they are not counted against
    // their own date.
    val exclude = setOfNotNull(editId, linkedId)
    val resolved = when {
        mode == TxMode.EDIT && originalDateMs != null ->
            DesktopJournalDate.resolveOnEdit(
                txArr = arr,
                originalDayMs = originalDateMs!!,
                pickedDayMs = dateMs,
                excludeIds = exclude,
            )
        else -> DesktopJournalDate.resolveForPickedDay(arr, dateMs, exclude)
    }
    return copy(dateMs = resolved)
}

private fun TxEditorState.transferRefs() = TransferRefs(
    fromPayeeId = payeeId,
    fromPayeeName = payee,
    fromProjectId = projectId,
    fromProjectName = project,
)

private fun TxEditorState.applyResolved(backupJson: String): String {
    // Lazy, so toWrite() runs only in the branches that read write. The transfer branches never
    // touch it.
    val write by lazy { this.toWrite() }
    val from = account ?: error(DesktopStrings.chooseAccount())
    return when {
        isTransfer -> {
            val to = toAccount ?: error(
                DesktopStrings.t("Выберите счёт назначения", "Choose the target account")
            )
            // The target amount only matters when the currencies differ.
            val targetAmount =
                toAmount?.takeIf {
                    // Currency codes match case-insensitively. With the same currency the target
                    // amount becomes null even if toAmount was entered.
                    !from.currencyCode.equals(to.currencyCode, ignoreCase = true)
                }
            // Both legs exist, so the transfer is updated in place.
            if (mode == TxMode.EDIT && editId != null && editsTransfer && linkedId != null) {
                LedgerMutator.updateTransfer(
                    backupJson = backupJson,
                    transferId = editId!!,
                    from = from,
                    to = to,
                    amount = amount,
                    note = note,
                    dateMs = dateMs,
                    toAmount = targetAmount,
                    linkCategoryId = classificationId,
                    linkCategoryName = classification,
                    refs = transferRefs(),
                )
            } else if (mode == TxMode.EDIT && editId != null && editsTransfer && linkedId == null &&
                pendingConfirmUseToday != null
            ) {
                // A transfer edit with no linked leg and a pending today-date confirmation is
                // saved as an in-place update of the single record, not rebuilt as a transfer.
                LedgerMutator.updateTransaction(backupJson, editId!!, toWrite())
            } else if (mode == TxMode.EDIT && editId != null) {
                // The edited record is deleted first and the transfer is added to the resulting
                // JSON, so the old record does not remain next to the new transfer.
                val removed = LedgerMutator.deleteTransaction(backupJson, editId!!)
                LedgerMutator.addTransfer(
                    backupJson = removed,
                    from = from,
                    to = to,
                    amount = amount,
                    note = note,
                    dateMs = dateMs,
                    toAmount = targetAmount,
                    linkCategoryId = classificationId,
                    linkCategoryName = classification,
                    refs = transferRefs(),
                )
            } else {
                LedgerMutator.addTransfer(
                    backupJson = backupJson,
                    from = from,
                    to = to,
                    amount = amount,
                    note = note,
                    dateMs = dateMs,
                    toAmount = targetAmount,
                    linkCategoryId = classificationId,
                    linkCategoryName = classification,
                    refs = transferRefs(),
                )
            }
        }
        // This is checked before the plain EXPENSE and INCOME branches, so a split takes priority
        // over them.
        isSplit && (mode == TxMode.EXPENSE || mode == TxMode.INCOME) -> {
            SplitMutator.addSplit(
                backupJson = backupJson,
                account = from,
                type = write.type,
                payeeId = write.payeeId,
                payeeName = write.payeeName,
                classificationId = write.classificationId,
                classificationName = write.classificationName,
                dateMs = write.dateMs,
                note = write.note,
                lines = splitLines,
                capitalLabel = write.capitalLabel,
                debtDirection = write.debtDirection,
            )
        }
        mode == TxMode.EXPENSE -> LedgerMutator.addExpense(backupJson, write)
        mode == TxMode.INCOME -> LedgerMutator.addIncome(backupJson, write)
        mode == TxMode.EDIT -> LedgerMutator.updateTransaction(
            backupJson,
            editId ?: error(DesktopStrings.t("Операция не найдена", "Transaction not found")),
            write,
        )
        else -> error("Unknown mode")
    }
}

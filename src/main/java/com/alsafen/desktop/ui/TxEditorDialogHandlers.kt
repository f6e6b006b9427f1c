/*
 * Handlers that update shared editor state in response to UI events. Most of them replace draft
 * with a copy carrying the changed field. Name-entry handlers stage a create request instead, by
 * setting createInitial, createSplitIndex to -1 and createKind. Amount edits normalize the text
 * and, while split mode is on, rebalance splitLines against the new total. Attachment removal
 * checks sessionAdded and backupJson before dropping paths from the entries map.
 */
package com.alsafen.desktop.ui

import com.alsafen.desktop.ledger.DesktopAttachmentPaths
import com.alsafen.desktop.ledger.SplitLine

// Callback handlers of the transaction editor dialog: pickers, amount and note fields, attachments and split lines.
private class TxEditorDialogHandlers {

    fun onDateMillisChanged(m: Long) {
        draft = draft.copy(txDate = m)
    }

    fun onAutoCalcTargetChanged(value: Boolean) {
        autoCalcTarget = value
    }

    fun onPayeeChosen(id: Long?, name: String) {
        draft = draft.copy(payeeId = id, payeeName = name)
    }

    fun onPayeeNameEntered(name: String) {
        createInitial = name
        createSplitIndex = -1
        createKind = PickerKind.PAYEE
    }

    fun onProjectSelected(id: Long?, name: String) {
        draft = draft.copy(projectId = id, projectName = name)
    }

    fun onProjectNameEntered(name: String) {
        createInitial = name
        createSplitIndex = -1
        createKind = PickerKind.PROJECT
    }

    fun onPayeeTyped(id: Long?, name: String) {
        // A blank name with no id just clears the payee and skips autofill.
        if (id == null && name.isBlank()) {
            draft = draft.copy(payeeId = null, payeeName = name)
        } else {
            applyPayeeAutofill(id, name)
        }
    }

    fun onPayeeNameEnteredFromPicker(name: String) {
        createInitial = name
        createSplitIndex = -1
        createKind = PickerKind.PAYEE
    }

    fun onCategoryChosen(id: Long?, name: String) {
        draft = draft.copy(categoryId = id, categoryName = name)
        // Only an existing category id can supply an account hint.
        if (id != null) {
            applyCategoryAccountHint(id)
        }
    }

    fun onCategoryNameEntered(name: String) {
        createInitial = name
        createSplitIndex = -1
        createKind = PickerKind.CATEGORY
    }

    fun onProjectChosen(id: Long?, name: String) {
        draft = draft.copy(projectId = id, projectName = name)
    }

    fun onProjectNameEnteredFromPicker(name: String) {
        createInitial = name
        createSplitIndex = -1
        createKind = PickerKind.PROJECT
    }

    fun onAmountTyped(text: String) {
        // Accept a comma as decimal separator and ignore spaces.
        amountText = text.replace(',', '.').replace(" ", "")
        // For example, "1 234,5" becomes "1234.5" before the split lines are rebalanced against
        // it.
        if (useSplit) {
            splitLines = rebalanceSplit(amountText, splitLines)
        }
    }

    fun onToAmountTyped(text: String) {
        toAmountText = text.replace(',', '.').replace(" ", "")
        // A typed target amount overrides automatic calculation until the flag is switched on
        // again.
        autoCalcTarget = false
    }

    fun onNoteTyped(text: String) {
        draft = draft.copy(note = text)
    }

    fun onMemoTyped(text: String) {
        draft = draft.copy(memo = text)
    }

    fun onAttachmentsChanged(next: List<String>) {
        // Paths present before but absent from next are the ones removed.
        val removed = attachPaths.filterNot { it in next }
        attachPaths = next
        if (onApplyEntries != null && removed.isNotEmpty()) {
            var entries = otherEntries
            for (p in removed) {
                // Session membership is read before the path is dropped from sessionAdded.
                val wasSession = p in sessionAdded
                // Only strip the CID→name mapping when this dialog added the file
                // or no saved row still uses it.
                sessionAdded = sessionAdded - p
                // Session-added files skip the reference check, so they are always stripped. Other
                // paths stay if backupJson still references them, with draft.editId passed along.
                val stillReferenced = !wasSession &&
                    DesktopAttachmentPaths.isReferenced(backupJson, p, draft.editId)
                if (!stillReferenced) {
                    entries = entries - p
                }
            }
            // The callback fires only when at least one entry was actually removed.
            if (entries.size != otherEntries.size) {
                onApplyEntries.invoke(entries, backupJson, "")
            }
        }
    }

    fun onEntriesApplied(entries: Map<String, String>) {
        if (onApplyEntries != null) {
            onApplyEntries.invoke(entries, backupJson, "")
        }
    }

    fun onSessionAttachmentAdded(path: String) {
        sessionAdded = sessionAdded + path
    }

    fun onUseSplitToggled(on: Boolean) {
        useSplit = on
        if (on && splitLines.isEmpty()) {
            // A single zero-amount line is seeded so that rebalancing has a line to adjust.
            splitLines = listOf(SplitLine(0.0))
        }
        if (on) {
            splitLines = rebalanceSplit(amountText, splitLines)
        }
    }

    fun onSplitTargetPicked(idx: Int, id: Long?, name: String) {
        updateSplitLine(idx) { it.copy(toAccountId = id, toAccountName = name) }
    }

}

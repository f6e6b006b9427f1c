package com.alsafen.desktop.ui

import com.alsafen.desktop.ledger.DesktopFieldFillMatcher
import com.alsafen.desktop.ledger.DesktopFieldFillRule
import com.alsafen.desktop.ledger.DesktopTransaction

fun fieldFillRuleDraftFromTx(tx: DesktopTransaction): DesktopFieldFillRule {
    // Payees shorter than two characters and the "—" placeholder are not used as a match.
    val payeeDraft = tx.payeeName.trim().takeIf { it.length >= 2 && it != "—" }
    val noteDraft = tx.note.trim().take(48).takeIf { it.length >= 2 }
    val sampleMatch = DesktopFieldFillMatcher.suggestMatchFromSample(tx.note)
    // Match falls back from the note-derived suggestion to the payee, then the first 48 note
    // characters, then "draft", so it is never empty.
    val match = sampleMatch ?: payeeDraft ?: noteDraft ?: "draft"
    return DesktopFieldFillRule(
        id = "",
        payeeName = tx.payeeName.trim().takeIf { it.isNotBlank() && it != "—" } ?: "",
        match = match,
        payeeId = tx.payeeId,
        payeeAssign = tx.payeeName.takeIf { it.isNotBlank() && it != "—" },
        categoryId = tx.categoryId,
        categoryAssign = tx.categoryName.takeIf { it.isNotBlank() && it != "—" },
        projectId = tx.projectId,
        projectAssign = tx.projectName.takeIf { it.isNotBlank() },
        classificationId = tx.classificationId,
        classificationAssign = tx.classificationName.takeIf { it.isNotBlank() },
        memoAssign = null,
    )
}

package com.alsafen.desktop.ui

import com.alsafen.desktop.ledger.DesktopCategory
import com.alsafen.desktop.ledger.DesktopClassification
import com.alsafen.desktop.ledger.DesktopPayee
import com.alsafen.desktop.ledger.DesktopProject
import com.alsafen.desktop.ledger.DesktopTransaction
import com.alsafen.desktop.ledger.LedgerSnapshot

// Helpers that decide whether a transaction is a transfer leg, find the
// parts of a split group, and build distinct "go to" options for payees,
// categories, projects and classifications.

private fun DesktopTransaction.isTransferLeg(): Boolean =
    linkedTransactionId != null || !transferNote.isNullOrBlank()

/**
 * A null or blank split group id yields just tx; otherwise it yields every snapshot transaction
 * sharing that id, in snapshot order.
 */
private fun splitGroupParts(tx: DesktopTransaction, snapshot: LedgerSnapshot): List<DesktopTransaction> =
    tx.splitGroupId?.takeIf { it.isNotBlank() }
        ?.let { gid -> snapshot.transactions.filter { it.splitGroupId == gid } }
        ?: listOf(tx)

private fun distinctPayeeGoTo(parts: List<DesktopTransaction>, snapshot: LedgerSnapshot): List<GoToRefOption> {
    // Options keep the order in which parts are seen, and putIfAbsent keeps the first name found
    // for a repeated id.
    val out = linkedMapOf<Long, GoToRefOption>()
    // Without an id, the first snapshot payee whose name matches case-insensitively supplies one;
    // a part with neither is skipped.
    parts.forEach { p ->
        val id = p.payeeId ?: snapshot.payees.firstOrNull { it.name.equals(p.payeeName, ignoreCase = true) }?.id
        ?: return@forEach
        // The part's own non-blank name wins over the snapshot name for that id; an id with no
        // usable name gives no option.
        val name = p.payeeName?.takeIf { it.isNotBlank() }
            ?: snapshot.payees.firstOrNull { it.id == id }?.name
        if (!name.isNullOrBlank()) out.putIfAbsent(id, GoToRefOption(id, name))
    }
    return out.values.toList()
}

private fun distinctCategoryGoTo(parts: List<DesktopTransaction>, snapshot: LedgerSnapshot): List<GoToRefOption> {
    val out = linkedMapOf<Long, GoToRefOption>()
    parts.forEach { p ->
        val id = p.categoryId ?: snapshot.categories.firstOrNull { it.name.equals(p.categoryName, ignoreCase = true) }?.id
        ?: return@forEach
        val name = p.categoryName?.takeIf { it.isNotBlank() }
            ?: snapshot.categories.firstOrNull { it.id == id }?.name
        // A category whose name is exactly "—" is never offered, even when it has an id.
        if (!name.isNullOrBlank() && name != "—") out.putIfAbsent(id, GoToRefOption(id, name))
    }
    return out.values.toList()
}

private fun distinctProjectGoTo(parts: List<DesktopTransaction>, snapshot: LedgerSnapshot): List<GoToRefOption> {
    val out = linkedMapOf<Long, GoToRefOption>()
    parts.forEach { p ->
        val id = p.projectId ?: snapshot.projects.firstOrNull { it.name.equals(p.projectName, ignoreCase = true) }?.id
        ?: return@forEach
        val name = p.projectName?.takeIf { it.isNotBlank() }
            ?: snapshot.projects.firstOrNull { it.id == id }?.name
        if (!name.isNullOrBlank()) out.putIfAbsent(id, GoToRefOption(id, name))
    }
    return out.values.toList()
}

private fun distinctClassificationGoTo(parts: List<DesktopTransaction>, snapshot: LedgerSnapshot): List<GoToRefOption> {
    val out = linkedMapOf<Long, GoToRefOption>()
    parts.forEach { p ->
        val id = p.classificationId ?: snapshot.classifications.firstOrNull { it.name.equals(p.classificationName, ignoreCase = true) }?.id
        ?: return@forEach
        val name = p.classificationName?.takeIf { it.isNotBlank() }
            ?: snapshot.classifications.firstOrNull { it.id == id }?.name
        if (!name.isNullOrBlank()) out.putIfAbsent(id, GoToRefOption(id, name))
    }
    return out.values.toList()
}

package com.alsafen.desktop.ledger

import com.alsafen.desktop.ui.DesktopStrings
import com.alsafen.desktop.ui.DesktopUiPrefs
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.LinkedHashMap

/** Midnight of the day that contains [ms] in [zone]. */
fun dayStartOf(ms: Long, zone: ZoneId = ZoneId.systemDefault()): Long {
    val date = Instant.ofEpochMilli(ms).atZone(zone).toLocalDate()
    return date.atStartOfDay(zone).toInstant().toEpochMilli()
}

/**
 * Non-archived transactions for Home journal / account filter, skipping accounts
 * marked excludeFromTotalBalance.
 */
fun LedgerSnapshot.homeJournalTransactions(): List<DesktopTransaction> {
    // A hash set of excluded ids keeps the per-transaction check constant-time.
    val excluded = accounts.filter { it.excludeFromTotalBalance }.map { it.id }.toHashSet()
    return transactions.filter { !it.isArchived && it.accountId !in excluded }
}

/**
 * Build journal display items: rows with same splitGroupId become one [JournalItem.SplitGroup].
 */
fun buildJournalItems(transactions: List<DesktopTransaction>): List<JournalItem> {
    val singles = mutableListOf<DesktopTransaction>()
    val groups = LinkedHashMap<String, MutableList<DesktopTransaction>>()
    transactions.forEach { tx ->
        val gid = tx.splitGroupId
        if (gid != null) {
            groups.getOrPut(gid) { mutableListOf() }.add(tx)
        } else {
            singles.add(tx)
        }
    }
    val items = mutableListOf<JournalItem>()
    singles.forEach { items.add(JournalItem.Single(it)) }
    groups.forEach { (gid, parts) ->
        if (parts.isNotEmpty()) {
            // Parts are sorted by id, so the lowest-id part supplies the group's date and sort id.
            items.add(JournalItem.SplitGroup(gid, parts.sortedBy { it.id }))
        }
    }
    // Newest first; equal timestamps put the higher id first.
    return items.sortedWith(
        compareByDescending<JournalItem> { it.sortDateMs }.thenByDescending { it.sortId }
    )
}

/** Group journal items by calendar day (newest day first). */
fun groupJournalByDay(items: List<JournalItem>): List<Pair<Long, List<JournalItem>>> {
    val byDay = LinkedHashMap<Long, MutableList<JournalItem>>()
    items.forEach { byDay.getOrPut(it.dayStartMs) { mutableListOf() }.add(it) }
    // Days are sorted here, so the result does not depend on input order; within a day, items keep
    // their input order.
    return byDay.entries.sortedByDescending { it.key }.map { it.key to it.value }
}

/** Ids to operate on when a split-group part is clicked. */
fun toggleIdsForSplitPart(groupAllIds: List<Long>, partId: Long, expandSplits: Boolean): List<Long> =
    if (expandSplits) groupAllIds else listOf(partId)

/**
 * Auto-set DEBT direction when type changes (unless the user manually edited direction).
 * Returns null to clear direction for TRANSFER legs.
 */
fun autoDebtDirectionOnTypeChange(
    capitalLabel: String,
    newType: String,
    currentDirection: String?,
    directionManual: Boolean
): String? {
    if (!capitalLabel.equals("DEBT", ignoreCase = true)) return currentDirection
    // The manual check runs before the TRANSFER check, so a user-set direction survives a switch
    // to TRANSFER.
    if (directionManual) return currentDirection
    if (newType.equals("TRANSFER", ignoreCase = true)) return null
    return DesktopCapital.defaultDebtDirection(newType)
}

/** Day-group header label: "Today, 15 июня" / "Yesterday, …" / "15 июня" / "15 июня 2025". */
fun formatDateHeader(dayStartMs: Long, zone: ZoneId = ZoneId.systemDefault()): String {
    val date = Instant.ofEpochMilli(dayStartMs).atZone(zone).toLocalDate()
    val today = LocalDate.now(zone)
    val yesterday = today.minusDays(1)
    val locale = DesktopUiPrefs.appLanguage().resolveLocale()
    // The year is shown only for days outside the current year.
    val pattern = if (date.year == today.year) "d MMMM" else "d MMMM yyyy"
    val datePart = date.format(DateTimeFormatter.ofPattern(pattern, locale))
        .replaceFirstChar { it.titlecase(locale) }
    // Today and yesterday are taken in the same zone as the header date, so the labels follow that
    // zone.
    return when (date) {
        today -> DesktopStrings.t("Сегодня, $datePart", "Today, $datePart")
        yesterday -> DesktopStrings.t("Вчера, $datePart", "Yesterday, $datePart")
        else -> datePart
    }
}

package com.alsafen.desktop.ledger

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * One account's rows as ';'-separated CSV in the wide ANMoney layout that CsvImportParser recognises, so the
 * file imports back: account, date (d.M.yyyy), signed amount, cheque, payee, category (a transfer leg carries
 * its "На счёт …" note here), project, classification, reconcile, note, currency, accepted, void.
 */
object AccountCsvExport {
    private val HEADER = listOf(
        "Account", "Date", "Amount", "Cheque", "Payee", "Category", "Project", "Classification",
        "Reconcile", "Note", "Currency", "Accepted", "Void",
    )

    fun defaultFileName(accountName: String): String =
        accountName.trim().replace(Regex("[\\\\/:*?\"<>|]+"), "_").ifBlank { "account" } + "_" + LocalDate.now() + ".csv"

    /**
     * [dateFrom] and [dateTo] bound the rows by day, both inclusive (null: no bound). Pending rows are left out.
     * Without [includeSplits] each split group is one row with the group's total and note.
     */
    fun buildCsv(snapshot: LedgerSnapshot, accountId: Long, dateFrom: Long?, dateTo: Long?, includeSplits: Boolean): String {
        val zone = ZoneId.systemDefault()
        fun day(ms: Long) = Instant.ofEpochMilli(ms).atZone(zone).toLocalDate()
        val rows = snapshot.transactions
            .filter { it.accountId == accountId && !it.isPending }
            .filter { tx -> dateFrom == null || !day(tx.dateMs).isBefore(day(dateFrom)) }
            .filter { tx -> dateTo == null || !day(tx.dateMs).isAfter(day(dateTo)) }
            .sortedWith(compareBy<DesktopTransaction> { it.dateMs }.thenBy { it.id })
        val accountName = snapshot.accounts.firstOrNull { it.id == accountId }?.name.orEmpty()
        val dateFmt = DateTimeFormatter.ofPattern("d.M.yyyy")
        fun signed(tx: DesktopTransaction) = if (tx.type.equals("INCOME", true)) tx.amount else -tx.amount
        fun line(tx: DesktopTransaction, amount: Double, category: String, note: String) = listOf(
            accountName, dateFmt.format(day(tx.dateMs)), String.format(Locale.ROOT, "%.2f", amount), tx.chequeNumber,
            tx.payeeName, category, tx.projectName, tx.classificationName,
            tx.reconcileStatus.takeIf { it != "NONE" }.orEmpty(), note, tx.currencyCode, "1", if (tx.isVoid) "1" else "0",
        ).joinToString(";") { DesktopReportExport.escapeCsv(it.replace('\n', ' ')) }
        val out = StringBuilder(HEADER.joinToString(";")).append('\n')
        val groupsDone = HashSet<String>()
        for (tx in rows) {
            val group = tx.splitGroupId
            val category = tx.transferNote?.takeIf { it.isNotBlank() } ?: tx.categoryName.takeIf { it != "—" }.orEmpty()
            if (group == null || includeSplits) {
                out.append(line(tx, signed(tx), category, tx.note)).append('\n')
            } else if (groupsDone.add(group)) {
                val legs = rows.filter { it.splitGroupId == group }
                out.append(line(tx, legs.sumOf { signed(it) }, "", tx.splitGroupNote.ifBlank { tx.note })).append('\n')
            }
        }
        return out.toString()
    }
}

/*
 * Builds QIF text for one account from a ledger snapshot, and separately flags that account's
 * transactions as exported inside a backup JSON string. exportAccount writes an account header,
 * then one record per non-void transaction in date order, resolving category, project and
 * classification names through id maps built from the snapshot. markExported edits the JSON
 * directly and returns it re-serialized; both methods select transactions by account id and skip
 * voided ones.
 */
package com.alsafen.desktop.ledger

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

object QifExport {
    /**
     * Writes month and day without leading zeros and a four-digit year; this one instance is
     * shared by every call.
     */
    private val dateFmt = SimpleDateFormat("M/d/yyyy", Locale.US)

    fun exportAccount(snapshot: LedgerSnapshot, account: DesktopAccount): String {
        val sb = StringBuilder()
        val (accountTypeCode, typeHeader) = qifTypeFor(account.type)
        sb.append("!Account").append('\n')
        sb.append("N${account.name}").append('\n')
        sb.append("T$accountTypeCode").append('\n')
        sb.append("^").append('\n')
        sb.append("!Type:$typeHeader").append('\n')

        val catById = snapshot.categories.associateBy { it.id }
        val projectById = snapshot.projects.associateBy { it.id }
        val classById = snapshot.classifications.associateBy { it.id }

        val txs = snapshot.transactions
            .filter { it.accountId == account.id && !it.isVoid }
            .sortedBy { it.dateMs }

        for (tx in txs) {
            // Only INCOME keeps its sign; every other type is negated, so an expense of 12.5 is
            // written as T-12.50.
            val signed = if (tx.type.equals("INCOME", true)) tx.amount else -tx.amount
            sb.append("D${dateFmt.format(Date(tx.dateMs))}").append('\n')
            sb.append("T${"%.2f".format(Locale.US, signed)}").append('\n')
            if (!tx.payeeName.isNullOrBlank()) {
                sb.append("P${tx.payeeName}").append('\n')
            }
            // Transfers go out as "[Account]" categories; everything else as "category/project/class"
            if (tx.transferNote?.isNotBlank() == true) {
                val other = transferAccountName(tx.transferNote)
                // A note such as "To account Savings" yields L[Savings]; a note matching no known
                // prefix is bracketed whole.
                if (other != null) sb.append("L[$other]").append('\n') else sb.append("L[${tx.transferNote}]").append('\n')
            } else {
                val cat = resolveName(tx.categoryName, tx.categoryId) { catById[it]?.name }
                val project = resolveName(tx.projectName, tx.projectId) { projectById[it]?.name }
                val class2 = resolveName(tx.classificationName, tx.classificationId) { classById[it]?.name }
                // Null parts are dropped, so category Food plus project Trip gives Food/Trip,
                // while a project with no category stands first on its own.
                val lParts = listOfNotNull(cat, project, class2)
                if (lParts.isNotEmpty()) sb.append("L${lParts.joinToString("/")}").append('\n')
            }
            if (!tx.note.isNullOrBlank()) sb.append("M${tx.note}").append('\n')
            if (!tx.chequeNumber.isNullOrBlank()) sb.append("N${tx.chequeNumber}").append('\n')
            // Statuses other than these two write no C line.
            when (tx.reconcileStatus.uppercase()) {
                "RECONCILED" -> sb.append("CX").append('\n')
                "CLEARED" -> sb.append("C*").append('\n')
            }
            sb.append("^").append('\n')
        }
        return sb.toString()
    }

    fun markExported(backupJson: String, accountId: Long): String {
        val root = JSONObject(backupJson)
        // Without a transactions array, the input string is returned untouched.
        val array = root.optJSONArray("transactions") ?: return backupJson
        for (i in 0 until array.length()) {
            val o = array.optJSONObject(i) ?: continue
            // optLong yields 0 when accountId is missing, so an account id of 0 also matches such
            // records.
            if (o.optLong("accountId") == accountId && !o.optBoolean("isVoid", false)) {
                o.put("isExported", true)
            }
        }
        return root.toString()
    }

    // Prefers the stored name; falls back to looking the name up by id
    private fun resolveName(stored: String?, id: Long?, byId: (Long) -> String?): String? {
        return when {
            // A meaningful stored name wins; ids of zero or below count as absent.
            DesktopReportFilters.isMeaningfulName(stored) -> stored!!.trim()
            id != null && id > 0 -> byId(id)?.takeIf { DesktopReportFilters.isMeaningfulName(it) }?.trim()
            else -> null
        }
    }

    // Extracts the counterpart account name from a transfer note
    private fun transferAccountName(note: String): String? {
        val n = note.trim()
        // The whole trimmed note must match, case-insensitively; the first pattern with a
        // non-blank captured name wins.
        listOf(
            Regex("""(?i)^На счёт\s+(.+)$"""),
            Regex("""(?i)^На счет\s+(.+)$"""),
            Regex("""(?i)^Со счёта\s+(.+)$"""),
            Regex("""(?i)^Со счета\s+(.+)$"""),
            Regex("""(?i)^To account\s+(.+)$"""),
            Regex("""(?i)^From account\s+(.+)$"""),
        ).forEach { re ->
            re.matchEntire(n)?.groupValues?.get(1)?.trim()?.takeIf { it.isNotBlank() }?.let { return it }
        }
        return null
    }

    /**
     * Unknown types fall back to Bank; the first value goes on the account's T line, the second
     * into the !Type header.
     */
    private fun qifTypeFor(type: String): Pair<String, String> =
        when (type.uppercase()) {
            "CASH" -> "Cash" to "Cash"
            "CREDIT" -> "CCard" to "CCard"
            else -> "Bank" to "Bank"
        }
}

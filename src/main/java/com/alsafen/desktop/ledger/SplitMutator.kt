/*
 * Groups transactions in a backup JSON string into split legs that share a random UUID in
 * splitGroupId and an optional splitGroupNote. addSplit creates each leg through LedgerMutator,
 * finds it as the highest id and stamps the group fields on it. convertTransactionToSplit and
 * updateSplitGroup instead copy existing transaction objects and overwrite them through writePart,
 * using one resolved date and exchange rate for every leg. Each public method parses the string,
 * rebuilds the transactions array and returns a new serialized string, so the caller must pass the
 * latest result into any following call.
 */
package com.alsafen.desktop.ledger

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Split-transaction mutations on the raw backup JSON. In [addSplit] each leg is appended
 * through [LedgerMutator], then stamped with the shared splitGroupId.
 */
object SplitMutator {
    fun addSplit(
        backupJson: String,
        account: DesktopAccount,
        type: String,
        payeeId: Long?,
        payeeName: String,
        classificationId: Long?,
        classificationName: String,
        dateMs: Long,
        groupNote: String,
        lines: List<SplitLine>,
        capitalLabel: String = "OWN",
        debtDirection: String? = null,
    ): String {
        // Checks run before anything is written, so a list with fewer than two lines or any zero
        // or negative amount leaves the backup untouched.
        if (lines.size < 2) throw IllegalArgumentException(LedgerMessages.splitMinTwoLines())
        if (!lines.all { it.amount > 0 }) {
            throw IllegalArgumentException(LedgerMessages.splitAmountsPositive())
        }
        // A new group id is drawn once per call, so every leg created by this loop carries the
        // same value.
        val groupId = UUID.randomUUID().toString()
        var json = backupJson
        for (ln in lines) {
            // Only a type equal to "INCOME", ignoring case, goes to addIncome; any other type,
            // including a blank one, goes to addExpense, and a blank type is written as "EXPENSE".
            json = if (type.equals("INCOME", ignoreCase = true)) {
                LedgerMutator.addIncome(
                    json,
                    TxWrite(
                        account = account,
                        amount = ln.amount,
                        type = type.ifBlank { "EXPENSE" },
                        note = ln.note,
                        categoryId = ln.categoryId,
                        categoryName = ln.categoryName,
                        payeeId = payeeId,
                        payeeName = payeeName,
                        projectId = ln.projectId,
                        projectName = ln.projectName,
                        classificationId = if (ln.hasClassification) ln.classificationId else classificationId,
                        classificationName =
                            if (ln.hasClassification) ln.classificationName else classificationName,
                        dateMs = dateMs,
                        capitalLabel = capitalLabel,
                        debtDirection = debtDirection,
                    ),
                )
            } else {
                // In both branches a line's own classification replaces the group classification
                // only when hasClassification is set, even if the line's values are null or blank.
                LedgerMutator.addExpense(
                    json,
                    TxWrite(
                        account = account,
                        amount = ln.amount,
                        type = type.ifBlank { "EXPENSE" },
                        note = ln.note,
                        categoryId = ln.categoryId,
                        categoryName = ln.categoryName,
                        payeeId = payeeId,
                        payeeName = payeeName,
                        projectId = ln.projectId,
                        projectName = ln.projectName,
                        classificationId = if (ln.hasClassification) ln.classificationId else classificationId,
                        classificationName =
                            if (ln.hasClassification) ln.classificationName else classificationName,
                        dateMs = dateMs,
                        capitalLabel = capitalLabel,
                        debtDirection = debtDirection,
                    ),
                )
            }
            // The leg just added is taken to be the one with the largest id; for example, after
            // existing ids 4 and 9 it is read as 10. If the transactions array is missing, 0 is
            // used.
            val newId = JSONObject(json).optJSONArray("transactions")?.maxId() ?: 0L
            json = stampSplit(json, newId, groupId, groupNote)
            // An attachment is written only when serialize returns a non-null value; otherwise the
            // leg keeps whatever LedgerMutator stored.
            DesktopAttachmentPaths.serialize(ln.attachmentPaths)?.let { stored ->
                json = LedgerMutator.setAttachmentPath(json, newId, stored)
            }
        }
        return json
    }

    /** Single transaction → sibling split children; returns backup and shared group id. */
    fun convertTransactionToSplit(
        backupJson: String,
        originalId: Long,
        account: DesktopAccount,
        payeeId: Long?,
        payeeName: String,
        dateMs: Long,
        groupNote: String,
        lines: List<SplitLine>,
    ): Pair<String, String> {
        if (lines.size < 2) throw IllegalArgumentException(LedgerMessages.addAtLeastTwoParts())
        val root = JSONObject(backupJson)
        // A missing transactions array throws, whereas deleteSplitGroup returns the input
        // unchanged in that case.
        val txArr = root.optJSONArray("transactions") ?: throw IllegalStateException(LedgerMessages.noTransactions())
        val orig = (0 until txArr.length())
            .mapNotNull { txArr.optJSONObject(it) }
            .firstOrNull { it.optLong("id") == originalId }
            ?: throw IllegalStateException(LedgerMessages.txNotFound())
        // The original's id is passed as the excluded set, and the date this returns is the one
        // written to every child.
        val journalDate = DesktopJournalDate.resolveOnEdit(txArr, orig.optLong("date"), dateMs, setOf(originalId))
        // The rate is looked up from the target account's currency, not the original's, and
        // writePart multiplies each line amount by it.
        val rate = LedgerMutator.rateToBase(root, account.currencyCode)
        val groupId = UUID.randomUUID().toString()
        // Children get ids above the current maximum; for example, with a maximum of 12 and three
        // lines they become 13, 14 and 15.
        var nextId = txArr.maxId() + 1
        val out = JSONArray()
        // The original is removed and other entries keep their order; entries that are not objects
        // are dropped.
        for (i in 0 until txArr.length()) {
            val t = txArr.optJSONObject(i) ?: continue
            if (t.optLong("id") != originalId) out.put(t)
        }
        val originalAttachmentPath = orig.opt("attachmentPath")
        lines.forEachIndexed { index, ln ->
            val child = JSONObject(orig.toString())
            child.put("id", nextId++)
            // The import fingerprint is cleared so that no child carries the original's
            // fingerprint.
            child.put("bankImportFingerprint", JSONObject.NULL)
            writePart(
                child,
                ln,
                account,
                payeeId,
                payeeName,
                journalDate,
                groupId,
                groupNote,
                rate,
            )
            // writePart has just set attachmentPath from the line. Only the first child takes back
            // the original's attachment, and only when that first line lists no paths and the
            // original's value is not JSON null.
            if (index == 0 && ln.attachmentPaths.isEmpty()) {
                originalAttachmentPath?.takeIf { it != JSONObject.NULL }?.let {
                    child.put("attachmentPath", it)
                }
            }
            out.put(child)
        }
        root.put("transactions", out)
        return root.toString() to groupId
    }

    /**
     * Remaps split legs: reuses legs still referenced by the lines, prunes dropped legs and
     * appends brand-new lines copied from the first leg.
     */
    fun updateSplitGroup(
        backupJson: String,
        groupId: String,
        account: DesktopAccount,
        payeeId: Long?,
        payeeName: String,
        dateMs: Long,
        groupNote: String,
        lines: List<SplitLine>,
    ): String {
        if (lines.size < 2) throw IllegalArgumentException(LedgerMessages.addAtLeastTwoParts())
        val root = JSONObject(backupJson)
        val txArr = root.optJSONArray("transactions") ?: throw IllegalStateException(LedgerMessages.noTransactions())
        // Legs are sorted by ascending id, which fixes both the order in which unmatched legs are
        // reused and which leg serves as the template.
        val legs = (0 until txArr.length())
            .mapNotNull { txArr.optJSONObject(it) }
            .filter { it.optString("splitGroupId") == groupId }
            .sortedBy { it.optLong("id") }
        if (legs.isEmpty()) throw IllegalArgumentException(LedgerMessages.splitNotFound())
        val legIds = legs.map { it.optLong("id") }.toSet()
        // The lowest-id leg supplies the previous date, and all current leg ids are excluded from
        // the lookup.
        val journalDate = DesktopJournalDate.resolveOnEdit(txArr, legs.first().optLong("date"), dateMs, legIds)
        val rate = LedgerMutator.rateToBase(root, account.currencyCode)
        val legById = legs.associateBy { it.optLong("id") }
        // Only existing ids that still belong to this group count as retained; ids pointing
        // elsewhere are ignored.
        val retained = lines.mapNotNull { it.existingId }.filter { it in legById }.toSet()
        val prunableQueue = legs.filter { it.optLong("id") !in retained }.toMutableList()
        val fallbackTemplate = legs.first()
        var nextId = txArr.maxId() + 1
        val writtenIds = HashSet<Long>()
        val appended = ArrayList<JSONObject>()
        lines.forEach { ln ->
            val target = ln.existingId?.let { eid -> legById[eid] ?: prunableQueue.removeFirstOrNull() }
                ?: prunableQueue.removeFirstOrNull()
            // When no leg is left to reuse, a copy of the lowest-id leg is made with a new id and
            // cleared attachment and fingerprint. For example, with legs 5, 6 and 7 and lines
            // naming 6, none, none and none, the lines go to 6, 5, 7 and then a new leg.
            val leg = target ?: JSONObject(fallbackTemplate.toString()).also { created ->
                created.put("id", nextId++)
                created.put("attachmentPath", JSONObject.NULL)
                created.put("bankImportFingerprint", JSONObject.NULL)
                appended.add(created)
            }
            writePart(leg, ln, account, payeeId, payeeName, journalDate, groupId, groupNote, rate)
            writtenIds.add(leg.optLong("id"))
        }
        val out = JSONArray()
        for (i in 0 until txArr.length()) {
            val tx = txArr.optJSONObject(i) ?: continue
            val id = tx.optLong("id")
            // Transactions outside the group are kept, and group legs are kept only if some line
            // wrote to them. With legs 5, 6 and 7 and two lines naming 5 and 6, leg 7 is dropped;
            // new legs go at the end.
            if (id !in legIds || id in writtenIds) out.put(tx)
        }
        appended.forEach { out.put(it) }
        root.put("transactions", out)
        return root.toString()
    }

    /**
     * Overwrites every per-leg field in place. The base amount is the amount times the rate, for
     * example 20 × 3.75 = 75.0, and blank names and null ids are stored as JSON null. Link and
     * transfer fields are cleared, and classification is touched only when the line has one.
     */
    private fun writePart(
        child: JSONObject,
        ln: SplitLine,
        account: DesktopAccount,
        payeeId: Long?,
        payeeName: String,
        dateMs: Long,
        groupId: String,
        groupNote: String,
        rate: Double,
    ) {
        child.put("amount", ln.amount)
        child.put("accountId", account.id)
        child.put("originalCurrency", account.currencyCode)
        child.put("amountInBaseCurrency", ln.amount * rate)
        child.put("exchangeRateUsed", rate)
        child.put("categoryId", ln.categoryId ?: JSONObject.NULL)
        child.put("categoryName", ln.categoryName.ifBlank { JSONObject.NULL })
        child.put("projectId", ln.projectId ?: JSONObject.NULL)
        child.put("projectName", ln.projectName.ifBlank { JSONObject.NULL })
        child.put("payeeId", payeeId ?: JSONObject.NULL)
        child.put("payeeName", payeeName.ifBlank { JSONObject.NULL })
        child.put("note", ln.note)
        child.put("date", dateMs)
        child.put("splitGroupId", groupId)
        child.put("splitGroupNote", groupNote.ifBlank { JSONObject.NULL })
        child.put("linkedTransactionId", JSONObject.NULL)
        child.put("transferNote", JSONObject.NULL)
        child.put("bankImportDraft", false)
        if (ln.hasClassification) {
            child.put("classificationId", ln.classificationId ?: JSONObject.NULL)
            child.put("classificationName", ln.classificationName.ifBlank { JSONObject.NULL })
        }
        DesktopAttachmentPaths.serialize(ln.attachmentPaths)?.let { stored ->
            child.put("attachmentPath", stored)
        } ?: child.put("attachmentPath", JSONObject.NULL)
    }

    /** Largest transaction id (non-object entries count as 0); 0 for an empty array. */
    private fun JSONArray.maxId(): Long =
        (0 until length()).maxOfOrNull { optJSONObject(it)?.optLong("id") ?: 0L } ?: 0L

    /** Remove every leg sharing [splitGroupId] (whole split delete). */
    fun deleteSplitGroup(backupJson: String, splitGroupId: String): String {
        val root = JSONObject(backupJson)
        // With no transactions array the input string is returned as is; otherwise non-object
        // entries are dropped along with the group's legs.
        val txArr = root.optJSONArray("transactions") ?: return backupJson
        val out = JSONArray()
        for (i in 0 until txArr.length()) {
            val t = txArr.optJSONObject(i) ?: continue
            if (t.optString("splitGroupId") != splitGroupId) out.put(t)
        }
        root.put("transactions", out)
        return root.toString()
    }

    /**
     * Stamps only the first object whose id matches. If nothing matches, or the array is missing,
     * no group fields are written anywhere.
     */
    private fun stampSplit(
        backupJson: String,
        txId: Long,
        groupId: String,
        groupNote: String,
    ): String {
        val root = JSONObject(backupJson)
        val txArr = root.optJSONArray("transactions") ?: return backupJson
        for (i in 0 until txArr.length()) {
            val t = txArr.optJSONObject(i) ?: continue
            if (t.optLong("id") == txId) {
                t.put("splitGroupId", groupId)
                t.put("splitGroupNote", groupNote.ifBlank { JSONObject.NULL })
                break
            }
        }
        return root.toString()
    }
}

package com.alsafen.desktop.ledger

import com.alsafen.desktop.ui.DesktopStrings
import java.time.Instant
import java.time.ZoneId
import java.util.Locale
import kotlin.math.abs
import org.json.JSONObject

/** Импорт QIF на десктопе: пары L[…] → перевод, «Opening Balance» — в остаток счёта, автосоздание счетов. Превью счетов файла и выбор
 * валют для новых счетов. */
object QifImport {

    /** Уникальные имена счетов, на которые влияют строки файла (без записей с нулевой суммой) — для выбора валют новых счетов и для
     * превью. */
    fun referencedAccountNames(qif: String, defaultAccountName: String = "QIF"): List<String> {
        val out = LinkedHashMap<String, String>()
        for (rec in QifParser.parse(qif)) {
            if (rec.amount == 0.0) continue
            val own = rec.accountName?.takeIf(String::isNotBlank) ?: defaultAccountName
            val transfer = rec.transferAccount?.takeIf(String::isNotBlank)
            if (transfer != null) {
                val isOpening = rec.payee?.trim()?.equals("Opening Balance", ignoreCase = true) == true ||
                    rec.accountName?.equals(transfer, ignoreCase = true) == true
                if (isOpening) {
                    // The opening amount goes to the record's own account if named, otherwise to
                    // the L[…] account; the default account name is not used here.
                    addReferenced(out, rec.accountName?.takeIf(String::isNotBlank) ?: transfer); continue
                }
                addReferenced(out, own)
                addReferenced(out, transfer)
            } else {
                addReferenced(out, own)
            }
        }
        return out.values.toList()
    }

    private fun addReferenced(out: MutableMap<String, String>, n: String) {
        val t = n.trim()
        if (t.isEmpty()) return
        // Names are unique case-insensitively; the first spelling met is the one returned.
        out.putIfAbsent(t.lowercase(Locale.ROOT), t)
    }

    /** Превью счетов QIF-файла против (опционально предварительно очищенной) книги-основы: какой счёт существует — с какой валютой,
     * какой нужно создать. [defaultAccountName] — имя счёта для записей без заголовка `!Account`. */
    fun previewAccounts(
        backupJson: String,
        qif: String,
        defaultAccountName: String = "QIF",
        clearBefore: Boolean = false,
    ): List<QifAccountPreview> {
        // The base is cleared the same way as in import, so the preview shows the same existing
        // accounts the import will see.
        val base = if (clearBefore) ImportReplaceClearer.clear(backupJson) else backupJson
        val existing = LedgerSnapshotParser.parse(base).accounts
        return referencedAccountNames(qif, defaultAccountName).map { name ->
            QifAccountPreview(
                name,
                existing.firstOrNull { it.name.trim().equals(name, ignoreCase = true) }?.currencyCode
            )
        }
    }

    /** Счета, которые встречаются только как цель перевода `L[…]` и ни разу как собственный счёт записи: их истории в файле нет.
     * Возвращает их имена в написании из L[…]. */
    fun transferOnlyAccounts(records: List<QifRecord>, defaultAccountName: String = "QIF"): List<String> {
        fun canon(n: String) = n.trim().lowercase(Locale.ROOT)
        val own = HashSet<String>()
        val targets = LinkedHashMap<String, String>() // canon → как написано в L[…]
        for (rec in records) {
            val ownName = canon(rec.accountName?.takeIf(String::isNotBlank) ?: defaultAccountName)
            // The own account is recorded before the zero/empty checks, so even a zero-amount
            // record counts as history for that account.
            own.add(ownName)
            val t = rec.transferAccount?.trim()
            if (t.isNullOrEmpty() || rec.amount == 0.0) continue
            val isOpening = rec.payee?.trim()?.equals("Opening Balance", ignoreCase = true) == true ||
                rec.accountName?.equals(t, ignoreCase = true) == true
            if (isOpening) continue
            targets.putIfAbsent(canon(t), t)
        }
        // Filtering runs after the loop, so an account counts as having history even when its own
        // records come after the transfers to it.
        return targets.filterKeys { it !in own }.values.toList()
    }

    /** Предупреждение о счетах без истории в файле (null — если таких нет). */
    fun missingHistoryWarning(names: List<String>): String? {
        if (names.isEmpty()) return null
        val list = names.joinToString(", ")
        return DesktopStrings.t(
            "В QIF нет полной истории счетов: $list. Они встречаются только как переводы L[…]; новые такие счета созданы закрытыми, в них лишь переводы из этого файла — остаток может быть неверным.",
            "QIF has no full history for accounts: $list. They appear only as L[…] transfers; new ones were created closed and hold only transfers from this file — balance may be wrong."
        )
    }

    /**
     * Сопоставляет зеркальные ноги переводов (исходящую и входящую) по дню и паре счетов. Возвращает индекс записи → индекс парной
     * записи (в обе стороны). Если [sameCurrency] для пары счетов истинно, сначала склеиваются ноги с равной суммой; остальные
     * склеиваются попарно по порядку.
     */
    fun pairTransferLegs(
        records: List<QifRecord>,
        defaultAccountName: String = "QIF",
        zone: ZoneId = ZoneId.systemDefault(),
        sameCurrency: (String, String) -> Boolean = { _, _ -> true },
    ): Map<Int, Int> {
        class Leg(val idx: Int, val cents: Long)
        val outs = LinkedHashMap<String, MutableList<Leg>>()
        val ins = HashMap<String, MutableList<Leg>>()
        val names = HashMap<String, Pair<String, String>>()
        records.forEachIndexed { i, rec ->
            val t = rec.transferAccount?.trim()
            if (t.isNullOrEmpty() || rec.amount == 0.0) return@forEachIndexed
            val own = (rec.accountName?.takeIf(String::isNotBlank) ?: defaultAccountName).trim()
            val isOpening = rec.payee?.trim()?.equals("Opening Balance", ignoreCase = true) == true ||
                own.equals(t, ignoreCase = true)
            if (isOpening) return@forEachIndexed // идёт в остаток счёта, парной ноги нет
            /**
             * A negative amount leaves the own account, a positive one arrives into it, so from/to
             * do not depend on which file the leg came from.
             */
            val (from, to) = if (rec.amount < 0) own to t else t to own
            val day = Instant.ofEpochMilli(rec.dateMillis).atZone(zone).toLocalDate()
            /**
             * Both legs of one transfer give the same key: -50 in Cash with L[Bank] and +50 in
             * Bank with L[Cash] are both Cash>Bank on the same local day.
             */
            val key = "$day|${from.lowercase(Locale.ROOT)}>${to.lowercase(Locale.ROOT)}"
            names.putIfAbsent(key, from to to)
            /**
             * Amounts are compared in whole cents, so 10.10 and 10.1 both become 1010 and float
             * noise does not stop a match.
             */
            val leg = Leg(i, Math.round(abs(rec.amount) * 100))
            if (rec.amount < 0) outs.getOrPut(key) { mutableListOf() } += leg else ins.getOrPut(key) { mutableListOf() } += leg
        }
        val pairs = HashMap<Int, Int>()
        for ((key, outsList) in outs) {
            // Outgoing legs with no incoming leg under the same key stay unpaired.
            val insList = ins[key] ?: continue
            val restOuts = outsList.toMutableList()
            val restIns = insList.toMutableList()
            val (from, to) = names.getValue(key)
            // With different currencies the two legs hold different sums, so equal-amount matching
            // could join the wrong legs; only order-based pairing is used.
            val bookedApart = !sameCurrency(from, to)
            if (!bookedApart) {
                // Сначала ноги с одинаковой суммой.
                val it = restOuts.iterator()
                while (it.hasNext()) {
                    val o = it.next()
                    val j = restIns.indexOfFirst { it.cents == o.cents }
                    if (j >= 0) {
                        // Removing the matched incoming leg means each leg is paired at most once.
                        val i2 = restIns.removeAt(j)
                        pairs[o.idx] = i2.idx
                        pairs[i2.idx] = o.idx
                        // Removal goes through the iterator because restOuts is being iterated.
                        it.remove()
                    }
                }
            }
            // Оставшиеся ноги — попарно по порядку.
            for ((o, inn) in restOuts.zip(restIns)) {
                pairs[o.idx] = inn.idx
                pairs[inn.idx] = o.idx
            }
        }
        return pairs
    }

    /** Импорт с настройками пользователя. [clearBefore] — очистить данные книги до импорта. [newAccountCurrency] — валюта для счетов,
     * создаваемых импортом; [newAccountCurrencies] — то же для отдельных счетов по имени.
     */
    fun `import`(
        backupJson: String,
        qif: String,
        defaultAccountName: String = "QIF",
        clearBefore: Boolean = false,
        newAccountCurrency: String? = null,
        newAccountCurrencies: Map<String, String> = emptyMap(),
    ): DesktopImportResult {
        val clean = if (clearBefore) ImportReplaceClearer.clear(backupJson) else backupJson
        val ws = ImportWorkspace(clean)
        // A blank common currency becomes null so the book currency is used instead.
        val newCur = newAccountCurrency?.trim()?.uppercase(Locale.ROOT)?.takeIf { it.isNotEmpty() }
        // Keys are trimmed and lowercased to match the lookup in ensureAccount; blank currencies
        // are dropped so the common choice applies.
        val perNew = newAccountCurrencies.entries.associate { (k, v) ->
            k.trim().lowercase(Locale.ROOT) to v.trim().uppercase(Locale.ROOT)
        }.filterValues { it.isNotEmpty() }
        var imported = 0
        var skipped = 0
        val errors = mutableListOf<String>()
        val records = QifParser.parse(qif)
        val transferOnlyNames = transferOnlyAccounts(records, defaultAccountName)
        val transferOnly: Set<String> = transferOnlyNames.map { it.trim().lowercase(Locale.ROOT) }.toSet()
        // Pairing uses the system default zone for the day part of the key.
        val pairs = pairTransferLegs(records, defaultAccountName) { a1, a2 ->
            // Ноги с равной суммой склеиваются первыми, только если у обоих счетов одна валюта.
            currencyOf(ws, perNew, newCur, a1).equals(currencyOf(ws, perNew, newCur, a2), true)
        }
        records.forEachIndexed { idx, rec ->
            try {
                // Zero amounts are counted as skipped without an error, matching their exclusion
                // in preview and pairing.
                if (rec.amount == 0.0) { skipped++; return@forEachIndexed }
                val absAmount = abs(rec.amount)
                val ownName = rec.accountName?.takeIf(String::isNotBlank) ?: defaultAccountName
                val transferName = rec.transferAccount?.takeIf(String::isNotBlank)
                if (transferName != null) {
                    // «Opening Balance» / перевод на собственный счёт → в остаток счёта.
                    val isOpening = rec.payee?.trim()?.equals("Opening Balance", ignoreCase = true) == true ||
                        rec.accountName?.equals(transferName, ignoreCase = true) == true
                    if (isOpening) {
                        // Сумма прибавляется со своим знаком: отрицательная уменьшает остаток.
                        val target = ensureAccount(
                            perNew, newCur, ws, transferOnly,
                            rec.accountName?.takeIf(String::isNotBlank) ?: transferName
                        )
                        // The signed amount is added, so a negative opening record lowers the
                        // balance.
                        addOpeningBalance(ws.root, target.id, rec.amount)
                        imported++
                        return@forEachIndexed
                    }
                    // Известная пара — один перевод на записи с меньшим индексом; вторая нога пропускается.
                    val partnerIdx = pairs[idx]
                    // Each pair becomes one transfer, written at the lower index; the higher-index
                    // leg returns here without counting as imported or skipped.
                    if (partnerIdx != null && partnerIdx < idx) return@forEachIndexed
                    val partner = partnerIdx?.let { records[it] }
                    // Исходящая нога — отрицательная, входящая — положительная; без пары обе — сама запись.
                    val outLeg = if (partner != null && rec.amount < 0) rec else partner ?: rec
                    val inLeg = if (partner != null && rec.amount > 0) rec else partner ?: rec
                    val from = ensureAccount(perNew, newCur, ws, transferOnly, ownName)
                    val to = ensureAccount(perNew, newCur, ws, transferOnly, transferName)
                    val (fromAcc, toAcc) = if (rec.amount < 0) from to to else to to from
                    val fromAmount = abs(outLeg.amount)
                    val toAmount = abs(inLeg.amount)
                    // Сумма зачисления: из парной ноги; без пары — та же сумма при одинаковой валюте, иначе не задаётся.
                    val hasCounterpart = partner != null
                    // Null leaves the credited amount unset when currencies differ and no paired
                    // leg gives the real sum.
                    val destAmount = if (hasCounterpart) toAmount else if (fromAcc.currencyCode.equals(toAcc.currencyCode, ignoreCase = true)) absAmount else null
                    val staged = LedgerMutator.addTransferInto(
                        ws.root, fromAcc, toAcc, fromAmount,
                        note = outLeg.memo ?: inLeg.memo ?: "",
                        dateMs = outLeg.dateMillis,
                        targetAmount = destAmount,
                        classificationName = outLeg.classification ?: inLeg.classification ?: "",
                        refs = TransferRefs(
                            payeeName = outLeg.payee ?: inLeg.payee ?: "",
                            projectName = outLeg.project ?: inLeg.project ?: "",
                        ),
                    )
                    val (txOut, txIn) = staged
                    // Номер чека и статус сверки — на обе ноги.
                    val cheque = outLeg.chequeNumber ?: inLeg.chequeNumber
                    for (tx in listOf(txOut, txIn)) {
                        if (!cheque.isNullOrBlank()) tx.put("chequeNumber", cheque)
                        // The reconcile status comes only from the current record, not from the
                        // partner leg.
                        if (!rec.reconcileStatus.isNullOrBlank()) tx.put("reconcileStatus", rec.reconcileStatus)
                    }
                    imported++
                    return@forEachIndexed
                }
                val account = ensureAccount(perNew, newCur, ws, transferOnly, ownName)
                LedgerMutator.addSimpleInto(
                    ws.root,
                    TxWrite(
                        account = account,
                        amount = absAmount,
                        type = if (rec.amount < 0) "EXPENSE" else "INCOME",
                        categoryName = rec.category ?: "",
                        note = rec.memo ?: "",
                        dateMs = rec.dateMillis,
                        payeeName = rec.payee ?: "",
                        projectName = rec.project ?: "",
                        classificationName = rec.classification ?: "",
                        chequeNumber = rec.chequeNumber ?: "",
                        reconcileStatus = rec.reconcileStatus,
                    )
                )
                imported++
            } catch (e: Exception) {
                // A failing record is counted as skipped with its 1-based number and the loop goes
                // on with the next record.
                skipped++
                errors += DesktopStrings.t("Запись ${idx + 1}: ${e.message}", "Record ${idx + 1}: ${e.message}")
            }
        }
        // Счетам с отрицательным остатком включается овердрафт.
        return DesktopImportResult(
            ws.accountsCreated, imported, skipped, errors,
            ImportOverdraft.enableForNegativeBalances(ws.json()), listOfNotNull(missingHistoryWarning(transferOnlyNames)),
        )
    }

    /** Прибавляет [delta] к openingBalance счёта [accountId]. */
    private fun addOpeningBalance(root: JSONObject, accountId: Long, delta: Double) {
        // Without an accounts array the balance change is dropped silently.
        val accounts = root.optJSONArray("accounts") ?: return
        for (i in 0 until accounts.length()) {
            val a = accounts.optJSONObject(i) ?: continue
            if (a.optLong("id") == accountId) {
                // A missing openingBalance counts as 0.
                a.put("openingBalance", (a.optDouble("openingBalance", 0.0)) + delta)
                return
            }
        }
    }

    /** Счёт по имени (создаётся при необходимости): валюта — выбор для этого счёта, иначе общий выбор, иначе валюта книги. */
    private fun ensureAccount(
        perNew: Map<String, String>,
        newCur: String?,
        ws: ImportWorkspace,
        transferOnly: Set<String>,
        name: String,
    ): DesktopAccount {
        // A per-account choice wins over the common choice, which wins over the book currency.
        val cur = perNew[name.trim().lowercase(Locale.ROOT)] ?: newCur
            ?: ws.baseCurrency
        // Accounts met only as L[…] targets are passed with the flag set so they are created as
        // transfer-only.
        return ws.ensure(name, cur, transferOnly.contains(name.trim().lowercase(Locale.ROOT)))
    }

    /** Валюта счёта для решения о склейке пар: уже существующий в книге → выбор для нового → валюта книги. */
    private fun currencyOf(ws: ImportWorkspace, perNew: Map<String, String>, newCur: String?, name: String): String =
        ws.findCurrency(name) ?: perNew[name.trim().lowercase(Locale.ROOT)] ?: newCur ?: ws.baseCurrency

    // Импорт в счёт по умолчанию без превью.
    fun `import`(backupJson: String, qif: String, defaultAccount: DesktopAccount): Pair<String, Int> {
        // Only the JSON and the imported count are returned; skipped records, errors and warnings
        // are dropped.
        val r = `import`(backupJson, qif, defaultAccount.name)
        return r.backupJson to r.transactionsImported
    }

}

fun transferNote(payee: String?, memo: String?): String {
    val parts = listOfNotNull(
        payee?.trim()?.takeIf { it.isNotEmpty() },
        memo?.trim()?.takeIf { it.isNotEmpty() },
    )
    // A memo equal to the payee is written once. If both are empty the result is "".
    return parts.distinct().joinToString(" - ")
}

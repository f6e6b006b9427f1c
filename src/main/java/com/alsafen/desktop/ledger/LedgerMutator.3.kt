package com.alsafen.desktop.ledger

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object LedgerMutator {
  fun setAttachmentPath(backupJson: String, transactionId: Long, attachmentPath: String?): String {
    val root = JSONObject(backupJson)
    // Without a transactions array the input is returned unchanged, while a missing id fails.
    val txArr = root.optJSONArray("transactions") ?: return backupJson
    for (i in 0 until txArr.length()) {
      val o = txArr.optJSONObject(i) ?: continue
      if (o.optLong("id") != transactionId) continue
      // A null or blank path is stored as JSON null. Only the first row with a matching id is
      // changed.
      if (attachmentPath.isNullOrBlank()) {
        o.put("attachmentPath", JSONObject.NULL)
      } else {
        o.put("attachmentPath", attachmentPath)
      }
      return root.toString()
    }
    error(LedgerMessages.txNotFound(transactionId))
  }

  /**
   * Duplicate a transaction by creating copies with new IDs.
   * If the transaction is a transfer, duplicates both sides with linked IDs.
   * If a split group and wholeSplitGroup=true, duplicates all rows in the group.
   * New rows are appended in the journal after existing rows for the day [dayMillis].
   */
  fun duplicateTransaction(
      backupJson: String,
      id: Long,
      dayMillis: Long,
      wholeSplitGroup: Boolean = false,
  ): String {
    val root = JSONObject(backupJson)
    val txArr = root.optJSONArray("transactions")
        ?: error(LedgerMessages.noTransactions())
    val src = txObjectById(txArr, id)
        ?: error(LedgerMessages.txNotFound(id))
    requireOpenAccount(root, src.optLong("accountId"))
    val linkedBefore = src.optLong("linkedTransactionId", 0L)
    // The linked leg's account must be open too. A missing linked row is tolerated here but fails
    // further down.
    if (linkedBefore > 0L) {
      txObjectById(txArr, linkedBefore)?.let { requireOpenAccount(root, it.optLong("accountId")) }
    }
    // Overdraft checks run on a parse of the untouched input, before root is changed. If a check
    // fails, nothing has been written.
    val snap = LedgerSnapshotParser.parse(backupJson)
    val srcTx = snap.transactions.firstOrNull { it.id == id }
        ?: error(LedgerMessages.txNotFound(id))
    DesktopOverdraft.forDuplicate(snap, srcTx, dayMillis, wholeSplitGroup)?.let { error(DesktopOverdraft.message(it)) }

    // Computed before the clones are appended, so all new rows share one date.
    val newDate = appendAfterLatestOnDay(txArr, dayMillis)

    val linkedId = src.optLong("linkedTransactionId", 0L)
    if (linkedId > 0L) {
      val linked = txObjectById(txArr, linkedId)
          ?: error(LedgerMessages.linkedTxNotFound())
      // OUT is the withdrawal row, IN is the deposit row.
      val outLeg = if (src.optString("type").equals("INCOME", true)) linked else src
      val inLeg = if (src.optString("type").equals("INCOME", true)) src else linked

      val idOut = nextId(txArr)
      // The second id is derived from the first instead of calling nextId again, because neither
      // clone is in the array yet.
      val idIn = idOut + 1L
      val outClone = cloneForNewRow(outLeg, idOut, newDate)
      val inClone = cloneForNewRow(inLeg, idIn, newDate)
      // Each new leg points at the other new leg, so the copy is a linked pair of its own.
      outClone.put("linkedTransactionId", idIn)
      inClone.put("linkedTransactionId", idOut)
      txArr.put(outClone)
      txArr.put(inClone)
      return root.toString()
    }

    val splitGroup = src.optString("splitGroupId").takeIf { it.isNotBlank() }
    if (splitGroup != null && wholeSplitGroup) {
      // Duplicate all rows in the split group
      val newGroup = UUID.randomUUID().toString()
      // Parts are collected before anything is appended, so the copies are never picked up. Ids
      // are consecutive, for example nextId 10 with three parts gives 10, 11, 12.
      val parts = ArrayList<JSONObject>()
      for (i in 0 until txArr.length()) {
        val o = txArr.optJSONObject(i) ?: continue
        if (o.optString("splitGroupId") == splitGroup) parts.add(o)
      }
      var next = nextId(txArr)
      for (part in parts) {
        val c = cloneForNewRow(part, next++, newDate, false)
        c.put("splitGroupId", newGroup)
        txArr.put(c)
      }
      return root.toString()
    }

    // A single copy leaves the split group so it is not counted as part of the source's group.
    txArr.put(cloneForNewRow(src, nextId(txArr), newDate, clearSplitGroup = true))
    return root.toString()
  }

  /**
   * Copy a transaction (or a whole split chunk when [wholeSplitGroup]) to [targetAccountId],
   * placed in the journal after existing rows on the **same day** as [newDate].
   * Transfers must duplicate instead.
   *
   * The copied rows are told to drop debt when the source account has
   * "exclude from total balance" enabled.
   */
  fun copyTransaction(
      backupJson: String,
      originalId: Long,
      targetAccountId: Long,
      newDate: Long,
      wholeSplitGroup: Boolean = false,
  ): String {
    val root = JSONObject(backupJson)
    val txArr = root.optJSONArray("transactions")
        ?: error(LedgerMessages.noTransactions())
    val src = txObjectById(txArr, originalId)
        ?: error(LedgerMessages.txNotFound(originalId))
    val transferNote = src.optString("transferNote", "")
    // Transfers are detected by a non-blank transferNote, not by linkedTransactionId.
    if (transferNote.isNotBlank()) {
      throw IllegalArgumentException(LedgerMessages.copyTransferViaDuplicate())
    }
    requireOpenAccount(root, targetAccountId)
    val snap = LedgerSnapshotParser.parse(backupJson)
    val srcTx = snap.transactions.firstOrNull { it.id == originalId }
        ?: error(LedgerMessages.txNotFound(originalId))
    DesktopOverdraft.forCopy(snap, srcTx, targetAccountId, newDate, wholeSplitGroup)?.let {
      error(DesktopOverdraft.message(it))
    }

    val date = appendAfterLatestOnDay(txArr, newDate)
    // Debt handling follows the source account's flag, not the target's.
    val dropDebt = accountExcludedFromTotal(root, src.optLong("accountId"))
    val splitGroup = src.optString("splitGroupId").takeIf { it.isNotBlank() }
    if (splitGroup != null && wholeSplitGroup) {
      val newGroup = UUID.randomUUID().toString()
      val parts = ArrayList<JSONObject>()
      for (i in 0 until txArr.length()) {
        val o = txArr.optJSONObject(i) ?: continue
        if (o.optString("splitGroupId") == splitGroup) parts.add(o)
      }
      var next = nextId(txArr)
      for (part in parts) {
        val c = cloneForNewRow(part, next++, date, false)
        c.put("splitGroupId", newGroup)
        copyTransactionToTarget(c, root, targetAccountId, dropDebt)
        txArr.put(c)
      }
      return root.toString()
    }

    val c = cloneForNewRow(src, nextId(txArr), date, clearSplitGroup = true)
    copyTransactionToTarget(c, root, targetAccountId, dropDebt)
    txArr.put(c)
    return root.toString()
  }

  /**
   * True when the account of [tx] is excluded from the total balance and the row,
   * or any row of its split group, carries the `DEBT` capital label.
   */
  fun copyDropsDebt(snapshot: LedgerSnapshot, tx: DesktopTransaction): Boolean {
    val accountExcluded = snapshot.accounts
        .firstOrNull { it.id == tx.accountId }
        ?.excludeFromTotalBalance == true
    if (!accountExcluded) return false
    val group = tx.splitGroupId
    if (group.isNullOrBlank()) {
      return tx.capitalLabel.equals("DEBT", ignoreCase = true)
    }
    return snapshot.transactions.any { row ->
      row.splitGroupId == group && row.capitalLabel.equals("DEBT", ignoreCase = true)
    }
  }

  private fun accountExcludedFromTotal(root: JSONObject, accountId: Long): Boolean {
    val arr = root.optJSONArray("accounts") ?: return false
    for (i in 0 until arr.length()) {
      val o = arr.optJSONObject(i) ?: continue
      // The first account with a matching id decides. An unknown account counts as not excluded.
      if (o.optLong("id") == accountId) return o.optBoolean("excludeFromTotalBalance", false)
    }
    return false
  }

  private fun appendAfterLatestOnDay(
      txArr: JSONArray,
      dayMillis: Long,
      excludeIds: Set<Long> = emptySet(),
  ): Long =
      DesktopJournalDate.appendAfterLatestOnDay(txArr, dayMillis, excludeIds)

  /**
   * Move a transaction to a new account on a new day.
   */
  fun moveTransaction(
      backupJson: String,
      transactionId: Long,
      targetAccountId: Long,
      newDate: Long,
      wholeSplitGroup: Boolean = false,
  ): String {
    val root = JSONObject(backupJson)
    val txArr = root.optJSONArray("transactions")
        ?: error(LedgerMessages.noTransactions())
    val src = txObjectById(txArr, transactionId)
        ?: error(LedgerMessages.txNotFound(transactionId))
    val transferNote = src.optString("transferNote", "")
    if (transferNote.isNotBlank()) {
      throw IllegalArgumentException(LedgerMessages.transferNotMoved())
    }
    requireOpenIfChanged(root, src.optLong("accountId"), targetAccountId)
    val snap = LedgerSnapshotParser.parse(backupJson)
    val srcTx = snap.transactions.firstOrNull { it.id == transactionId }
        ?: error(LedgerMessages.txNotFound(transactionId))
    DesktopOverdraft.forMove(snap, srcTx, targetAccountId, newDate, wholeSplitGroup)?.let { error(DesktopOverdraft.message(it)) }
    val splitGroup = src.optString("splitGroupId").takeIf { it.isNotBlank() }

    if (splitGroup != null && wholeSplitGroup) {
      val groupIds = mutableSetOf<Long>()
      for (i in 0 until txArr.length()) {
        val o = txArr.optJSONObject(i) ?: continue
        if (o.optString("splitGroupId") == splitGroup) groupIds.add(o.optLong("id"))
      }
      // The date is computed once, before any row changes, so every row in the group gets the same
      // date. The group's own rows are left out of the lookup for the latest row on that day.
      val date = appendAfterLatestOnDay(txArr, newDate, groupIds)
      for (i in 0 until txArr.length()) {
        val o = txArr.optJSONObject(i) ?: continue
        if (o.optString("splitGroupId") == splitGroup) {
          // Read the currency before accountId is overwritten, because refreshCurrencyFields needs
          // the old account's currency. If that account has none, originalCurrency is used
          // instead.
          val fromCur = accountCurrency(root, o.optLong("accountId"))
              ?: o.optString("originalCurrency").takeIf { s -> s.isNotBlank() }
          o.put("accountId", targetAccountId)
          o.put("date", date)
          o.put("autoCreated", false)
          refreshCurrencyFields(root, o, fromCur)
        }
      }
      return root.toString()
    }

    val moving = setOf(transactionId)
    // As with the group move, the source currency must be captured before the account changes.
    val fromCur = accountCurrency(root, src.optLong("accountId"))
        ?: src.optString("originalCurrency").takeIf { s -> s.isNotBlank() }
    src.put("accountId", targetAccountId)
    // The moving row is left out of the lookup, so its own current date is not counted as the
    // day's latest.
    src.put("date", appendAfterLatestOnDay(txArr, newDate, moving))
    src.put("autoCreated", false)
    refreshCurrencyFields(root, src, fromCur)
    return root.toString()
  }

}

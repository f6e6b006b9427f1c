/*
 * Builds the text shown on transaction cards: signed amounts with space grouping and comma
 * decimals, transfer notes reworded into the current language, short capital and type labels, and
 * a journal search check. Transfer notes are parsed by matching a known English or Russian prefix.
 * The other account's name is then put back into a localized phrase through DesktopStrings.t.
 */
package com.alsafen.desktop.ledger

import com.alsafen.desktop.ui.DesktopStrings
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

object TxCardFormat {
  private val amountFmt by lazy {
    DecimalFormat(
      "#,##0.00",
      DecimalFormatSymbols(Locale("ru")).apply {
        // With these symbols, 1234567.5 formats as "1 234 567,50".
        decimalSeparator = ','
        groupingSeparator = ' '
      },
    )
  }

  /** Перевод определяется по `linkedTransactionId` или непустой `transferNote`. */
  fun isTransfer(tx: DesktopTransaction): Boolean =
    tx.linkedTransactionId != null || !tx.transferNote.isNullOrBlank()

  fun amountText(tx: DesktopTransaction, currencySymbol: String): String {
    val sign = if (tx.type.equals("EXPENSE", ignoreCase = true)) "-" else ""
    // Trim drops the leading space when the sign is empty, giving "₽ 1 234,00" for income versus
    // "- ₽ 1 234,00" for an expense.
    return "$sign $currencySymbol ${formatAmount(tx.amount)}".trim()
  }

  fun formatAmount(amount: Double): String = amountFmt.format(amount)

  fun formatTransferNote(tx: DesktopTransaction): String {
    val raw = tx.transferNote ?: return ""
    val isExpense = tx.type.equals("EXPENSE", ignoreCase = true)
    // A note with no recognised prefix, or with nothing after the prefix, is returned unchanged.
    val other = parseOtherAccountName(raw, isExpense) ?: return raw
    return if (isExpense) {
      DesktopStrings.t("На счёт $other", "To account $other")
    } else {
      DesktopStrings.t("Со счёта $other", "From account $other")
    }
  }

  private val toPrefixes = listOf("To account ", "To account", "На счёт ", "На счет ")
  private val fromPrefixes = listOf("From account ", "From account", "Со счёта ", "Со счета ")

  fun parseOtherAccountName(transferNote: String, outgoing: Boolean): String? {
    val prefixes = if (outgoing) toPrefixes else fromPrefixes
    // Longer prefixes are tried first, so "To account Cash" matches "To account " and yields
    // "Cash".
    val prefix = prefixes.sortedByDescending { it.length }.firstOrNull { transferNote.startsWith(it) }
      ?: return null
    return transferNote.removePrefix(prefix).trimStart().ifBlank { null }
  }

  fun capitalShortLabel(label: String): String? =
    when (label.uppercase(Locale.ROOT)) {
      "EXTERNAL" -> DesktopStrings.t("Чужие", "Others'")
      "DEBT" -> DesktopStrings.t("Долг", "Debt")
      else -> null
    }

  fun typeLabel(type: String): String =
    if (type.equals("INCOME", ignoreCase = true)) {
      DesktopStrings.t("Доход", "Income")
    } else {
      DesktopStrings.t("Расход", "Expense")
    }

  fun matchesJournalSearch(
    tx: DesktopTransaction,
    query: String,
    snapshot: LedgerSnapshot,
    excludeTransfers: Boolean = false,
  ): Boolean {
    val q = query.trim()
    // An empty or whitespace-only query matches every transaction, and only transfers are dropped
    // when excludeTransfers is set.
    if (q.isEmpty()) return !excludeTransfers || !DesktopTransactionSearch.isTransfer(tx)
    return DesktopTransactionSearch.matches(
      tx = tx,
      rawQuery = q,
      snapshot = snapshot,
      excludeTransfers = excludeTransfers,
    )
  }
}

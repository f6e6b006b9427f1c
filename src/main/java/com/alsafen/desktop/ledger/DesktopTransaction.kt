/*
 * Holds one ledger transaction as an immutable record and derives display text from its fields.
 * The date label comes from DesktopDateFormats, and the amount label joins a type-based sign, the
 * two-decimal magnitude and the currency code.
 */
package com.alsafen.desktop.ledger

data class DesktopTransaction(
    val id: Long,
    val amount: Double,
    val type: String,
    val accountId: Long,
    val accountName: String,
    val categoryName: String,
    val payeeName: String,
    val note: String,
    val dateMs: Long,
    val currencyCode: String,
    val linkedTransactionId: Long? = null,
    val isVoid: Boolean = false,
    val isExported: Boolean = false,
    val isPending: Boolean = false,
    val sourceTemplateId: Long? = null,
    val bankImportDraft: Boolean = false,
    val transferNote: String? = null,
    val attachmentPath: String? = null,
    val categoryId: Long? = null,
    val payeeId: Long? = null,
    val projectId: Long? = null,
    val projectName: String = "",
    val classificationId: Long? = null,
    val classificationName: String = "",
    val chequeNumber: String = "",
    val reconcileStatus: String = "NONE",
    val capitalLabel: String = "OWN",
    val debtDirection: String? = null,
    val followUpMillis: Long? = null,
    val followUpNote: String = "",
    val splitGroupId: String? = null,
    val splitGroupNote: String = "",
    val isArchived: Boolean = false,
    val autoCreated: Boolean = false,
    val amountInBaseCurrency: Double = 0.0,
) {
    /**
     * True only when the entry is neither pending nor void, so a pending or voided entry is
     * excluded.
     */
    fun countsInTotals(): Boolean = !isPending && !isVoid
    val dateLabel: String get() = DesktopDateFormats.formatMillis(dateMs)

    // Absolute amount with a sign prefix chosen by the transaction type.
    val amountLabel: String get() {
        // Matching on the uppercased type makes "expense" and "Expense" behave alike, and any
        // other type gets no prefix.
        val sign = when (type.uppercase()) {
            "EXPENSE" -> "\u2212"
            "INCOME" -> "+"
            "TRANSFER" -> "\u2194"
            else -> ""
        }
        // Dropping the stored sign means the prefix alone shows direction, for example EXPENSE
        // -12.5 USD becomes "−12.50 USD".
        val abs = if (amount < 0.0) -amount else amount
        // Kotlin's format uses the default locale, so the decimal separator can differ between
        // machines.
        return "%s%.2f %s".format(sign, abs, currencyCode)
    }
}

/*
 * Describes where each CSV field sits and how the text is parsed, with every column index null
 * until mapped. Only isValid reads the fields here, choosing the required columns by format; the
 * delimiter, date pattern, sign rule and header flag are carried unchecked.
 */
package com.alsafen.desktop.ledger

/** Column indices of the CSV fields read by the importer, plus the parsing options. */
data class CsvColumnMapping(
    val accountCol: Int? = null,
    val dateCol: Int? = null,
    val amountCol: Int? = null,
    val typeCol: Int? = null,
    val categoryCol: Int? = null,
    val payeeCol: Int? = null,
    val projectCol: Int? = null,
    val classificationCol: Int? = null,
    val chequeCol: Int? = null,
    val reconcileCol: Int? = null,
    val noteCol: Int? = null,
    val currencyCol: Int? = null,
    val acceptedCol: Int? = null,
    val voidCol: Int? = null,
    val outcomeAccountCol: Int? = null,
    val incomeAccountCol: Int? = null,
    val outcomeAmountCol: Int? = null,
    val incomeAmountCol: Int? = null,
    val outcomeCurrencyCol: Int? = null,
    val incomeCurrencyCol: Int? = null,
    val fromCol: Int? = null,
    val toCol: Int? = null,
    val tagsCol: Int? = null,
    val format: CsvImportFormat = CsvImportFormat.STANDARD,
    val delimiter: Char = ';',
    val datePattern: String = "d.M.yyyy",
    val negativeAmountIsExpense: Boolean = true,
    val hasHeader: Boolean = true,
) {
    /** True when every column the selected format requires is mapped. */
    val isValid: Boolean
        get() = when (format) {
            // STANDARD needs only account, date and amount, so accountCol=0, dateCol=1 and
            // amountCol=2 is valid with every other column null.
            CsvImportFormat.STANDARD -> accountCol != null && dateCol != null && amountCol != null
            // Uses the split outcome and income columns and ignores accountCol and amountCol, so
            // the mapping valid for STANDARD above is invalid here.
            CsvImportFormat.ZENMONEY ->
                dateCol != null && outcomeAccountCol != null && incomeAccountCol != null &&
                    outcomeAmountCol != null && incomeAmountCol != null
            // The when has no else branch, so adding a CsvImportFormat value will not compile
            // until it gets a branch here.
            CsvImportFormat.COINKEEPER ->
                dateCol != null && amountCol != null &&
                    typeCol != null && fromCol != null && toCol != null
        }
}

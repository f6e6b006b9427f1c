package com.alsafen.desktop.ui

import java.text.DecimalFormatSymbols
import java.util.Locale

/**
 * Text helpers for the pending dialogs, plus validation of the partial-confirm amount.
 */
object PendingDialogText {

    /** A threshold shown without a decimal point (e.g. "250"). */
    fun threshold(v: Double): String = String.format(Locale.getDefault(), "%,.0f", v)

    /** A money amount with two decimals. */
    fun money(v: Double): String = String.format(Locale.getDefault(), "%,.2f", v)

    /** "Full amount" caption shown in the partial-confirm dialog. */
    fun fullAmount(amount: Double, symbol: String): String =
        DesktopStrings.t("Полная сумма: ", "Full amount: ") + symbol + " " + money(amount)

    /** Hint for the partial-confirm threshold; mentions the threshold when one is given. */
    fun partialHint(thresholdText: String, symbol: String = "₽"): String =
        if (thresholdText.isNotEmpty()) {
            // The threshold text is inserted verbatim; threshold() produces the matching format.
            DesktopStrings.t("Оставить в текущем повторе, если сумма менее $thresholdText $symbol",
                "Stay in current recurrence if amount is less than $thresholdText $symbol")
        } else {
            DesktopStrings.t("Оставить в текущем повторе", "Stay in current recurrence")
        }

    /**
     * Parses a partial-confirm amount. Returns it only if it is a number strictly between 0
     * and [full] (a partial payment is strictly less than the full amount and positive); null otherwise.
     */
    fun validPartial(raw: String, full: Double): Double? {
        // Accepts text as money() prints it, with the locale's grouping separator dropped when the
        // locale's decimal separator is present, comma decimals, and plain or non-breaking space
        // grouping, so "1 234,50" becomes 1234.5.
        val sym = DecimalFormatSymbols.getInstance(Locale.getDefault())
        val t = if (raw.contains(sym.decimalSeparator)) raw.replace(sym.groupingSeparator.toString(), "") else raw
        val v = t.replace(',', '.').replace(" ", "").replace("\u00A0", "").toDoubleOrNull()
        // Zero, negatives, the full amount itself and NaN give null; when full is 0 or below,
        // every input does.
        return v?.takeIf { it > 0.0 && it < full }
    }
}

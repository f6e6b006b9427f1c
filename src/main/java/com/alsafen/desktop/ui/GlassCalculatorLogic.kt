/*
 * Pure helpers for a calculator display that keeps its value as text with a dot decimal separator.
 * The helpers format that text with space-grouped thousands and convert it to and from BigDecimal.
 * appendDigit and backspace return the next display text plus flags that the caller must keep and
 * pass back on the next call. compute applies an operator to two parsed operands, and the confirm
 * and clipboard helpers produce comma-decimal strings. No state is held here.
 */
package com.alsafen.desktop.ui

import java.math.BigDecimal
import java.math.RoundingMode

object GlassCalculatorLogic {

    fun normalizeInitialValue(raw: String): String {
        var input = raw.trim().replace(" ", "").replace(',', '.')
        if (input.isEmpty() || input == ".") return "0"
        if (input.endsWith('.')) {
            input = input.dropLast(1)
        }
        if (input.isEmpty()) return "0"
        // For example, " 1,50" becomes "1.5"; text that BigDecimal rejects, such as "abc", yields
        // "0".
        return runCatching { BigDecimal(input).stripTrailingZeros().toPlainString() }
            .getOrDefault("0")
    }

    fun parseDisplay(raw: String): BigDecimal {
        var input = raw.replace(" ", "").replace(',', '.')
        if (input.isEmpty() || input == ".") return BigDecimal.ZERO
        if (input.endsWith('.')) {
            input = input.dropLast(1)
        }
        if (input.isEmpty()) return BigDecimal.ZERO
        // Malformed text such as "1.2.3" throws NumberFormatException to the caller.
        return BigDecimal(input)
    }

    fun formatDisplay(raw: String): String {
        val normalized = raw.replace(" ", "").replace(',', '.')
        if (normalized.isEmpty()) return "0"
        val hasDecimal = normalized.contains('.')
        val parts = normalized.split(".", limit = 2)
        val intPart = parts[0].ifEmpty { "0" }
        val sign = if (intPart.startsWith('-')) "-" else ""
        // The sign is removed before grouping so it never counts toward a group: "1234567"
        // reversed, chunked by three and reversed again gives "1 234 567".
        val formattedInt = sign + intPart.removePrefix("-")
            .reversed()
            .chunked(3)
            .joinToString(" ")
            .reversed()

        // A trailing dot is kept so that "12." shows while the user is typing; the decimal part is
        // never grouped.
        return if (hasDecimal) {
            val decimalPart = if (parts.size > 1) parts[1] else ""
            "$formattedInt.$decimalPart"
        } else {
            formattedInt
        }
    }

    /**
     * An unrecognised operator returns the right operand unchanged.
     */
    fun compute(left: BigDecimal, right: BigDecimal, op: String): BigDecimal = when (op) {
        "+" -> left.add(right)
        "-" -> left.subtract(right)
        "*" -> left.multiply(right)
        "/" -> if (right.compareTo(BigDecimal.ZERO) == 0) {
            // Division by zero yields zero instead of throwing.
            BigDecimal.ZERO
        } else {
            // The result has ten decimal places: 1 / 3 gives 0.3333333333.
            left.divide(right, 10, RoundingMode.HALF_UP)
        }
        else -> right
    }

    fun appendDigit(display: String, digit: String, newNumber: Boolean): Pair<String, Boolean> {
        if (newNumber) {
            // The first key of a new number replaces the display, and a dot starts it as "0.".
            val nextDisplay = if (digit == ".") "0." else digit
            return Pair(nextDisplay, false)
        }
        if (digit == ".") {
            // A second decimal point is ignored.
            if (display.contains('.')) return Pair(display, false)
            return Pair("$display.", false)
        }
        // A lone "0" is replaced, so "0" plus "5" gives "5", while "0." plus "5" gives "0.5".
        val nextDisplay = if (display == "0") digit else display + digit
        return Pair(nextDisplay, false)
    }

    fun backspace(
        display: String,
        hasPendingOperation: Boolean,
        awaitingSecondOperand: Boolean
    ): BackspaceResult {
        val newDisplay = backspaceDigits(display)
        if (hasPendingOperation && awaitingSecondOperand) {
            // While the second operand is awaited, the pending operation is kept and nothing is
            // cleared.
            return BackspaceResult(newDisplay, true, false)
        }
        val clear = newDisplay == "0"
        return BackspaceResult(newDisplay, false, clear)
    }

    private fun backspaceDigits(display: String): String {
        if (display.length <= 1) return "0"
        val trimmed = display.dropLast(1)
        // "-5" shortens to "-", which falls back to "0".
        return if (trimmed.isEmpty() || trimmed == "-") "0" else trimmed
    }

    /**
     * "12.345" becomes "12,35", and an empty display becomes "0,00".
     */
    fun formatConfirmValue(display: String): String =
        parseDisplay(display)
            .setScale(2, RoundingMode.HALF_UP)
            .toPlainString()
            .replace('.', ',')

    fun formatForClipboard(display: String): String =
        parseDisplay(display).stripTrailingZeros().toPlainString().replace('.', ',')

    /** Extrai número da área de transferência; null se não for valor monetário simples. */
    fun parseClipboardAmount(raw: String): String? {
        val clean = raw.trim()
            .replace(" ", "")
            .replace("\u00A0", "")
            .replace(',', '.')
        if (clean.isEmpty() || clean == ".") return null
        var withoutSign = if (clean.startsWith('+')) clean.drop(1) else clean
        // Plain digits with one optional dot are accepted; minus signs, letters and values with
        // several dots, such as "1.234,5", are rejected.
        if (!Regex("""\d+\.?\d*|\d*\.\d+""").matches(withoutSign)) return null
        if (withoutSign.endsWith('.')) {
            withoutSign = withoutSign.dropLast(1)
        }
        if (withoutSign.isEmpty()) return null
        // For example, " 1 200,50" yields "1200.5".
        return runCatching { BigDecimal(withoutSign).stripTrailingZeros().toPlainString() }
            .getOrNull()
    }
}

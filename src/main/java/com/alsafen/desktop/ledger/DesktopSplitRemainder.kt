package com.alsafen.desktop.ledger

import java.util.Locale

/**
 * Pure arithmetic for the split editor: the first empty amount becomes the auto-filled
 * remainder, amounts are kept rounded to 2 dp, and over-allocation never yields a negative
 * remainder.
 */
object DesktopSplitRemainder {
    /** Parses a typed amount, tolerant of decimal commas. Null for non-numbers; negative allowed. */
    fun parse(text: String): Double? =
        text
            .replace(',', '.')
            .replace(" ", "")
            .replace("\u00A0", "")
            .toDoubleOrNull()

    /**
     * Math.round rounds half up after scaling, e.g. 10 - 3.333 - 3.333 = 3.334 → 333.4 → 333 →
     * 3.33.
     */
    private fun round2(value: Double): Double = Math.round(value * 100.0) / 100.0

    /** Total minus the sum of parts, rounded to 2 dp. May be negative (caller decides). */
    fun remainder(
        total: Double,
        parts: List<Double>,
    ): Double = round2(total - parts.sum())

    /**
     * Amount of the total not yet allocated. Over-allocation reads as 0, never as a negative
     * remainder. Within half a cent of zero reads as 0 (float-dust tolerance). No total → 0.
     */
    fun unallocated(
        total: Double?,
        parts: List<Double>,
    ): Double {
        // A zero or negative total also reads as nothing to allocate, so no line is auto-filled.
        if (total == null || total <= 0.0) return 0.0
        val raw = remainder(total, parts)
        // raw is already a multiple of 0.01, so this keeps any remainder of at least one cent,
        // e.g. total 10 with three parts of 3.33 gives 0.01.
        return if (raw > 0.004) raw else 0.0
    }

    /** True when part of the total is still unallocated. */
    fun isUnderAllocated(
        total: Double?,
        parts: List<Double>,
    ): Boolean = unallocated(total, parts) > 0.0

    /**
     * Index of the line that should auto-fill with the remainder: positive remainder exists AND it
     * is the FIRST empty line. Filled lines are never overwritten. -1 if none.
     */
    fun autofillIndex(
        total: Double?,
        parts: List<Double?>,
    ): Int {
        // Empty lines count as 0 toward the allocated sum.
        val remainder = unallocated(total, parts.map { it ?: 0.0 })
        if (remainder <= 0.0) return -1
        // A line holding 0 or less also counts as empty, so it is refilled rather than kept.
        return parts.indexOfFirst { it == null || it <= 0.0 }
    }

    /** Prefill formatting: two decimals, dot separator. */
    fun formatInput(value: Double): String = String.format(Locale.ROOT, "%.2f", value)

    /** One edit cycle: recompute the target line's amount after a total change. */
    fun autofill(
        totalText: String,
        lines: List<SplitLine>,
    ): List<SplitLine> {
        val total = parse(totalText)
        val amounts = lines.map { it.amount }
        val index = autofillIndex(total, amounts)
        if (index < 0) return lines
        val value = unallocated(total, amounts.filterIndexed { i, _ -> i != index })
        return lines.toMutableList().also { it[index] = it[index].copy(amount = value) }
    }

    /**
     * Picks the auto-fill target and the value that should land in it, or null to leave every
     * field untouched.
     *
     * - `autoIdx` valid (0..parts.lastIndex): keep it as the target; its value is the remainder
     *   of the other parts if positive, otherwise NULL so it never shows 0.00.
     * - `autoIdx` out of range: fall back to the generic first-empty-line rule, which picks the
     *   target and computes its value.
     */
    fun rebalance(
        total: Double?,
        parts: List<Double?>,
        autoIdx: Int,
    ): Pair<Int, Double?>? {
        if (autoIdx in parts.indices) {
            val otherParts =
                parts
                    .filterIndexed { i, _ -> i != autoIdx }
                    .map { it ?: 0.0 }
            // The target's own value is excluded, so its old auto-filled amount is not counted
            // against the new total, e.g. total 120, others [30] → 90.
            val remainder = unallocated(total, otherParts)
            return autoIdx to (if (remainder > 0.0) remainder else null)
        }
        val generic = autofillIndex(total, parts)
        if (generic < 0) return null
        return generic to unallocated(total, parts.filterIndexed { i, _ -> i != generic }.map { it ?: 0.0 })
    }
}

/*
 * Sorts expense-table groups by their transactions' summed absolute amounts, read through the
 * builder context, so negative amounts add rather than cancel.
 */
package com.alsafen.desktop.ledger

import java.util.Comparator

import kotlin.comparisons.compareValues

/**
 * Passing b before a reverses the natural order: group totals of 120 and 50 sort the 120 group
 * first.
 */
class BuildGroupAmountDescendingComparator(
    private val ctx: DesktopExpenseTableBuilder.Ctx,
) : Comparator<DesktopExpenseTableBuilder.Group> {
    // Groups with the larger total of absolute amounts come first.
    override fun compare(a: DesktopExpenseTableBuilder.Group, b: DesktopExpenseTableBuilder.Group): Int =
        compareValues(
            b.txs.sumOf { kotlin.math.abs(ctx.amount(it)) },
            a.txs.sumOf { kotlin.math.abs(ctx.amount(it)) },
        )
}

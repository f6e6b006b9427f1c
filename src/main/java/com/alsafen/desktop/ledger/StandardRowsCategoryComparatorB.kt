/*
 * Compares expense-table nodes only through their categories with the given category comparator,
 * exactly as StandardRowsCategoryComparator does.
 */
package com.alsafen.desktop.ledger

import java.util.Comparator

class StandardRowsCategoryComparatorB(
    private val comparator: Comparator<DesktopCategory>,
) : Comparator<DesktopExpenseTableBuilder.Node> {
    override fun compare(a: DesktopExpenseTableBuilder.Node, b: DesktopExpenseTableBuilder.Node): Int =
        comparator.compare(a.cat, b.cat)
}

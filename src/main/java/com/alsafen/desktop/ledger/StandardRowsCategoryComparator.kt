/*
 * Orders expense-table nodes by their categories alone through the supplied category comparator,
 * so nothing else in a node affects the order.
 */
package com.alsafen.desktop.ledger

import java.util.Comparator

class StandardRowsCategoryComparator(
    private val comparator: Comparator<DesktopCategory>,
) : Comparator<DesktopExpenseTableBuilder.Node> {
    override fun compare(a: DesktopExpenseTableBuilder.Node, b: DesktopExpenseTableBuilder.Node): Int =
        comparator.compare(a.cat, b.cat)
}

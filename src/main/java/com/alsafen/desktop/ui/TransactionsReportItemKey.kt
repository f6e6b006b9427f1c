/*
 * Turns an item-based key function into an index-based one for lazy lists.
 */
package com.alsafen.desktop.ui

class TransactionsReportItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

/*
 * Adapts an item-based content-type function to the index-based form a lazy list expects.
 */
package com.alsafen.desktop.ui

class TransactionsReportItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

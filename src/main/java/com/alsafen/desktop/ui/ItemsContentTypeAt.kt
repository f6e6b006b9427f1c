/*
 * Turns a per-item content-type function into one that takes a list index.
 */
package com.alsafen.desktop.ui

private class ItemsContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

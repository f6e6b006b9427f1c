/*
 * Adapts a per-item key function to index lookup; out-of-range indices throw.
 */
package com.alsafen.desktop.ui

private class ItemsKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}

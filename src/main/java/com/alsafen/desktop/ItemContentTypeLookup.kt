/*
 * Turns a list index into the content type of that item.
 */
package com.alsafen.desktop

class ItemContentTypeLookup(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = this.contentType(this.items[index])
}

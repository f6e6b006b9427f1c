/*
 * Turns a list index into the key of that item.
 */
package com.alsafen.desktop

class ItemKeyLookup(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = this.key(this.items[index])
}

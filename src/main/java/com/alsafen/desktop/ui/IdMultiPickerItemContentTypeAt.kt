package com.alsafen.desktop.ui

/**
 * Looks up the content type of the item at the given index.
 */
internal class IdMultiPickerItemContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * Index must lie in 0 until items.size, otherwise the list lookup throws
     * IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}

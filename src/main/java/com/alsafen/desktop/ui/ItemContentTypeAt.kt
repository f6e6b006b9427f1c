package com.alsafen.desktop.ui

/**
 * Maps a lazy list index to the content type of the item at that index.
 */
class ItemContentTypeAt<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    /**
     * index must be within items, or IndexOutOfBoundsException is thrown.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}

package com.alsafen.desktop.ui

/**
 * Maps a lazy list index to the key of the item at that index.
 */
class ItemKeyAt<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    /**
     * index must be within items; keys must be unique across the list.
     */
    override fun invoke(index: Int): Any = key(items[index])
}

package com.alsafen.desktop.ui

/**
 * Maps a list index to the key of the item at that index.
 */
internal fun <T> importBlockItemKey(
    key: (T) -> Any,
    items: List<T>,
): (Int) -> Any = { index -> key(items[index]) }

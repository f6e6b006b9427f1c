/*
 * Maps a list index to the key that the stored key function gives for that item.
 */
package com.alsafen.desktop.ui

class ForecastReportPaneItemsDefault2(initialKey: (Any?) -> Any, initialItems: List<Any?>) : (Int) -> Any? {
    val key: (Any?) -> Any = initialKey
    val items: List<Any?> = initialItems
    override fun invoke(it: Int): Any {
        return key(items.get(it))
    }
}

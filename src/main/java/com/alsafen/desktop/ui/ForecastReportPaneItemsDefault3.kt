/*
 * Maps a list index to whatever the stored content-type function returns for that item, which may
 * be null.
 */
package com.alsafen.desktop.ui

class ForecastReportPaneItemsDefault3(initialContentType: (Any?) -> Any?, initialItems: List<Any?>) : (Int) -> Any? {
    val contentType: (Any?) -> Any? = initialContentType
    val items: List<Any?> = initialItems
    override fun invoke(it: Int): Any? {
        return contentType(items.get(it))
    }
}

/*
 * Supplies a function that ignores its argument and always returns null.
 */
package com.alsafen.desktop.ui

object ForecastReportPaneItemsDefault1 : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? {
        return null
    }
}

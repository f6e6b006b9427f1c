/*
 * Key function that returns null for any item, whatever its input.
 */
package com.alsafen.desktop.ui

internal object IdMultiPickerNullKey : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}

/*
 * A key function that returns null for every item, whatever it is given.
 */
package com.alsafen.desktop.ui

private object ItemsNullKey : (Any?) -> Nothing? {
	override fun invoke(it: Any?): Nothing? = null
}

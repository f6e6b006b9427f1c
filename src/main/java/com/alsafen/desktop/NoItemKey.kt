/*
 * Key function that returns null for every item it is given.
 */
package com.alsafen.desktop

object NoItemKey : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}

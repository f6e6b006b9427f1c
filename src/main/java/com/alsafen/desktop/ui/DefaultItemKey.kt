package com.alsafen.desktop.ui

/**
 * Default `contentType` for lazy list items: every item gets no content type.
 */
object DefaultItemContentType : (Any?) -> Any? {
    /**
     * Returning null puts every item in one shared content type.
     */
    override fun invoke(it: Any?): Any? = null
}

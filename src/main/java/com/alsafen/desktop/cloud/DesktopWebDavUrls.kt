/*
 * Finds a URL's parent by cutting at the last slash, but never above the path root.
 */
package com.alsafen.desktop.cloud

object DesktopWebDavUrls {
    fun parentUrl(url: String): String? {
        val trimmed = url.trimEnd('/')
        val schemeEnd = trimmed.indexOf("://")
        val pathStart = if (schemeEnd >= 0) {
            trimmed.indexOf('/', schemeEnd + 3)
        } else {
            trimmed.indexOf('/')
        }
        if (pathStart < 0) return null
        val cut = trimmed.lastIndexOf('/')
        if (cut <= pathStart) return null
        return trimmed.substring(0, cut)
    }
}

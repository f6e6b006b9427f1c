/*
 * Normalizes names: clean trims and collapses whitespace, key adds lowercasing and a letter fold,
 * and same matches only equal non-empty keys.
 */
package com.alsafen.desktop.ledger

object RefNames {
    private val spaces = Regex("\\s+")

    fun clean(name: String?): String = (name ?: "").trim().replace(spaces, " ")

    fun key(name: String?): String =
        clean(name).lowercase().replace('\u0451', '\u0435')

    fun same(a: String?, b: String?): Boolean {
        val ka = key(a)
        return ka.isNotEmpty() && ka == key(b)
    }

    /**
     * Blank segments are dropped, so "a::b" yields two parts.
     */
    fun pathParts(path: String?): List<String> =
        (path ?: "").split(':').map { clean(it) }.filter { it.isNotEmpty() }
}

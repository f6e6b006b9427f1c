/*
 * Records the open book and whether switching books autosaves it.
 */
package com.alsafen.desktop.ledger

data class BooksPrefs(
    val currentBookId: String = "",
    val autosave: Boolean = true,
)

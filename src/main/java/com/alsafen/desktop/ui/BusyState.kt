/*
 * Pairs a message with an optional progress fraction; both have empty defaults.
 */
package com.alsafen.desktop.ui

data class BusyState(
    val message: String = "",
    val fraction: Float? = null,
)

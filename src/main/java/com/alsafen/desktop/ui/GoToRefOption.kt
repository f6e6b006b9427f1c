package com.alsafen.desktop.ui

/**
 * One entry in the "go to reference" list: its [id] plus a
 * human-readable [label].
 */
internal data class GoToRefOption(val id: Long, val label: String)

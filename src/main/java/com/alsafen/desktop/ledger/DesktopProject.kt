/*
 * Immutable project record; a null parentProjectId means the project has no parent.
 */
package com.alsafen.desktop.ledger

data class DesktopProject(
    val id: Long,
    val name: String,
    val parentProjectId: Long?,
)

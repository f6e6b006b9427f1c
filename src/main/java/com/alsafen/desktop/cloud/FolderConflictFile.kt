/*
 * Describes one file by name, modification time in milliseconds and size.
 */
package com.alsafen.desktop.cloud

data class FolderConflictFile(
    val name: String,
    val modifiedMillis: Long,
    val size: Long,
)

/*
 * Carries what a sync archive held, whether it was encrypted, and the hash of its backup text.
 */
package com.alsafen.desktop.sync

data class SyncArchiveBundle(
    val backupJson: String,
    val desktopPassJson: String?,
    val otherEntries: Map<String, ByteArray>,
    val wasEncrypted: Boolean,
    val payloadSha256: String,
)

/*
 * Immutable state of one open ledger: its file, credentials, decoded archive and view flags, so
 * updates go through copy().
 */
package com.alsafen.desktop

import com.alsafen.desktop.cloud.CloudConnectionPrefs
import com.alsafen.desktop.ledger.LedgerSnapshot
import com.alsafen.desktop.sync.SyncArchiveBundle
import com.alsafen.desktoppass.DesktopPass
import java.nio.file.Path

/**
 * sourcePath is nullable, so a session can exist with no file on disk; dirty starts false.
 */
internal data class LedgerSession(
    val sourcePath: Path?,
    val password: String,
    val pass: DesktopPass,
    val bundle: SyncArchiveBundle,
    val backupJson: String,
    val snapshot: LedgerSnapshot,
    val cloud: CloudConnectionPrefs?,
    val dirty: Boolean = false,
    val statusMessage: String = "",
    /** The last cloud error, shown beside the status line. */
    val cloudStatus: String = "",
)

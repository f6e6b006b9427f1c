package com.alsafen.desktop

import androidx.compose.runtime.MutableState

import com.alsafen.desktop.cloud.CloudConnectionPrefs
import com.alsafen.desktop.cloud.CloudPrefsStore
import com.alsafen.desktop.cloud.DesktopBookCache
import com.alsafen.desktop.cloud.RemoteMeta
import com.alsafen.desktop.platform.DesktopPaths
import com.alsafen.desktop.sync.DesktopAutoBackup
import com.alsafen.desktop.sync.OpenSyncResult
import com.alsafen.desktop.sync.SyncArchiveOpener
import com.alsafen.desktop.ui.BusyState

/**
 * Download the cloud bundle to a temp zip and open it. Unsynced local changes
 * are backed up first; an unlocked bundle replaces the cached book, stamped
 * with the remote revision.
 */
internal fun downloadFromCloud(
    session: LedgerSession,
    prefs: CloudConnectionPrefs,
    publicKey: String,
    busy: MutableState<BusyState?>,
): Result<Triple<OpenSyncResult, Long, String?>> = runCatching {
    // Local changes count as unsaved when the session is dirty or the last local edit is later
    // than the last sync.
    val hasUnsavedLocalChanges =
        session.dirty ||
            CloudPrefsStore.localEditMillis() > CloudPrefsStore.lastSyncMillis()
    if (hasUnsavedLocalChanges) {
        // The backup runs before the download can replace the cached book. It is encrypted when
        // the bundle was encrypted or a password is set.
        DesktopAutoBackup.writeNow(
            backupJson = session.backupJson,
            otherEntries = session.bundle.otherEntries,
            password = session.password,
            encrypt = session.bundle.wasEncrypted || session.password.isNotEmpty(),
        )
    }

    val tmp = DesktopPaths.createTempFile("alsafen_dl_", ".zip")
    try {
        val client = prefs.client()
        client.downloadTo(tmp.toFile(), progressListener(busy))
        // Probe the remote meta for the revision; without it the modified time
        // falls back to now.
        val meta = runCatching { client.remoteMeta() }.getOrNull()
        val remoteModMillis = meta?.modifiedMillis ?: System.currentTimeMillis()
        val result = SyncArchiveOpener.open(tmp, session.password, publicKey, offlineFallbackPassJson())
        if (result is OpenSyncResult.Unlocked) {
            rememberVerifiedPass(result)
            // Only an unlocked bundle replaces the cached book; failures are ignored.
            runCatching {
                DesktopBookCache.replaceFrom(
                    source = tmp.toFile(),
                    remote = RemoteMeta(rev = meta?.rev, modifiedMillis = remoteModMillis),
                    replacingWithLocalSession = false,
                )
            }
        }
        Triple(result, remoteModMillis, meta?.rev)
    } finally {
        // The temp zip is deleted whether or not the bundle unlocked.
        tmp.toFile().delete()
    }
}

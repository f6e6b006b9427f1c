package com.alsafen.desktop

import androidx.compose.runtime.MutableState

import com.alsafen.desktop.cloud.CloudConnectionPrefs
import com.alsafen.desktop.cloud.DesktopBookCache
import com.alsafen.desktop.cloud.DesktopCloudSync
import com.alsafen.desktop.cloud.RemoteMeta
import com.alsafen.desktop.ui.BusyState

/**
 * Upload the [session] as a temp zip and stamp the cache with the result.
 * Returns the remote modified time and revision of the upload.
 */
internal fun uploadToCloud(
    prefs: CloudConnectionPrefs,
    session: LedgerSession,
    busy: MutableState<BusyState?>,
): Result<Pair<Long, String?>> =
    runCatching {
        val client = prefs.client()
        // Save the cloud copy first if it is newer than the accepted one.
        if (DesktopCloudSync.cloudNewerThanAccepted(client)) {
            DesktopCloudSync.saveCloudCopyBeforeOverwrite(client)
        }
        val tmp = writeTempZip(session)
        // The temp zip is removed in finally, whether the upload succeeds or fails.
        try {
            val result = client.uploadWithMeta(tmp, progressListener(busy))
            val remoteModMillis = result.modifiedMillis ?: System.currentTimeMillis()
            // Without a revision from the upload, probe the remote meta.
            val meta =
                if (result.rev != null) null
                else DesktopCloudSync.metaWithRetry(client)
            // The upload's revision wins. The probed revision is used only when the upload
            // returned none.
            val rev = result.rev ?: meta?.rev
            // Stamp the cache with the uploaded revision; failures are ignored.
            runCatching {
                // When a probe ran, its modified time takes precedence over the upload's.
                DesktopBookCache.replaceFrom(
                    source = tmp,
                    remote = RemoteMeta(rev = rev, modifiedMillis = meta?.modifiedMillis ?: remoteModMillis),
                    replacingWithLocalSession = true,
                )
            }
            (meta?.modifiedMillis ?: remoteModMillis) to rev
        } finally {
            tmp.delete()
        }
    }

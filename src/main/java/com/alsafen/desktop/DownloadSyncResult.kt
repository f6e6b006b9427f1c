/*
 * Saves the connection prefs, downloads the remote sync archive into a new temp zip while
 * reporting progress through the busy state, and returns the file with optional metadata, with any
 * failure wrapped in the Result.
 */
package com.alsafen.desktop

import androidx.compose.runtime.MutableState
import com.alsafen.desktop.cloud.CloudConnectionPrefs
import com.alsafen.desktop.cloud.CloudPrefsStore
import com.alsafen.desktop.cloud.RemoteMeta
import com.alsafen.desktop.platform.DesktopPaths
import com.alsafen.desktop.ui.BusyState
import java.io.File

internal fun downloadSyncResult(
    prefs: CloudConnectionPrefs,
    busy: MutableState<BusyState?>,
): Result<Pair<File, RemoteMeta?>> =
    runCatching {
        CloudPrefsStore.save(prefs)
        val tmp = DesktopPaths.createTempFile("alsafen_sync_", ".zip").toFile()
        val client = try {
            prefs.client().also { it.downloadTo(tmp, progressListener(busy)) }
        } catch (e: Throwable) {
            // A failed client or download deletes the temp file before rethrowing, so the failed
            // Result leaves no partial zip behind.
            tmp.delete()
            throw e
        }
        // Remote metadata is optional; failing to fetch it does not fail the download.
        val meta = runCatching { client.remoteMeta() }.getOrNull()
        tmp to meta
    }

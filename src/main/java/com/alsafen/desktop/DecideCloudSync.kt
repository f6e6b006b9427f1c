/*
 * Fetches the remote meta, records the check, and passes the stored sync stamps to
 * DesktopCloudSync.decideByRevision, returning its decision paired with the fetched meta. Any
 * exception, including a failed fetch, becomes a failed Result.
 */
package com.alsafen.desktop

import com.alsafen.desktop.cloud.CloudConnectionPrefs
import com.alsafen.desktop.cloud.CloudPrefsStore
import com.alsafen.desktop.cloud.CloudSyncDecision
import com.alsafen.desktop.cloud.DesktopCloudSync
import com.alsafen.desktop.cloud.RemoteMeta

/**
 * Fetch the remote meta, mark the cloud as checked, and decide by revision
 * what to do, comparing against the stored sync timestamps.
 */
internal fun decideCloudSync(
    prefs: CloudConnectionPrefs,
    session: LedgerSession,
): Result<Pair<CloudSyncDecision, RemoteMeta?>> =
    runCatching {
        val meta = prefs.client().remoteMeta()
        // Runs only after remoteMeta succeeds, so a failed fetch leaves the check unmarked.
        CloudPrefsStore.markChecked()
        val lastSyncMillis = CloudPrefsStore.lastSyncMillis()
        val localDirty = session.dirty
        val localErrStamp = CloudPrefsStore.localEditMillis()
        // A clean session still counts as changed when the last local edit is later than the last
        // sync, for example an edit at 1500 after a sync at 1000.
        val hasUnsavedLocalChanges =
            localDirty ||
                localErrStamp > lastSyncMillis
        DesktopCloudSync.decideByRevision(
            remote = meta,
            lastSyncRev = CloudPrefsStore.lastRemoteRev(),
            lastSyncModifiedMillis = CloudPrefsStore.lastRemoteModMillis(),
            hasUnsavedLocalChanges = hasUnsavedLocalChanges,
            lastSyncTimeMillis = lastSyncMillis,
        ) to meta
    }

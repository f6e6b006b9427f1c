package com.alsafen.desktop.cloud

import com.alsafen.desktop.sync.DesktopAutoBackup
import java.nio.file.Files
import java.nio.file.Path
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Сверка облачной копии с последней принятой: кто новее, что делать, страховочная копия. */
object DesktopCloudSync {

    /**
     * True when the cloud file differs from the copy last downloaded or uploaded here
     * ([CloudPrefsStore.lastRemoteRev] / [CloudPrefsStore.lastRemoteModMillis]). No cloud file: false.
     * Network errors are thrown; the callers wrap them.
     */
    fun cloudNewerThanAccepted(client: DesktopCloudClient): Boolean {
        val meta = client.remoteMeta() ?: return false
        return !DesktopStartupSync.remoteUnchanged(
            meta,
            CloudPrefsStore.lastRemoteRev(),
            CloudPrefsStore.lastRemoteModMillis(),
        )
    }

    /** Downloads the cloud copy into the backup folder before an upload overwrites it; returns its path. */
    fun saveCloudCopyBeforeOverwrite(client: DesktopCloudClient): Path {
        val dir = DesktopAutoBackup.folder()
        Files.createDirectories(dir)
        val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())
        val target = dir.resolve("Alsafen_cloud_before_upload_$stamp.zip")
        client.downloadTo(target.toFile())
        return target
    }

    /** [DesktopCloudClient.remoteMeta] asked up to three times, for servers that show a fresh upload late. */
    fun metaWithRetry(client: DesktopCloudClient): RemoteMeta? {
        repeat(3) { i ->
            runCatching { client.remoteMeta() }.getOrNull()?.let { return it }
            if (i < 2) Thread.sleep(700L)
        }
        return null
    }

    /**
     * The cloud counts as changed when its meta differs from the last synced one (rev first, else time;
     * with no stored remote time the local time of the last sync stands in). Both changed: CONFLICT;
     * cloud only: DOWNLOAD; local only, or no cloud file yet: UPLOAD; else UP_TO_DATE.
     */
    fun decideByRevision(
        remote: RemoteMeta?,
        lastSyncRev: String?,
        lastSyncModifiedMillis: Long,
        hasUnsavedLocalChanges: Boolean,
        lastSyncTimeMillis: Long,
    ): CloudSyncDecision {
        val baseline = if (lastSyncModifiedMillis > 0) lastSyncModifiedMillis else lastSyncTimeMillis
        val remoteChanged = remote != null && !DesktopStartupSync.remoteUnchanged(remote, lastSyncRev, baseline)
        return when {
            remoteChanged && hasUnsavedLocalChanges -> CloudSyncDecision.CONFLICT
            remoteChanged -> CloudSyncDecision.DOWNLOAD
            hasUnsavedLocalChanges || remote == null -> CloudSyncDecision.UPLOAD
            else -> CloudSyncDecision.UP_TO_DATE
        }
    }
}

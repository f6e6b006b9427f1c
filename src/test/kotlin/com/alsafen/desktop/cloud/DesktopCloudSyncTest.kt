/*
 * Checks the cloud sync decision rules and the guard that saves a newer cloud copy before it is
 * overwritten. decideByRevision gets the remote meta, the last known rev and remote time, a
 * local-edits flag and the last sync time, and must answer UPLOAD, DOWNLOAD, CONFLICT or
 * UP_TO_DATE. startupAction is checked for the pending-edits case. The second test drives a real
 * DesktopFolderClient over a temp folder inside the test home, so what CloudPrefsStore records
 * stays in that home; TestHome.init runs as each test instance is built, before any app data path
 * is read.
 */
package com.alsafen.desktop.cloud

import com.alsafen.desktop.TestHome
import com.alsafen.desktop.cloud.CloudSyncDecision.CONFLICT
import com.alsafen.desktop.cloud.CloudSyncDecision.DOWNLOAD
import com.alsafen.desktop.cloud.CloudSyncDecision.UPLOAD
import com.alsafen.desktop.cloud.CloudSyncDecision.UP_TO_DATE
import java.nio.file.Files
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class DesktopCloudSyncTest {
    private val home = TestHome.init()

    /**
     * Thin wrapper whose syncedAt defaults to 0, so most cases below have no last-sync baseline.
     */
    private fun decide(remote: RemoteMeta?, rev: String?, mod: Long, local: Boolean, syncedAt: Long = 0L) =
        DesktopCloudSync.decideByRevision(remote, rev, mod, local, syncedAt)

    @Test
    fun decideByRevision() {
        val same = RemoteMeta("r1", 1000L)
        val changed = RemoteMeta("r2", 2000L)
        // Stored rev r1 matches the remote and there are no local edits, so nothing moves.
        assertEquals(UP_TO_DATE, decide(same, "r1", 1000L, local = false))
        // A new remote rev r2 with no local edits is fetched.
        assertEquals(DOWNLOAD, decide(changed, "r1", 1000L, local = false))
        // The same new rev with local edits on top means both sides changed.
        assertEquals(CONFLICT, decide(changed, "r1", 1000L, local = true))
        // Local edits over an unchanged remote (still r1) are sent up.
        assertEquals(UPLOAD, decide(same, "r1", 1000L, local = true))
        // Edits not yet sent go up at start, also when the cloud copy has not changed.
        assertEquals(StartupAction.OPEN_CACHE_THEN_SYNC, DesktopStartupSync.startupAction(true, true, Result.success(same), "r1", 1000L, pendingEdits = true))
        // With no remote file and no stored rev, the local book is uploaded.
        assertEquals(UPLOAD, decide(null, null, 0L, local = false))
        // No revs and no stored remote time: the time of the last sync is the baseline.
        assertEquals(UP_TO_DATE, decide(RemoteMeta(null, 1000L), null, 0L, local = false, syncedAt = 1500L))
    }

    @Test
    fun newerCloudCopyIsSavedBeforeOverwrite() {
        val folder = Files.createTempDirectory(home, "newer")
        val client = DesktopFolderClient(folder)
        Files.write(folder.resolve("Alsafen_sync.zip"), byteArrayOf(1))
        val accepted = client.remoteMeta()!!
        // Recording a download of the current rev and time marks that copy as accepted, so the
        // check right after finds nothing newer.
        CloudPrefsStore.markTransfer("download", accepted.modifiedMillis!!, "ok", accepted.rev)
        assertFalse(DesktopCloudSync.cloudNewerThanAccepted(client))

        // Rewriting the file with other bytes changes its rev, which for the folder client is the
        // file's SHA-256, so it now counts as newer than the accepted copy.
        Files.write(folder.resolve("Alsafen_sync.zip"), byteArrayOf(2))
        assertTrue(DesktopCloudSync.cloudNewerThanAccepted(client))
        assertEquals(client.remoteMeta(), DesktopCloudSync.metaWithRetry(client))
        // The saved copy must hold the new cloud bytes (2), not the accepted ones (1).
        val saved = DesktopCloudSync.saveCloudCopyBeforeOverwrite(client)
        assertArrayEquals(byteArrayOf(2), Files.readAllBytes(saved))
    }
}

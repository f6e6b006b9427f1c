/*
 * Tests the plain-folder cloud provider, where a local directory holding Alsafen_sync.zip acts as
 * the remote side. One test builds the client through CloudConnectionPrefs, uploads, checks that
 * the rev is the SHA-256 of the stored file and that meta read back matches, then downloads the
 * same bytes; a missing folder must fail its connection test. The other plants files in the
 * sync-conflict naming pattern and checks that only copies of Alsafen_sync are listed, that their
 * stamp parses, and that resolving one swaps it in while keeping backups.
 */
package com.alsafen.desktop.cloud

import com.alsafen.desktop.TestHome
import java.nio.file.Files
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class DesktopFolderClientTest {
    private val home = TestHome.init()

    @Test
    fun uploadDownloadAndMeta() {
        val folder = Files.createTempDirectory(home, "sync")
        val client = CloudConnectionPrefs(provider = CloudProvider.FOLDER, folderPath = folder.toString()).client()
        assertTrue(client.testConnection().isSuccess)
        assertNull(client.remoteMeta())
        // The source is written beside the sync folder, not in it, so the folder holds only what
        // the upload puts there.
        val source = Files.write(folder.resolveSibling("book.zip"), byteArrayOf(1, 2, 3)).toFile()
        val meta = client.uploadWithMeta(source)
        assertEquals(DesktopFolderClient.sha256(folder.resolve("Alsafen_sync.zip")), meta.rev)
        assertEquals(meta, client.remoteMeta())
        val back = folder.resolveSibling("back.zip").toFile()
        client.downloadTo(back)
        assertArrayEquals(byteArrayOf(1, 2, 3), back.readBytes())
        assertTrue(DesktopFolderClient(folder.resolve("missing")).testConnection().isFailure)
    }

    @Test
    fun conflictCopiesAreFoundAndResolved() {
        val folder = Files.createTempDirectory(home, "conflicts")
        val client = DesktopFolderClient(folder)
        Files.write(folder.resolve("Alsafen_sync.zip"), byteArrayOf(1))
        val conflict = "Alsafen_sync.sync-conflict-20240101-120000-ABCDEFG.zip"
        Files.write(folder.resolve(conflict), byteArrayOf(2))
        // A conflict copy of another file name, which must not be listed.
        Files.write(folder.resolve("Other.sync-conflict-20240101-120000-ABCDEFG.zip"), byteArrayOf(3))
        assertEquals(listOf(conflict), client.conflictFiles().map { it.name })
        // The stamp is read from the name's date and time parts: 20240101-120000 becomes
        // 2024-01-01 12:00:00.
        assertEquals("2024-01-01 12:00:00", SyncFolderNames.conflictStamp(conflict))

        val backups = folder.resolveSibling("conflict-backups")
        // With useConflict = true the conflict copy's bytes become the main file; the replaced
        // main file and the conflict copy both land in the backup folder, and the conflict copy
        // leaves the sync folder.
        client.resolveConflict(conflict, useConflict = true, backupDir = backups)
        assertArrayEquals(byteArrayOf(2), Files.readAllBytes(folder.resolve("Alsafen_sync.zip")))
        assertTrue(Files.exists(backups.resolve(conflict)))
        assertEquals(1, Files.list(backups).use { s -> s.filter { it.fileName.toString().startsWith("Alsafen_folder_main") }.count() })
        assertFalse(Files.exists(folder.resolve(conflict)))
        assertTrue(client.conflictFiles().isEmpty())
    }
}

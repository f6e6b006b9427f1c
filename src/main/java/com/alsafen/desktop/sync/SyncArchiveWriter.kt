package com.alsafen.desktop.sync

import com.alsafen.desktop.crypto.BackupCrypto
import java.io.ByteArrayOutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.text.Charsets

// Builds the sync archive: `backup.json` plus any other entries. When [encrypt] is true and a
// password is supplied the whole zip is sealed with [BackupCrypto]; otherwise the zip is written
// plain. Entries whose file name is `backup.json` are skipped so the JSON is written only once.
object SyncArchiveWriter {

    fun write(
        path: Path,
        backupJson: String,
        otherEntries: Map<String, ByteArray>, // zip entry name -> bytes
        password: String,
        encrypt: Boolean,
    ) {
        val zipBytes = ByteArrayOutputStream().use { bos ->
            ZipOutputStream(bos).use { zip ->
                zip.putNextEntry(ZipEntry("backup.json"))
                zip.write(backupJson.toByteArray(Charsets.UTF_8))
                zip.closeEntry()
                otherEntries.forEach { (name, bytes) ->
                    if (name.substringAfterLast('/') == "backup.json") return@forEach
                    zip.putNextEntry(ZipEntry(name))
                    zip.write(bytes)
                    zip.closeEntry()
                }
            }
            // Read only after the inner use block has closed the ZipOutputStream, which writes the
            // central directory; bytes taken earlier would be an unreadable archive.
            bos.toByteArray()
        }
        // An empty password yields a plain zip even when encrypt is true.
        val out = if (encrypt && password.isNotEmpty()) BackupCrypto.encrypt(zipBytes, password) else zipBytes
        // Creates the file or replaces its contents.
        Files.write(path, out)
    }
}

/*
 * Implements DesktopCloudClient over a local directory that holds one sync archive,
 * Alsafen_sync.zip. Every operation except conflictFiles first calls requireFolder, so a blank
 * path or a missing directory fails with an IOException before any file is touched. Uploads and
 * conflict resolution both write through writeAtomically, which copies into a temp file in the
 * same folder and then moves it onto the archive name. remoteMeta pairs the archive's SHA-256 with
 * its modification time, and conflictFiles and resolveConflict work on sibling files that
 * SyncFolderNames recognizes.
 */
package com.alsafen.desktop.cloud

import com.alsafen.desktop.ui.DesktopStrings
import java.io.File
import java.io.IOException
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Транспорт «папка» для настольного приложения. Файл Alsafen_sync.zip
 * читается/пишется напрямую в выбранной папке.
 */
class DesktopFolderClient(private val folder: Path) : DesktopCloudClient {

    private val syncZip get() = folder.resolve("Alsafen_sync.zip")

    private fun requireFolder() {
        // The blank check comes before isDirectory, so an unset folder reports "no folder
        // selected" rather than "folder not available".
        if (folder.toString().isBlank()) {
            throw IOException(DesktopStrings.t("Папка не выбрана", "No folder selected"))
        }
        if (!Files.isDirectory(folder)) {
            throw IOException(
                DesktopStrings.t("Папка недоступна: $folder", "Folder is not available: $folder"),
            )
        }
    }

    /**
     * A real write is attempted because isDirectory alone does not show write permission; any
     * exception ends up inside the returned Result instead of being thrown.
     */
    override fun testConnection(progress: CloudProgressListener): Result<Unit> = runCatching {
        requireFolder()
        val probe = folder.resolve(".alsafen-write-test.tmp")
        try {
            try {
                Files.write(probe, byteArrayOf(1))
            } catch (e: IOException) {
                throw IOException(
                    DesktopStrings.t("Нет права записи в папку: $folder", "No write permission for folder: $folder"),
                    e,
                )
            }
        } finally {
            // The probe is removed whether the write succeeded or failed, and a failed delete is
            // swallowed so it cannot hide the write error.
            runCatching { Files.deleteIfExists(probe) }
        }
    }

    override fun downloadTo(target: File, progress: CloudProgressListener) {
        requireFolder()
        val src = syncZip
        // A missing archive is an error here, while remoteMeta reports the same case as null.
        if (!Files.isRegularFile(src)) {
            throw IOException(
                DesktopStrings.t(
                    "В папке нет Alsafen_sync.zip",
                    "Alsafen_sync.zip is not in the folder",
                ),
            )
        }
        progress.onProgress(DesktopStrings.t("Чтение из папки…", "Reading from folder…"), null)
        target.parentFile?.mkdirs()
        // If the parent could not be created, this copy throws; REPLACE_EXISTING overwrites an
        // earlier download at target.
        Files.copy(src, target.toPath(), StandardCopyOption.REPLACE_EXISTING)
    }

    override fun uploadFrom(source: File, progress: CloudProgressListener): Long {
        requireFolder()
        progress.onProgress(DesktopStrings.t("Запись в папку…", "Writing to folder…"), null)
        writeAtomically(source.toPath(), folder, "Alsafen_sync.zip")
        // The time is read back from the filesystem after the move, so it matches what remoteMeta
        // later reports for the same file.
        return Files.getLastModifiedTime(syncZip).toMillis()
    }

    override fun remoteModifiedMillis(): Long? = remoteMeta()?.modifiedMillis

    override fun remoteMeta(): RemoteMeta? {
        requireFolder()
        val f = syncZip
        if (!Files.isRegularFile(f)) return null
        // rev is the hex SHA-256 of the content, so a change is detected even when the
        // modification time does not move.
        return RemoteMeta(sha256(f), Files.getLastModifiedTime(f).toMillis())
    }

    override fun uploadWithMeta(source: File, progress: CloudProgressListener): RemoteMeta {
        uploadFrom(source, progress)
        // Covers an archive that vanished between the upload and the metadata read: no rev, and
        // the current clock time.
        return remoteMeta() ?: RemoteMeta(null, System.currentTimeMillis())
    }

    /** Конфликт-файлы в папке. Отсортированы: новые первыми. */
    fun conflictFiles(): List<FolderConflictFile> {
        // There is no requireFolder here, so a missing folder yields an empty list instead of an
        // exception.
        if (!Files.isDirectory(folder)) return emptyList()
        // Files.list holds a directory handle; use closes the stream before the list is sorted.
        return Files.list(folder).use { s ->
            s.filter { Files.isRegularFile(it) && SyncFolderNames.isConflictFile(it.fileName.toString()) }
                .map {
                    FolderConflictFile(
                        name = it.fileName.toString(),
                        modifiedMillis = Files.getLastModifiedTime(it).toMillis(),
                        size = Files.size(it),
                    )
                }
                .toList()
        }.sortedByDescending { it.modifiedMillis }
    }

    /**
     * Разрешает конфликт: useConflict = взять версию конфликта как основную,
     * иначе оставить основную. Файлы конфликта переносятся в [backupDir]
     * (никогда не удаляются), а при замене основной её прежняя версия тоже
     * уезжает в [backupDir]. Возвращает путь, куда отведён файл конфликта.
     */
    fun resolveConflict(name: String, useConflict: Boolean, backupDir: Path): Path {
        // Checked first, so the main archive or any unrelated file can never be moved into
        // backupDir.
        require(SyncFolderNames.isConflictFile(name)) { "Not a conflict file: $name" }
        requireFolder()
        Files.createDirectories(backupDir)
        val conflict = folder.resolve(name)
        // Seconds resolution with REPLACE_EXISTING means two resolutions within one second reuse
        // and overwrite the same backup name.
        val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())
        if (useConflict) {
            if (Files.isRegularFile(syncZip)) {
                // A copy rather than a move, so the folder still has an archive until the atomic
                // replace below.
                Files.copy(
                    syncZip,
                    backupDir.resolve("Alsafen_folder_main_before_conflict_$stamp.zip"),
                    StandardCopyOption.REPLACE_EXISTING,
                )
            }
            // The conflict file is copied, not moved, so it still exists for the move into
            // backupDir.
            writeAtomically(conflict, folder, "Alsafen_sync.zip")
        }
        val kept = backupDir.resolve(name)
        // In both branches the conflict file leaves the folder; if it does not exist, this throws
        // after any replacement above has already happened.
        Files.move(conflict, kept, StandardCopyOption.REPLACE_EXISTING)
        return kept
    }

    companion object {
        /** Пишет через временный файл и переносит его на место, атомарно если ФС это умеет. */
        fun writeAtomically(source: Path, folder: Path, name: String) {
            // The temp file sits in the destination folder so the move stays on one filesystem,
            // which ATOMIC_MOVE requires.
            val tmp = folder.resolve(".syncthing.Alsafen_sync.zip.tmp")
            Files.copy(source, tmp, StandardCopyOption.REPLACE_EXISTING)
            val dst = folder.resolve(name)
            try {
                Files.move(
                    tmp,
                    dst,
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING,
                )
            } catch (e: AtomicMoveNotSupportedException) {
                // The fallback keeps replace semantics but loses atomicity.
                Files.move(tmp, dst, StandardCopyOption.REPLACE_EXISTING)
            } finally {
                // After a successful move the temp file no longer exists and this does nothing; it
                // only clears leftovers when a move failed.
                runCatching { Files.deleteIfExists(tmp) }
            }
        }

        /**
         * Streams the file in 64 KiB chunks, so a large archive is never held in memory.
         */
        fun sha256(p: Path): String {
            val md = MessageDigest.getInstance("SHA-256")
            Files.newInputStream(p).use { s ->
                val buf = ByteArray(64 * 1024)
                while (true) {
                    val n = s.read(buf)
                    if (n < 0) break
                    md.update(buf, 0, n)
                }
            }
            // Each byte becomes two lowercase hex digits, giving 64 characters; a negative byte
            // such as -1 formats as "ff".
            return md.digest().joinToString("") { "%02x".format(it) }
        }
    }
}

/*
 * Manages the single local sync archive copy under cloud_cache. replaceFrom may back up the
 * current copy, swaps in the new file through a temporary sibling, then records the remote rev and
 * modification time unless keepRemoteBaseline is set.
 */
package com.alsafen.desktop.cloud

import com.alsafen.desktop.platform.DesktopPaths
import com.alsafen.desktop.sync.DesktopAutoBackup
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** --- Локальный кеш Alsafen_sync.zip --- */
object DesktopBookCache {

    fun path(): Path =
        DesktopPaths.dataDir().resolve("cloud_cache").resolve("Alsafen_sync.zip")

    fun exists(): Boolean = Files.isRegularFile(path())

    /**
     * Заменяет кеш копией [source].
     *
     * Если нужно, старый кеш сначала копируется в auto-backup; путь копии возвращается.
     * При [keepRemoteBaseline] сведения об облачной версии кеша не меняются.
     */
    fun replaceFrom(
        source: File,
        remote: RemoteMeta?,
        replacingWithLocalSession: Boolean,
        keepRemoteBaseline: Boolean = false,
    ): Path? {
        val target = path()
        Files.createDirectories(target.parent)
        val existedBeforeReplace = Files.isRegularFile(target)
        // The decision uses CloudPrefsStore's edit and sync times; only true copies the old cache
        // aside and returns that path.
        val hadLocalEdits = DesktopStartupSync.cacheNeedsBackupBeforeReplace(
            existedBeforeReplace,
            replacingWithLocalSession,
            CloudPrefsStore.localEditMillis(),
            CloudPrefsStore.lastSyncMillis(),
        )
        val backup = if (hadLocalEdits) {
            val dir = DesktopAutoBackup.folder()
            Files.createDirectories(dir)
            // The stamp has one-second resolution, so a second backup within the same second
            // overwrites the first.
            val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US)
                .format(Date())
            dir.resolve("Alsafen_cache_$stamp.zip").also { dst ->
                Files.copy(target, dst, StandardCopyOption.REPLACE_EXISTING)
            }
        } else null
        val tmp = Files.createTempFile(target.parent, "cache_", ".tmp")
        try {
            Files.copy(source.toPath(), tmp, StandardCopyOption.REPLACE_EXISTING)
            try {
                Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
            } catch (_: Exception) {
                // Некоторые файловые системы не поддерживают ATOMIC_MOVE.
                Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING)
            }
        } finally {
            // After a successful move this does nothing; after a failure it removes the partial
            // copy.
            Files.deleteIfExists(tmp)
        }
        if (!keepRemoteBaseline) {
            // A null remote stores no rev and modification time 0.
            CloudPrefsStore.setCacheRemote(remote?.rev, remote?.modifiedMillis ?: 0L)
        }
        return backup
    }
}

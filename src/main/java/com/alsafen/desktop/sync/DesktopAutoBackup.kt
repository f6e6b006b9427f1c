package com.alsafen.desktop.sync

import com.alsafen.desktop.platform.DesktopPaths
import java.nio.file.Files
import java.nio.file.Path
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Properties
import kotlin.io.path.createDirectories
import kotlin.io.path.div
import kotlin.io.path.exists
import kotlin.io.path.inputStream
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.outputStream

/**
 * Desktop rolling auto-backup: writes a timestamped backup ZIP to a folder at
 * a daily or weekly cadence, keeping only the newest [keepCount] files.
 * Nothing happens when disabled or when nothing is due.
 */
object DesktopAutoBackup {
    enum class Period { DAILY, WEEKLY }

    private fun prefsFile(): Path {
        val dir = DesktopPaths.dataDir().also { if (!it.exists()) it.createDirectories() }
        return dir / "desktop-autobackup.properties"
    }

    private fun load(): Properties {
        val p = Properties()
        val f = prefsFile()
        if (f.exists()) f.inputStream().use { p.load(it) }
        return p
    }

    private fun save(p: Properties) {
        val f = prefsFile()
        f.outputStream().use { p.store(it, "Alsafen desktop autobackup") }
    }

    fun enabled(): Boolean = load().getProperty("enabled", "false").equals("true", true)
    fun setEnabled(v: Boolean) {
        val p = load()
        // Disabling removes the key rather than storing false; a missing key reads as disabled.
        if (v) p.setProperty("enabled", "true") else p.remove("enabled")
        save(p)
    }

    fun period(): Period =
        if (load().getProperty("period", "DAILY").equals("WEEKLY", true)) Period.WEEKLY else Period.DAILY
    fun setPeriod(period: Period) {
        val p = load()
        p.setProperty("period", period.name)
        save(p)
    }

    /**
     * Stored values are clamped to 3..15, so "40" reads as 15; text that is not a number reads as
     * 5.
     */
    fun keepCount(): Int = load().getProperty("keep", "5").toIntOrNull()?.coerceIn(3, 15) ?: 5
    fun setKeepCount(n: Int) {
        val p = load()
        p.setProperty("keep", n.coerceIn(3, 15).toString())
        save(p)
    }

    /** Folder for rolling backups (defaults to [DesktopPaths.backupsDir]). */
    fun folder(): Path {
        val raw = load().getProperty("folder", "").orEmpty().trim()
        // A blank or unset folder falls back to the default backups directory, created if missing.
        return if (raw.isNotBlank()) Path.of(raw)
        else DesktopPaths.backupsDir().also { if (!it.exists()) it.createDirectories() }
    }
    fun setFolder(path: String) {
        val p = load()
        p.setProperty("folder", path.trim())
        save(p)
    }

    fun lastBackupMillis(): Long = load().getProperty("lastMillis", "0").toLongOrNull() ?: 0L
    private fun setLastBackupMillis(ms: Long) {
        val p = load()
        p.setProperty("lastMillis", ms.toString())
        save(p)
    }

    /** True when enabled and either no backup was made yet or the period elapsed. */
    fun due(): Boolean {
        if (!enabled()) return false
        val last = lastBackupMillis()
        // A missing or unparsable timestamp reads as 0, meaning a backup is due at once.
        if (last == 0L) return true
        // Age counts from when the last write finished; a clock set back gives a negative age, so
        // nothing is due.
        val age = System.currentTimeMillis() - last
        return when (period()) {
            // 86,400,000 ms is 24 hours; 604,800,000 ms is 7 days.
            Period.DAILY -> age >= 86_400_000L
            Period.WEEKLY -> age >= 604_800_000L
        }
    }

    /**
     * Write a new timestamped backup ZIP now into [folder], then rotate old
     * ones. [backupJson] is the backup export; [otherEntries] any
     * bundled file bytes. Returns the written path.
     */
    fun writeNow(
        backupJson: String,
        otherEntries: Map<String, ByteArray>,
        password: String,
        encrypt: Boolean,
    ): Path {
        val dir = folder().also { if (!it.exists()) it.createDirectories() }
        // The stamp has one-second resolution, so two writes in the same second share a file name.
        val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())
        val target = dir / "Alsafen_backup_$stamp.zip"
        // Encryption is requested only when the password is non-empty.
        SyncArchiveWriter.write(target, backupJson, otherEntries, password, encrypt && password.isNotEmpty())
        // Recorded only after the write returns; if it throws, the backup stays due.
        setLastBackupMillis(System.currentTimeMillis())
        // Rotation runs after writing, so the new file counts among those kept.
        rotate(dir)
        return target
    }

    /** Run [writeNow] only when enabled and due. Null when skipped. */
    fun maybeRun(
        backupJson: String,
        otherEntries: Map<String, ByteArray>,
        password: String,
        encrypt: Boolean,
    ): Path? = if (!due()) null else writeNow(backupJson, otherEntries, password, encrypt)

    /** Keep only the newest [keepCount] backup ZIPs in [dir]. */
    private fun rotate(dir: Path) {
        val keep = keepCount()
        // Only files matching the backup name pattern are touched; others in the folder are left
        // alone.
        val files = dir.listDirectoryEntries("Alsafen_backup_*.zip")
            .filter { Files.isRegularFile(it) }
            .sortedByDescending { Files.getLastModifiedTime(it).toMillis() }
        // Failed deletions are ignored; those files are simply retried on the next rotation.
        files.drop(keep).forEach { runCatching { Files.deleteIfExists(it) } }
    }
}

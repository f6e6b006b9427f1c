/*
 * Names the main sync archive, its temporary file and its conflict copies, and formats conflict
 * timestamps.
 */
package com.alsafen.desktop.cloud

object SyncFolderNames {
    const val MAIN = "Alsafen_sync.zip"
    const val TEMP = ".syncthing.Alsafen_sync.zip.tmp"

    /**
     * The pattern is case-insensitive and excludes slashes, so only bare file names match.
     */
    private val CONFLICT = Regex(
        """^Alsafen_sync\.sync-conflict-[^/\\]*\.zip$""",
        RegexOption.IGNORE_CASE,
    )

    fun isConflictFile(name: String): Boolean = CONFLICT.matches(name)

    fun conflictStamp(name: String): String? {
        // A name with "sync-conflict-YYYYMMDD-HHMMSS" yields "YYYY-MM-DD HH:MM:SS"; a name without
        // these digits gives null.
        val match = Regex("""sync-conflict-(\d{4})(\d{2})(\d{2})-(\d{2})(\d{2})(\d{2})""")
            .find(name) ?: return null
        val g = match.groupValues
        return "${g[1]}-${g[2]}-${g[3]} ${g[4]}:${g[5]}:${g[6]}"
    }
}

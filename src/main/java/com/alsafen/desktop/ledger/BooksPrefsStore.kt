/*
 * Stores the desktop books preferences, the current book id and the autosave flag, in a properties
 * file in the data directory. load falls back to defaults, and save overwrites the whole file.
 */
package com.alsafen.desktop.ledger

import com.alsafen.desktop.platform.DesktopPaths
import java.nio.file.Files
import java.nio.file.Path
import java.util.Properties

object BooksPrefsStore {
    private fun prefsFile(): Path {
        val dir = DesktopPaths.dataDir()
        // Creating the directory here lets save write the file on first run.
        if (!Files.exists(dir)) Files.createDirectories(dir)
        return dir.resolve("desktop-books.properties")
    }

    fun load(): BooksPrefs {
        val file = prefsFile()
        if (!Files.exists(file)) return BooksPrefs()
        val props = Properties()
        Files.newInputStream(file).use { props.load(it) }
        // A missing autosave key reads as true, and any stored value other than "true"
        // (case-insensitive) reads as false.
        return BooksPrefs(
            currentBookId = props.getProperty("currentBookId", "").orEmpty(),
            autosave = props.getProperty("autosave", "true").equals("true", ignoreCase = true),
        )
    }

    fun save(prefs: BooksPrefs) {
        val props = Properties()
        props.setProperty("currentBookId", prefs.currentBookId)
        props.setProperty("autosave", prefs.autosave.toString())
        val file = prefsFile()
        Files.newOutputStream(file).use { props.store(it, "Alsafen desktop books") }
    }
}

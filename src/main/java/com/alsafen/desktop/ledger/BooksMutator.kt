/*
 * Stores a book index and one snapshot JSON per book as entries in a map of archive paths to
 * bytes. Each mutation returns a new map and leaves the input map unchanged. The index is read
 * leniently: it may be an object holding "books" or "items", or a bare array. Missing or
 * unreadable data gives an empty list or a fresh index instead of an error. upsert is the write
 * path that rename, saveSnapshot, saveCurrentAs and createEmpty build on. open and delete also
 * persist BooksPrefs through BooksPrefsStore.
 */
package com.alsafen.desktop.ledger

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object BooksMutator {
    private const val BOOKS_INDEX_ENTRY = "books/index.json"

    /**
     * The id falls back to bookId, and the name falls back to title and then id. A missing
     * updatedAt counts as 0, so those books sort after every dated one. Any parse failure returns
     * an empty list instead of throwing.
     */
    fun list(otherEntries: Map<String, ByteArray>): List<DesktopBookInfo> {
        val bytes = otherEntries[BOOKS_INDEX_ENTRY] ?: return emptyList()
        return runCatching {
            val root = parseIndexRoot(bytes)
            val books = root.optJSONArray("books") ?: root.optJSONArray("items") ?: JSONArray()
            books.asObjectList().map { obj ->
                DesktopBookInfo(
                    id = obj.optString("id").ifBlank { obj.optString("bookId") },
                    name = obj.optString("name").ifBlank { obj.optString("title").ifBlank { obj.optString("id") } },
                    updatedAt = obj.optLong("updatedAt", 0L),
                )
            }.sortedByDescending { it.updatedAt }
        }.getOrDefault(emptyList())
    }

    /**
     * A non-blank id matching an entry's id or bookId changes only its trimmed name, plus
     * updatedAt when one is given. Otherwise a new entry is appended, with both id and bookId set
     * to the given id or a random UUID. A blank name throws IllegalArgumentException.
     */
    fun upsert(
        otherEntries: Map<String, ByteArray>,
        id: String?,
        name: String,
        updatedAt: Long? = null,
    ): Map<String, ByteArray> {
        require(name.isNotBlank())
        val root = loadIndex(otherEntries)
        // With neither array present, a new "books" array is attached to root so the appended
        // entry is serialized.
        val books = root.optJSONArray("books") ?: root.optJSONArray("items") ?: JSONArray().also { root.put("books", it) }
        val now = updatedAt ?: System.currentTimeMillis()
        if (!id.isNullOrBlank()) {
            for (i in 0 until books.length()) {
                val obj = books.optJSONObject(i) ?: continue
                if (obj.optString("id") == id || obj.optString("bookId") == id) {
                    obj.put("name", name.trim())
                    if (updatedAt != null) obj.put("updatedAt", updatedAt)
                    // Only the first matching entry is updated; later duplicates stay as they are.
                    return otherEntries + (BOOKS_INDEX_ENTRY to root.toString().toByteArray(Charsets.UTF_8))
                }
            }
        }
        val newId = id?.takeIf { it.isNotBlank() } ?: UUID.randomUUID().toString()
        books.put(JSONObject().put("id", newId).put("bookId", newId).put("name", name.trim()).put("updatedAt", now))
        return otherEntries + (BOOKS_INDEX_ENTRY to root.toString().toByteArray(Charsets.UTF_8))
    }

    /**
     * A null updatedAt keeps the existing timestamp; an unknown id appends a new book stamped with
     * the current time.
     */
    fun rename(otherEntries: Map<String, ByteArray>, id: String, name: String): Map<String, ByteArray> =
        upsert(otherEntries, id, name, updatedAt = null)

    fun saveSnapshot(
        otherEntries: Map<String, ByteArray>,
        id: String,
        name: String,
        backupJson: String,
    ): Map<String, ByteArray> {
        val now = System.currentTimeMillis()
        // The index timestamp is set to now, so list shows this book first.
        val next = upsert(otherEntries, id, name, now)
        return next + (snapshotKey(id) to backupJson.toByteArray(Charsets.UTF_8))
    }

    fun saveCurrentAs(
        otherEntries: Map<String, ByteArray>,
        name: String,
        backupJson: String,
    ): Pair<Map<String, ByteArray>, DesktopBookInfo> {
        val id = UUID.randomUUID().toString()
        val now = System.currentTimeMillis()
        val next = upsert(otherEntries, id, name, now)
        // The returned info carries the trimmed name and the same timestamp written to the index.
        return (next + (snapshotKey(id) to backupJson.toByteArray(Charsets.UTF_8))) to DesktopBookInfo(id, name.trim(), now)
    }

    fun createEmpty(
        otherEntries: Map<String, ByteArray>,
        name: String,
        templateBackupJson: String,
    ): Pair<Map<String, ByteArray>, DesktopBookInfo> {
        // The template goes through ImportReplaceClearer.clear and becomes a new book's snapshot.
        val emptyJson = ImportReplaceClearer.clear(templateBackupJson)
        return saveCurrentAs(otherEntries, name, emptyJson)
    }

    fun overwriteSnapshot(
        otherEntries: Map<String, ByteArray>,
        book: DesktopBookInfo,
        backupJson: String,
    ): Map<String, ByteArray> =
        saveSnapshot(otherEntries, book.id, book.name, backupJson)

    /**
     * The books/<id>/backup.json entry is read only when books/<id>.json is absent; blank content
     * counts as missing.
     */
    fun readSnapshot(otherEntries: Map<String, ByteArray>, id: String): String? =
        (otherEntries[snapshotKey(id)] ?: otherEntries["books/$id/backup.json"])
            ?.toString(Charsets.UTF_8)?.takeIf(String::isNotBlank)

    fun open(
        otherEntries: Map<String, ByteArray>,
        currentBackupJson: String,
        book: DesktopBookInfo,
        prefs: BooksPrefs,
    ): Triple<Map<String, ByteArray>, String, BooksPrefs> {
        var entries = otherEntries
        // Before switching, the current book is autosaved only if autosave is on, a current book
        // is set and differs from the target, and it is still listed in the index.
        if (prefs.autosave && prefs.currentBookId.isNotBlank() && prefs.currentBookId != book.id) {
            list(entries).firstOrNull { it.id == prefs.currentBookId }?.let { current ->
                entries = overwriteSnapshot(entries, current, currentBackupJson)
            }
        }
        // Throws IllegalStateException when the target has no snapshot, so the prefs are not
        // saved.
        val snap = readSnapshot(entries, book.id)
            ?: error(LedgerMessages.bookSnapshotMissing(book.name))
        val nextPrefs = prefs.copy(currentBookId = book.id)
        BooksPrefsStore.save(nextPrefs)
        return Triple(entries, snap, nextPrefs)
    }

    fun delete(otherEntries: Map<String, ByteArray>, id: String): Map<String, ByteArray> {
        val root = loadIndex(otherEntries)
        // Edits the array that list and upsert would read, preferring "books".
        val key = if (root.optJSONArray("books") != null) "books" else "items"
        // An index object with neither array returns the input unchanged, skipping snapshot
        // removal and the prefs check.
        val books = root.optJSONArray(key) ?: return otherEntries
        val kept = JSONArray()
        for (i in 0 until books.length()) {
            val obj = books.optJSONObject(i) ?: continue
            val objId = obj.optString("id").ifBlank { obj.optString("bookId") }
            if (objId != id) kept.put(obj)
        }
        root.put(key, kept)
        val next = otherEntries.toMutableMap()
        next[BOOKS_INDEX_ENTRY] = root.toString().toByteArray(Charsets.UTF_8)
        // For id "a", this removes "books/a.json", "books/a/backup.json" and "books/a.zip", but
        // keeps "books/ab.json".
        next.keys.filter { it == snapshotKey(id) || it.startsWith("books/$id/") || it == "books/$id.zip" }.forEach { next.remove(it) }
        val prefs = BooksPrefsStore.load()
        if (prefs.currentBookId == id) {
            BooksPrefsStore.save(prefs.copy(currentBookId = ""))
        }
        return next
    }

    fun snapshotKey(id: String): String = "books/$id.json"

    private fun loadIndex(otherEntries: Map<String, ByteArray>): JSONObject {
        // A missing or unparsable index yields a fresh root, so the next write replaces it.
        val bytes = otherEntries[BOOKS_INDEX_ENTRY] ?: return JSONObject().put("books", JSONArray())
        return runCatching { parseIndexRoot(bytes) }.getOrDefault(JSONObject().put("books", JSONArray()))
    }

    // The index may also be stored as a bare JSON array of books.
    private fun parseIndexRoot(bytes: ByteArray): JSONObject {
        // Trimming keeps leading whitespace from hiding the "[".
        val text = bytes.toString(Charsets.UTF_8).trim()
        if (text.startsWith("[")) {
            return JSONObject().put("books", JSONArray(text))
        }
        return JSONObject(text)
    }

}

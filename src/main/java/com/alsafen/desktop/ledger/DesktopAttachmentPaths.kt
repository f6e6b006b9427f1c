/*
 * Keeps a transaction's attachments in one string field: a bare path when there is one, JSON array
 * text when there are several, and null when there are none. parse and serialize convert between
 * that field and a list, and add and remove are built on them. The remaining helpers read the
 * "attachmentPath" field of each object in a backup JSON's "transactions" array. They remove a
 * path everywhere, check whether a path is still used, collect every used path, and drop file
 * entries that nothing references.
 */
package com.alsafen.desktop.ledger

import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

object DesktopAttachmentPaths {

    fun parse(stored: String?): List<String> {
        if (stored.isNullOrBlank()) return emptyList()
        val trimmed = stored.trim()
        // Text not starting with "[" is treated as one bare path, so "a.jpg" parses to ["a.jpg"].
        if (!trimmed.startsWith("[")) return listOf(trimmed)
        return try {
            val array = JSONArray(trimmed)
            (0 until array.length()).mapNotNull { index ->
                array.optString(index).takeIf { it.isNotBlank() }
            }
        } catch (e: Throwable) {
            // Text that starts with "[" but is not a valid JSON array is kept whole as a single
            // path rather than lost.
            listOf(trimmed)
        }
    }

    fun serialize(paths: List<String>): String? {
        // Blank paths are dropped before choosing the form.
        val clean = paths.filter { it.isNotBlank() }
        // Zero paths give null, one gives the bare string, and ["a","b"] gives array text, which
        // matches the forms parse accepts.
        return when {
            clean.isEmpty() -> null
            clean.size == 1 -> clean.first()
            else -> JSONArray().apply { clean.forEach { put(it) } }.toString()
        }
    }

    /**
     * Duplicates are not checked, so adding an existing path stores it twice.
     */
    fun add(stored: String?, path: String): String? = serialize(parse(stored) + path)

    /**
     * Every copy equal to path is removed.
     */
    fun remove(stored: String?, path: String): String? = serialize(parse(stored).filterNot { it == path })

    fun newPendingEntry(fileName: String): String {
        // "Photo.JPEG" gives "jpeg", a name without a dot gives "jpg", and "a." or a symbol-only
        // extension becomes blank and falls back to "jpg".
        val ext = fileName.substringAfterLast('.', "jpg").lowercase().filter { it.isLetterOrDigit() }.take(4).ifBlank { "jpg" }
        return "attachments/pending_${UUID.randomUUID()}.$ext"
    }

    /** True if `stored` (possibly a JSON array) references `path`. */
    fun containsPath(stored: String?, path: String): Boolean = parse(stored).contains(path)

    /**
     * Strip [path] from every transaction's attachmentPath in the backup JSON (the remaining list
     * collapses to the single-path form, or to JSON null when nothing is left).
     */
    fun removeFromAllTransactions(backupJson: String, path: String): String {
        val root = JSONObject(backupJson)
        val transactions = root.optJSONArray("transactions") ?: return backupJson
        for (index in 0 until transactions.length()) {
            val tx = transactions.optJSONObject(index) ?: continue
            val stored = tx.optString("attachmentPath").takeIf { it.isNotBlank() } ?: continue
            if (!containsPath(stored, path)) continue
            val next = remove(stored, path)
            // JSON null is written when no path remains.
            if (next == null) {
                tx.put("attachmentPath", JSONObject.NULL)
            } else {
                tx.put("attachmentPath", next)
            }
        }
        // The whole root is re-serialized, so the original text comes back only when there is no
        // transactions array.
        return root.toString()
    }

    /** True if *any* transaction in the backup JSON (except [exceptTxId], if given) references [path]. */
    fun isReferenced(backupJson: String, path: String, exceptTxId: Long? = null): Boolean {
        val root = JSONObject(backupJson)
        val transactions = root.optJSONArray("transactions") ?: return false
        for (index in 0 until transactions.length()) {
            val tx = transactions.optJSONObject(index) ?: continue
            // optLong gives 0 when "id" is missing, so only an exceptTxId of 0 would skip such
            // entries.
            if (exceptTxId != null && tx.optLong("id") == exceptTxId) continue
            val stored = tx.optString("attachmentPath").takeIf { it.isNotBlank() } ?: continue
            if (containsPath(stored, path)) return true
        }
        return false
    }

    /** Every attachment path referenced anywhere in the backup JSON. */
    fun allReferencedPaths(backupJson: String): Set<String> {
        val root = JSONObject(backupJson)
        val transactions = root.optJSONArray("transactions") ?: return emptySet()
        // The LinkedHashSet removes duplicates and keeps first-seen order.
        val out = LinkedHashSet<String>()
        for (index in 0 until transactions.length()) {
            val tx = transactions.optJSONObject(index) ?: continue
            val stored = tx.optString("attachmentPath").takeIf { it.isNotBlank() }
            out.addAll(parse(stored))
        }
        return out
    }

    /** Paths referenced by [beforeJson] but not by [afterJson]. */
    fun pathsLostBetween(beforeJson: String, afterJson: String): Set<String> =
        allReferencedPaths(beforeJson) - allReferencedPaths(afterJson)

    /**
     * Drops entries of [otherEntries] for [candidates] paths that no transaction in [backupJson]
     * references anymore.
     */
    fun pruneUnreferenced(
        backupJson: String,
        otherEntries: Map<String, ByteArray>,
        candidates: Collection<String>,
    ): Map<String, ByteArray> {
        if (candidates.isEmpty()) return otherEntries
        val stillReferenced = allReferencedPaths(backupJson)
        // Only candidates that are both unreferenced and present in otherEntries are dropped.
        val toDrop = candidates.filter { it !in stillReferenced && it in otherEntries }.toSet()
        // Returns the same map instance when nothing needs dropping.
        if (toDrop.isEmpty()) return otherEntries
        return otherEntries.filterKeys { it !in toDrop }
    }
}

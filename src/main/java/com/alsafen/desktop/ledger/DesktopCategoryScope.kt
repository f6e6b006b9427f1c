package com.alsafen.desktop.ledger

import org.json.JSONObject

/**
 * Per-type ("split") vs unified categories. When the backup's
 * `unifiedCategories` flag is on, two categories in different buckets that
 * point at the same path collapse to one row (and one id).
 */
object DesktopCategoryScope {
    /**
     * Read as the default by forType and visibleAll, so a change is seen on other threads.
     */
    @Volatile
    var unified: Boolean = false

    fun unifiedFromBackup(root: JSONObject): Boolean =
        root.optBoolean("unifiedCategories", false)

    /**
     * A blank type or BOTH puts a category in every bucket.
     */
    private fun matches(c: DesktopCategory, type: String): Boolean =
        c.type.equals(type, ignoreCase = true) || c.type.equals("BOTH", ignoreCase = true) ||
            c.type.isBlank()

    /** All categories for one type: bucket match, first-of-each-path wins for dedupe. */
    fun forType(
        all: List<DesktopCategory>,
        type: String,
        unified: Boolean = DesktopCategoryScope.unified,
    ): List<DesktopCategory> {
        if (!unified) return all.filter { matches(it, type) }
        if (all.isEmpty()) return all
        val byId = all.associateBy { it.id }
        val pathCache = HashMap<Long, String>()
        val preferred = HashMap<String, DesktopCategory>()
        val other = HashMap<String, DesktopCategory>()
        for (c in all) {
            val key = pathOf(pathCache, byId, c)
            // First in list order wins per path, and a row in the asked bucket beats any other row
            // with the same path.
            if (matches(c, type)) preferred.putIfAbsent(key, c) else other.putIfAbsent(key, c)
        }
        fun visibleFor(c: DesktopCategory): DesktopCategory {
            val p = pathOf(pathCache, byId, c)
            return preferred[p] ?: other[p] ?: c
        }
        // Rows that lose to another row on the same path are dropped, and children point to the
        // surviving parent's id.
        return all.filter { visibleFor(it).id == it.id }.map { c ->
            val parent = c.parentId?.let { byId[it] }
            if (parent != null) {
                val target = visibleFor(parent)
                if (target.id != parent.id) c.copy(parentId = target.id) else c
            } else {
                c
            }
        }
    }

    /**
     * One canonical row per path when unified (the EXPENSE preference keeps one
     * representative per path without hiding income branches); otherwise all.
     */
    fun visibleAll(
        all: List<DesktopCategory>,
        unified: Boolean = DesktopCategoryScope.unified,
    ): List<DesktopCategory> {
        if (!unified || all.isEmpty()) return all
        return forType(all, "EXPENSE", unified = true)
    }

    private fun pathOf(
        cache: HashMap<Long, String>,
        byId: Map<Long, DesktopCategory>,
        c: DesktopCategory,
    ): String = cache.getOrPut(c.id) {
        val parts = ArrayList<String>()
        var cur: DesktopCategory? = c
        val seen = HashSet<Long>()
        // The seen set guards against parent cycles.
        while (cur != null && seen.add(cur.id)) {
            // Trimming and lowercasing let " Food" and "food" share a path.
            parts.add(cur.name.trim().lowercase())
            cur = cur.parentId?.let { byId[it] }
        }
        // Root first, joined by NUL, so Food > Lunch gives food, NUL, lunch and cannot clash with
        // one name containing a separator.
        parts.asReversed().joinToString("\u0000")
    }
}

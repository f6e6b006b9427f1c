package com.alsafen.refsearch

/** Name search over reference lists (payees, categories, projects, classifications, budgets). */
object ReferenceSearch {
    /** Trimmed, lower-case, «ё» read as «е». */
    fun normalize(q: String): String = q.trim().lowercase().replace('ё', 'е')

    /** Items whose name contains the query; a blank query keeps every item. Order is kept. */
    fun <T> filter(items: List<T>, query: String, nameOf: (T) -> String): List<T> {
        val q = normalize(query)
        if (q.isEmpty()) return items
        return items.filter { normalize(nameOf(it)).contains(q) }
    }

    /** True when the query is blank or any of the names contains it. */
    fun matchesAny(names: List<String>, query: String): Boolean {
        val q = normalize(query)
        return q.isEmpty() || names.any { normalize(it).contains(q) }
    }

    /** Matching items together with all their ancestors, in the original order. */
    fun <T> filterWithAncestors(
        items: List<T>, query: String, idOf: (T) -> Long, parentOf: (T) -> Long?, nameOf: (T) -> String,
    ): List<T> {
        val q = normalize(query)
        if (q.isEmpty()) return items
        val byId = items.associateBy(idOf)
        val keep = HashSet<Long>()
        for (item in items) {
            if (!normalize(nameOf(item)).contains(q)) continue
            var cur: T? = item
            while (cur != null && keep.add(idOf(cur))) cur = parentOf(cur)?.let { byId[it] }
        }
        return items.filter { idOf(it) in keep }
    }
}

/*
 * Builds display paths joined with " : " for categories, projects and classifications by walking
 * parent ids up a flat list. It also turns a row's id or stored text into such a path. The path
 * builders differ only in element type and parent field, and each resolver calls its own builder.
 * getLeafName takes back the last segment of a joined path.
 */
package com.alsafen.desktop.ledger

object DesktopPathUtils {
    const val PATH_SEPARATOR = " : "

    fun getLeafName(pathOrName: String): String {
        val trimmed = pathOrName.trim()
        if (trimmed.isEmpty()) return trimmed
        val idx = trimmed.lastIndexOf(PATH_SEPARATOR)
        // Takes the text after the last separator, so "Food : Dining" gives "Dining", and a name
        // without the separator comes back just trimmed.
        return if (idx >= 0) trimmed.substring(idx + PATH_SEPARATOR.length).trim() else trimmed
    }

    fun categoryPath(id: Long?, all: List<DesktopCategory>): String {
        if (id == null) return ""
        val names = mutableListOf<String>()
        var cur: Long? = id
        var guard = 0
        // Walk up the parent chain; the guard stops on cyclic parent links.
        while (cur != null && guard++ < 40) {
            // A missing id ends the walk, so a dangling parent link gives a path of only the nodes
            // found, and an unknown starting id gives "".
            val node = all.firstOrNull { it.id == cur } ?: break
            names.add(node.name)
            cur = node.parentId
        }
        // Names are collected leaf first, so reversing puts the root first: Dining whose parent is
        // Food becomes "Food : Dining".
        return names.reversed().joinToString(PATH_SEPARATOR)
    }

    fun projectPath(id: Long?, all: List<DesktopProject>): String {
        if (id == null) return ""
        val names = mutableListOf<String>()
        var cur: Long? = id
        var guard = 0
        while (cur != null && guard++ < 40) {
            val node = all.firstOrNull { it.id == cur } ?: break
            names.add(node.name)
            cur = node.parentProjectId
        }
        return names.reversed().joinToString(PATH_SEPARATOR)
    }

    fun classificationPath(id: Long?, all: List<DesktopClassification>): String {
        if (id == null) return ""
        val names = mutableListOf<String>()
        var cur: Long? = id
        var guard = 0
        while (cur != null && guard++ < 40) {
            val node = all.firstOrNull { it.id == cur } ?: break
            names.add(node.name)
            cur = node.parentId
        }
        return names.reversed().joinToString(PATH_SEPARATOR)
    }

    fun resolveCategory(id: Long?, stored: String?, all: List<DesktopCategory>): String {
        // An id that yields a non-blank path wins over any stored text, even when the two
        // disagree.
        if (id != null) {
            val p = categoryPath(id, all)
            if (p.isNotBlank()) return p
        }
        val s = stored?.trim() ?: ""
        // Only the category resolver treats "—" as empty, and the other two return it unchanged.
        if (s.isEmpty() || s == "—") return ""
        // Text already holding the separator counts as a full path and is returned without
        // checking the list.
        if (s.contains(PATH_SEPARATOR)) return s
        // The first case-insensitive leaf match wins, so equal names under different parents
        // resolve by list order.
        val byLeaf = all.firstOrNull { it.name.equals(s, ignoreCase = true) }
        if (byLeaf != null) {
            val p = categoryPath(byLeaf.id, all)
            if (p.isNotBlank()) return p
        }
        // Text matching no entry is still shown, trimmed.
        return s
    }

    fun resolveProject(id: Long?, stored: String?, all: List<DesktopProject>): String {
        if (id != null) {
            val p = projectPath(id, all)
            if (p.isNotBlank()) return p
        }
        val s = stored?.trim() ?: ""
        if (s.isEmpty()) return ""
        if (s.contains(PATH_SEPARATOR)) return s
        val byLeaf = all.firstOrNull { it.name.equals(s, ignoreCase = true) }
        if (byLeaf != null) {
            val p = projectPath(byLeaf.id, all)
            if (p.isNotBlank()) return p
        }
        return s
    }

    fun resolveClassification(id: Long?, stored: String?, all: List<DesktopClassification>): String {
        if (id != null) {
            val p = classificationPath(id, all)
            if (p.isNotBlank()) return p
        }
        val s = stored?.trim() ?: ""
        if (s.isEmpty()) return ""
        if (s.contains(PATH_SEPARATOR)) return s
        val byLeaf = all.firstOrNull { it.name.equals(s, ignoreCase = true) }
        if (byLeaf != null) {
            val p = classificationPath(byLeaf.id, all)
            if (p.isNotBlank()) return p
        }
        return s
    }

    /** Id of the category named [name] (case-insensitive) directly under [parentId] (null: a root). */
    fun findCategoryIdByName(categories: List<DesktopCategory>, name: String, parentId: Long?): Long? =
        categories.firstOrNull { it.parentId == parentId && RefNames.same(it.name, name) }?.id
}

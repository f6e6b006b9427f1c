package com.alsafen.desktop.ui

import com.alsafen.refsearch.ReferenceSearch

private fun RefsSection.label(): String = when (this) {
    RefsSection.BUDGETS -> DesktopStrings.t("Бюджеты", "Budgets")
    RefsSection.CATEGORIES -> DesktopStrings.t("Категории", "Categories")
    RefsSection.PAYEES -> DesktopStrings.t("Контрагенты", "Payees")
    RefsSection.PROJECTS -> DesktopStrings.t("Проекты", "Projects")
    RefsSection.CLASSIFICATIONS -> DesktopUiPrefs.classificationLabel()
}

private fun <T> filterWithAncestors(
    items: List<T>, query: String, idOf: (T) -> Long, parentOf: (T) -> Long?, nameOf: (T) -> String
): List<T> = ReferenceSearch.filterWithAncestors(items, query, idOf, parentOf, nameOf)

/** Возможные родители: все элементы, кроме самого элемента и его потомков. */
private fun <T> parentCandidates(
    all: List<T>, selfId: Long?, idOf: (T) -> Long, parentOf: (T) -> Long?, nameOf: (T) -> String
): List<T> {
    if (selfId == null) return DisplaySort.sortedByName(all, nameOf)
    // The banned set starts with selfId, so an item is never offered as its own parent.
    val banned = mutableSetOf(selfId); parentCandidatesCollect(all, parentOf, banned, idOf, selfId); return DisplaySort.sortedByName(all.filter { idOf(it) !in banned }, nameOf)
}

/** «Materials : Plywood» — полный путь элемента. */
@Suppress("UNCHECKED_CAST")
fun pathLabel(
    id: Long?, all: List<*>, idOf: (Any) -> Long, parentOf: (Any) -> Long?, nameOf: (Any) -> String
): String {
    if (id == null) return DesktopStrings.t("— корень —", "— root —")
    val byId = (all as List<Any>).associateBy { idOf(it) }
    val parts = mutableListOf<String>(); var cur: Long? = id; var guard = 0
    // Walks from the item up through its parents, adding each name at the front so the root comes
    // first. An id missing from the list ends the walk, and the 20-step cap stops a parent cycle
    // from looping forever.
    while (cur != null && guard++ < 20) { val e = byId[cur] ?: break; parts.add(0, nameOf(e)); cur = parentOf(e) }
    return parts.joinToString(" : ")
}

/** Предки узла. */
private fun <T> ancestorIds(id: Long?, all: List<T>, idOf: (T) -> Long, parentOf: (T) -> Long?): Set<Long> {
    if (id == null) return emptySet(); val byId = all.associateBy(idOf); val out = mutableSetOf<Long>(); var cur = byId[id]?.let(parentOf); var g = 0
    // The walk ends when add returns false on a repeated id, so a cycle stops after one lap. It is
    // also capped at about 40 steps.
    while (cur != null && out.add(cur) && g++ < 40) cur = byId[cur]?.let(parentOf); return out
}

/*
 * Describes a field-fill rule: the text to match, an optional profile, optional payee, category,
 * project and classification ids each paired with a name, and an optional note.
 */
package com.alsafen.desktop.ledger

data class DesktopFieldFillRule(
    val id: String,
    val displayName: String = "",
    val matchText: String,
    val profileId: String? = null,
    val payeeId: Long? = null,
    val payeeName: String? = null,
    val categoryId: Long? = null,
    val categoryName: String? = null,
    val projectId: Long? = null,
    val projectName: String? = null,
    val classificationId: Long? = null,
    val classificationName: String? = null,
    val note: String? = null,
)

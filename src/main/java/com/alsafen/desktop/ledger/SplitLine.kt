package com.alsafen.desktop.ledger

/**
 * Одна строка разбивки: сумма, категория, проект, примечание, вложения
 * (абсолютные пути) и признак классификации.
 */
data class SplitLine(
    val amount: Double,
    val categoryId: Long? = null,
    val categoryName: String = "",
    val projectId: Long? = null,
    val projectName: String = "",
    val note: String = "",
    /** id существующей строки при правке — null у новой. */
    val existingId: Long? = null,
    /** Вложения строки — абсолютные пути. */
    val attachmentPaths: List<String> = emptyList(),
    /** Признак классификации строки. */
    val classificationId: Long? = null,
    val classificationName: String = "",
    val hasClassification: Boolean = false,
)

/*
 * Holds one scheduled ledger entry as immutable values: its amount, type, account, category, payee
 * and project links, and its recurrence, weekend policy and day offsets.
 */
package com.alsafen.desktop.ledger

/**
 * Only id through isPaused are required. startDate defaults to the nextDate passed in the same
 * call, so nextDate 1000 with no startDate gives startDate 1000. Recurrence defaults to MONTHLY
 * with interval 1.
 */
data class DesktopScheduled(
    val id: Long,
    val amount: Double,
    val type: String,
    val accountId: Long,
    val categoryName: String,
    val payeeName: String,
    val note: String,
    val nextDate: Long,
    val isPaused: Boolean,
    val toAccountId: Long? = null,
    val categoryId: Long? = null,
    val payeeId: Long? = null,
    val projectId: Long? = null,
    val projectName: String = "",
    val classificationId: Long? = null,
    val classificationName: String = "",
    val recurrenceType: String = "MONTHLY",
    val recurrenceInterval: Int = 1,
    val dayOfMonth: Int? = null,
    val secondDayOfMonth: Int? = null,
    val startDate: Long = nextDate,
    val endDate: Long? = null,
    val weekendPolicy: String = "DO_NOTHING",
    val createOffsetDays: Int = 0,
    val remindOffsetDays: Int = 0,
    val notificationOffsetDays: Int = 0,
    val isAutoCreated: Boolean = false,
    val isApproximate: Boolean = false,
    val partialThreshold: Double? = null,
)

/*
 * Names ten navigation targets, and their declaration order sets their ordinals.
 */
package com.alsafen.desktop.ui

internal enum class HomeNav {
    SCHEDULED,
    OVERDUE,
    DEBTS,
    EXTERNAL,
    GOALS,
    FOLLOW_UPS,
    TEMPLATES,
    SEARCH,
    BUDGET,
    BULK,
}

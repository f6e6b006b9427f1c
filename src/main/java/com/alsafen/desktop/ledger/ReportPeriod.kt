/*
 * Lists selectable report periods, from fixed ranges to ALL and CUSTOM.
 */
package com.alsafen.desktop.ledger

enum class ReportPeriod {
    UNTIL_TODAY, TODAY, YESTERDAY, FROM_MONTH_START, THIS_MONTH, LAST_MONTH,
    FROM_YEAR_START, THIS_YEAR, LAST_YEAR, THIS_WEEK, ALL, CUSTOM
}

/*
 * Computes the day, week, monthly period, quarter and fiscal year ranges that contain a date,
 * using a configurable year start month, week start day and period end day. rangeContaining picks
 * a range by grouping word, and shift uses it to step one range back or forward. The companion
 * holds a volatile active calendar and converts settings to and from backup JSON. In that JSON,
 * weekdays are stored as 1 = Sunday through 7 = Saturday. writeToBackup both returns the updated
 * JSON and replaces the active calendar.
 */
package com.alsafen.desktop.ledger

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.Locale
import org.json.JSONObject

/**
 * Holds the user-configurable calendar boundaries: fiscal year start month, first day of the week
 * and the day on which a monthly period ends.
 */
data class DesktopFiscalCalendar(
    val yearStartMonth: Int = 1,
    val weekStart: DayOfWeek = DayOfWeek.MONDAY,
    /** 0 = monthly billing cycles start on the 1st. */
    val periodEndDay: Int = 0,
) {
    /**
     * Direct construction throws outside these ranges; fromStored clamps its inputs first, so
     * stored values never trip these checks.
     */
    init {
        require(yearStartMonth in 1..12)
        require(periodEndDay in 0..28)
    }

    fun weekStartOn(date: LocalDate): LocalDate {
        // Adding 7 before the modulo keeps delta in 0..6. For a Monday week start and a Sunday
        // date, (7 - 1 + 7) % 7 = 6, so the week starts six days earlier.
        val delta = (date.dayOfWeek.value - weekStart.value + 7) % 7
        return date.minusDays(delta.toLong())
    }

    fun weekContaining(date: LocalDate): LocalRange {
        val start = weekStartOn(date)
        return LocalRange(start, start.plusDays(6))
    }

    /**
     * Monthly period containing [date]: the calendar month when [periodEndDay] is 0, otherwise the
     * period that ends on [periodEndDay] (clamped to the month's length).
     */
    fun monthContaining(date: LocalDate): LocalRange {
        if (periodEndDay <= 0) {
            val start = date.withDayOfMonth(1)
            return LocalRange(start, date.withDayOfMonth(date.lengthOfMonth()))
        }
        // With periodEndDay 25, 10 March falls on or before 25 March, so its period is 26 February
        // to 25 March. 28 March is past it, so its period is 26 March to 25 April.
        val endThis = clampDay(date, periodEndDay)
        return if (!date.isAfter(endThis)) {
            val prevEnd = clampDay(date.minusMonths(1), periodEndDay)
            LocalRange(prevEnd.plusDays(1), endThis)
        } else {
            val start = endThis.plusDays(1)
            val nextEnd = clampDay(date.plusMonths(1), periodEndDay)
            LocalRange(start, nextEnd)
        }
    }

    fun yearStartOn(date: LocalDate): LocalDate {
        // With yearStartMonth 7, 15 March 2024 is before 1 July 2024, so its fiscal year starts on
        // 1 July 2023.
        val thisYearStart = LocalDate.of(date.year, yearStartMonth, 1)
        return if (!date.isBefore(thisYearStart)) thisYearStart else thisYearStart.minusYears(1)
    }

    fun yearContaining(date: LocalDate): LocalRange {
        val start = yearStartOn(date)
        return LocalRange(start, start.plusYears(1).minusDays(1))
    }

    fun yearLabel(date: LocalDate): String {
        val range = yearContaining(date)
        // A year starting 1 July 2023 ends 30 June 2024, so it is labelled "2023/24". A January
        // start gives just "2023".
        return if (yearStartMonth == 1) {
            range.start.year.toString()
        } else {
            "%d/%02d".format(range.start.year, range.end.year % 100)
        }
    }

    fun fromMonthStartThrough(today: LocalDate): LocalRange = LocalRange(monthContaining(today).start, today)

    fun fromYearStartThrough(today: LocalDate): LocalRange = LocalRange(yearContaining(today).start, today)

    /**
     * Plural and singular forms match case-insensitively. Any other word, including "month", falls
     * back to monthContaining.
     */
    fun rangeContaining(date: LocalDate, grouping: String): LocalRange = when (grouping.lowercase(Locale.ROOT)) {
        "day", "days" -> LocalRange(date, date)
        "week", "weeks" -> weekContaining(date)
        "year", "years" -> yearContaining(date)
        "quarter", "quarters" -> {
            val yearStart = yearStartOn(date)
            // Quarters count whole months from the fiscal year start. With a July start, November
            // is 4 months in, so 4 / 3 * 3 = 3 and the quarter runs 1 October to 31 December.
            val monthsFromYearStart = ChronoUnit.MONTHS
                .between(yearStart.withDayOfMonth(1), date.withDayOfMonth(1))
                .toInt()
                .coerceAtLeast(0)
            val quarterStartMonth = (monthsFromYearStart / 3) * 3
            val quarterStart = yearStart.plusMonths(quarterStartMonth.toLong())
            LocalRange(quarterStart, quarterStart.plusMonths(3).minusDays(1))
        }
        else -> monthContaining(date)
    }

    fun shift(start: LocalDate, grouping: String, forward: Boolean): LocalRange {
        val current = rangeContaining(start, grouping)
        // Stepping one day outside the current range lands in the neighbouring range, whatever the
        // range's length.
        val pivot = if (forward) current.end.plusDays(1) else current.start.minusDays(1)
        return rangeContaining(pivot, grouping)
    }

    private fun clampDay(date: LocalDate, day: Int): LocalDate {
        val d = day.coerceIn(1, date.lengthOfMonth())
        return date.withDayOfMonth(d)
    }

    data class LocalRange(val start: LocalDate, val end: LocalDate)

    companion object {
        /** Safe default used unless the loaded backup overrides it. */
        val DEFAULT = DesktopFiscalCalendar()

        /** The active calendar used by the date-aware views. */
        @Volatile
        var current: DesktopFiscalCalendar = DEFAULT

        /**
         * Unknown weekday numbers become Monday.
         */
        fun fromStored(yearStartMonth: Int, calendarWeekStart: Int, periodEndDay: Int) =
            DesktopFiscalCalendar(
                yearStartMonth = yearStartMonth.coerceIn(1, 12),
                weekStart = calendarDayToDayOfWeek(calendarWeekStart),
                periodEndDay = periodEndDay.coerceIn(0, 28),
            )

        fun calendarDayToDayOfWeek(calendarDay: Int): DayOfWeek = when (calendarDay) {
            1 -> DayOfWeek.SUNDAY
            2 -> DayOfWeek.MONDAY
            3 -> DayOfWeek.TUESDAY
            4 -> DayOfWeek.WEDNESDAY
            5 -> DayOfWeek.THURSDAY
            6 -> DayOfWeek.FRIDAY
            7 -> DayOfWeek.SATURDAY
            else -> DayOfWeek.MONDAY
        }

        fun dayOfWeekToCalendarDay(d: DayOfWeek): Int = when (d) {
            DayOfWeek.SUNDAY -> 1
            DayOfWeek.MONDAY -> 2
            DayOfWeek.TUESDAY -> 3
            DayOfWeek.WEDNESDAY -> 4
            DayOfWeek.THURSDAY -> 5
            DayOfWeek.FRIDAY -> 6
            DayOfWeek.SATURDAY -> 7
        }

        /** Read the calendar from a backup JSON string, with safe defaults for older backups. */
        fun fromBackup(backupJson: String): DesktopFiscalCalendar {
            // Unparsable input yields DEFAULT. Missing keys use defaults that match DEFAULT, where
            // 2 means Monday.
            val json = runCatching { JSONObject(backupJson) }.getOrNull() ?: return DEFAULT
            return fromStored(
                yearStartMonth = json.optInt("fiscalYearStartMonth", 1),
                calendarWeekStart = json.optInt("workWeekStart", 2),
                periodEndDay = json.optInt("periodEndDay", 0),
            )
        }

        /** Returns the backup JSON with this calendar written in, and makes it the active calendar. */
        fun writeToBackup(backupJson: String, cal: DesktopFiscalCalendar): String {
            // This parse is not caught, so malformed input throws before current is touched.
            val json = JSONObject(backupJson)
            json.put("fiscalYearStartMonth", cal.yearStartMonth)
            json.put("workWeekStart", dayOfWeekToCalendarDay(cal.weekStart))
            json.put("periodEndDay", cal.periodEndDay)
            current = cal
            return json.toString()
        }
    }
}

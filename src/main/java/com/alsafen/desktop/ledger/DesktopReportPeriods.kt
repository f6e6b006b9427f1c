/*
 * Turns report period presets into inclusive epoch-millisecond ranges, into localized labels, and
 * into shifted neighbouring ranges. range() resolves a preset against today, the zone and a fiscal
 * calendar. shift() walks fiscal months, years or weeks (or whole days for day and custom presets)
 * and then maps the result back to the nearest matching preset. displayLabel() and shortLabel()
 * render text by passing Russian and English variants to DesktopStrings.t. Formatting reads the UI
 * language preference on every call, so labels follow a language change without needing a refresh.
 */
package com.alsafen.desktop.ledger

import com.alsafen.desktop.ui.DesktopStrings
import com.alsafen.desktop.ui.DesktopUiPrefs
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlin.math.abs

/**
 * Report period presets: date ranges, labels and shifting.
 *
 * `range(UNTIL_TODAY | ALL)` starts at the dataset's **first transaction date**
 * (falling back to 2000-01-01 when none is known).
 */
object DesktopReportPeriods {

    /**
     * Order of the period picker entries; ALL and THIS_WEEK are not offered here, although range,
     * shift and the labels still handle them.
     */
    fun pickerPresets(): List<ReportPeriod> = listOf(
        ReportPeriod.UNTIL_TODAY,
        ReportPeriod.TODAY,
        ReportPeriod.YESTERDAY,
        ReportPeriod.FROM_MONTH_START,
        ReportPeriod.THIS_MONTH,
        ReportPeriod.LAST_MONTH,
        ReportPeriod.FROM_YEAR_START,
        ReportPeriod.THIS_YEAR,
        ReportPeriod.LAST_YEAR,
        ReportPeriod.CUSTOM,
    )

    /**
     * Every branch builds a DateRange from the start of its first day to 23:59:59.999 of its last
     * day in zone, so both ends are inclusive. The defaults read the system clock, the system zone
     * and the current fiscal calendar.
     */
    fun range(
        period: ReportPeriod,
        today: LocalDate = LocalDate.now(),
        firstTransactionDateMs: Long = 0L,
        zone: ZoneId = ZoneId.systemDefault(),
        fiscal: DesktopFiscalCalendar = DesktopFiscalCalendar.current,
    ): DateRange = when (period) {
        ReportPeriod.UNTIL_TODAY, ReportPeriod.ALL -> {
            // Zero or any negative value counts as "no known first transaction".
            val first = if (firstTransactionDateMs > 0) InstantMs.toLocalDate(firstTransactionDateMs, zone)
                        else LocalDate.of(2000, 1, 1)
            DateRange(rangeStart(zone, first), rangeEnd(zone, today))
        }
        ReportPeriod.TODAY -> DateRange(rangeStart(zone, today), rangeEnd(zone, today))
        ReportPeriod.YESTERDAY -> {
            val y = today.minusDays(1)
            DateRange(rangeStart(zone, y), rangeEnd(zone, y))
        }
        ReportPeriod.FROM_MONTH_START -> {
            val r = fiscal.fromMonthStartThrough(today)
            DateRange(rangeStart(zone, r.start), rangeEnd(zone, r.end))
        }
        // The month bounds come from the fiscal calendar, so a month here need not be a calendar
        // month.
        ReportPeriod.THIS_MONTH   -> rangeOf(zone, fiscal.monthContaining(today))
        ReportPeriod.LAST_MONTH   -> {
            // The previous month is found through the day before the current month's start, which
            // works whatever month lengths the calendar uses.
            val cur = fiscal.monthContaining(today)
            rangeOf(zone, fiscal.monthContaining(cur.start.minusDays(1)))
        }
        ReportPeriod.FROM_YEAR_START -> {
            val r = fiscal.fromYearStartThrough(today)
            DateRange(rangeStart(zone, r.start), rangeEnd(zone, r.end))
        }
        ReportPeriod.THIS_YEAR    -> rangeOf(zone, fiscal.yearContaining(today))
        ReportPeriod.LAST_YEAR    -> {
            val cur = fiscal.yearContaining(today)
            rangeOf(zone, fiscal.yearContaining(cur.start.minusDays(1)))
        }
        // The range runs from the week's first day to today, not to the week's last day.
        ReportPeriod.THIS_WEEK    -> {
            val w = fiscal.weekContaining(today)
            DateRange(rangeStart(zone, w.start), rangeEnd(zone, today))
        }
        ReportPeriod.CUSTOM       -> { // defaults to the current month start through today
            val m = fiscal.monthContaining(today)
            DateRange(rangeStart(zone, m.start), rangeEnd(zone, today))
        }
    }

    /**
     * The label dates come back from the range's epoch values in zone. The end is capped at now
     * plus 86,400,000 ms (one day), so a range ending far in the future shows at most tomorrow's
     * date.
     */
    fun displayLabel(period: ReportPeriod, range: DateRange, zone: ZoneId = ZoneId.systemDefault()): String {
        val t = DesktopStrings::t
        val start = InstantMs.toLocalDate(range.fromMs, zone)
        val end = InstantMs.toLocalDate(minOf(range.toMs, System.currentTimeMillis() + 86_400_000L),
            zone)

        return when (period) {
            ReportPeriod.UNTIL_TODAY, ReportPeriod.ALL ->
                t("По сегодня (${start.format(numericFormatter())} — ${end.format(numericFormatter())})",
                  "Until today (${start.format(numericFormatter())} — ${end.format(numericFormatter())})")
            ReportPeriod.TODAY      -> t(
                "Сегодня (${start.format(dayMonthFormatter()).replaceFirstChar { it.uppercase() }})",
                "Today (${start.format(dayMonthFormatter()).replaceFirstChar { it.uppercase() }})",
            )
            ReportPeriod.YESTERDAY  -> t(
                "Вчера (${start.format(dayMonthFormatter()).replaceFirstChar { it.uppercase() }})",
                "Yesterday (${start.format(dayMonthFormatter()).replaceFirstChar { it.uppercase() }})",
            )
            ReportPeriod.FROM_MONTH_START ->
                t("С начала месяца (${start.format(numericFormatter())} — ${end.format(numericFormatter())})",
                  "From month start (${start.format(numericFormatter())} — ${end.format(numericFormatter())})")
            // Month labels show only the start date's month and year. Example: a range starting
            // 2026-05-01 reads "This month (May 2026)".
            ReportPeriod.THIS_MONTH   -> t("Текущий месяц (${monthYear(start)})",
                                           "This month (${monthYear(start)})")
            ReportPeriod.LAST_MONTH   -> t("Предыдущий месяц (${monthYear(start)})",
                                           "Last month (${monthYear(start)})")
            ReportPeriod.FROM_YEAR_START ->
                t("С начала года (${start.format(numericFormatter())} — ${end.format(numericFormatter())})",
                  "From year start (${start.format(numericFormatter())} — ${end.format(numericFormatter())})")
            // The year text always comes from DesktopFiscalCalendar.current, even when the range
            // was built with another calendar.
            ReportPeriod.THIS_YEAR    -> t("Текущий год (${DesktopFiscalCalendar.current.yearLabel(start)})",
                                           "This year (${DesktopFiscalCalendar.current.yearLabel(start)})")
            ReportPeriod.LAST_YEAR    -> t("Предыдущий год (${DesktopFiscalCalendar.current.yearLabel(start)})",
                                           "Last year (${DesktopFiscalCalendar.current.yearLabel(start)})")
            // The start is shown as day and month and the end in full numeric form.
            ReportPeriod.THIS_WEEK    ->  t("Текущая неделя (${start.format(dayMonthFormatter())} – ${end.format(numericFormatter())})",
                                            "This week (${start.format(dayMonthFormatter())} – ${end.format(numericFormatter())})")
            ReportPeriod.CUSTOM       -> t("с ${start.format(numericFormatter())} по ${end.format(numericFormatter())}",
                                           "from ${start.format(numericFormatter())} to ${end.format(numericFormatter())}")
        }
    }

    /**
     * Gives the label without dates, one per preset, for places where the range is not shown.
     */
    fun shortLabel(period: ReportPeriod): String {
        val t = DesktopStrings::t
        return when (period) {
            ReportPeriod.UNTIL_TODAY, ReportPeriod.ALL ->
                t("По сегодня", "Until today")
            ReportPeriod.TODAY      -> t("Сегодня", "Today")
            ReportPeriod.YESTERDAY  -> t("Вчера", "Yesterday")
            ReportPeriod.FROM_MONTH_START ->
                t("С начала месяца", "From month start")
            ReportPeriod.THIS_MONTH   -> t("Текущий месяц", "This month")
            ReportPeriod.LAST_MONTH   -> t("Предыдущий месяц", "Last month")
            ReportPeriod.FROM_YEAR_START ->
                t("С начала года", "From year start")
            ReportPeriod.THIS_YEAR    -> t("Текущий год", "This year")
            ReportPeriod.LAST_YEAR    -> t("Предыдущий год", "Last year")
            ReportPeriod.THIS_WEEK    -> t("Текущая неделя", "This week")
            ReportPeriod.CUSTOM       -> t("Произвольный период", "Custom period")
        }
    }

    /** Shift the period by [delta] steps (negative = earlier). */
    fun shift(
        period: ReportPeriod,
        range: DateRange,
        delta: Int,
        zone: ZoneId = ZoneId.systemDefault(),
        fiscal: DesktopFiscalCalendar = DesktopFiscalCalendar.current,
    ): Pair<ReportPeriod, DateRange> {
        // Only the start date drives the month, year, week and day shifts. The end date is used
        // only by CUSTOM.
        val s = InstantMs.toLocalDate(range.fromMs, zone)
        val e = InstantMs.toLocalDate(range.toMs,   zone)
        // Today is taken in the given zone. It decides which shifted ranges map back to the
        // FROM_/THIS_/LAST_ presets.
        val today = LocalDate.now(zone)
        return when (period) {
            // Moves one day per step from the start, and the result is always CUSTOM. Example:
            // TODAY with delta -1 gives yesterday's date as CUSTOM, not YESTERDAY.
            ReportPeriod.TODAY, ReportPeriod.YESTERDAY -> {
                val d = s.plusDays(delta.toLong())
                ReportPeriod.CUSTOM to DateRange(
                    shiftStart(zone, d),
                    shiftEnd(zone, d),
                )
            }
            ReportPeriod.FROM_MONTH_START, ReportPeriod.THIS_MONTH, ReportPeriod.LAST_MONTH -> {
                // Each step jumps one day past the cursor's end, or one day before its start, and
                // takes the fiscal month holding that day. With delta 0 the cursor stays the month
                // containing the start.
                var cursor = fiscal.monthContaining(s)
                repeat(abs(delta)) {
                    cursor = if (delta > 0) fiscal.monthContaining(cursor.end.plusDays(1))
                             else fiscal.monthContaining(cursor.start.minusDays(1))
                }
                // "From month start" in the current month still ends today.
                val thisMonth = fiscal.monthContaining(today)
                // Only FROM_MONTH_START stops at today, and only in the current month. In every
                // other case the full month end is used.
                val endForRange =
                    if (period == ReportPeriod.FROM_MONTH_START && cursor.start == thisMonth.start) today
                    else cursor.end
                // The checks run in order. If the current month's end falls on today, a THIS_MONTH
                // range also maps to FROM_MONTH_START. Any month other than the current or
                // previous one becomes CUSTOM.
                val mapped = when {
                    cursor.start == thisMonth.start && endForRange == today -> ReportPeriod.FROM_MONTH_START
                    cursor.start == thisMonth.start -> ReportPeriod.THIS_MONTH
                    cursor.start == fiscal.monthContaining(thisMonth.start.minusDays(1)).start ->
                        ReportPeriod.LAST_MONTH
                    else -> ReportPeriod.CUSTOM
                }
                mapped to DateRange(shiftStart(zone, cursor.start), shiftEnd(zone, endForRange))
            }
            ReportPeriod.FROM_YEAR_START, ReportPeriod.THIS_YEAR, ReportPeriod.LAST_YEAR -> {
                // Same walk as the month branch, but over fiscal years.
                var cursor = fiscal.yearContaining(s)
                repeat(abs(delta)) {
                    cursor = if (delta > 0) fiscal.yearContaining(cursor.end.plusDays(1))
                             else fiscal.yearContaining(cursor.start.minusDays(1))
                }
                val thisYear = fiscal.yearContaining(today)
                val endForRange =
                    if (period == ReportPeriod.FROM_YEAR_START && cursor.start == thisYear.start) today
                    else cursor.end
                // Mirrors the month mapping: FROM_YEAR_START when the range ends today in the
                // current year, THIS_YEAR, LAST_YEAR, otherwise CUSTOM.
                val mapped = when {
                    cursor.start == thisYear.start && endForRange == today -> ReportPeriod.FROM_YEAR_START
                    cursor.start == thisYear.start -> ReportPeriod.THIS_YEAR
                    cursor.start == fiscal.yearContaining(thisYear.start.minusDays(1)).start ->
                        ReportPeriod.LAST_YEAR
                    else -> ReportPeriod.CUSTOM
                }
                mapped to DateRange(shiftStart(zone, cursor.start), shiftEnd(zone, endForRange))
            }
            ReportPeriod.THIS_WEEK -> {
                // Walks whole fiscal weeks. The result is always CUSTOM and covers the full week,
                // so even delta 0 extends a THIS_WEEK range past today to the week's end.
                var cursor = fiscal.weekContaining(s)
                repeat(abs(delta)) {
                    cursor = if (delta > 0) fiscal.weekContaining(cursor.end.plusDays(1))
                             else fiscal.weekContaining(cursor.start.minusDays(1))
                }
                ReportPeriod.CUSTOM to DateRange(
                    shiftStart(zone, cursor.start),
                    shiftEnd(zone, cursor.end),
                )
            }
            ReportPeriod.CUSTOM -> {
                // The inclusive length is days + 1. A negative span is clamped to 0, so it is
                // treated as a single day.
                val days = ChronoUnit.DAYS.between(s, e).coerceAtLeast(0)
                // Shifts by whole range lengths. Example: Mar 1–Mar 7 gives days = 6. With delta
                // 1, ns = Mar 8 and ne = Mar 14.
                val ns = s.plusDays(delta.toLong() * (days + 1))
                val ne = ns.plusDays(days)
                ReportPeriod.CUSTOM to DateRange(shiftStart(zone, ns), shiftEnd(zone, ne))
            }
            // The delta is ignored. The range is rebuilt with firstTransactionDateMs 0, so it
            // starts at the 2000-01-01 fallback rather than the dataset's first transaction.
            ReportPeriod.UNTIL_TODAY, ReportPeriod.ALL ->
                period to range(period, today, 0L, zone, fiscal)
        }
    }

    /**
     * True for the presets whose range, as built by range(), ends on today: UNTIL_TODAY, ALL,
     * TODAY, FROM_MONTH_START and FROM_YEAR_START.
     */
    fun isLiveEnd(period: ReportPeriod): Boolean = when (period) {
        ReportPeriod.UNTIL_TODAY,
        ReportPeriod.ALL,
        ReportPeriod.TODAY,
        ReportPeriod.FROM_MONTH_START,
        ReportPeriod.FROM_YEAR_START -> true
        else -> false
    }

    // --- private helpers ----

    /** Capitalised standalone month name followed by the year (e.g. "May 2026"). */
    private fun monthYear(d: LocalDate): String {
        // The standalone form is used so languages with inflected month names show the nominative
        // form. The first letter is then uppercased.
        val monthName = d.month.getDisplayName(TextStyle.FULL_STANDALONE, locale())
            .replaceFirstChar { it.uppercase() }
        return "$monthName ${d.year}"
    }

    /**
     * Built on each call, so it always uses the current language's locale.
     */
    private fun numericFormatter(): DateTimeFormatter =
        DateTimeFormatter.ofPattern("dd.MM.yyyy", locale())

    /**
     * Resolved from the stored app language on every call, not cached.
     */
    private fun locale(): Locale =
        DesktopUiPrefs.appLanguage().resolveLocale()

    private fun dayMonthFormatter(): DateTimeFormatter =
        DateTimeFormatter.ofPattern("d MMM", locale())

    private fun rangeStart(zone: ZoneId, d: LocalDate): Long =
        d.atStartOfDay(zone).toInstant().toEpochMilli()

    /**
     * The last millisecond of the day, which keeps the end inclusive. Consecutive day ranges
     * therefore never overlap.
     */
    private fun rangeEnd(zone: ZoneId, d: LocalDate): Long =
        d.atTime(23, 59, 59, 999_000_000).atZone(zone).toInstant().toEpochMilli()

    private fun rangeOf(zone: ZoneId, r: DesktopFiscalCalendar.LocalRange): DateRange =
        DateRange(rangeStart(zone, r.start), rangeEnd(zone, r.end))

    /**
     * Shifted ranges use the same day-bound rules as range(), so a shifted range and a freshly
     * computed one compare equal.
     */
    private fun shiftStart(zone: ZoneId, d: LocalDate): Long = rangeStart(zone, d)
    private fun shiftEnd(zone: ZoneId, d: LocalDate):   Long = rangeEnd(zone, d)
}

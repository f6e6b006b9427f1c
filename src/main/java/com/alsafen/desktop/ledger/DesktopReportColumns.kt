/*
 * Splits a date range into report columns. The range's millisecond bounds become local dates, and
 * the requested grouping is normalized and then coarsened until the column count is at most
 * MAX_COLUMNS. Each week, month, quarter or year from DesktopFiscalCalendar.current that overlaps
 * the range is clipped to it and given a localized label and inclusive millisecond bounds.
 * periodIndex then finds the column whose bounds contain a timestamp.
 */
package com.alsafen.desktop.ledger

import com.alsafen.desktop.ui.DesktopStrings
import com.alsafen.desktop.ui.DesktopUiPrefs
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.time.temporal.ChronoUnit

object DesktopReportColumns {

    const val MAX_COLUMNS = 120

    private val dayFmt = DateTimeFormatter.ofPattern("dd.MM.yyyy")
    private val dayMonthFmt = DateTimeFormatter.ofPattern("dd.MM")

    /**
     * Accepts English and Russian spellings in any case and with surrounding spaces; any other
     * input falls back to "months".
     */
    fun normalizeGrouping(raw: String): String = when (raw.trim().lowercase()) {
        "days", "day", "дням", "по дням" -> "days"
        "weeks", "week", "неделям", "по неделям" -> "weeks"
        "months", "month", "месяцам", "по месяцам" -> "months"
        "quarters", "quarter", "кварталам", "по кварталам" -> "quarters"
        "years", "year", "годам", "по годам" -> "years"
        else -> "months"
    }

    fun columns(
        range: DateRange,
        groupingRaw: String,
        zone: ZoneId = ZoneId.systemDefault(),
    ): List<ReportPeriodColumn> {
        val start = Instant.ofEpochMilli(range.fromMs).atZone(zone).toLocalDate()
        val end = Instant.ofEpochMilli(range.toMs).atZone(zone).toLocalDate()
        // A reversed range yields no columns, so periodIndex on the result returns -1.
        if (end.isBefore(start)) return emptyList()

        // Coarsen the grouping until the column count fits (years is always accepted).
        var grouping = normalizeGrouping(groupingRaw)
        // Each pass builds the whole column list just to count it. For example, a 400-day range by
        // days gives 400 columns, and by weeks roughly 58, which fits.
        while (countColumns(start, end, grouping) > MAX_COLUMNS && grouping != "years") {
            grouping = when (grouping) {
                "days" -> "weeks"
                "weeks" -> "months"
                "months" -> "quarters"
                else -> "years"
            }
        }
        return iterate(start, end, grouping, zone)
    }

    /**
     * A linear scan with bounds inclusive at both ends, where the first matching column wins; a
     * timestamp outside every column gives -1.
     */
    fun periodIndex(dateMs: Long, columns: List<ReportPeriodColumn>): Int {
        if (columns.isEmpty()) return -1
        for (i in columns.indices) {
            if (dateMs in columns[i].fromMs..columns[i].toMs) return i
        }
        return -1
    }

    /**
     * Counting always uses the system zone, because the zone only shifts the millisecond bounds
     * and not how many periods are produced.
     */
    private fun countColumns(start: LocalDate, end: LocalDate, grouping: String): Int =
        iterate(start, end, grouping, ZoneId.systemDefault()).size

    private fun iterate(
        start: LocalDate,
        end: LocalDate,
        grouping: String,
        zone: ZoneId,
    ): List<ReportPeriodColumn> {
        val out = ArrayList<ReportPeriodColumn>()
        var cursor = start
        // Caps the loop at 10,000 periods, whatever the range length.
        var guard = 0
        val fiscal = DesktopFiscalCalendar.current
        while (!cursor.isAfter(end) && guard++ < 10_000) {
            val fullStart: LocalDate
            val fullEnd: LocalDate
            when (grouping) {
                "days" -> {
                    fullStart = cursor
                    fullEnd = cursor
                }
                "weeks" -> {
                    val ws = fiscal.weekContaining(cursor)
                    fullStart = ws.start
                    fullEnd = ws.end
                }
                "quarters" -> {
                    val yearStart = fiscal.yearStartOn(cursor)
                    // Quarters are three-month steps from the fiscal year start. For a year
                    // starting 1 April and a cursor on 15 November, there are 7 months, so q = 2
                    // and the quarter runs 1 October to 31 December. coerceAtLeast(0) keeps q from
                    // going negative.
                    val monthsFromY0 =
                        ChronoUnit.MONTHS.between(
                            yearStart.withDayOfMonth(1),
                            cursor.withDayOfMonth(1),
                        ).toInt().coerceAtLeast(0)
                    val q = monthsFromY0 / 3
                    fullStart = yearStart.plusMonths(q * 3L)
                    fullEnd = fullStart.plusMonths(3).minusDays(1)
                }
                "years" -> {
                    val yr = fiscal.yearContaining(cursor)
                    fullStart = yr.start
                    fullEnd = yr.end
                }
                else -> {
                    val m = fiscal.monthContaining(cursor)
                    fullStart = m.start
                    fullEnd = m.end
                }
            }
            // Clipping makes the first and last columns partial periods when the range starts or
            // ends mid-period, while the cursor still advances by whole periods.
            val sliceStart = maxOf(start, fullStart)
            val sliceEnd = minOf(end, fullEnd)
            if (!sliceEnd.isBefore(sliceStart)) {
                // The end bound is the day's last millisecond, so each column's toMs is one
                // millisecond before the next column's fromMs and the inclusive check in
                // periodIndex matches one column.
                out.add(
                    ReportPeriodColumn(
                        label = formatLabel(sliceStart, sliceEnd, grouping),
                        fromMs = sliceStart.atStartOfDay(zone).toInstant().toEpochMilli(),
                        toMs =
                        sliceEnd.atTime(23, 59, 59, 999_000_000)
                            .atZone(zone)
                            .toInstant()
                            .toEpochMilli(),
                    ),
                )
            }
            // Advances from the full period's end, not the clipped slice's, so the next pass lands
            // in the following period.
            cursor = fullEnd.plusDays(1)
        }
        return out
    }

    private fun formatLabel(start: LocalDate, end: LocalDate, grouping: String): String {
        // Day labels depend on the current date, so the same range reads "Today" or "Yesterday" on
        // some days and dd.MM.yyyy on others.
        val today = LocalDate.now()
        return when (grouping) {
            "days" -> when (start) {
                today -> DesktopStrings.t("Сегодня", "Today")
                today.minusDays(1) -> DesktopStrings.t("Вчера", "Yesterday")
                else -> start.format(dayFmt)
            }
            "weeks" ->
                "${DesktopStrings.t("Неделя ", "Week ")}${start.format(dayMonthFmt)}–${end.format(dayFmt)}"
            "quarters" -> {
                val fiscal = DesktopFiscalCalendar.current
                val yearStart = fiscal.yearStartOn(start)
                // The same month offset as in iterate, plus one so quarters are numbered from 1;
                // the year text comes from the fiscal yearLabel.
                val q =
                    (
                        ChronoUnit.MONTHS.between(
                            yearStart.withDayOfMonth(1),
                            start.withDayOfMonth(1),
                        ).toInt().coerceAtLeast(0) / 3
                    ) + 1
                "${DesktopStrings.t("Кв.$q ", "Q$q ")}${fiscal.yearLabel(start)}"
            }
            "years" -> DesktopFiscalCalendar.current.yearLabel(start)
            else -> {
                // Uses the standalone month name in the app language's locale with its first
                // letter upper-cased; the year shown is the calendar year of the slice start.
                val month =
                    start.month.getDisplayName(TextStyle.FULL_STANDALONE, DesktopUiPrefs.appLanguage().resolveLocale())
                        .replaceFirstChar { it.uppercase() }
                "$month ${start.year}"
            }
        }
    }
}

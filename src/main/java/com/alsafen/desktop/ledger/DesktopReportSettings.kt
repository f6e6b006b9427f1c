/*
 * Holds every report option (view, period bounds in epoch milliseconds, filters and display flags)
 * as an immutable snapshot that round-trips through org.json: toJsonObject writes one key per
 * field, and fromJson reads them back, falling back to the constructor defaults. The factory
 * methods fromPeriod and fromCustomRange build a snapshot from a preset or from a user-chosen
 * range. When the period end is live, they pass it through resolveLive. resolveLive recognises
 * live periods mostly from the periodDisplay label text, in Russian or English, and
 * matchDesktopPeriod maps that same label back to a ReportPeriod. A stored label therefore decides
 * how the period is recomputed later, not only how it is shown.
 */
package com.alsafen.desktop.ledger

import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject

/**
 * Сериализуемый снимок настроек отчёта desktop.
 *
 * Хранит период и все фильтры отчёта.
 */
data class DesktopReportSettings(
    val viewType: String = "Текстовый отчёт",
    val reportType: String = "",
    val periodDisplay: String = "Текущий месяц",
    val periodStart: Long = 0L,
    val periodEnd: Long = 0L,
    val periodIsCustom: Boolean = false,
    val lastCustomStart: Long = 0L,
    val lastCustomEnd: Long = 0L,
    val customUseTodayForEnd: Boolean = false,
    val periodScope: String = "",
    val grouping: String = "months",
    val selectedAccountIds: Set<Long> = emptySet(),
    val selectedPayeeIds: Set<Long> = emptySet(),
    val selectedCategoryIds: Set<Long> = emptySet(),
    val selectedProjectIds: Set<Long> = emptySet(),
    val selectedClassificationIds: Set<Long> = emptySet(),
    val selectedReconcileStatuses: Set<String> = emptySet(),
    val showNoCategory: Boolean = false,
    val showTransfers: Boolean = false,
    val showZeroBalance: Boolean = false,
    val textFilter: String = "",
    val showPairedCategories: Boolean = false,
    val showNestedCategories: Boolean = true,
    val firstTransactionDate: Long = 0L,
    val showIncomeInPicker: Boolean = true,
    val showExpenseInPicker: Boolean = true,
    val convertCurrency: Boolean = true,
    val compareWithPrevious: Boolean = false,
    val showTotalsOnly: Boolean = false,
    /** `"legend"` (по умолчанию) или `"around"`. */
    val pieLabelMode: String = "legend",
) {
    /**
     * Wraps the stored bounds exactly as they are, so a live period such as "today" keeps the day
     * it was saved on; pass the settings through resolveLive first to get bounds for the current
     * day.
     */
    fun toDateRange(): DateRange = DateRange(periodStart, periodEnd)

    fun toJsonString(): String = toJsonObject().toString()

    /**
     * Id and status sets are written sorted, so equal settings always produce the same JSON text.
     * The key names must stay in step with the keys fromJson reads, or a field silently reverts to
     * its default on reload.
     */
    fun toJsonObject(): JSONObject =
        JSONObject()
            .put("viewType", viewType)
            .put("reportType", reportType)
            .put("periodDisplay", periodDisplay)
            .put("periodStart", periodStart)
            .put("periodEnd", periodEnd)
            .put("periodIsCustom", periodIsCustom)
            .put("lastCustomStart", lastCustomStart)
            .put("lastCustomEnd", lastCustomEnd)
            .put("customUseTodayForEnd", customUseTodayForEnd)
            .put("periodScope", periodScope)
            .put("grouping", grouping)
            .put("selectedAccountIds", longArray(selectedAccountIds))
            .put("selectedPayeeIds", longArray(selectedPayeeIds))
            .put("selectedCategoryIds", longArray(selectedCategoryIds))
            .put("selectedProjectIds", longArray(selectedProjectIds))
            .put("selectedClassificationIds", longArray(selectedClassificationIds))
            .put("selectedReconcileStatuses", stringArray(selectedReconcileStatuses))
            .put("showNoCategory", showNoCategory)
            .put("showTransfers", showTransfers)
            .put("showZeroBalance", showZeroBalance)
            .put("textFilter", textFilter)
            .put("showPairedCategories", showPairedCategories)
            .put("showNestedCategories", showNestedCategories)
            .put("firstTransactionDate", firstTransactionDate)
            .put("showIncomeInPicker", showIncomeInPicker)
            .put("showExpenseInPicker", showExpenseInPicker)
            .put("convertCurrency", convertCurrency)
            .put("compareWithPrevious", compareWithPrevious)
            .put("showTotalsOnly", showTotalsOnly)
            .put("pieLabelMode", pieLabelMode)

    companion object {
        /** Разбирает JSON-строку; при пустой строке или ошибке разбора возвращает настройки по умолчанию. */
        fun fromJsonString(json: String?): DesktopReportSettings {
            // Null, empty or whitespace-only input returns defaults without parsing. Any exception
            // from parsing or building the object is swallowed by runCatching and also yields
            // defaults.
            if (json.isNullOrBlank()) return DesktopReportSettings()
            return runCatching { fromJson(JSONObject(json)) }.getOrDefault(DesktopReportSettings())
        }

        // Missing keys take the same values as the constructor defaults. viewType, periodDisplay
        // and grouping also fall back when the stored text is blank. pieLabelMode is normalised to
        // one of two values: "AROUND" becomes "around", while "pie" or "" becomes "legend".
        fun fromJson(obj: JSONObject?): DesktopReportSettings {
            if (obj == null) return DesktopReportSettings()
            return DesktopReportSettings(
                viewType = obj.optString("viewType").ifBlank { "Текстовый отчёт" },
                reportType = obj.optString("reportType"),
                periodDisplay = obj.optString("periodDisplay").ifBlank { "Текущий месяц" },
                periodStart = obj.optLong("periodStart", 0L),
                periodEnd = obj.optLong("periodEnd", 0L),
                periodIsCustom = obj.optBoolean("periodIsCustom", false),
                lastCustomStart = obj.optLong("lastCustomStart", 0L),
                lastCustomEnd = obj.optLong("lastCustomEnd", 0L),
                customUseTodayForEnd = obj.optBoolean("customUseTodayForEnd", false),
                periodScope = obj.optString("periodScope"),
                grouping = obj.optString("grouping").ifBlank { "months" },
                selectedAccountIds = longSet(obj, "selectedAccountIds"),
                selectedPayeeIds = longSet(obj, "selectedPayeeIds"),
                selectedCategoryIds = longSet(obj, "selectedCategoryIds"),
                selectedProjectIds = longSet(obj, "selectedProjectIds"),
                selectedClassificationIds = longSet(obj, "selectedClassificationIds"),
                selectedReconcileStatuses = stringSet(obj, "selectedReconcileStatuses"),
                showNoCategory = obj.optBoolean("showNoCategory", false),
                showTransfers = obj.optBoolean("showTransfers", false),
                showZeroBalance = obj.optBoolean("showZeroBalance", false),
                textFilter = obj.optString("textFilter"),
                showPairedCategories = obj.optBoolean("showPairedCategories", false),
                showNestedCategories = obj.optBoolean("showNestedCategories", true),
                firstTransactionDate = obj.optLong("firstTransactionDate", 0L),
                showIncomeInPicker = obj.optBoolean("showIncomeInPicker", true),
                showExpenseInPicker = obj.optBoolean("showExpenseInPicker", true),
                convertCurrency = obj.optBoolean("convertCurrency", true),
                compareWithPrevious = obj.optBoolean("compareWithPrevious", false),
                showTotalsOnly = obj.optBoolean("showTotalsOnly", false),
                pieLabelMode = obj.optString("pieLabelMode").ifBlank { "legend" }
                    .let { if (it.equals("around", ignoreCase = true)) "around" else "legend" },
            )
        }

        /**
         * Выбор, содержащий все доступные значения, сворачивается к пустому набору,
         * то есть к "без фильтра". Если доступных значений нет, выбор возвращается как есть.
         */
        fun allMeansEmpty(selected: Set<Long>, allIds: Collection<Long>): Set<Long> =
            if (allIds.isNotEmpty() && selected.containsAll(allIds)) emptySet() else selected

        /**
         * Пересчитывает "живые" периоды относительно [today]: произвольный диапазон
         * с концом на сегодня, "По сегодня", "Сегодня", "С начала месяца",
         * "С начала года", а также календарные пресеты (вчера, текущий и прошлый
         * месяц, текущий и прошлый год). Остальные настройки возвращаются без изменений.
         */
        fun resolveLive(
            settings: DesktopReportSettings,
            today: LocalDate = LocalDate.now(),
        ): DesktopReportSettings {
            // All day boundaries below are computed in the machine's current time zone, so the
            // same saved settings resolve to different instants on machines in different zones.
            val zone = ZoneId.systemDefault()
            val display = settings.periodDisplay.trim()
            // For a custom range whose end follows today, the start is kept if positive, else
            // lastCustomStart, else the first day of today's month. For example, periodStart 0,
            // lastCustomStart 0 and today 15 March resolve to 1 March 00:00 through 15 March
            // 23:59:59.999.
            if (settings.periodIsCustom && settings.customUseTodayForEnd) {
                val todayEnd = endOfDay(today, zone)
                val start = settings.periodStart
                    .takeIf { it > 0L }
                    ?: settings.lastCustomStart.takeIf { it > 0L }
                    ?: startOfDay(today.withDayOfMonth(1), zone)
                // lastCustomEnd is moved as well, so the remembered custom range ends on the
                // resolved day too.
                return settings.copy(periodStart = start, periodEnd = todayEnd, lastCustomEnd = todayEnd)
            }
            // The "until today" labels keep their start and only move the end. The start falls
            // back to lastCustomStart and then to 1 January 2000 when neither stored start is
            // positive.
            val liveStart = display.startsWith("По сегодня", ignoreCase = true) ||
                display.startsWith("Until today", ignoreCase = true)
            if (liveStart) {
                val start = settings.periodStart
                    .takeIf { it > 0L }
                    ?: settings.lastCustomStart.takeIf { it > 0L }
                    ?: startOfDay(LocalDate.of(2000, 1, 1), zone)
                return settings.copy(periodStart = start, periodEnd = endOfDay(today, zone))
            }
            // "Today" is matched either as the exact word or followed by " (", the form that
            // carries a date suffix; the whole period is replaced by today's full day.
            if (display.startsWith("Сегодня (", ignoreCase = true) ||
                display.equals("Сегодня", ignoreCase = true) ||
                display.startsWith("Today (", ignoreCase = true) ||
                display.equals("Today", ignoreCase = true)
            ) {
                val start = startOfDay(today, zone)
                val end = endOfDay(today, zone)
                return settings.copy(periodStart = start, periodEnd = end)
            }
            if (display.startsWith("С начала месяца", ignoreCase = true) ||
                display.startsWith("From the beginning of the month", ignoreCase = true) ||
                display.startsWith("From month start", ignoreCase = true)
            ) {
                // Where the month starts is decided by DesktopFiscalCalendar.current, not
                // necessarily by the 1st of the calendar month. Both custom flags are cleared so
                // the result is treated as a preset afterwards.
                val local = DesktopFiscalCalendar.current.fromMonthStartThrough(today)
                val range = DateRange(startOfDay(local.start, zone), endOfDay(local.end, zone))
                return settings.copy(
                    periodStart = range.fromMs,
                    periodEnd = range.toMs,
                    periodIsCustom = false,
                    customUseTodayForEnd = false,
                )
            }
            if (display.startsWith("С начала года", ignoreCase = true) ||
                display.startsWith("From the beginning of the year", ignoreCase = true) ||
                display.startsWith("From year start", ignoreCase = true)
            ) {
                // Same as the month case, but the start of the year comes from the fiscal
                // calendar.
                val local = DesktopFiscalCalendar.current.fromYearStartThrough(today)
                val range = DateRange(startOfDay(local.start, zone), endOfDay(local.end, zone))
                return settings.copy(
                    periodStart = range.fromMs,
                    periodEnd = range.toMs,
                    periodIsCustom = false,
                    customUseTodayForEnd = false,
                )
            }
            // Календарные пресеты пересчитываются вместе с подписью периода.
            if (!settings.periodIsCustom) {
                // Only the five fixed calendar presets are recomputed here. Labels that match
                // THIS_WEEK, CUSTOM or the "all time" wording of UNTIL_TODAY fall through and are
                // returned unchanged.
                matchDesktopPeriod(settings)?.let { period ->
                    if (period in setOf(ReportPeriod.YESTERDAY, ReportPeriod.THIS_MONTH, ReportPeriod.LAST_MONTH, ReportPeriod.THIS_YEAR, ReportPeriod.LAST_YEAR)) {
                        // The label is rebuilt along with the bounds because it may embed the
                        // dates of the old range.
                        val range = DesktopReportPeriods.range(period, today, zone = zone)
                        return settings.copy(
                            periodDisplay = DesktopReportPeriods.displayLabel(period, range, zone),
                            periodStart = range.fromMs,
                            periodEnd = range.toMs,
                        )
                    }
                }
            }
            // Anything unrecognised, including a custom range with a fixed end, keeps its stored
            // bounds.
            return settings
        }

        /** Строит настройки из стандартного пресета периода desktop. */
        fun fromPeriod(
            period: ReportPeriod,
            reportType: String,
            showTotalsOnly: Boolean,
            reconcileStatuses: Set<String>,
            firstTransactionDateMs: Long = 0L,
        ): DesktopReportSettings {
            // The range is computed for the current date and the default zone inside
            // DesktopReportPeriods. The first transaction date is passed through and may be used
            // as the start of periods that begin at the first transaction.
            val range = DesktopReportPeriods.range(period, firstTransactionDateMs = firstTransactionDateMs)
            val display = DesktopReportPeriods.displayLabel(period, range)
            // A live period is re-resolved at the end, so its bounds and flags can change from the
            // raw values built here.
            val live = DesktopReportPeriods.isLiveEnd(period)
            val rawSettings = DesktopReportSettings(
                reportType = reportType,
                periodDisplay = display,
                periodStart = range.fromMs,
                periodEnd = range.toMs,
                periodIsCustom = period == ReportPeriod.CUSTOM,
                customUseTodayForEnd =
                    period == ReportPeriod.CUSTOM && live,
                grouping = when (period) {
                    // Short periods are grouped by day, the week by week, and year-long or
                    // open-ended periods by year. Every other preset, including CUSTOM, groups by
                    // month.
                    ReportPeriod.TODAY, ReportPeriod.YESTERDAY -> "days"
                    ReportPeriod.THIS_WEEK -> "weeks"
                    ReportPeriod.FROM_YEAR_START, ReportPeriod.THIS_YEAR, ReportPeriod.LAST_YEAR,
                    ReportPeriod.UNTIL_TODAY, ReportPeriod.ALL -> "years"
                    else -> "months"
                },
                selectedReconcileStatuses = reconcileStatuses,
                showTotalsOnly = showTotalsOnly,
            )
            // resolveLive works from the label just produced by displayLabel, so those labels must
            // keep the prefixes resolveLive recognises.
            return if (live) resolveLive(rawSettings) else rawSettings
        }

        /**
         * Строит настройки, когда пользователь сам выбирает диапазон дат.
         */
        fun fromCustomRange(
            range: DateRange,
            reportType: String,
            showTotalsOnly: Boolean,
            reconcileStatuses: Set<String>,
            useTodayForEnd: Boolean = false,
            display: String = "Произвольный период",
        ): DesktopReportSettings {
            // lastCustomStart and lastCustomEnd mirror the chosen range, so the range can be
            // recovered after periodStart is replaced or zeroed.
            val settings = DesktopReportSettings(
                reportType = reportType,
                periodDisplay = display,
                periodStart = range.fromMs,
                periodEnd = range.toMs,
                periodIsCustom = true,
                lastCustomStart = range.fromMs,
                lastCustomEnd = range.toMs,
                customUseTodayForEnd = useTodayForEnd,
                grouping = "months",
                selectedReconcileStatuses = reconcileStatuses,
                showTotalsOnly = showTotalsOnly,
            )
            // With a live end, resolveLive keeps the chosen start and moves the end to the end of
            // today.
            return if (useTodayForEnd) resolveLive(settings) else settings
        }

        /**
         * Определяет пресет периода по подписи [DesktopReportSettings.periodDisplay].
         * Возвращает `null`, если подпись не распознана и период не произвольный.
         */
        fun matchDesktopPeriod(settings: DesktopReportSettings): ReportPeriod? {
            val display = settings.periodDisplay.trim()
            // The order of these checks matters. "С начала месяца" and "From month start" would
            // also match the custom prefixes "с " and "from " when case is ignored, so the custom
            // branch must stay last. "Сегодня" and "Today" use startsWith here, so labels with a
            // date suffix match too.
            return when {
                display.startsWith("По сегодня", ignoreCase = true) ||
                    display.startsWith("Until today", ignoreCase = true) ||
                    display.equals("Всё время", ignoreCase = true) ||
                    display.equals("Все время", ignoreCase = true)
                    -> ReportPeriod.UNTIL_TODAY
                display.startsWith("Сегодня", ignoreCase = true) ||
                    display.startsWith("Today", ignoreCase = true)
                    -> ReportPeriod.TODAY
                display.startsWith("Вчера", ignoreCase = true) ||
                    display.startsWith("Yesterday", ignoreCase = true)
                    -> ReportPeriod.YESTERDAY
                display.startsWith("С начала месяца", ignoreCase = true) ||
                    display.startsWith("From month start", ignoreCase = true) ||
                    display.startsWith("From the beginning of the month", ignoreCase = true)
                    -> ReportPeriod.FROM_MONTH_START
                display.startsWith("Текущий месяц", ignoreCase = true) ||
                    display.startsWith("This month", ignoreCase = true) ||
                    display.startsWith("Current month", ignoreCase = true)
                    -> ReportPeriod.THIS_MONTH
                display.startsWith("Прошлый месяц", ignoreCase = true) ||
                    display.startsWith("Предыдущий месяц", ignoreCase = true) ||
                    display.startsWith("Last month", ignoreCase = true) ||
                    display.startsWith("Previous month", ignoreCase = true)
                    -> ReportPeriod.LAST_MONTH
                display.startsWith("С начала года", ignoreCase = true) ||
                    display.startsWith("From year start", ignoreCase = true) ||
                    display.startsWith("From the beginning of the year", ignoreCase = true)
                    -> ReportPeriod.FROM_YEAR_START
                display.startsWith("Текущий год", ignoreCase = true) ||
                    display.startsWith("This year", ignoreCase = true) ||
                    display.startsWith("Current year", ignoreCase = true)
                    -> ReportPeriod.THIS_YEAR
                display.startsWith("Предыдущий год", ignoreCase = true) ||
                    display.startsWith("Last year", ignoreCase = true) ||
                    display.startsWith("Previous year", ignoreCase = true)
                    -> ReportPeriod.LAST_YEAR
                display.startsWith("Текущая неделя", ignoreCase = true) ||
                    display.startsWith("This week", ignoreCase = true) ||
                    display.startsWith("Current week", ignoreCase = true)
                    -> ReportPeriod.THIS_WEEK
                // Произвольный диапазон узнаём по флагу или по подписи.
                settings.periodIsCustom ||
                    display.startsWith("с ", ignoreCase = true) ||
                    display.startsWith("from ", ignoreCase = true) ||
                    display.startsWith("Произвольный", ignoreCase = true) ||
                    display.startsWith("Custom", ignoreCase = true)
                    -> ReportPeriod.CUSTOM
                else -> null
            }
        }

        // atStartOfDay(zone) gives the first valid instant of the day, which stays correct on days
        // when a daylight-saving change skips midnight.
        private fun startOfDay(date: LocalDate, zone: ZoneId): Long =
            date.atStartOfDay(zone).toInstant().toEpochMilli()

        // The end is the last millisecond of the day, 23:59:59.999, so ranges built with it are
        // inclusive of their end value.
        private fun endOfDay(date: LocalDate, zone: ZoneId): Long =
            date.atTime(23, 59, 59, 999_000_000).atZone(zone).toInstant().toEpochMilli()

        // Sorting makes the array order independent of the set's iteration order.
        private fun longArray(ids: Set<Long>): JSONArray = JSONArray().apply {
            ids.sorted().forEach { put(it) }
        }

        private fun stringArray(values: Set<String>): JSONArray = JSONArray().apply {
            values.sorted().forEach { put(it) }
        }

        // A missing or non-array key gives an empty set. Elements may be JSON numbers or numeric
        // strings, and anything else is skipped, so [3, "7", "x"] reads as {3, 7}. Fractional
        // numbers are truncated, so 2.9 becomes 2.
        private fun longSet(obj: JSONObject, key: String): Set<Long> {
            val arr = obj.optJSONArray(key) ?: return emptySet()
            return buildSet {
                for (i in 0 until arr.length()) {
                    val value = arr.opt(i)
                    when (value) {
                        is Number -> add(value.toLong())
                        is String -> value.toLongOrNull()?.let(::add)
                    }
                }
            }
        }

        // Elements are read through optString, so non-string entries arrive as text. Blank entries
        // are dropped, and duplicates collapse in the set.
        private fun stringSet(obj: JSONObject, key: String): Set<String> {
            val arr = obj.optJSONArray(key) ?: return emptySet()
            return buildSet {
                for (i in 0 until arr.length()) {
                    val value = arr.optString(i)
                    if (value.isNotBlank()) add(value)
                }
            }
        }
    }
}

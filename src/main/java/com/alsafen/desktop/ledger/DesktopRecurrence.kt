/*
 * Computes occurrence dates for scheduled ledger entries with the default-zone Calendar, using
 * Long.MAX_VALUE as "no further occurrence". calculateNextDate is the single step function. The
 * other entry points each pick a first candidate slot and apply the weekend policy. They then step
 * with calculateNextDate until the date reaches a floor of max(start day, notBefore day), and
 * finish with clampToEnd against endDate. isWeekendShiftedOccurrence lets a date moved off its
 * slot by the weekend policy still count as aligned. No state is shared between calls; each helper
 * builds its own Calendar.
 */
package com.alsafen.desktop.ledger

import java.util.Calendar

/**
 * Recurrence date calculations for scheduled ledger entries on the desktop JVM.
 */
object DesktopRecurrence {

    /**
     * Normalizes [DesktopScheduled.nextDate] to the start of its day and, for MONTHLY / TWICE_A_MONTH,
     * moves it onto an aligned slot (or its weekend-shift) that is not before the start date or [notBeforeMillis].
     */
    fun ensureAlignedNextDate(
        s: DesktopScheduled,
        notBeforeMillis: Long = System.currentTimeMillis(),
    ): DesktopScheduled {
        // Non-positive values and the MAX_VALUE sentinel skip normalisation; the recursive call
        // passes this check because the start of a start-of-day value is itself.
        if (s.nextDate > 0L && s.nextDate != Long.MAX_VALUE && startOfDay(s.nextDate) != s.nextDate) {
            return ensureAlignedNextDate(s.copy(nextDate = startOfDay(s.nextDate)), notBeforeMillis)
        }
        if (s.recurrenceType != "MONTHLY" && s.recurrenceType != "TWICE_A_MONTH") return s
        if (s.nextDate == Long.MAX_VALUE) return s

        val aligned = when (s.recurrenceType) {
            "MONTHLY" -> {
                val day = s.dayOfMonth ?: return s
                val cal = Calendar.getInstance().apply { timeInMillis = s.nextDate }
                // Example: dayOfMonth 31 in a 29-day February gives expected 29, so a nextDate on
                // the 29th is already aligned.
                val expected = day.coerceIn(1, cal.getActualMaximum(Calendar.DAY_OF_MONTH))
                if (cal.get(Calendar.DAY_OF_MONTH) == expected) return s
                // Without this, a slot on Saturday the 15th shifted by NEXT_WORKDAY to Monday the
                // 17th would look misaligned, and firstMonthlyOnOrAfter(17th) would jump to next
                // month's 15th, losing an occurrence.
                if (isWeekendShiftedOccurrence(s.nextDate, s)) return s
                firstMonthlyOnOrAfter(s.nextDate, s)
            }
            "TWICE_A_MONTH" -> {
                val (dayA, dayB) = twiceDays(s)
                val cal = Calendar.getInstance().apply { timeInMillis = s.nextDate }
                val maxDom = cal.getActualMaximum(Calendar.DAY_OF_MONTH)
                val lo = dayA.coerceIn(1, maxDom)
                val hi = dayB.coerceIn(1, maxDom)
                val dom = cal.get(Calendar.DAY_OF_MONTH)
                if (dom == lo || dom == hi) return s
                if (isWeekendShiftedOccurrence(s.nextDate, s)) return s
                firstTwiceAMonthOnOrAfter(s.nextDate, s)
            }
            else -> return s
        }
        // The aligned slot itself may fall on a weekend, so the policy is applied before the floor
        // check.
        var next = applyWeekendPolicy(aligned, s.weekendPolicy)

        val floor = maxOf(startOfDay(s.startDate), startOfDay(notBeforeMillis))
        var guard = 0
        // The guard stops after 1200 steps even if the date is still below the floor.
        while (next != Long.MAX_VALUE && startOfDay(next) < floor && guard++ < 1200) {
            next = calculateNextDate(next, s)
        }
        next = clampToEnd(next, s)
        // The original object is returned when the date is unchanged, so no copy is made.
        return if (next == s.nextDate) s else s.copy(nextDate = next)
    }

    /**
     * Advances one recurrence step from currentDate. It returns MAX_VALUE once currentDate reaches
     * endDate, and returns currentDate unchanged for unknown types. An interval below 1 counts as
     * 1.
     */
    fun calculateNextDate(currentDate: Long, s: DesktopScheduled): Long {
        if (s.endDate != null && currentDate >= s.endDate) return Long.MAX_VALUE

        val cal = Calendar.getInstance().apply { timeInMillis = currentDate }
        val interval = s.recurrenceInterval.coerceAtLeast(1)

        when (s.recurrenceType) {
            "DAILY" -> cal.add(Calendar.DAY_OF_MONTH, interval)
            "WEEKLY" -> cal.add(Calendar.WEEK_OF_YEAR, interval)
            "MONTHLY" -> {
                // Re-targeting the stored day each step prevents drift. For example, Jan 31 plus
                // one month becomes Feb 29 in a leap year, but the March step clamps back to 31,
                // not 29.
                val targetDay = s.dayOfMonth ?: cal.get(Calendar.DAY_OF_MONTH)
                cal.add(Calendar.MONTH, interval)
                setDayClamped(cal, targetDay.coerceIn(1, 31))
            }
            "YEARLY" -> cal.add(Calendar.YEAR, interval)
            "CUSTOM_DAYS" -> cal.add(Calendar.DAY_OF_MONTH, interval)
            "TWICE_A_MONTH" -> {
                val (dayA, dayB) = twiceDays(s)
                // The interval is ignored here. For days 1 and 15, the 10th goes to the 15th and
                // the 15th goes to next month's 1st. For days 15 and 31 in a 30-day month, the
                // 30th is not below 30, so it moves to next month's 15th.
                if (cal.get(Calendar.DAY_OF_MONTH) < dayB.coerceAtMost(cal.getActualMaximum(Calendar.DAY_OF_MONTH))) {
                    setDayClamped(cal, dayB)
                } else {
                    cal.add(Calendar.MONTH, 1)
                    setDayClamped(cal, dayA)
                }
            }
            else -> return currentDate
        }
        // The result is weekend-shifted, clamped to endDate and normalised to the start of day.
        val next = clampToEnd(applyWeekendPolicy(cal.timeInMillis, s.weekendPolicy), s)
        // A shift back onto or before the current day continues from the unshifted date.
        if (next != Long.MAX_VALUE && next <= startOfDay(currentDate)) {
            // The recursion continues from the unshifted date. For example, DAILY with
            // PREVIOUS_WORKDAY from Friday goes to Saturday, which shifts back to Friday, so it
            // steps again from Saturday. Sunday also shifts back to Friday, so it steps again from
            // Sunday and returns Monday.
            return calculateNextDate(cal.timeInMillis, s)
        }
        return next
    }

    /**
     * First occurrence date aligned to ledger recurrence (start day for MONTHLY / TWICE_A_MONTH),
     * never before the schedule's start date.
     */
    fun resolveInitialNextDate(s: DesktopScheduled, notBeforeMillis: Long = System.currentTimeMillis()): Long {
        // The start date is the only occurrence, normalised, or MAX_VALUE if it lies after
        // endDate.
        if (s.recurrenceType == "NONE") return clampToEnd(s.startDate, s)

        val start = s.startDate
        var next = when (s.recurrenceType) {
            "MONTHLY" -> firstMonthlyOnOrAfter(start, s)
            "TWICE_A_MONTH" -> firstTwiceAMonthOnOrAfter(start, s)
            else -> start
        }
        next = applyWeekendPolicy(next, s.weekendPolicy)

        // PREVIOUS_WORKDAY can move the first slot before the start. For example, a start on
        // Saturday the 15th shifts to Friday the 14th, so one step is taken.
        if (startOfDay(next) < startOfDay(start)) {
            next = calculateNextDate(next, s)
        }
        val floor = maxOf(startOfDay(start), startOfDay(notBeforeMillis))
        var guard = 0
        while (next != Long.MAX_VALUE && startOfDay(next) < floor && guard++ < 1200) {
            next = calculateNextDate(next, s)
        }
        return clampToEnd(next, s)
    }

    /**
     * When user deletes a pending occurrence: only skip one cycle if this date is an aligned
     * ledger slot or its weekend-shift. Other dates are realigned to the slots of their own month
     * and must not jump ahead.
     */
    fun nextAfterPendingDeleted(
        occurrenceDate: Long,
        s: DesktopScheduled,
        notBeforeMillis: Long = System.currentTimeMillis(),
    ): Long {
        // A non-recurring entry has nothing after the deleted occurrence.
        if (s.recurrenceType == "NONE") return Long.MAX_VALUE
        return if (isAlignedOccurrence(occurrenceDate, s)) {
            nextAfterSkipping(occurrenceDate, s, notBeforeMillis)
        } else {
            realignWithoutSkipping(occurrenceDate, s, notBeforeMillis)
        }
    }

    /**
     * Next occurrence after [occurrenceDate].
     * Uses monthly/twice-a-month slot recurrence, not weekend-shifted multiples of the anchor.
     */
    fun nextAfterSkipping(
        occurrenceDate: Long,
        s: DesktopScheduled,
        notBeforeMillis: Long = System.currentTimeMillis(),
    ): Long {
        if (s.recurrenceType == "NONE") return Long.MAX_VALUE

        // Day-level comparison ignores the time of day carried by occurrenceDate.
        val occDay = startOfDay(occurrenceDate)
        var next = when (s.recurrenceType) {
            "MONTHLY" -> firstMonthlyOnOrAfter(occurrenceDate, s)
            "TWICE_A_MONTH" -> firstTwiceAMonthOnOrAfter(occurrenceDate, s)
            else -> calculateNextDate(occurrenceDate, s)
        }
        next = applyWeekendPolicy(next, s.weekendPolicy)

        // For MONTHLY and TWICE_A_MONTH, an aligned occurrence makes the first-on-or-after helper
        // return that same day. A PREVIOUS_WORKDAY shift (slot 15th, occurrence Friday 14th) can
        // also land back on it, so one step from the occurrence day moves past it.
        if (startOfDay(next) <= occDay) {
            next = calculateNextDate(occDay, s)
        }

        val floor = maxOf(startOfDay(s.startDate), startOfDay(notBeforeMillis))
        var guard = 0
        while (next != Long.MAX_VALUE && startOfDay(next) < floor && guard++ < 1200) {
            next = calculateNextDate(next, s)
        }
        return clampToEnd(next, s)
    }

    /** True when [dateMillis] falls on a ledger slot (or its weekend-shift). */
    fun isAlignedOccurrence(dateMillis: Long, s: DesktopScheduled): Boolean {
        // Checked first because a shifted date does not sit on its slot's day-of-month. Types
        // other than MONTHLY and TWICE_A_MONTH, and MONTHLY without dayOfMonth, always count as
        // aligned.
        if (isWeekendShiftedOccurrence(dateMillis, s)) return true
        val cal = Calendar.getInstance().apply { timeInMillis = dateMillis }
        val dom = cal.get(Calendar.DAY_OF_MONTH)
        val maxDom = cal.getActualMaximum(Calendar.DAY_OF_MONTH)
        return when (s.recurrenceType) {
            "MONTHLY" -> {
                val day = s.dayOfMonth ?: return true
                dom == day.coerceIn(1, maxDom)
            }
            "TWICE_A_MONTH" -> {
                val (a, b) = twiceDays(s)
                dom == a.coerceIn(1, maxDom) || dom == b.coerceIn(1, maxDom)
            }
            else -> true
        }
    }

    /**
     * Searches from the 1st of the occurrence's month. For a day-15 schedule, deleting a pending
     * entry on the 20th gives the 15th of that month, which the floor loop then lifts to the start
     * or notBefore day if it is earlier.
     */
    private fun realignWithoutSkipping(
        occurrenceDate: Long,
        s: DesktopScheduled,
        notBeforeMillis: Long,
    ): Long {
        // Resume from the earliest occurrence slot in that month.
        val monthStart = Calendar.getInstance().apply {
            timeInMillis = occurrenceDate
            set(Calendar.DAY_OF_MONTH, 1)
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.timeInMillis
        var next = when (s.recurrenceType) {
            "MONTHLY" -> firstMonthlyOnOrAfter(monthStart, s)
            "TWICE_A_MONTH" -> firstTwiceAMonthOnOrAfter(monthStart, s)
            else -> calculateNextDate(occurrenceDate, s)
        }
        next = applyWeekendPolicy(next, s.weekendPolicy)

        val floor = maxOf(startOfDay(s.startDate), startOfDay(notBeforeMillis))
        var guard = 0
        while (next != Long.MAX_VALUE && startOfDay(next) < floor && guard++ < 1200) {
            next = calculateNextDate(next, s)
        }
        return clampToEnd(next, s)
    }

    /** True when the stored date was produced by shifting an aligned occurrence for the weekend policy. */
    fun isWeekendShiftedOccurrence(dateMillis: Long, s: DesktopScheduled): Boolean {
        // Only the two shifting policies can move a date, so other policies never produce shifted
        // occurrences.
        if (s.weekendPolicy != "PREVIOUS_WORKDAY" && s.weekendPolicy != "NEXT_WORKDAY") return false
        val days = when (s.recurrenceType) {
            "MONTHLY" -> listOf(s.dayOfMonth ?: return false)
            "TWICE_A_MONTH" -> twiceDays(s).toList()
            else -> return false
        }
        val target = startOfDay(dateMillis)
        // The neighbouring months are checked because a shift can cross a month boundary. For
        // example, a slot on Saturday the 31st with NEXT_WORKDAY lands on Monday the 2nd of the
        // next month.
        for (monthOffset in -1..1) {
            for (day in days) {
                val cal = Calendar.getInstance().apply {
                    timeInMillis = dateMillis
                    set(Calendar.DAY_OF_MONTH, 1)
                    add(Calendar.MONTH, monthOffset)
                }
                setDayClamped(cal, day)
                val raw = cal.timeInMillis
                val shifted = applyWeekendPolicy(raw, s.weekendPolicy)
                // shifted != raw requires the slot itself to be on a weekend, so an unshifted slot
                // never matches here.
                if (shifted != raw && startOfDay(shifted) == target) return true
            }
        }
        return false
    }

    fun startOfLocalDay(millis: Long): Long = startOfDay(millis)

    /**
     * True when nextDate's day is on or before today plus offsetDays; a negative offset counts as
     * 0. Example: on Monday with offset 3, anything due by Thursday qualifies. Zero, negative and
     * MAX_VALUE dates are never due.
     */
    fun isDueOnOrBefore(nextDate: Long, offsetDays: Int, nowMillis: Long = System.currentTimeMillis()): Boolean {
        if (nextDate <= 0L || nextDate == Long.MAX_VALUE) return false
        val today = Calendar.getInstance().apply {
            timeInMillis = startOfDay(nowMillis)
            add(Calendar.DAY_OF_MONTH, offsetDays.coerceAtLeast(0))
        }.timeInMillis
        return startOfDay(nextDate) <= today
    }

    /**
     * Defaults are 1 and 15. The pair is ordered so dayA ≤ dayB, and equal days yield a single
     * slot per month.
     */
    private fun twiceDays(s: DesktopScheduled): Pair<Int, Int> {
        val d1 = (s.dayOfMonth ?: 1).coerceIn(1, 31)
        val d2 = (s.secondDayOfMonth ?: 15).coerceIn(1, 31)
        return minOf(d1, d2) to maxOf(d1, d2)
    }

    /** First monthly occurrence on or after [startDate]; moves ahead by the interval if this month's slot has passed. */
    private fun firstMonthlyOnOrAfter(startDate: Long, s: DesktopScheduled): Long {
        val cal = Calendar.getInstance().apply { timeInMillis = startDate }
        // Without dayOfMonth, the start's own day is used, so the comparison below is false and
        // the start is returned.
        val targetDay = (s.dayOfMonth ?: cal.get(Calendar.DAY_OF_MONTH)).coerceIn(1, 31)
        setDayClamped(cal, targetDay)
        // Example: a start on the 20th with day 15 gives the 15th, which is earlier, so it moves
        // ahead by the interval, e.g. to the 15th two months later for interval 2. The start's
        // time of day is kept.
        if (startOfDay(cal.timeInMillis) < startOfDay(startDate)) {
            cal.add(Calendar.MONTH, s.recurrenceInterval.coerceAtLeast(1))
            setDayClamped(cal, targetDay)
        }
        return cal.timeInMillis
    }

    /** First twice-a-month slot on or after [startDate]. */
    private fun firstTwiceAMonthOnOrAfter(startDate: Long, s: DesktopScheduled): Long {
        val (dayA, dayB) = twiceDays(s)
        val cal = Calendar.getInstance().apply { timeInMillis = startDate }
        val domStart = cal.get(Calendar.DAY_OF_MONTH)
        when {
            // The comparison uses unclamped days. For days 15 and 31, a start on the 30th of a
            // 30-day month picks 31, which is clamped back to the 30th.
            domStart <= dayA -> setDayClamped(cal, dayA)
            domStart <= dayB -> setDayClamped(cal, dayB)
            else -> {
                cal.add(Calendar.MONTH, 1)
                setDayClamped(cal, dayA)
            }
        }
        return cal.timeInMillis
    }

    /**
     * Clamps against the month the calendar currently holds, so the month must be set before this
     * call.
     */
    private fun setDayClamped(cal: Calendar, day: Int) {
        val maxDay = cal.getActualMaximum(Calendar.DAY_OF_MONTH)
        cal.set(Calendar.DAY_OF_MONTH, day.coerceIn(1, maxDay))
    }

    /**
     * Uses the JVM default time zone, so results depend on it; only the hour-and-below fields are
     * cleared.
     */
    private fun startOfDay(millis: Long): Long {
        val cal = Calendar.getInstance().apply {
            timeInMillis = millis
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        return cal.timeInMillis
    }

    /**
     * Normalises to the start of day and turns anything after endDate into MAX_VALUE.
     */
    private fun clampToEnd(dateMillis: Long, s: DesktopScheduled): Long {
        if (dateMillis == Long.MAX_VALUE) return dateMillis
        val day = startOfDay(dateMillis)
        return if (s.endDate != null && day > s.endDate) Long.MAX_VALUE else day
    }

    private fun applyWeekendPolicy(dateMillis: Long, policy: String): Long {
        val cal = Calendar.getInstance().apply { timeInMillis = dateMillis }
        val dow = cal.get(Calendar.DAY_OF_WEEK)
        // Weekdays are returned as they are, time of day included.
        if (dow != Calendar.SATURDAY && dow != Calendar.SUNDAY) return dateMillis
        return when (policy) {
            "PREVIOUS_WORKDAY" -> {
                // Saturday moves back 1 day and Sunday back 2, both to Friday. NEXT_WORKDAY moves
                // both forward to Monday. Any other policy leaves weekend dates in place.
                cal.add(Calendar.DAY_OF_MONTH, if (dow == Calendar.SUNDAY) -2 else -1)
                cal.timeInMillis
            }
            "NEXT_WORKDAY" -> {
                cal.add(Calendar.DAY_OF_MONTH, if (dow == Calendar.SATURDAY) 2 else 1)
                cal.timeInMillis
            }
            else -> dateMillis
        }
    }
}

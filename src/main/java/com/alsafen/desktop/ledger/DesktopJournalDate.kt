/*
 * Assigns millisecond timestamps to journal entries so that each new or edited entry sorts after
 * the others on its local calendar day. Rows are read from a JSON array of objects with "id" and
 * "date". dayBounds turns a moment into the inclusive millisecond range of its day in the system
 * time zone. maxIn finds the latest date in an optional range, skipping excluded ids. The public
 * resolvers combine these: today's entries go through next, other days through
 * appendAfterLatestOnDay, and edits within the same day keep their time.
 */
package com.alsafen.desktop.ledger

import java.time.Instant
import java.time.ZoneId
import org.json.JSONArray

object DesktopJournalDate {

    private data class Row(val id: Long, val date: Long)

    /**
     * Elements that are not objects are skipped, and a missing id or date reads as 0.
     */
    private fun rows(txArr: JSONArray): List<Row> = (0 until txArr.length()).mapNotNull { i ->
        txArr.optJSONObject(i)?.let { Row(it.optLong("id"), it.optLong("date")) }
    }

    private fun dayBounds(ms: Long, zone: ZoneId = ZoneId.systemDefault()): LongRange {
        val day = Instant.ofEpochMilli(ms).atZone(zone).toLocalDate()
        val start = day.atStartOfDay(zone).toInstant().toEpochMilli()
        // Using the next day's midnight minus one keeps the range correct on days that are not 24
        // hours long.
        val end = day.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli() - 1L
        return start..end
    }

    fun isSameLocalDay(a: Long, b: Long): Boolean = dayBounds(a) == dayBounds(b)

    private fun maxIn(rows: List<Row>, range: LongRange?, exclude: Set<Long>): Long? =
        rows.asSequence()
            .filter { it.id !in exclude && (range == null || it.date in range) }
            .maxOfOrNull { it.date }

    fun next(
        txArr: JSONArray,
        exclude: Set<Long> = emptySet(),
        now: Long = System.currentTimeMillis(),
    ): Long {
        val all = rows(txArr)
        val today = dayBounds(now)
        val maxOverall = maxIn(all, null, exclude) ?: 0L

        // Later-dated rows are ignored: with now=1000 and today's latest at 1500 the result is
        // 1501, and with nothing today it is 1000.
        val effectiveMax = if (maxOverall > today.last) {
            maxIn(all, today, exclude) ?: (now - 1L)
        } else {
            maxOverall
        }
        return maxOf(now, effectiveMax + 1L)
    }

    fun appendAfterLatestOnDay(
        txArr: JSONArray,
        dayMillis: Long,
        exclude: Set<Long> = emptySet(),
    ): Long {
        val day = dayBounds(dayMillis)
        val latest = maxIn(rows(txArr), day, exclude)
        // An empty day starts at its midnight.
        return if (latest != null) latest + 1L else day.first
    }

    fun resolveForPickedDay(
        txArr: JSONArray,
        picked: Long,
        exclude: Set<Long> = emptySet(),
        now: Long = System.currentTimeMillis(),
    ): Long =
        if (isSameLocalDay(picked, now)) next(txArr, exclude, now)
        else appendAfterLatestOnDay(txArr, picked, exclude)

    fun resolveOnEdit(
        txArr: JSONArray,
        existing: Long,
        picked: Long,
        exclude: Set<Long> = emptySet(),
        now: Long = System.currentTimeMillis(),
    ): Long =
        if (isSameLocalDay(existing, picked)) existing
        else resolveForPickedDay(txArr, picked, exclude, now)
}

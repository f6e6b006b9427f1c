package com.alsafen.desktop.ledger

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * Convert epoch millis to a local calendar date, clamping out-of-range values.
 */
internal object InstantMs {
    fun toLocalDate(ms: Long, zone: ZoneId): LocalDate {
        // Negative millis clamp to the epoch start, so no pre-1970 date is returned.
        val safe = ms.coerceIn(0L, 4_102_444_800_000L) // up to year 2100
        return Instant.ofEpochMilli(safe).atZone(zone).toLocalDate()
    }
}

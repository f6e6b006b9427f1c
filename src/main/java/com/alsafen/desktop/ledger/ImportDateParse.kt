package com.alsafen.desktop.ledger

import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Tries the requested pattern first, then common bank/export layouts (RU/EU and US). */
object ImportDateParse {
    fun parse(raw: String, pattern: String): Long? {
        val t = raw.trim()
        if (t.isEmpty()) return null
        // Order decides ambiguous input: "03/04/2024" and "3/4/2024" match dd/MM and d/M before
        // M/d and read as 3 April.
        val patterns = listOf(
            pattern,
            "d.M.yyyy",
            "dd.MM.yyyy",
            "yyyy-MM-dd",
            "dd/MM/yyyy",
            "d/M/yyyy",
            "M/d/yyyy",
            "d.M.yy",
            "yyyy.MM.dd",
        ).distinct()
        // The second candidate cuts off a time suffix, such as " 10:00" or "T10:00".
        val candidates = listOf(
            t,
            t.substringBefore(' ').substringBefore('T'),
        ).distinct()
        for (p in patterns) {
            // An invalid pattern is skipped rather than thrown.
            val fmt = runCatching { DateTimeFormatter.ofPattern(p, Locale.US) }.getOrNull() ?: continue
            for (c in candidates) {
                val ms = runCatching {
                    // Midnight is taken in the system zone, so the milliseconds differ between
                    // machines.
                    LocalDate.parse(c, fmt).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
                }.getOrNull()
                if (ms != null) return ms
            }
        }
        return null
    }
}

package com.alsafen.desktop.ledger

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** Date format of the book (backup key `dateFormat`): the name or the pattern; unknown or blank reads as DMY. */
enum class DesktopDateFormat(val pattern: String) {
    DMY("dd.MM.yyyy"),
    MDY("MM/dd/yyyy"),
    YMD("yyyy-MM-dd");

    companion object {
        fun fromStorage(raw: String?): DesktopDateFormat {
            val v = raw?.trim().orEmpty()
            return entries.firstOrNull { it.name.equals(v, ignoreCase = true) || it.pattern.equals(v, ignoreCase = true) } ?: DMY
        }
    }
}

/** The open book's date format; set by LedgerSnapshotParser.parse. */
object DesktopDateFormats {
    @Volatile
    var current: DesktopDateFormat = DesktopDateFormat.DMY

    fun formatMillis(ms: Long): String =
        DateTimeFormatter.ofPattern(current.pattern).format(Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()))
}

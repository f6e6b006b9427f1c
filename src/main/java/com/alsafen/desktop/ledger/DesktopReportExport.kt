package com.alsafen.desktop.ledger

/** Text helpers of the report exports (';'-separated CSV). */
object DesktopReportExport {
    /** Quotes a cell that holds ';', '"', CR or LF, doubling the inner quotes. */
    fun escapeCsv(s: String): String =
        if (s.any { it == ';' || it == '"' || it == '\r' || it == '\n' }) "\"" + s.replace("\"", "\"\"") + "\"" else s
}

package com.alsafen.desktop.ledger

object ScheduledLiveSync {
    const val CHECK_EVERY_MS = 60_000L

    /** Ключ календарного дня: год ×1000 + номер дня в году. */
    fun dayKey(nowMs: Long = System.currentTimeMillis()): Int {
        val c = java.util.Calendar.getInstance().apply { timeInMillis = nowMs }
        // Uses the default time zone; day 45 of year 2030 gives 2030045.
        return c.get(java.util.Calendar.YEAR) * 1000 + c.get(java.util.Calendar.DAY_OF_YEAR)
    }
}

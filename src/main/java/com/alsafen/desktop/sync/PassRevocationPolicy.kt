package com.alsafen.desktop.sync

import com.alsafen.desktoppass.DesktopPass

/**
 * Чистая логика проверки отзыва пасса — без файловой системы.
 *
 * Статусы сервера:
 * - active   → пасс жив;
 * - expired, unbound, revoked → пасс отключается.
 *
 * Пока статус active, следующая проверка через 6 ч, иначе — через 15 мин.
 */
object PassRevocationPolicy {
    /** Сколько ждать до следующей проверки, если статус не `active`. */
    const val RETRY_INTERVAL_MS: Long = 15 * 60 * 1000L

    /** Сколько ждать до следующей проверки, когда пасс активен. */
    const val CHECK_INTERVAL_MS: Long = 6 * 60 * 60 * 1000L

    /** `expired`, `unbound` и `revoked` отключают пасс; любой другой ответ его оставляет. */
    fun onHeartbeat(status: String): HeartbeatAction =
        when (status) {
            "expired", "unbound", "revoked" -> HeartbeatAction.REVOKE
            else -> HeartbeatAction.KEEP
        }

    /** Через сколько миллисекунд проверять пасс в следующий раз. */
    fun nextDelayMs(status: String): Long =
        if (status == "active") CHECK_INTERVAL_MS else RETRY_INTERVAL_MS

    /**
     * Отметка отзыва блокирует пасс с тем же телефоном и `issuedAt` *не
     * новее* её — более свежий issuedAt снимает блокировку.
     */
    fun isBlocked(
        pass: DesktopPass,
        revokedIssuedAtMs: Long?,
    ): Boolean = revokedIssuedAtMs != null && pass.issuedAtMs <= revokedIssuedAtMs
}

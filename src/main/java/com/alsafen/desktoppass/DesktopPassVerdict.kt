package com.alsafen.desktoppass

/** Итог проверки квитанции, в порядке проверок. */
enum class DesktopPassVerdict {
    MALFORMED,
    BAD_SIGNATURE,
    EXPIRED_PASS,
    EXPIRED_PRO,
    PAYLOAD_MISMATCH,
    OK,
}

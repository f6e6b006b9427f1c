package com.alsafen.desktop.crypto

/** Почему зашифрованный архив не расшифровался. */
class BackupCryptoException(
    val reason: Reason,
    cause: Throwable? = null,
) : Exception(reason.name, cause) {
    enum class Reason { WRONG_PASSWORD, NO_PASSWORD, CORRUPT }
}

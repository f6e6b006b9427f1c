/*
 * Wraps a zip in a password container and unwraps it again. encrypt writes magic, version, a
 * random salt and IV, then the AES-GCM ciphertext with its tag. decrypt checks that header, reads
 * salt and IV back from fixed offsets and derives the same key. Both use cipher, which binds the
 * header as associated data, so any changed header byte fails decryption.
 */
package com.alsafen.desktop.crypto

import java.security.SecureRandom
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/**
 * Шифрование архива паролем: заголовок [MAGIC] и версия, случайные соль и IV,
 * ключ PBKDF2-HMAC-SHA256, AES-GCM над всем zip (заголовок входит в проверку подлинности).
 * Обычный zip (начинается с PK) не зашифрован.
 */
object BackupCrypto {
    private val MAGIC = "ALSAFENC".toByteArray(Charsets.US_ASCII)
    private const val VERSION: Byte = 1
    private const val SALT_BYTES = 16
    private const val IV_BYTES = 12
    private const val TAG_BITS = 128
    private const val ITERATIONS = 120_000
    private const val KEY_BITS = 256
    /**
     * 8 magic + 1 version + 16 salt + 12 IV = 37 bytes, so the salt sits at offsets 9..24 and the
     * IV at 25..36.
     */
    private val HEADER = MAGIC.size + 1 + SALT_BYTES + IV_BYTES

    fun isEncrypted(raw: ByteArray): Boolean =
        raw.size >= MAGIC.size && raw.copyOfRange(0, MAGIC.size).contentEquals(MAGIC)

    fun encrypt(zip: ByteArray, password: String): ByteArray {
        if (password.isEmpty()) throw BackupCryptoException(BackupCryptoException.Reason.NO_PASSWORD)
        val random = SecureRandom()
        val salt = ByteArray(SALT_BYTES).also(random::nextBytes)
        val iv = ByteArray(IV_BYTES).also(random::nextBytes)
        // These exact header bytes become the AAD, so decrypt must pass the same 37 bytes back.
        val header = MAGIC + VERSION + salt + iv
        return header + cipher(Cipher.ENCRYPT_MODE, password, salt, iv, header).doFinal(zip)
    }

    /** Бросает [BackupCryptoException]: NO_PASSWORD, CORRUPT (короткий, чужой или битый файл), WRONG_PASSWORD. */
    fun decrypt(raw: ByteArray, password: String): ByteArray {
        if (password.isEmpty()) throw BackupCryptoException(BackupCryptoException.Reason.NO_PASSWORD)
        // 53 bytes (a 37-byte header plus a 16-byte tag) is the smallest accepted input. Shorter
        // input, another magic or another version byte is CORRUPT before any key is derived.
        if (!isEncrypted(raw) || raw.size < HEADER + TAG_BITS / 8 || raw[MAGIC.size] != VERSION) {
            throw BackupCryptoException(BackupCryptoException.Reason.CORRUPT)
        }
        val salt = raw.copyOfRange(MAGIC.size + 1, MAGIC.size + 1 + SALT_BYTES)
        val iv = raw.copyOfRange(HEADER - IV_BYTES, HEADER)
        return try {
            // doFinal reads the ciphertext and tag straight from raw at offset HEADER, so no copy
            // of the body is made.
            cipher(Cipher.DECRYPT_MODE, password, salt, iv, raw.copyOfRange(0, HEADER))
                .doFinal(raw, HEADER, raw.size - HEADER)
        } catch (e: AEADBadTagException) {
            // GCM cannot tell a wrong key from altered bytes; the password is the likely cause.
            throw BackupCryptoException(BackupCryptoException.Reason.WRONG_PASSWORD, e)
        }
    }

    private fun cipher(mode: Int, password: String, salt: ByteArray, iv: ByteArray, header: ByteArray): Cipher {
        val spec = PBEKeySpec(password.toCharArray(), salt, ITERATIONS, KEY_BITS)
        // 120,000 PBKDF2 rounds run on every call, and each encrypt or decrypt derives exactly one
        // key.
        val key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        return Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_BITS, iv))
            updateAAD(header)
        }
    }
}

/*
 * Keeps a desktop unlock PIN as a salted PBKDF2-HMAC-SHA256 hash in a properties file under the
 * data directory. The same file also holds an enabled flag, a failure counter and a lockout
 * deadline. Each public call reloads the file, changes it and writes it back whole, so no state
 * stays in memory between calls. verify updates the counter and deadline that lockoutRemainingMs
 * reads.
 */
package com.alsafen.desktop.ui

import com.alsafen.desktop.platform.DesktopPaths
import java.nio.file.Files
import java.nio.file.Path
import java.security.SecureRandom
import java.util.Base64
import java.util.Properties
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

object DesktopPinStore {
    private const val SALT_BYTES = 16
    private const val ITERATIONS = 120_000
    private const val KEY_BITS = 256

    /**
     * Creates the data directory on first use, so load and save can open the file directly.
     */
    private fun prefsFile(): Path {
        val dir = DesktopPaths.dataDir().also {
            if (!Files.exists(it)) Files.createDirectories(it)
        }
        return dir.resolve("desktop-pin.properties")
    }

    private fun load(): Properties {
        val p = Properties()
        val f = prefsFile()
        // A missing file gives empty properties, which hasPin reads as no PIN. Read errors are not
        // caught here.
        if (Files.exists(f)) Files.newInputStream(f).use { p.load(it) }
        return p
    }

    private fun save(p: Properties) {
        val f = prefsFile()
        Files.newOutputStream(f).use { p.store(it, "Alsafen desktop PIN") }
    }

    fun hasPin(): Boolean = !load().getProperty("hash").isNullOrBlank()

    /**
     * An absent enabled key counts as true, and any value other than "true" (ignoring case) counts
     * as disabled.
     */
    fun isEnabled(): Boolean = hasPin() && load().getProperty("enabled", "true").equals("true", ignoreCase = true)

    fun setEnabled(enabled: Boolean) {
        // Without a stored hash the call does nothing, so the flag cannot be set ahead of a PIN.
        if (!hasPin()) return
        val p = load()
        p.setProperty("enabled", if (enabled) "true" else "false")
        save(p)
    }

    fun setPin(pin: String) {
        // Length is checked before digits, so "12a" fails on length and "12ab" fails on digits.
        require(pin.length in 4..12) {
            DesktopStrings.t("PIN 4–12 цифр", "PIN must be 4–12 digits")
        }
        require(pin.all { it.isDigit() }) {
            DesktopStrings.t("Только цифры", "Digits only")
        }
        // A fresh random salt for each PIN means the same PIN stored twice gives different hashes.
        val salt = ByteArray(SALT_BYTES).also { SecureRandom().nextBytes(it) }
        val hash = hash(pin, salt)
        val p = load()
        p.setProperty("salt", Base64.getEncoder().encodeToString(salt))
        p.setProperty("hash", hash)
        // Setting a PIN also re-enables it and clears any failures and lockout.
        p.setProperty("enabled", "true")
        p.setProperty("failCount", "0")
        p.remove("lockoutUntil")
        save(p)
    }

    fun clearPin() {
        // Saving empty properties drops hash, salt, flag, counter and deadline at once, after
        // which hasPin returns false.
        val p = Properties()
        save(p)
    }

    fun verify(pin: String): Boolean {
        val p = load()
        // With no hash or salt stored, the attempt fails without touching the counter.
        val hash = p.getProperty("hash") ?: return false
        val saltB64 = p.getProperty("salt") ?: return false
        val salt = Base64.getDecoder().decode(saltB64)
        // Recomputes the hash with the stored salt and compares the Base64 strings.
        val ok = hash(pin, salt) == hash
        if (ok) {
            p.setProperty("failCount", "0")
            p.remove("lockoutUntil")
            save(p)
        } else {
            // A missing or non-numeric counter counts as 0. The counter is not reset by a lockout,
            // so the fifth, sixth and later failures each set lockoutUntil 30 seconds past that
            // moment.
            val fails = (p.getProperty("failCount", "0").toIntOrNull() ?: 0) + 1
            p.setProperty("failCount", fails.toString())
            // After 5 failed attempts, lock out for 30 seconds
            if (fails >= 5) {
                val until = System.currentTimeMillis() + 30_000L
                p.setProperty("lockoutUntil", until.toString())
            }
            save(p)
        }
        return ok
    }

    fun lockoutRemainingMs(): Long {
        // A missing or unparsable deadline counts as 0. A deadline 12,000 ms ahead gives 12000,
        // and a past one gives 0.
        val until = load().getProperty("lockoutUntil", "0").toLongOrNull() ?: 0L
        return (until - System.currentTimeMillis()).coerceAtLeast(0L)
    }

    private fun hash(pin: String, salt: ByteArray): String {
        val spec = PBEKeySpec(pin.toCharArray(), salt, ITERATIONS, KEY_BITS)
        // Derives 256 bits over 120,000 iterations and returns the encoded key bytes as Base64.
        val bytes = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        return Base64.getEncoder().encodeToString(bytes)
    }
}

/*
 * Checks that BackupCrypto round-trips bytes under a password and that decrypt sorts its failures
 * into distinct reasons read off BackupCryptoException.
 */
package com.alsafen.desktop.crypto

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class BackupCryptoTest {
    /**
     * If decrypt does not throw, the null cannot be cast to BackupCryptoException, so the test
     * fails there.
     */
    private fun reason(raw: ByteArray, password: String) =
        runCatching { BackupCrypto.decrypt(raw, password) }.exceptionOrNull().let { (it as BackupCryptoException).reason }

    @Test
    fun decryptTellsMissingWrongAndBrokenApart() {
        val zip = "PK\u0003\u0004 zip bytes".toByteArray()
        val sealed = BackupCrypto.encrypt(zip, "pass")
        assertFalse(BackupCrypto.isEncrypted(zip))
        assertTrue(BackupCrypto.isEncrypted(sealed))
        assertArrayEquals(zip, BackupCrypto.decrypt(sealed, "pass"))
        assertEquals(BackupCryptoException.Reason.NO_PASSWORD, reason(sealed, ""))
        // A password that differs only in case is wrong, not missing.
        assertEquals(BackupCryptoException.Reason.WRONG_PASSWORD, reason(sealed, "pasS"))
        // A sealed blob cut to 20 bytes and bytes that were never sealed both count as CORRUPT,
        // not as a wrong password.
        assertEquals(BackupCryptoException.Reason.CORRUPT, reason(sealed.copyOf(20), "pass"))
        assertEquals(BackupCryptoException.Reason.CORRUPT, reason(zip, "pass"))
    }
}

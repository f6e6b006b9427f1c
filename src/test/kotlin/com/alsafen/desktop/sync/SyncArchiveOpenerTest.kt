/*
 * Calls SyncArchiveOpener.open on temporary zip books written by TestPass and checks each kind of
 * result. Unlocked carries the bundle and an optional warning. Failed carries a localized message
 * when the archive password is missing or wrong. Locked carries a reason when the desktop pass
 * cannot be used. Every archive holds the same one-account JSON, and only the pass JSON, password,
 * public key and fallback pass change between calls.
 */
package com.alsafen.desktop.sync

import com.alsafen.desktop.TestHome
import com.alsafen.desktop.TestPass
import com.alsafen.desktop.TestPass.DAY
import com.alsafen.desktop.ui.DesktopStrings
import com.alsafen.desktoppass.DesktopPass
import java.nio.file.Files
import java.security.KeyPairGenerator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SyncArchiveOpenerTest {
    /**
     * JUnit creates a new instance for each test method, so every test runs this initializer and
     * gets the directory that TestHome.init returns for its temp files.
     */
    private val home = TestHome.init()
    private val json = """{"accounts":[{"id":1,"name":"Cash"}]}"""
    private val now = System.currentTimeMillis()

    /**
     * Writes a fresh book with json, the given pass and the given password, then opens it. By
     * default it uses TestPass's public key and no fallback pass.
     */
    private fun open(passJson: String?, password: String = "", key: String = TestPass.publicKeyB64, fallback: String? = null) =
        SyncArchiveOpener.open(
            TestPass.writeBook(Files.createTempFile(home, "book", ".zip"), json, passJson, password),
            password, key, fallback,
        )

    /**
     * The cast to Locked makes a test fail with ClassCastException if the book opens or fails
     * instead.
     */
    private fun lockedReason(passJson: String?) = (open(passJson) as OpenSyncResult.Locked).reason

    @Test
    fun plainRoundTripKeepsEntriesAndOpensWithPass() {
        val path = Files.createTempFile(home, "book", ".zip")
        TestPass.writeBook(path, json, otherEntries = mapOf("attachments/a.jpg" to byteArrayOf(1, 2, 3)))
        val r = SyncArchiveOpener.open(path, "", TestPass.publicKeyB64, null) as OpenSyncResult.Unlocked
        assertEquals(json, r.bundle.backupJson)
        assertEquals(listOf<Byte>(1, 2, 3), r.bundle.otherEntries.getValue("attachments/a.jpg").toList())
        // desktop_pass.json stays in otherEntries next to the attachment, even though this call
        // passed no pass JSON.
        assertTrue("desktop_pass.json" in r.bundle.otherEntries)
        assertEquals(false, r.bundle.wasEncrypted)
        assertNull(r.warning)
    }

    @Test
    fun encryptedArchiveNeedsTheRightPassword() {
        val path = TestPass.writeBook(Files.createTempFile(home, "book", ".zip"), json, password = "secret")
        val key = TestPass.publicKeyB64
        assertEquals(
            DesktopStrings.t("Архив зашифрован — введите пароль из настроек телефона",
                "Archive is encrypted — enter the password from phone settings"),
            (SyncArchiveOpener.open(path, "", key, null) as OpenSyncResult.Failed).message,
        )
        assertEquals(
            DesktopStrings.t("Неверный пароль архива", "Wrong archive password"),
            (SyncArchiveOpener.open(path, "wrong", key, null) as OpenSyncResult.Failed).message,
        )
        val r = SyncArchiveOpener.open(path, "secret", key, null) as OpenSyncResult.Unlocked
        assertEquals(json, r.bundle.backupJson)
        assertTrue(r.bundle.wasEncrypted)
    }

    @Test
    fun everyUnusablePassLocksWithItsReason() {
        // With an empty public key the pass cannot be verified. The reason names
        // DESKTOP_PASS_PUBLIC_KEY_B64, and the Locked result still carries the backup JSON.
        val noKey = open(TestPass.mint(json), key = "") as OpenSyncResult.Locked
        assertTrue(noKey.reason.contains("DESKTOP_PASS_PUBLIC_KEY_B64"))
        assertEquals(json, noKey.backupJson)
        assertEquals(NoPassMessage.text(), lockedReason(null))
        val otherKeys = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
        assertEquals(
            DesktopStrings.t("Подпись квитанции неверна.", "Pass signature is invalid."),
            lockedReason(TestPass.mint(json, signer = otherKeys)),
        )
        // A pass issued 20 * DAY ago is expected to lock as expired. A proUntilMs one millisecond
        // in the past covers the lapsed subscription, whose reason asks to renew.
        val expiredPass = lockedReason(TestPass.mint(json, issuedAtMs = now - 20 * DAY))
        assertTrue(expiredPass, expiredPass.contains(DesktopStrings.t("протухла", "has expired")))
        val expiredPro = lockedReason(TestPass.mint(json, proUntilMs = now - 1))
        assertTrue(expiredPro, expiredPro.contains(DesktopStrings.t("Продлите", "Renew")))
    }

    @Test
    fun changedSnapshotOpensWithWarning() {
        // This pass was minted for an empty accounts list, so it does not match the archive's
        // JSON. The book still opens, but with a non-blank warning.
        val r = open(TestPass.mint("""{"accounts":[]}""")) as OpenSyncResult.Unlocked
        assertTrue(r.warning!!.isNotBlank())
    }

    @Test
    fun revokedPassLocksUnlessAValidFallbackPassIsGiven() {
        val passJson = TestPass.mint(json, phoneDeviceId = "revoked-phone")
        // The pass gets its own phoneDeviceId before it is recorded in the shared default
        // revocation store.
        PassRevocationStore.default.markRevoked(DesktopPass.parse(passJson)!!)
        assertTrue(lockedReason(passJson).contains(DesktopStrings.t("отозван", "revoked")))
        // The fallback pass has an empty payloadSha256 and is accepted in place of the revoked
        // one. Unlocked reports the fallback and no warning, so the empty hash raises no
        // changed-snapshot warning.
        val keyPass = TestPass.mint(json, phoneDeviceId = "pc-key", payloadSha256 = "")
        val r = open(passJson, fallback = keyPass) as OpenSyncResult.Unlocked
        assertEquals("pc-key", r.pass.phoneDeviceId)
        assertNull(r.warning)
    }
}

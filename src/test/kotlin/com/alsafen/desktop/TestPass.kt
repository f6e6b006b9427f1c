package com.alsafen.desktop

import com.alsafen.desktop.sync.SyncArchiveWriter
import com.alsafen.desktoppass.DesktopPass
import java.nio.file.Path
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64

/**
 * Test-only key pair and passes: lets a test open a book behind the pass check. Hand [publicKeyB64] to
 * SyncArchiveOpener.open; the app itself ships no key.
 */
object TestPass {
    const val DAY = 86_400_000L
    val keys: KeyPair by lazy { KeyPairGenerator.getInstance("Ed25519").generateKeyPair() }
    val publicKeyB64: String get() = Base64.getEncoder().encodeToString(keys.public.encoded)

    /** A signed pass JSON; [payloadSha256] "" is a key-licence pass (no archive hash). */
    fun mint(
        backupJson: String,
        phoneDeviceId: String = "test-phone",
        issuedAtMs: Long = System.currentTimeMillis(),
        passUntilMs: Long = issuedAtMs + 14 * DAY,
        proUntilMs: Long = issuedAtMs + 365 * DAY,
        payloadSha256: String = DesktopPass.sha256HexUtf8(backupJson),
        signer: KeyPair = keys,
    ): String {
        val unsigned = DesktopPass(phoneDeviceId, issuedAtMs, passUntilMs, proUntilMs, payloadSha256, "")
        val sig = Signature.getInstance("Ed25519").run {
            initSign(signer.private)
            update(unsigned.canonicalText().toByteArray(Charsets.UTF_8))
            sign()
        }
        return DesktopPass(phoneDeviceId, issuedAtMs, passUntilMs, proUntilMs, payloadSha256,
            Base64.getEncoder().encodeToString(sig)).toJsonString()
    }

    /** Writes a sync archive with [backupJson] and, when given, [passJson] as desktop_pass.json. */
    fun writeBook(
        path: Path,
        backupJson: String,
        passJson: String? = mint(backupJson),
        password: String = "",
        otherEntries: Map<String, ByteArray> = emptyMap(),
    ): Path {
        val entries = otherEntries + listOfNotNull(passJson?.let { "desktop_pass.json" to it.toByteArray() })
        SyncArchiveWriter.write(path, backupJson, entries, password, encrypt = password.isNotEmpty())
        return path
    }
}

/*
 * Checks a desktop pass against an Ed25519 public key and returns the first check that fails as a
 * DesktopPassVerdict, or OK.
 */
package com.alsafen.desktoppass

import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

/** Проверка квитанции открытым ключом Ed25519 (X.509 SPKI, base64). */
object DesktopPassVerifier {

    fun verify(
        pass: DesktopPass?,
        publicKeyB64: String,
        payloadSha256: String,
        nowMs: Long = System.currentTimeMillis(),
    ): DesktopPassVerdict {
        if (pass == null) return DesktopPassVerdict.MALFORMED
        // A key or signature that does not decode counts as a bad signature.
        val signed = runCatching {
            // The key is SPKI bytes decoded from trimmed base64. Any decoding, key or verify
            // exception makes signed false.
            val key = KeyFactory.getInstance("Ed25519")
                .generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(publicKeyB64.trim())))
            Signature.getInstance("Ed25519").run {
                initVerify(key)
                update(pass.canonicalText().toByteArray(Charsets.UTF_8))
                verify(Base64.getDecoder().decode(pass.signatureB64))
            }
        }.getOrDefault(false)
        return when {
            !signed -> DesktopPassVerdict.BAD_SIGNATURE
            // Expiry uses <=, so a pass whose end equals nowMs already fails. The pass end is
            // checked before the Pro end.
            pass.passUntilMs <= nowMs -> DesktopPassVerdict.EXPIRED_PASS
            pass.proUntilMs <= nowMs -> DesktopPassVerdict.EXPIRED_PRO
            // A pass with an empty payload hash matches only an empty payloadSha256 argument.
            !pass.payloadSha256.equals(payloadSha256, ignoreCase = true) -> DesktopPassVerdict.PAYLOAD_MISMATCH
            else -> DesktopPassVerdict.OK
        }
    }
}

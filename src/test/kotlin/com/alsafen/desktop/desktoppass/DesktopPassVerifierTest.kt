/*
 * Tests pass parsing and the verifier with passes signed by TestPass's Ed25519 key, all checked at
 * one fixed now against the hash of the payload "{}". One test shows that the signature covers the
 * fields, not the JSON text; the other shows which verdict wins when several checks would fail.
 */
package com.alsafen.desktoppass

import com.alsafen.desktop.TestPass
import com.alsafen.desktop.TestPass.DAY
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class DesktopPassVerifierTest {
    private val key = TestPass.publicKeyB64
    private val hash = DesktopPass.sha256HexUtf8("{}")
    private val now = System.currentTimeMillis()

    private fun verdict(json: String, payload: String = hash) =
        DesktopPassVerifier.verify(DesktopPass.parse(json), key, payload, now)

    @Test
    fun signatureSurvivesReserialisationButNotAChangedField() {
        val json = TestPass.mint("{}")
        // Rebuilding the JSON through a map can change key order and spacing; the verdict stays OK
        // because the signature covers canonicalText.
        assertEquals(DesktopPassVerdict.OK, verdict(JSONObject(JSONObject(json).toMap()).toString()))
        assertEquals(
            DesktopPassVerdict.BAD_SIGNATURE,
            verdict(JSONObject(json).put("pro_until", now + 9999 * DAY).toString()),
        )
        assertNull(DesktopPass.parse(""))
        assertNull(DesktopPass.parse(JSONObject(json).apply { remove("sig") }.toString()))
    }

    @Test
    fun verdictsComeInOrder() {
        val old = TestPass.mint("{}", issuedAtMs = now - 20 * DAY, proUntilMs = now - DAY)
        assertEquals(DesktopPassVerdict.MALFORMED, DesktopPassVerifier.verify(null, key, hash, now))
        assertEquals(DesktopPassVerdict.BAD_SIGNATURE, DesktopPassVerifier.verify(DesktopPass.parse(old), "bad", hash, now))
        // Issued 20 days ago with the 14-day default, the pass ran out 6 days ago; pro and payload
        // are also wrong, yet EXPIRED_PASS is reported.
        assertEquals(DesktopPassVerdict.EXPIRED_PASS, verdict(old, payload = "other"))
        // A proUntil equal to now already counts as expired, and this is reported before the
        // payload mismatch.
        assertEquals(DesktopPassVerdict.EXPIRED_PRO, verdict(TestPass.mint("{}", proUntilMs = now), payload = "other"))
        assertEquals(DesktopPassVerdict.PAYLOAD_MISMATCH, verdict(TestPass.mint("{}"), payload = "other"))
    }
}

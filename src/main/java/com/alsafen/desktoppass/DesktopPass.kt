package com.alsafen.desktoppass

import java.security.MessageDigest
import org.json.JSONObject

/**
 * Квитанция Pro для ПК: JSON-объект с полями phone_device_id, issued_at, pass_until, pro_until (мс),
 * payload_sha256 (SHA-256 backup.json, для которого выдана; у квитанций по ключу его нет) и sig —
 * подпись Ed25519 (base64) над [canonicalText], а не над самим JSON, который org.json переупорядочивает.
 */
class DesktopPass(
    val phoneDeviceId: String,
    val issuedAtMs: Long,
    val passUntilMs: Long,
    val proUntilMs: Long,
    val payloadSha256: String,
    val signatureB64: String,
) {
    /** Подписываемый текст: поля квитанции по одному в строке. */
    fun canonicalText(): String =
        "alsafen-desktop-pass-v1\n$phoneDeviceId\n$issuedAtMs\n$passUntilMs\n$proUntilMs\n$payloadSha256"

    fun toJsonString(): String = JSONObject()
        .put("phone_device_id", phoneDeviceId)
        .put("issued_at", issuedAtMs)
        .put("pass_until", passUntilMs)
        .put("pro_until", proUntilMs)
        .put("payload_sha256", payloadSha256)
        .put("sig", signatureB64)
        .toString()

    companion object {
        /** null для пустого текста, не-JSON или без обязательных полей; не бросает. */
        fun parse(json: String): DesktopPass? = runCatching {
            val o = JSONObject(json)
            DesktopPass(
                phoneDeviceId = o.getString("phone_device_id").takeIf { it.isNotBlank() } ?: return null,
                issuedAtMs = o.getLong("issued_at"),
                passUntilMs = o.getLong("pass_until"),
                proUntilMs = o.getLong("pro_until"),
                payloadSha256 = o.optString("payload_sha256", ""),
                signatureB64 = o.getString("sig").takeIf { it.isNotBlank() } ?: return null,
            )
        }.getOrNull()

        fun sha256HexUtf8(text: String): String =
            MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it) }
    }
}

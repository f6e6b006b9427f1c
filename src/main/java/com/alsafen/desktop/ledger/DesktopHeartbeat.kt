/*
 * Sends a pass as JSON by POST to the heartbeat endpoint under the license API base and maps the
 * reply to a Result. check never throws: any failure, including a timeout or a non-JSON reply,
 * yields status network with alive false.
 */
package com.alsafen.desktop.ledger

import com.alsafen.desktop.ui.DesktopStrings
import java.net.HttpURLConnection
import java.net.URI
import org.json.JSONObject

/** Проверка активности квитанции на сервере лицензий. */
object DesktopHeartbeat {

    /**
     * alive is false whenever the reply omits it or the call fails.
     */
    data class Result(
        val status: String,
        val alive: Boolean,
        val message: String,
    )

    fun check(passJson: String, apiBase: String = com.alsafen.desktop.license.DesktopKeyLicense.apiBase): Result {
        return try {
            val url = URI(apiBase + "/desktop_heartbeat.php").toURL()
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.connectTimeout = 15000
            conn.readTimeout = 15000
            conn.outputStream.use { it.write(passJson.toByteArray(Charsets.UTF_8)) }
            // An HTTP error status makes this read throw, which also ends in the network Result.
            val body = conn.inputStream.bufferedReader(Charsets.UTF_8).readText()
            val json = JSONObject(body)
            val status = json.optString("status", "unknown")
            val alive = json.optBoolean("alive", false)
            // Statuses without a translation, including unknown when the field is missing, are
            // shown verbatim as the message.
            val msg = when (status) {
                "active" -> DesktopStrings.t("Квитанция активна", "Pass is active")
                "expired" -> DesktopStrings.t("Квитанция или Pro истекли", "Pass or Pro expired")
                "revoked" -> DesktopStrings.t("Лицензия отозвана", "License revoked")
                "invalid" -> DesktopStrings.t("Квитанция недействительна", "Pass is invalid")
                else -> status
            }
            Result(status, alive, msg)
        } catch (e: Throwable) {
            Result("network", false, DesktopStrings.t("Сеть: ", "Network: ") + e.message)
        }
    }
}

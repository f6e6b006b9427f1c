/*
 * Keeps a license key and the server-issued pass in one properties file under the desktop data
 * directory, and gets that pass by posting the key to the license API. activate sends the
 * normalized key, and handleResponse turns the reply into an Outcome: on NOT_FOUND, REVOKED or
 * EXPIRED it clears the stored pass, and on success it saves key and pass together.
 * currentPassJson returns the stored pass only while both its deadlines are still ahead.
 * refreshIfNeeded calls activate again with the stored key when the pass is missing or close to
 * passUntil. Each change loads the whole file, edits it and rewrites it, and the synchronized
 * methods hold the object's monitor across that sequence.
 */
package com.alsafen.desktop.license

import com.alsafen.desktop.platform.DesktopPaths
import com.alsafen.desktop.platform.SecretProps
import com.alsafen.desktop.ui.DesktopStrings.t
import com.alsafen.desktoppass.DesktopPass
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration
import java.util.Properties
import org.json.JSONObject

/**
 * Pro по лицензионному ключу: ключ и выданный сервером pass хранятся локально
 * в desktop-license.properties.
 */
object DesktopKeyLicense {

    private const val FILE = "desktop-license.properties"
    private const val K_KEY = "license_key"
    private const val K_PASS = "pass_json"

    /** За сколько до pass_until начинаем продлевать pass (неделя). */
    const val RENEW_BEFORE_MS = 7L * 24 * 3600_000

    /** Базовый адрес API лицензий; настройка — системное свойство `alsafen.license.url` (и для DesktopHeartbeat). */
    val apiBase: String
        get() = System.getProperty("alsafen.license.url")?.trim()?.trimEnd('/')?.takeIf { it.isNotEmpty() }
            ?: "https://licensing.example/api/license"

    /**
     * Creates the data directory on first use, so load and save never need a separate setup step.
     */
    private fun file(): Path {
        val dir = DesktopPaths.dataDir()
        if (!Files.exists(dir)) Files.createDirectories(dir)
        return dir.resolve(FILE)
    }

    /**
     * A missing file yields empty Properties, so readers see no key and no pass rather than an
     * error.
     */
    private fun load(): Properties = Properties().also { p ->
        val f = file()
        if (Files.exists(f)) Files.newInputStream(f).use { p.load(it) }
    }

    /**
     * Overwrites the whole file, so callers must pass a set loaded from it or other entries are
     * lost.
     */
    private fun save(p: Properties) {
        Files.newOutputStream(file()).use { p.store(it, "Alsafen PC Pro key") }
    }

    /**
     * The key is stored through SecretProps with the default codec and must be read back with the
     * same codec that handleResponse writes with.
     */
    @Synchronized
    fun storedKey(): String =
        SecretProps.read(load(), K_KEY, SecretProps.defaultCodec())

    /** Текущий сохранённый pass_json, если он ещё не истёк. */
    @Synchronized
    fun currentPassJson(nowMs: Long = System.currentTimeMillis()): String? {
        // An absent, blank or unparsable entry counts as no pass.
        val raw = load().getProperty(K_PASS)?.takeIf { it.isNotBlank() } ?: return null
        val pass = DesktopPass.parse(raw) ?: return null
        // Both deadlines must be strictly later than now; for example, passUntilMs equal to nowMs
        // already gives null.
        return raw.takeIf { pass.passUntilMs > nowMs && pass.proUntilMs > nowMs }
    }

    /** Нужно ли продлевать pass: его нет или он истечёт в ближайшую неделю. */
    fun needsRenew(passUntilMs: Long?, nowMs: Long): Boolean =
        passUntilMs == null || (passUntilMs - nowMs) < RENEW_BEFORE_MS

    /**
     * Ok carries the Pro end time from the issued pass, while Error carries a server or local code
     * with its user-facing text.
     */
    sealed class Outcome {
        data class Ok(val proUntilMs: Long) : Outcome()
        data class Error(val code: String, val message: String) : Outcome()
    }

    /**
     * INVALID shares the NOT_FOUND wording. Any other code, including the HTTP_<status> codes
     * built in handleResponse, falls to a generic text that shows the code itself.
     */
    fun messageFor(code: String): String = when (code) {
        "NOT_FOUND" -> t(
            "Ключ не найден. Проверьте, что он введён полностью (GLS-…).",
            "Key not found. Check that it is complete (GLS-…).")
        "NOT_ACTIVATED" -> t(
            "Сначала активируйте ключ на телефоне (Настройки → Alsafen Free и Pro → «Ввести ключ»), затем повторите.",
            "Activate the key on the phone first (Settings → Alsafen Free and Pro → Enter key), then retry.")
        "REVOKED" -> t("Ключ отозван.", "The key is revoked.")
        "EXPIRED" -> t("Срок Pro по этому ключу истёк.", "Pro for this key has expired.")
        "NETWORK" -> t(
            "Нет связи с сервером лицензий. Проверьте интернет.",
            "Cannot reach the license server. Check the internet connection.")
        "INVALID" -> t(
            "Ключ не найден. Проверьте, что он введён полностью (GLS-…).",
            "Key not found. Check that it is complete (GLS-…).")
        else -> t("Сервер лицензий: $code", "License server: $code")
    }

    /** Синхронный HTTP; звать с фонового потока. */
    fun activate(rawKey: String): Outcome {
        // Trimming and upper-casing make a key typed in any case, or with spaces around it, be
        // sent and stored the same way. Anything shorter than 12 characters is refused without a
        // request.
        val key = rawKey.trim().uppercase()
        if (key.length < 12) return Outcome.Error("INVALID", messageFor("INVALID"))
        val body = JSONObject().put("key", key).toString()
        val resp = try {
            val client = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(15)).build()
            val request = HttpRequest.newBuilder(URI.create("$apiBase/desktop_key_pass.php"))
                .timeout(Duration.ofSeconds(20))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body))
                .build()
            client.send(request, HttpResponse.BodyHandlers.ofString())
        } catch (_: Exception) {
            // Any failure while building or sending, including the 15 s connect and 20 s request
            // timeouts, becomes NETWORK. A non-2xx status still goes on to handleResponse.
            return Outcome.Error("NETWORK", messageFor("NETWORK"))
        }
        return handleResponse(key, resp.statusCode(), resp.body())
    }

    internal fun handleResponse(key: String, httpCode: Int, text: String): Outcome {
        // A body that is not a JSON object yields HTTP_<status>, for example HTTP_502.
        val obj = runCatching { JSONObject(text) }.getOrNull()
            ?: return Outcome.Error("HTTP_$httpCode", messageFor("HTTP_$httpCode"))
        if (!obj.optBoolean("ok", false)) {
            // A failed reply without an error field falls back to the HTTP_<status> code.
            val code = obj.optString("error", "HTTP_$httpCode")
            // Терминальные для самого ключа состояния — убираем сохранённый pass.
            when (code) {
                "NOT_FOUND", "REVOKED", "EXPIRED" -> clearPass()
            }
            return Outcome.Error(code, messageFor(code))
        }
        // Success also needs a desktop_pass that DesktopPass accepts; otherwise the result is
        // INVALID and nothing is stored.
        val passObj = obj.optJSONObject("desktop_pass")
            ?: return Outcome.Error("INVALID", messageFor("INVALID"))
        val passJson = passObj.toString()
        val pass = DesktopPass.parse(passJson) ?: return Outcome.Error("INVALID", messageFor("INVALID"))
        // Key and pass are written in one locked load, edit and save, so clearPass or forget
        // cannot interleave with it.
        synchronized(this) {
            val p = load()
            SecretProps.write(p, K_KEY, key, SecretProps.defaultCodec())
            p.setProperty(K_PASS, passJson)
            save(p)
        }
        return Outcome.Ok(pass.proUntilMs)
    }

    /** Стираем pass (ключ при этом остаётся). */
    @Synchronized
    fun clearPass() {
        // The key stays in the file, so refreshIfNeeded can still request a new pass with it.
        val p = load()
        p.remove(K_PASS)
        save(p)
    }

    /** Выход из ключа — забыть и ключ, и pass. */
    @Synchronized
    fun forget() {
        val p = load()
        p.remove(K_PASS)
        p.remove(K_KEY)
        save(p)
    }

    /**
     * Если сохранён ключ, а pass отсутствует или пора продлить — перевыпускаем его через activate.
     */
    fun refreshIfNeeded(nowMs: Long = System.currentTimeMillis()) {
        // A failure reading or decoding the key counts as no key, so refresh is skipped instead of
        // throwing.
        val key = runCatching { storedKey() }.getOrDefault("")
        if (key.isBlank()) return
        // An unparsable pass gives null, which needsRenew treats like a missing pass.
        val passUntil = load().getProperty(K_PASS)?.let { DesktopPass.parse(it)?.passUntilMs }
        // The Outcome is dropped here; a terminal error still clears the stored pass inside
        // handleResponse.
        if (needsRenew(passUntil, nowMs)) activate(key)
    }
}

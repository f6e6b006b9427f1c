package com.alsafen.desktop.cloud

import com.alsafen.desktop.ui.DesktopStrings
import com.sun.net.httpserver.HttpServer
import java.awt.Desktop
import java.net.BindException
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Duration
import java.util.Base64
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import javax.swing.SwingUtilities
import org.json.JSONObject

/**
 * OAuth 2.0 с PKCE для Dropbox Desktop (refresh token через token_access_type=offline).
 *
 * После «Разрешить» Dropbox редиректит на localhost; если ответ не дошёл,
 * адрес страницы редиректа можно вставить вручную.
 */
object DesktopDropboxOAuth {

    /**
     * The port is fixed because REDIRECT_URI embeds it; if another process holds it,
     * HttpServer.create throws BindException, which authorizeInteractive maps to portBusyMessage.
     */
    private const val LISTEN_PORT = 17843

    const val REDIRECT_URI = "http://127.0.0.1:$LISTEN_PORT/oauth2/callback"

    /**
     * These are getters, not stored values, so root() reads the system property on every use and a
     * property set after class loading still takes effect.
     */
    private val AUTHORIZE_URL get() = root("https://www.dropbox.com") + "/oauth2/authorize"
    private val TOKEN_URL get() = root("https://api.dropboxapi.com") + "/oauth2/token"

    /**
     * Setting: the system property `alsafen.dropbox.url` (e.g. http://127.0.0.1:8790, the stand-in
     * stubs/DropboxServer.java) replaces every Dropbox root (API, content, OAuth); unset, [default] is used.
     */
    internal fun root(default: String): String =
        System.getProperty("alsafen.dropbox.url")?.trim()?.trimEnd('/')?.takeIf { it.isNotEmpty() } ?: default

    private const val CALLBACK_PATH = "/oauth2/callback"

    /**
     * expiresAtMillis is an absolute wall-clock time computed in postToken; refreshToken is null
     * when the token response has none.
     */
    data class Tokens(
        val accessToken: String,
        val refreshToken: String?,
        val expiresAtMillis: Long,
    )

    /** Сессия входа: ссылка на Dropbox и возможность отменить ожидание. */
    class Session internal constructor(
        val authUrl: String,
        private val future: CompletableFuture<Map<String, String>>,
    ) {
        /** Немедленно прекратить ожидание, не дожидаясь таймаута. */
        fun cancel() {
            // If the future is still pending, the blocked get throws ExecutionException with this
            // as its cause; authorizeInteractive unwraps it and maps it to "Sign-in cancelled". It
            // has no effect once the future is already done.
            future.completeExceptionally(SignInCancelled())
        }

        /** Вставленный вручную адрес страницы редиректа или код — если localhost не открылся. */
        fun submitManual(input: String): Boolean {
            // Returns false for unparseable input and also when the future is already done (by the
            // callback, an earlier submit or cancel), because complete succeeds only once.
            val params = parseManualInput(input) ?: return false
            return future.complete(params)
        }
    }

    /**
     * Used as a marker type, so recoverCatching can tell a user cancel apart from other failures.
     */
    class SignInCancelled : RuntimeException("cancelled")

    fun portBusyMessage(): String =
        DesktopStrings.t(
            "Порт $LISTEN_PORT занят — его держит другое окно Alsafen или другая программа. " +
                "Закройте лишние окна Alsafen и попробуйте снова через минуту.",
            "Port $LISTEN_PORT is busy — another Alsafen window or another program holds it. " +
                "Close extra Alsafen windows and try again in a minute.",
        )

    /**
     * @param appKey публичный App key Dropbox (PKCE).
     * @param timeoutSeconds сколько ждать ответа от браузера после открытия страницы Dropbox
     * @param onSession отдаётся сразу после старта localhost-сервера — до ожидания браузера.
     */
    fun authorizeInteractive(
        appKey: String,
        timeoutSeconds: Long = 300L,
        onSession: (Session) -> Unit = {},
    ): Result<Tokens> = runCatching {
        val key = sanitizeDropboxAppKey(appKey)
        require(key.isNotEmpty()) {
            DesktopStrings.t("Нужен DROPBOX_APP_KEY", "DROPBOX_APP_KEY is required")
        }
        // Checked after sanitizing and before any port is opened; for example, a 5-character key
        // fails here with no listener started.
        require(key.length in 8..64) {
            DesktopStrings.t(
                "Похоже на битый App key (длина ${key.length}). Очистите поле и вставьте ключ ещё раз.",
                "App key looks broken (length ${key.length}). Clear the field and paste the key again.",
            )
        }

        // The verifier stays local and is sent only at the exchange step, while its SHA-256
        // challenge goes in the authorize URL.
        val verifier = generateCodeVerifier()
        val challenge = codeChallengeS256(verifier)
        val state = generateState()
        val codeFuture = CompletableFuture<Map<String, String>>()

        // The server starts before the URL is built and onSession runs, so a busy port fails
        // before the browser opens or the caller receives a Session.
        val server = startCallbackServer(codeFuture)
        try {
            val authUrl = buildString {
                append(AUTHORIZE_URL)
                append("?client_id=").append(urlEnc(key))
                append("&response_type=code")
                append("&token_access_type=offline")
                append("&code_challenge=").append(urlEnc(challenge))
                append("&code_challenge_method=S256")
                append("&redirect_uri=").append(urlEnc(REDIRECT_URI))
                append("&state=").append(urlEnc(state))
            }
            // Called before the browser opens, so the UI can show the link and a manual-input
            // field even if openBrowser fails.
            onSession(Session(authUrl, codeFuture))
            // Browser failures are ignored here; the user can still open authUrl from the Session.
            runCatching { openBrowser(authUrl) }

            // TimeoutException propagates as is, while ExecutionException is unwrapped so cancel
            // and handler errors reach recoverCatching as their original types.
            val params = try {
                codeFuture.get(timeoutSeconds, TimeUnit.SECONDS)
            } catch (e: ExecutionException) {
                throw e.cause ?: e
            }
            if (params["error"] != null) {
                // error_description is preferred because it carries readable text; a bare error
                // code is the fallback.
                val err = params["error_description"] ?: params["error"] ?: "OAuth error"
                error(err)
            }
            // A bare code pasted manually carries no state, so only a state that is present but
            // differs is rejected.
            if (params["state"] != null && params["state"] != state) {
                error(DesktopStrings.t("Неверный state OAuth — попробуйте ещё раз", "Invalid OAuth state — try again"))
            }
            val code = params["code"]
                ?: error(DesktopStrings.t("Нет code в ответе Dropbox", "No code in Dropbox response"))

            exchangeCode(key, code, verifier, REDIRECT_URI)
        } finally {
            // stop(0) closes the listener right away; the single-thread executor set in
            // startCallbackServer is shut down here as well. Each step is wrapped so cleanup
            // errors cannot hide the sign-in result.
            runCatching { server.stop(0) }
            runCatching { (server.executor as? ExecutorService)?.shutdown() }
        }
    }.recoverCatching { err ->
        throw when (err) {
            is TimeoutException -> IllegalStateException(
                DesktopStrings.t(
                    "Нет ответа за ${timeoutSeconds}с. Если браузер показал ошибку после «Разрешить», " +
                        "скопируйте адрес из его строки и вставьте в окне входа.",
                    "No response in ${timeoutSeconds}s. If the browser showed an error after “Allow”, " +
                        "copy its address and paste it into the sign-in window.",
                ),
            )
            is BindException -> IllegalStateException(portBusyMessage())
            is SignInCancelled -> IllegalStateException(
                DesktopStrings.t("Вход отменён", "Sign-in cancelled"),
            )
            else -> err
        }
    }

    /**
     * Uses the same token endpoint as the code exchange, but with no code_verifier or
     * redirect_uri; the stored refresh token is trimmed before encoding.
     */
    fun refreshAccessToken(appKey: String, refreshToken: String): Result<Tokens> = runCatching {
        val body = "grant_type=refresh_token" +
            "&refresh_token=${urlEnc(refreshToken.trim())}" +
            "&client_id=${urlEnc(sanitizeDropboxAppKey(appKey))}"
        postToken(body)
    }

    private fun openBrowser(authUrl: String) {
        val open = Runnable {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(URI(authUrl))
            } else {
                error(
                    DesktopStrings.t(
                        "Не удалось открыть браузер. Откройте вручную:\n$authUrl",
                        "Could not open the browser. Open manually:\n$authUrl",
                    ),
                )
            }
        }
        // invokeAndWait cannot be called from the event dispatch thread, so there the browse call
        // runs directly.
        if (SwingUtilities.isEventDispatchThread()) {
            open.run()
        } else {
            // The exception is caught inside the EDT task and rethrown here, so the caller gets
            // the original exception rather than an InvocationTargetException.
            var err: Exception? = null
            SwingUtilities.invokeAndWait {
                try {
                    open.run()
                } catch (e: Exception) {
                    err = e
                }
            }
            err?.let { throw it }
        }
    }

    private fun startCallbackServer(codeFuture: CompletableFuture<Map<String, String>>): HttpServer {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", LISTEN_PORT), 0)
        server.createContext(CALLBACK_PATH) { exchange ->
            try {
                // rawQuery is null when the request has no query; that yields an empty map, which
                // later fails with "No code in Dropbox response".
                val query = exchange.requestURI.rawQuery.orEmpty()
                val params = parseQuery(query)
                val html =
                    """<!DOCTYPE html><html><head><meta charset="utf-8"><title>Alsafen</title></head>
                    |<body style="font-family:sans-serif;padding:2rem;background:#111;color:#eee">
                    |<h2>Готово</h2>
                    |<p>Можно закрыть вкладку и вернуться в Alsafen Desktop.</p>
                    |</body></html>""".trimMargin()
                val bytes = html.toByteArray(Charsets.UTF_8)
                exchange.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
                exchange.sendResponseHeaders(200, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
                // The future is completed only after the page is written, so the browser gets its
                // reply before the sign-in thread wakes and stops the server.
                codeFuture.complete(params)
            } catch (e: Exception) {
                codeFuture.completeExceptionally(e)
                // The 500 reply is best-effort because the headers may already have been sent
                // before the failure.
                runCatching {
                    val msg = "OAuth error".toByteArray(Charsets.UTF_8)
                    exchange.sendResponseHeaders(500, msg.size.toLong())
                    exchange.responseBody.use { it.write(msg) }
                }
            }
        }
        server.executor = Executors.newSingleThreadExecutor()
        server.start()
        return server
    }

    private fun exchangeCode(
        appKey: String,
        code: String,
        verifier: String,
        redirectUri: String,
    ): Tokens {
        val body = "code=${urlEnc(code)}" +
            "&grant_type=authorization_code" +
            "&client_id=${urlEnc(appKey)}" +
            "&redirect_uri=${urlEnc(redirectUri)}" +
            "&code_verifier=${urlEnc(verifier)}"
        return postToken(body)
    }

    private fun postToken(formBody: String): Tokens {
        val client = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(30))
            .build()
        val request = HttpRequest.newBuilder()
            .uri(URI.create(TOKEN_URL))
            .timeout(Duration.ofSeconds(60))
            .header("Content-Type", "application/x-www-form-urlencoded")
            .POST(HttpRequest.BodyPublishers.ofString(formBody))
            .build()
        val response = client.send(request, HttpResponse.BodyHandlers.ofString())
        // A non-2xx status fails with at most 200 characters of the body in the message.
        if (response.statusCode() !in 200..299) {
            error("Dropbox token HTTP ${response.statusCode()}: ${response.body().take(200)}")
        }
        val json = JSONObject(response.body())
        val access = json.getString("access_token")
        // optString returns an empty string when the key is absent, which becomes null here.
        val refresh = json.optString("refresh_token").takeIf { it.isNotBlank() }
        // If expires_in is missing it defaults to 14400, so expiresAtMillis = now + 14,400,000 ms.
        val expiresIn = json.optLong("expires_in", 14400L)
        return Tokens(
            accessToken = access,
            refreshToken = refresh,
            expiresAtMillis = System.currentTimeMillis() + expiresIn * 1000L,
        )
    }

    /** `...?code=abc&state=...` или `http://127.0.0.1:17843/oauth2/callback?code=abc` или голый `abc`. */
    fun parseManualInput(input: String): Map<String, String>? {
        val trimmed = input.trim()
        if (trimmed.isEmpty()) return null
        val q = trimmed.indexOf('?')
        // "...callback?code=abc" has '?', so the query is "code=abc"; "code=abc" without '?' is
        // parsed whole.
        if (q >= 0 || trimmed.startsWith("code=")) {
            val query = if (q >= 0) trimmed.substring(q + 1) else trimmed
            val params = parseQuery(query)
            // Null when there is neither a non-blank code nor an error, for example "?state=x".
            return if (params["code"].isNullOrBlank() && params["error"] == null) null else params
        }
        // A bare value containing whitespace or '/' is rejected, so a pasted URL without a query
        // is not taken as a code.
        if (trimmed.any { it.isWhitespace() } || trimmed.contains('/')) return null
        return mapOf("code" to trimmed)
    }

    internal fun parseQuery(query: String): Map<String, String> {
        if (query.isBlank()) return emptyMap()
        return query.split("&")
            .mapNotNull { part ->
                val i = part.indexOf('=')
                // Parts with no '=' or an empty key, such as "flag" or "=x", are dropped; with
                // duplicate keys toMap keeps the last value.
                if (i <= 0) return@mapNotNull null
                val k = URLDecoder.decode(part.substring(0, i), StandardCharsets.UTF_8)
                val v = URLDecoder.decode(part.substring(i + 1), StandardCharsets.UTF_8)
                k to v
            }
            .toMap()
    }

    private fun generateCodeVerifier(): String {
        // 32 random bytes encode to 43 base64url characters with no padding.
        val bytes = ByteArray(32)
        SecureRandom().nextBytes(bytes)
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    }

    private fun codeChallengeS256(verifier: String): String {
        // The verifier is pure base64url text, so US-ASCII encoding is lossless.
        val digest = MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII))
        return Base64.getUrlEncoder().withoutPadding().encodeToString(digest)
    }

    private fun generateState(): String {
        // 16 random bytes give a 22-character state.
        val bytes = ByteArray(16)
        SecureRandom().nextBytes(bytes)
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    }

    /**
     * URLEncoder uses form encoding, which turns spaces into '+'. That form fits both the
     * authorize query string and the token request body.
     */
    private fun urlEnc(value: String): String =
        URLEncoder.encode(value, StandardCharsets.UTF_8)
}

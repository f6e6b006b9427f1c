/*
 * Implements the cloud client against the Dropbox HTTP API v2 for one remote file whose path is
 * fixed when the client is built. JSON calls go through apiJson to the API host, while file
 * transfers go to the content host with their arguments in the Dropbox-API-Arg header. mapError
 * turns non-2xx responses into IOExceptions, and each method handles a 409 not_found response in
 * its own way. uploadWithMeta relies on uploadFrom storing the raw response in lastUploadBody, so
 * that store must happen inside the same upload call. Progress goes to the listener as a fraction
 * from 0 to 1, or null when the total is unknown.
 */
package com.alsafen.desktop.cloud

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.time.Instant
import org.json.JSONObject

/**
 * Cliente de Dropbox API v2 autenticado con un token de acceso.
 */
class DesktopDropboxClient(
    accessToken: String,
    remoteRelativePath: String = DesktopWebDavConfig.remotePath(),
) : DesktopCloudClient {

    private val token = accessToken.trim()
    /**
     * Leading slashes are trimmed and exactly one is added back, so "db/app.db" and "//db/app.db"
     * both become "/db/app.db".
     */
    private val remotePath: String = "/" + remoteRelativePath.trim().trimStart('/')

    private val client: HttpClient = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(30))
        .followRedirects(HttpClient.Redirect.NORMAL)
        .build()

    /**
     * A missing remote file still counts as success, because only the account call and the
     * metadata endpoint must answer; runCatching turns any thrown exception into a failed Result.
     */
    override fun testConnection(progress: CloudProgressListener): Result<Unit> = runCatching {
        progress.onProgress(CloudMessages.connectingDropbox(), null)
        val account = apiJson("users/get_current_account", "{}")
        val accountResp = client.send(account, HttpResponse.BodyHandlers.ofString())
        if (accountResp.statusCode() !in 200..299) {
            throw mapError("account", accountResp.statusCode(), accountResp.body())
        }
        progress.onProgress(CloudMessages.checkingSyncFile(), 0.5f)
        val meta = apiJson("files/get_metadata", """{"path":${jsonString(remotePath)},"include_media_info":false}""")
        val metaResp = client.send(meta, HttpResponse.BodyHandlers.ofString())
        when {
            metaResp.statusCode() in 200..299 -> Unit
            // Dropbox answers a missing path with 409 and a not_found error in the body.
            metaResp.statusCode() == 409 && metaResp.body().contains("not_found", ignoreCase = true) -> Unit
            else -> throw mapError("metadata", metaResp.statusCode(), metaResp.body())
        }
        progress.onProgress(CloudMessages.done(), 1f)
    }

    /**
     * Any non-2xx status, a missing file or an unparsable timestamp gives null instead of an
     * exception; only transport errors from send propagate.
     */
    override fun remoteModifiedMillis(): Long? {
        val meta = apiJson("files/get_metadata", """{"path":${jsonString(remotePath)},"include_media_info":false}""")
        val resp = client.send(meta, HttpResponse.BodyHandlers.ofString())
        if (resp.statusCode() == 409 && resp.body().contains("not_found", ignoreCase = true)) return null
        if (resp.statusCode() !in 200..299) return null
        return try {
            val obj = JSONObject(resp.body())
            // Se prefiere server_modified; client_modified queda como respaldo.
            val ts = obj.optString("server_modified").ifBlank { obj.optString("client_modified") }
            Instant.parse(ts).toEpochMilli()
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Holds the raw JSON of the latest successful upload; uploadFrom writes it and uploadWithMeta
     * reads the rev from it.
     */
    @Volatile private var lastUploadBody: String? = null

    override fun uploadWithMeta(
        source: File,
        progress: CloudProgressListener,
    ): RemoteMeta {
        // This is cleared before uploading, so the rev read afterwards can only come from this
        // call's response.
        lastUploadBody = null
        val ms = uploadFrom(source, progress)
        // A null body becomes "", which JSONObject rejects; runCatching maps that and any
        // malformed JSON to null, and a blank rev also becomes null.
        val rev = runCatching { JSONObject(lastUploadBody ?: "").optString("rev") }
            .getOrNull()?.takeIf { it.isNotBlank() }
        return RemoteMeta(rev = rev, modifiedMillis = ms)
    }

    /**
     * Unlike remoteModifiedMillis, any failure other than 409 not_found throws the mapped
     * IOException. The body must also be valid JSON, and only the timestamp may be missing.
     */
    override fun remoteMeta(): RemoteMeta? {
        val meta = apiJson("files/get_metadata", """{"path":${jsonString(remotePath)},"include_media_info":false}""")
        val resp = client.send(meta, HttpResponse.BodyHandlers.ofString())
        if (resp.statusCode() == 409 && resp.body().contains("not_found", ignoreCase = true)) return null
        if (resp.statusCode() !in 200..299) throw mapError("metadata", resp.statusCode(), resp.body())
        val obj = JSONObject(resp.body())
        val ms = runCatching {
            val ts = obj.optString("server_modified").ifBlank { obj.optString("client_modified") }
            Instant.parse(ts).toEpochMilli()
        }.getOrNull()
        val rev = obj.optString("rev").takeIf { it.isNotBlank() }
        return RemoteMeta(rev = rev, modifiedMillis = ms)
    }

    override fun downloadTo(target: File, progress: CloudProgressListener) {
        target.parentFile?.mkdirs()
        progress.onProgress(CloudMessages.downloadingDropbox(), 0f)
        val apiArg = """{"path":${jsonString(remotePath)}}"""
        val req = HttpRequest.newBuilder()
            .uri(URI.create("$CONTENT_ROOT/files/download"))
            .timeout(Duration.ofMinutes(3))
            .header("Authorization", "Bearer $token")
            .header("Dropbox-API-Arg", apiArg)
            .POST(HttpRequest.BodyPublishers.noBody())
            .build()
        val resp = client.send(req, HttpResponse.BodyHandlers.ofInputStream())
        if (resp.statusCode() !in 200..299) {
            // The whole error body is read as text so it can be checked for not_found and quoted
            // in the exception.
            val errBody = resp.body().readBytes().toString(Charsets.UTF_8)
            // Only a 409 whose body mentions not_found is reported as a missing file.
            if (resp.statusCode() == 409 && errBody.contains("not_found", ignoreCase = true)) {
                throw IOException(CloudMessages.dropboxMissing(remotePath))
            }
            throw mapError("download", resp.statusCode(), errBody)
        }
        // This is -1 when the header is absent, which switches progress to byte counts only.
        val contentLength = resp.headers()
            .firstValueAsLong("Content-Length")
            .orElse(-1L)
        resp.body().use { input ->
            FileOutputStream(target).use { out ->
                val buf = ByteArray(64 * 1024)
                var readTotal = 0L
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) {
                        break
                    }
                    out.write(buf, 0, n)
                    readTotal += n.toLong()
                    // A fraction is reported only when the length is known. For example, 32768 of
                    // 131072 bytes gives 0.25 with sizes "32.0 KB" and "128.0 KB". coerceIn keeps
                    // the fraction at 1 if more bytes arrive than were declared.
                    if (contentLength > 0L) {
                        val fraction = (readTotal.toDouble() / contentLength).toFloat().coerceIn(0f, 1f)
                        progress.onProgress(
                            CloudMessages.downloadingProgress(
                                formatBytes(readTotal),
                                formatBytes(contentLength),
                            ),
                            fraction,
                        )
                    } else {
                        progress.onProgress(CloudMessages.downloadingProgress(formatBytes(readTotal)), null)
                    }
                }
            }
        }
        progress.onProgress(CloudMessages.downloaded(), 1f)
    }

    /**
     * Files over SIMPLE_UPLOAD_LIMIT are rejected before any network call. The progress values are
     * fixed steps, because ofFile streams the body without reporting bytes sent. The overwrite
     * mode with autorename false replaces whatever is at remotePath.
     */
    override fun uploadFrom(source: File, progress: CloudProgressListener): Long {
        if (source.length() > SIMPLE_UPLOAD_LIMIT) {
            throw IOException(CloudMessages.dropboxTooLarge())
        }
        progress.onProgress(CloudMessages.preparingUpload(), 0.05f)
        ensureParentFolder()
        progress.onProgress(CloudMessages.uploadingDropbox(formatBytes(source.length())), 0.15f)
        val apiArg = """{"path":${jsonString(remotePath)},"mode":"overwrite","autorename":false,"mute":true}"""
        val req = HttpRequest.newBuilder()
            .uri(URI.create("$CONTENT_ROOT/files/upload"))
            .timeout(Duration.ofMinutes(3))
            .header("Authorization", "Bearer $token")
            .header("Dropbox-API-Arg", apiArg)
            .header("Content-Type", "application/octet-stream")
            .POST(HttpRequest.BodyPublishers.ofFile(source.toPath()))
            .build()
        progress.onProgress(CloudMessages.sendingFile(), 0.4f)
        val resp = client.send(req, HttpResponse.BodyHandlers.ofString())
        if (resp.statusCode() !in 200..299) {
            throw mapError("upload", resp.statusCode(), resp.body())
        }
        progress.onProgress(CloudMessages.uploaded(), 1f)
        // This is stored only after a 2xx response, so uploadWithMeta parses the body of a
        // successful upload.
        lastUploadBody = resp.body()
        // Fallback al momento actual si el JSON no trae timestamp parseable.
        return try {
            val obj = JSONObject(resp.body())
            val ts = obj.optString("server_modified").ifBlank { obj.optString("client_modified") }
            Instant.parse(ts).toEpochMilli()
        } catch (_: Exception) {
            System.currentTimeMillis()
        }
    }

    /**
     * For "/a/b/app.db" the parent is "/a/b", and for "/app.db" it is "", so nothing is created.
     * 409 responses and exceptions are ignored, so this never fails, and real problems show up in
     * the upload that follows.
     */
    private fun ensureParentFolder() {
        val parent = remotePath.substringBeforeLast('/')
        if (parent.isBlank() || parent == "/") return
        val body = """{"path":${jsonString(parent)},"autorename":false}"""
        val req = apiJson("files/create_folder_v2", body)
        runCatching {
            val resp = client.send(req, HttpResponse.BodyHandlers.ofString())
            if (resp.statusCode() in 200..299 || resp.statusCode() == 409) return
        }
    }

    private fun apiJson(endpoint: String, jsonBody: String) =
        HttpRequest.newBuilder()
            .uri(URI.create("$API_ROOT/$endpoint"))
            .timeout(Duration.ofSeconds(60))
            .header("Authorization", "Bearer $token")
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(jsonBody))
            .build()

    /**
     * Only the first 160 characters of the body are checked and quoted. Status 401 maps to the
     * bad-token message. Status 403, or any snippet mentioning "scope", maps to the missing-scope
     * message, so a 400 whose body says missing_scope also becomes dropboxNoScope.
     */
    private fun mapError(step: String, code: Int, body: String): IOException {
        val snippet = body.take(160)
        return when {
            code == 401 -> IOException(CloudMessages.dropboxBadToken())
            code == 403 || snippet.contains("scope", ignoreCase = true) ->
                IOException(CloudMessages.dropboxNoScope())
            else -> IOException("Dropbox $step HTTP $code: $snippet")
        }
    }

    private fun jsonString(value: String): String {
        // Backslashes are escaped before quotes, so the backslashes added for quotes are not
        // escaped again; no other characters are changed.
        val escaped = value.replace("\\", "\\\\").replace("\"", "\\\"")
        return "\"$escaped\""
    }

    /**
     * For example, 1536 gives "1.5 KB" and 1048576 gives "1.0 MB". format uses the default locale,
     * so the decimal separator may be a comma.
     */
    private fun formatBytes(n: Long): String = when {
        n < 1024 -> "$n B"
        n < 1024 * 1024 -> "%.1f KB".format(n / 1024.0)
        else -> "%.1f MB".format(n / (1024.0 * 1024.0))
    }

    companion object {
        /**
         * These are getters, so DesktopDropboxOAuth.root is called on every access and its result
         * at that moment, plus "/2", forms the base URL.
         */
        private val API_ROOT get() = DesktopDropboxOAuth.root("https://api.dropboxapi.com") + "/2"
        private val CONTENT_ROOT get() = DesktopDropboxOAuth.root("https://content.dropboxapi.com") + "/2"
        /** Subida simple máxima (~140 MB). */
        private const val SIMPLE_UPLOAD_LIMIT = 140L * 1024 * 1024
    }
}

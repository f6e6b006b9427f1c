/*
 * Stores and fetches one archive at remotePath on a WebDAV server using java.net.http. The
 * constructor settles the authorization once: an OAuth token when DesktopWebDavConfig resolves
 * one, otherwise Basic credentials. It also builds the encoded file URL and an HttpClient whose
 * SSL context comes from DesktopCertPins whenever the base URL has a host. Every request is built
 * with authorized and sent through send, which on https turns an SSLException into
 * UntrustedCertException. Metadata comes from PROPFIND bodies parsed with regular expressions,
 * while uploads use PUT; missing collections are created with MKCOL through ensureCollection or
 * ensureFolderExists.
 */
package com.alsafen.desktop.cloud

import java.io.File
import java.io.IOException
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.time.Duration
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Base64
import javax.net.ssl.SSLException
import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * The date parser is supplied by the caller; the client passes its own parseHttpDate.
 */
fun parseWebDavMeta(
    xml: String,
    parseDate: (String?) -> Long?,
): RemoteMeta {
    // Any namespace prefix is accepted. Example: W/"abc" or &quot;abc&quot; becomes abc. A blank
    // value gives null, so time is compared instead.
    val etag = Regex(
        "<(?:[a-zA-Z0-9]+:)?getetag[^>]*>([^<]*)</(?:[a-zA-Z0-9]+:)?getetag>",
        RegexOption.IGNORE_CASE,
    ).find(xml)?.groupValues?.get(1)?.trim()
        ?.removePrefix("W/")
        ?.trim('"')
        ?.replace("&quot;", "")
        ?.trim('"')
        ?.takeIf { it.isNotBlank() }

    // Only the first getlastmodified element is used. Because [^<]+ needs at least one character,
    // an empty element gives null here, whereas an empty etag is matched and then blanked to null.
    val modStr = Regex(
        "<(?:[a-zA-Z0-9]+:)?getlastmodified[^>]*>([^<]+)</(?:[a-zA-Z0-9]+:)?getlastmodified>",
        RegexOption.IGNORE_CASE,
    ).find(xml)?.groupValues?.get(1)?.trim()

    // parseDate receives null when the element is missing, and parseHttpDate returns null for
    // that.
    return RemoteMeta(rev = etag, modifiedMillis = parseDate(modStr))
}

/** WebDAV-клиент (в т.ч. Яндекс Диск). */
class DesktopWebDavClient(
    baseUrl: String,
    username: String,
    password: String,
    private val remotePath: String = DesktopWebDavConfig.remotePath(),
) : DesktopCloudClient {
    /**
     * Trailing slashes are trimmed so that later "$normalizedBase/..." joins produce exactly one
     * slash.
     */
    private val normalizedBase = DesktopWebDavConfig.normalizeServerUrl(baseUrl).trimEnd('/')
    private val normalizedUsername = DesktopWebDavConfig.normalizeUsername(username, normalizedBase)
    /**
     * When a token is resolved, basicAuth stays null and the username plays no part in
     * authorization.
     */
    private val oauthToken = DesktopWebDavConfig.resolveOAuthToken(username, password, normalizedBase)
    private val basicAuth =
        if (oauthToken == null) {
            "Basic ${Base64.getEncoder().encodeToString("$normalizedUsername:$password".toByteArray(StandardCharsets.UTF_8))}"
        } else {
            null
        }
    private val fileUrl = buildFileUrl(normalizedBase, remotePath)
    /**
     * A malformed base URL, or one without a host, gives an empty host, and the client then keeps
     * the default SSL context.
     */
    private val host = runCatching { URI(normalizedBase).host }.getOrNull().orEmpty()

    /** Для известного хоста используется SSL-контекст с пиннингом сертификата. */
    private val client: HttpClient =
        HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(30))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .apply {
                if (host.isNotEmpty()) sslContext(DesktopCertPins.sslContextFor(host))
            }
            .build()

    private fun <T> send(request: HttpRequest, handler: HttpResponse.BodyHandler<T>) = try {
        client.send(request, handler)
    } catch (e: SSLException) {
        // Ошибка TLS при https считается недоверенным сертификатом; отпечаток
        // сертификата сервера передаётся вызывающему коду.
        if (normalizedBase.startsWith("https", ignoreCase = true)) {
            throw UntrustedCertException(host, DesktopCertPins.fetchFingerprint(normalizedBase))
        }
        // For a non-https base the TLS error is rethrown unchanged.
        throw e
    }


    @Volatile
    var createdFolder: Boolean = false
        private set

    /**
     * A 409 from MKCOL means the parent is missing, so the parent is created recursively and MKCOL
     * is retried once. For example, with only base existing, MKCOL base/a/b returns 409, then
     * base/a returns 201, and the retry on b returns 201. The depth limit stops the recursion
     * after 12 parent levels.
     */
    private fun ensureCollection(url: String, depth: Int = 0) {
        if (depth > 12) throw IOException(CloudMessages.folderMissing(url))
        when (mkcol(url)) {
            200, 201, 204 -> {
                return
            }
            // 405 is the usual reply when MKCOL targets a collection that already exists, so it
            // counts as success.
            405 -> return
            // 401 and 403 are both reported with code 401.
            401, 403 -> throw IOException(CloudMessages.cloudAuthFailed(401))
            409 -> {
                val parent = DesktopWebDavUrls.parentUrl(url) ?: throw IOException(CloudMessages.folderMissing(url))
                ensureCollection(parent, depth + 1)
                val retry = mkcol(url)
                // 405 is accepted on the retry because the collection may already exist by then.
                if (retry !in setOf(200, 201, 204, 405)) throw IOException(CloudMessages.folderMissing(url))
            }
            else -> throw IOException(CloudMessages.folderMissing(url))
        }
    }

    /**
     * Probes the base collection with a Depth 0 PROPFIND; a 404 means the base is missing, and it
     * is then created.
     */
    override fun testConnection(progress: CloudProgressListener) = runCatching {
        progress.onProgress(CloudMessages.checkingWebDav(), null)
        val propfindBody = """
            <?xml version="1.0" encoding="utf-8"?>
            <d:propfind xmlns:d="DAV:"><d:prop><d:displayname/></d:prop></d:propfind>
        """.trimIndent()
        val request = HttpRequest.newBuilder()
            .uri(URI.create("$normalizedBase/"))
            .timeout(Duration.ofSeconds(60))
            .header("Depth", "0")
            .header("Content-Type", "application/xml; charset=utf-8")
            .method("PROPFIND", HttpRequest.BodyPublishers.ofString(propfindBody))
            .authorized()
            .build()
        val response = send(request, HttpResponse.BodyHandlers.ofString())
        when (response.statusCode()) {
            // 207 Multi-Status is the normal success reply to PROPFIND.
            200, 201, 204, 207 -> Unit
            404 -> {
                ensureCollection(normalizedBase, 0)
                createdFolder = true
            }
            else -> throw mapHttpError(response.statusCode(), response.body())
        }
        progress.onProgress(CloudMessages.done(), 1f)
    }

    override fun remoteModifiedMillis(): Long? {
        val propfindBody = """
            <?xml version="1.0" encoding="utf-8"?>
            <d:propfind xmlns:d="DAV:"><d:prop><d:getlastmodified/></d:prop></d:propfind>
        """.trimIndent()
        val request = HttpRequest.newBuilder()
            .uri(URI.create(fileUrl))
            .timeout(Duration.ofSeconds(60))
            .header("Depth", "0")
            .header("Content-Type", "application/xml; charset=utf-8")
            .method("PROPFIND", HttpRequest.BodyPublishers.ofString(propfindBody))
            .authorized()
            .build()
        val response = send(request, HttpResponse.BodyHandlers.ofString())
        if (response.statusCode() == 404) return null
        // Unlike remoteMeta, any failing status returns null instead of throwing, so a missing
        // file and a server error look the same to the caller.
        if (response.statusCode() !in 200..299 && response.statusCode() != 207) return null
        val xml = response.body()
        // The element is matched with or without a namespace prefix, and only the first match is
        // used.
        val href = Regex(
            """<(?:[a-zA-Z0-9]+:)?getlastmodified[^>]*>([^<]+)</(?:[a-zA-Z0-9]+:)?getlastmodified>""",
            RegexOption.IGNORE_CASE,
        ).find(xml)?.groupValues?.get(1)?.trim() ?: return null
        // A date that does not parse also yields null.
        return parseHttpDate(href)
    }

    override fun remoteMeta(): RemoteMeta? {
        val propfindBody = """
            <?xml version="1.0" encoding="utf-8"?>
            <d:propfind xmlns:d="DAV:"><d:prop><d:getlastmodified/><d:getetag/></d:prop></d:propfind>
        """.trimIndent()
        val request = HttpRequest.newBuilder()
            .uri(URI.create(fileUrl))
            .timeout(Duration.ofSeconds(60))
            .header("Depth", "0")
            .header("Content-Type", "application/xml; charset=utf-8")
            .method("PROPFIND", HttpRequest.BodyPublishers.ofString(propfindBody))
            .authorized()
            .build()
        val response = send(request, HttpResponse.BodyHandlers.ofString())
        // 404 means there is no archive yet; other non-2xx replies, except 207, are raised as
        // mapped errors.
        if (response.statusCode() == 404) return null
        if (response.statusCode() !in 200..299 && response.statusCode() != 207) {
            throw mapHttpError(response.statusCode(), response.body())
        }
        return parseWebDavMeta(response.body(), ::parseHttpDate)
    }

    override fun downloadTo(target: File, progress: CloudProgressListener) {
        target.parentFile?.mkdirs()
        progress.onProgress(CloudMessages.downloadingCloud(), 0f)
        val request = HttpRequest.newBuilder()
            .uri(URI.create(fileUrl))
            .timeout(Duration.ofMinutes(3))
            .GET()
            .authorized()
            .build()
        // The body is streamed to disk; on an error status the stream is closed first so the
        // connection is released.
        val response = send(request, HttpResponse.BodyHandlers.ofInputStream())
        if (response.statusCode() !in 200..299) response.body().close()
        when (response.statusCode()) {
            404 -> throw IOException(CloudMessages.cloudMissing(remotePath))
            // The body is already closed here, so the error is mapped with an empty body.
            !in 200..299 -> throw mapHttpError(response.statusCode(), "")
        }
        // Without a Content-Length header this is -1, and progress is reported without a fraction.
        val total = response.headers().firstValueAsLong("Content-Length").orElse(-1L)
        response.body().use { input ->
            target.outputStream().use { output ->
                val buffer = ByteArray(64 * 1024)
                var writtenTotal = 0L
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    output.write(buffer, 0, read)
                    writtenTotal += read
                    // For example, 32768 of 65536 bytes gives 0.5; coerceIn caps the value at 1 if
                    // the server sends more than it announced.
                    if (total > 0) {
                        progress.onProgress(
                            CloudMessages.downloadingProgress(writtenTotal.formatBytes(), total.formatBytes()),
                            (writtenTotal.toDouble() / total).toFloat().coerceIn(0f, 1f),
                        )
                    } else {
                        progress.onProgress(CloudMessages.downloadingProgress(writtenTotal.formatBytes()), null)
                    }
                }
            }
        }
        progress.onProgress(CloudMessages.downloaded(), 1f)
    }

    override fun uploadFrom(source: File, progress: CloudProgressListener): Long {
        // Upload progress moves in fixed steps of 0.20, 0.45 and 1.
        progress.onProgress(CloudMessages.uploadingCloud(source.length().formatBytes()), 0.20f)
        if (DesktopWebDavConfig.isYandexHost(normalizedBase)) {
            ensureFolderExists()
        }
        // Both digests read the whole file before the upload starts.
        val md5 = source.fileDigestHex("MD5")
        val sha = source.fileDigestHex("SHA-256")
        progress.onProgress(CloudMessages.sendingFile(), 0.45f)
        return if (DesktopWebDavConfig.isYandexHost(normalizedBase)) {
            // If the PUT with checksum headers fails for any reason, it is repeated once without
            // them, and a second failure propagates.
            runCatching { putYandex(source, md5, sha) }
                .getOrElse { putYandex(source, null, null) }
        } else {
            putGeneric(source)
        }.also { progress.onProgress(CloudMessages.uploaded(), 1f) }
    }

    private fun Long.formatBytes(): String = when {
        this < 1024 -> "$this B"
        // Example: 1536 gives "1.5 KB". String.format uses the default locale, so the decimal
        // separator may be a comma.
        this < 1024L * 1024 -> String.format("%.1f KB", this / 1024.0)
        else -> String.format("%.1f MB", this / (1024.0 * 1024.0))
    }

    private fun ensureFolderExists() {
        // ifEmpty { return } leaves the method when remotePath has no '/', because a file at the
        // base root needs no folder; "dir/a.zip" gives "dir".
        val remoteDir = remotePath.substringBeforeLast('/', "").ifEmpty { return }
        val url = "$normalizedBase/$remoteDir/"
        val request = HttpRequest.newBuilder()
            .uri(URI.create(url))
            .timeout(Duration.ofSeconds(60))
            .method("MKCOL", HttpRequest.BodyPublishers.noBody())
            .authorized()
            .build()
        // Failures are ignored here; a real problem surfaces as an error from the PUT that
        // follows.
        runCatching { send(request, HttpResponse.BodyHandlers.discarding()) }
    }

    private fun putYandex(source: File, md5: String?, sha256: String?): Long {
        val builder = HttpRequest.newBuilder()
            .uri(URI.create(fileUrl))
            .timeout(Duration.ofMinutes(3))
            .header("User-Agent", USER_AGENT)
            .header("Content-Type", "application/octet-stream")
            .header("Expect", "100-continue")
        builder.authorized()
        // The three checksum headers are sent only together, and only when both digests are
        // present.
        if (md5 != null && sha256 != null) {
            builder.header("Etag", md5)
            builder.header("Sha256", sha256)
            builder.header("Size", source.length().toString())
        }
        val request = builder
            .PUT(HttpRequest.BodyPublishers.ofFile(source.toPath()))
            .build()
        val response = send(request, HttpResponse.BodyHandlers.ofString())
        if (response.statusCode() !in 200..299) throw mapHttpError(response.statusCode(), response.body())
        // Uses the server's Last-Modified when it parses, and the local clock otherwise.
        return response.headers().firstValue("Last-Modified").orElse(null)
            ?.let(::parseHttpDate)
            ?: System.currentTimeMillis()
    }

    private fun putGeneric(source: File): Long {
        val request = HttpRequest.newBuilder()
            .uri(URI.create(fileUrl))
            .timeout(Duration.ofMinutes(3))
            .header("Content-Type", "application/zip")
            .PUT(HttpRequest.BodyPublishers.ofFile(source.toPath()))
            .authorized()
            .build()
        var response = send(request, HttpResponse.BodyHandlers.ofString())
        // A 409 or 404 on PUT is treated as a missing collection: the base collection is created,
        // then the same request is sent once more.
        if (response.statusCode() == 409 || response.statusCode() == 404) {
            ensureCollection(normalizedBase, 0)
            createdFolder = true
            response = send(request, HttpResponse.BodyHandlers.ofString())
        }
        if (response.statusCode() !in 200..299) throw mapHttpError(response.statusCode(), response.body())
        return response.headers().firstValue("Last-Modified").orElse(null)
            ?.let(::parseHttpDate)
            ?: System.currentTimeMillis()
    }

    private fun java.net.http.HttpRequest.Builder.authorized(): java.net.http.HttpRequest.Builder = apply {
        if (oauthToken != null) {
            header("Authorization", "OAuth $oauthToken")
        } else {
            // The constructor sets basicAuth whenever oauthToken is null, so this value is present
            // here.
            header("Authorization", basicAuth!!)
        }
    }

    private fun mapHttpError(code: Int, body: String): IOException = when (code) {
        401, 403 -> IOException(CloudMessages.cloudAuthFailed(code))
        507, 402 -> IOException(CloudMessages.cloudNoSpace(code))
        404 -> IOException(CloudMessages.folderMissing(normalizedBase))
        405, 501 -> IOException(CloudMessages.notWebDav(code))
        else -> IOException("HTTP $code ${body.take(120)}".trim())
    }

    internal fun parseHttpDate(value: String?): Long? {
        // Any value that is not an RFC 1123 date, and any null or blank value, gives null instead
        // of an exception.
        if (value.isNullOrBlank()) return null
        return try {
            ZonedDateTime.parse(
                value,
                DateTimeFormatter.RFC_1123_DATE_TIME,
            ).toInstant().toEpochMilli()
        } catch (_: Exception) {
            null
        }
    }

    private fun buildFileUrl(base: String, fileName: String): String {
        // Each segment is encoded on its own so '/' stays a separator. URLEncoder writes a space
        // as '+', which is replaced with %20 for a path, so "my dir/a b.zip" becomes
        // "my%20dir/a%20b.zip".
        val encodedPath = fileName
            .split('/')
            .joinToString("/") { segment ->
                URLEncoder.encode(segment, StandardCharsets.UTF_8).replace("+", "%20")
            }
        return "${base.trimEnd('/')}/$encodedPath"
    }

    private fun File.fileDigestHex(algorithm: String): String {
        val digest = MessageDigest.getInstance(algorithm)
        inputStream().use { input ->
            val buffer = ByteArray(8192)
            var read: Int
            while (input.read(buffer).also { read = it } != -1) digest.update(buffer, 0, read)
        }
        // The digest is written as lowercase hex with two digits per byte.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * A trailing slash is forced because collection URLs end in '/'; only the status is returned,
     * and the body is discarded.
     */
    private fun mkcol(url: String): Int {
        val request = HttpRequest.newBuilder()
            .uri(URI.create("${url.trimEnd('/')}/"))
            .timeout(Duration.ofSeconds(60))
            .method("MKCOL", HttpRequest.BodyPublishers.noBody())
            .authorized()
            .build()
        return send(request, HttpResponse.BodyHandlers.discarding()).statusCode()
    }

    companion object {
        /**
         * Sent only on PUT requests for the host that isYandexHost recognizes.
         */
        private const val USER_AGENT = "AlsafenDesktop/0.1"
    }
}

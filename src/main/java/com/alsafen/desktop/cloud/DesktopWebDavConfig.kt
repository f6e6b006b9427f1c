/*
 * Holds the WebDAV endpoint and remote file names for cloud sync, and turns raw user input into
 * usable settings. normalizeServerUrl maps Yandex address variants to one endpoint, and
 * remotePathFor then picks a folder path or a bare file name. resolveOAuthToken and
 * normalizeUsername read the credential fields. No state is kept.
 */
package com.alsafen.desktop.cloud

/**
 * WebDAV server URLs and OAuth helpers for the desktop app.
 */
object DesktopWebDavConfig {
    const val YANDEX_WEBDAV = "https://webdav.yandex.ru"

    /** Yandex OAuth app creation page. */
    const val YANDEX_OAUTH_NEW_APP_URL = "https://oauth.yandex.ru/client/new"

    /** Folder under WebDAV root. */
    const val CLOUD_SYNC_FOLDER = "Alsafen"

    /** Syncthing-compatible file name. */
    const val REMOTE_FILE_NAME = "Alsafen_sync.zip"

    /** Trim pasted OAuth app ID. */
    fun sanitizeYandexClientId(preferred: String?): String {
        return preferred?.trim().orEmpty()
    }

    /** OAuth authorize URL for Yandex Disk WebDAV (implicit access token). */
    fun buildOAuthAuthorizeUrl(clientId: String?): String? {
        val id = sanitizeYandexClientId(clientId)
        // Blank or whitespace-only input trims to empty, so no URL is built and the caller gets
        // null.
        return if (id.isEmpty()) {
            null
        } else {
            "https://oauth.yandex.ru/authorize?response_type=token&client_id=$id&force_confirm=yes"
        }
    }

    fun remotePath(): String = "$CLOUD_SYNC_FOLDER/$REMOTE_FILE_NAME"

    /**
     * Yandex-like URLs give "Alsafen/Alsafen_sync.zip"; other servers get just "Alsafen_sync.zip".
     */
    fun remotePathFor(serverUrl: String): String =
        if (isYandexHost(serverUrl)) remotePath() else REMOTE_FILE_NAME

    fun normalizeServerUrl(url: String): String {
        val trimmed = url.trim().trimEnd('/')
        // An empty entry falls back to YANDEX_WEBDAV, and so does any disk.yandex address that
        // lacks "webdav".
        if (trimmed.isEmpty()) return YANDEX_WEBDAV
        return when {
            trimmed.contains("webdav.yandex", ignoreCase = true) -> YANDEX_WEBDAV
            trimmed.contains("disk.yandex", ignoreCase = true) &&
                !trimmed.contains("webdav", ignoreCase = true) -> YANDEX_WEBDAV
            else -> trimmed
        }
    }

    /**
     * This is a plain substring test, so a URL that mentions yandex anywhere counts.
     */
    fun isYandexHost(serverUrl: String): Boolean =
        serverUrl.contains("yandex", ignoreCase = true)

    fun sanitizeOAuthToken(raw: String): String {
        var token = raw.trim()
        if (token.contains("access_token=", ignoreCase = true)) {
            // A pasted redirect fragment such as "#access_token=abc&expires_in=60" reduces to
            // "abc".
            token = token.substringAfter("access_token=").substringBefore("&").trim()
        }
        return token
    }

    fun resolveOAuthToken(
        username: String,
        password: String,
        serverUrl: String,
    ): String? {
        val fromPassword = sanitizeOAuthToken(password)
        if (fromPassword.isEmpty()) return null
        // With a Yandex host and a blank username, the password is taken as a token whatever its
        // form; otherwise only the listed prefixes qualify.
        if (
            isYandexHost(serverUrl) &&
            username.isBlank() &&
            password.isNotBlank()
        ) {
            return fromPassword
        }
        return fromPassword.takeIf { it.startsWith("y0_") || it.startsWith("AgAAAA") }
    }

    fun normalizeUsername(username: String, serverUrl: String): String {
        val trimmed = username.trim()
        if (trimmed.isEmpty()) return trimmed
        if ("@" in trimmed) return trimmed
        return if (isYandexHost(serverUrl)) "$trimmed@yandex.ru" else trimmed
    }
}

/*
 * Holds a user's cloud connection settings as an immutable value and builds a client for the
 * chosen provider: WebDAV, Dropbox or a local folder. For Dropbox, client() first resolves an
 * access token, refreshing it through DesktopDropboxOAuth when a refresh token and app key exist
 * and the stored token is missing or about to expire. withDropboxTokens returns an updated copy
 * after sign-in and keeps the earlier refresh token and app key when the new ones are absent.
 */
package com.alsafen.desktop.cloud

import java.nio.file.Path

data class CloudConnectionPrefs(
    val provider: CloudProvider = CloudProvider.WEBDAV,
    val serverUrl: String = "https://webdav.yandex.ru",
    val username: String = "",
    val cloudPassword: String = "",
    val archivePassword: String = "",
    val yandexClientId: String = "",
    val dropboxAccessToken: String = "",
    val dropboxRefreshToken: String = "",
    val dropboxAppKey: String = "",
    val dropboxExpiresAtMillis: Long = 0L,
    val folderPath: String = "",
) {
    fun client(): DesktopCloudClient =
        when (provider) {
            CloudProvider.WEBDAV -> {
                // A blank URL falls back to the field's default, so the remote path comes from the
                // URL that is actually used.
                val url = serverUrl.ifBlank { "https://webdav.yandex.ru" }
                DesktopWebDavClient(
                    baseUrl = url,
                    username = username,
                    password = cloudPassword,
                    remotePath = DesktopWebDavConfig.remotePathFor(url),
                )
            }

            CloudProvider.DROPBOX -> {
                val token = resolveDropboxAccessToken()
                // Throws IllegalArgumentException when neither the stored token nor a refresh
                // yields a token.
                require(token.isNotBlank()) { "Нет Dropbox access token — войдите или вставьте токен" }
                DesktopDropboxClient(token)
            }

            CloudProvider.FOLDER -> {
                // A blank folder path resolves against the process working directory.
                val path = Path.of(folderPath.trim().ifBlank { "." })
                DesktopFolderClient(path)
            }
        }

    fun resolveDropboxAccessToken(): String {
        val access = dropboxAccessToken.trim()
        val refresh = dropboxRefreshToken.trim()
        val appKey =
            dropboxAppKey.trim().ifBlank { loadDropboxAppKeyFromLocalProperties() }
        val soon = System.currentTimeMillis() + 60_000L
        if (refresh.isNotEmpty() && appKey.isNotEmpty()) {
            // Refresh when there is no access token or it expires within the next minute.
            val needsRefresh = access.isEmpty() || (dropboxExpiresAtMillis in 1 until soon)
            if (needsRefresh) {
                val refreshed =
                    DesktopDropboxOAuth.refreshAccessToken(appKey, refresh).getOrNull()
                // A failed refresh falls through and returns the stored token, which may have
                // expired.
                if (refreshed != null) {
                    return refreshed.accessToken
                }
            }
        }
        return access
    }

    fun withDropboxTokens(
        tokens: DesktopDropboxOAuth.Tokens,
        appKey: String,
    ): CloudConnectionPrefs =
        copy(
            provider = CloudProvider.DROPBOX,
            dropboxAccessToken = tokens.accessToken,
            dropboxRefreshToken = tokens.refreshToken ?: dropboxRefreshToken,
            dropboxAppKey = appKey.ifBlank { dropboxAppKey },
            dropboxExpiresAtMillis = tokens.expiresAtMillis,
        )
}

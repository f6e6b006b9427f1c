/*
 * Checks a remote JSON meta file for a newer desktop build and decides whether to offer it.
 * fetchRelease downloads and parses the meta into a DesktopSiteRelease. newerOrNull filters that
 * release against BUILTIN_VERSION and the dismissed version code stored in DesktopUiPrefs, and
 * dismiss writes that code. fetchNewerRelease chains the first two.
 */
package com.alsafen.desktop.update

import com.alsafen.desktop.ui.DesktopUiPrefs
import java.net.HttpURLConnection
import java.net.URI
import org.json.JSONObject

internal object DesktopSiteUpdate {
    /** Setting: the system property `alsafen.update.meta.url` (e.g. the stand-in stubs/UpdateServer.java). */
    private val META_URL
        get() = System.getProperty("alsafen.update.meta.url")?.trim()?.takeIf { it.isNotEmpty() }
            ?: "https://site.example/content/app-meta.json"
    /** Relative download links resolve against the meta file's site. */
    private val SITE_ORIGIN get() = URI(META_URL).resolve("/").toString()
    private const val BUILTIN_VERSION = "0.3.28"

    /**
     * @param ignoreDismissed не учитывать ранее отклонённую версию.
     */
    fun fetchNewerRelease(ignoreDismissed: Boolean = false): DesktopSiteRelease? =
        fetchRelease()?.let { newerOrNull(it, ignoreDismissed) }

    /** The fetched [release] when it is newer than this build and not dismissed, else null; see below for the fallback. */
    fun newerOrNull(release: DesktopSiteRelease, ignoreDismissed: Boolean): DesktopSiteRelease? {
        // A meta without desktop fields yields the built-in placeholder, which is returned as is,
        // with no version or dismissal check.
        if (!release.metaHasDesktop) return release
        if (!isNewer(release.versionName, release.versionCode, BUILTIN_VERSION)) return null
        if (!ignoreDismissed) {
            val dismissed = DesktopUiPrefs.dismissedDesktopVersionCode()
            // A release is hidden only when it has a positive code no greater than the dismissed
            // one, so a code of 0 is never suppressed here.
            if (dismissed >= release.versionCode && release.versionCode > 0) return null
        }
        return release
    }

    /**
     * Any failure, such as a timeout, an HTTP error or malformed JSON, makes runCatching return
     * null instead of throwing.
     */
    fun fetchRelease(): DesktopSiteRelease? = runCatching {
        val conn = URI(META_URL).toURL().openConnection() as HttpURLConnection
        // Both limits are in milliseconds, so connecting and each read wait at most 12 seconds.
        conn.connectTimeout = 12_000
        conn.readTimeout = 12_000
        conn.setRequestProperty("Cache-Control", "no-cache")
        conn.inputStream.bufferedReader().use { reader ->
            val json = JSONObject(reader.readText())
            val versionName = json.optString("desktopVersion", "").trim()
            val versionCode = json.optInt("desktopVersionCode", 0)
            val desktopFile = json.optString("desktopFile", "").trim()
            // Either a name or a positive code marks the meta as carrying a desktop release. With
            // neither, the placeholder below is built.
            if (versionName.isNotBlank() || versionCode > 0) {
                DesktopSiteRelease(
                    versionName = versionName.ifBlank { versionCode.toString() },
                    versionCode = versionCode,
                    downloadUrl = when {
                        desktopFile.startsWith("http") -> desktopFile
                        // A relative path like "/files/app.zip" loses its leading slash before
                        // being appended to the origin, which avoids a double slash.
                        desktopFile.isNotBlank() -> SITE_ORIGIN + desktopFile.trimStart('/')
                        else -> SITE_ORIGIN
                    },
                    metaHasDesktop = true,
                )
            } else {
                DesktopSiteRelease(BUILTIN_VERSION, 0, SITE_ORIGIN, false)
            }
        }
    }.getOrNull()

    fun dismiss(versionCode: Int) {
        // Codes of 0 or below are not stored, matching newerOrNull, which never hides such
        // releases.
        if (versionCode > 0) DesktopUiPrefs.setDismissedDesktopVersionCode(versionCode)
    }

    fun isNewer(remoteName: String, remoteCode: Int, localName: String): Boolean {
        if (remoteCode > 0) {
            return when {
                compareVersions(remoteName, localName) > 0 -> true
                else -> false
            }
        }
        return compareVersions(remoteName, localName) > 0
    }

    fun compareVersions(a: String, b: String): Int {
        // The prefix v is dropped and parts are split on '.', '-' or '+'. Non-numeric parts are
        // discarded, so "v1.2-beta" becomes [1, 2].
        val pa = a.trim().removePrefix("v").split('.', '-', '+').mapNotNull { it.toIntOrNull() }
        val pb = b.trim().removePrefix("v").split('.', '-', '+').mapNotNull { it.toIntOrNull() }
        val n = maxOf(pa.size, pb.size)
        for (i in 0 until n) {
            // Missing parts count as 0, so "1.2" equals "1.2.0", while "0.3.28" beats "0.3.3"
            // because 28 > 3.
            val x = pa.getOrElse(i) { 0 }
            val y = pb.getOrElse(i) { 0 }
            if (x != y) return x.compareTo(y)
        }
        return 0
    }
}

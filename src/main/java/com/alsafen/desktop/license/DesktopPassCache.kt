/*
 * Keeps the most recent pass received from the phone in its own properties file and replaces it
 * only with a newer one. remember compares issuedAtMs with the stored pass. currentPassJson
 * returns the stored text while its pass and Pro deadlines are both ahead.
 */
package com.alsafen.desktop.license

import com.alsafen.desktop.platform.DesktopPaths
import com.alsafen.desktoppass.DesktopPass
import java.nio.file.Files
import java.nio.file.Path
import java.util.Properties

/**
 * Последний проверенный pass с телефона; сохраняется только более свежий по issuedAtMs.
 */
object DesktopPassCache {
    private const val FILE = "desktop-pass-cache.properties"
    private const val K_PASS = "pass_json"

    private fun file(): Path {
        val dir = DesktopPaths.dataDir()
        if (!Files.exists(dir)) Files.createDirectories(dir)
        return dir.resolve(FILE)
    }

    private fun load(): Properties = Properties().also { p ->
        val f = file()
        if (Files.exists(f)) Files.newInputStream(f).use { p.load(it) }
    }

    @Synchronized
    fun remember(passJson: String?) {
        // Null or unparsable input is ignored and leaves the file untouched.
        val body = passJson ?: return
        val newPass = DesktopPass.parse(body) ?: return
        val p = load()
        val current = p.getProperty(K_PASS)?.let { DesktopPass.parse(it) }
        // Equal timestamps keep the old pass; for example, stored 1000 and new 1000 writes
        // nothing. A stored pass that fails to parse is always replaced.
        if (current != null && current.issuedAtMs >= newPass.issuedAtMs) return
        p.setProperty(K_PASS, body)
        Files.newOutputStream(file()).use { p.store(it, "Alsafen last verified phone pass") }
    }

    @Synchronized
    fun currentPassJson(nowMs: Long = System.currentTimeMillis()): String? {
        val raw = load().getProperty(K_PASS)?.takeIf { it.isNotBlank() } ?: return null
        val pass = DesktopPass.parse(raw) ?: return null
        // Both deadlines must be strictly after nowMs.
        return raw.takeIf { pass.passUntilMs > nowMs && pass.proUntilMs > nowMs }
    }
}

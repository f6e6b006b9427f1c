/*
 * Writes a temporary app-meta JSON, starts stubs/UpdateServer.java in a separate Java process on a
 * free loopback port, and points alsafen.update.meta.url at it. fetchNewerRelease must then report
 * 9.1.0, with the relative desktopFile resolved against the site's address. The finally block
 * stops the process and clears the property so later tests don't reach a dead port.
 */
package com.alsafen.desktop.update

import com.alsafen.desktop.TestHome
import com.alsafen.desktop.cloud.Loopback
import java.nio.file.Files
import java.nio.file.Path
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The update check against the update-site stand-in (stubs/UpdateServer.java) on 127.0.0.1. */
class DesktopSiteUpdateTest {
    @Test
    fun newerReleaseComesFromTheConfiguredSite() {
        val meta = Files.createTempFile(TestHome.init(), "app-meta", ".json")
        Files.writeString(meta, """{"desktopVersion":"9.1.0","desktopVersionCode":910,"desktopFile":"dl/Alsafen.zip"}""")
        val port = Loopback.freePort()
        val java = Path.of(System.getProperty("java.home"), "bin", "java").toString()
        val server = Loopback.start(port, java, "stubs/UpdateServer.java", port.toString(), meta.toString())
        System.setProperty("alsafen.update.meta.url", "http://127.0.0.1:$port/content/app-meta.json")
        try {
            val release = DesktopSiteUpdate.fetchNewerRelease()!!
            assertEquals("9.1.0", release.versionName)
            assertEquals("http://127.0.0.1:$port/dl/Alsafen.zip", release.downloadUrl)
            // UpdateServer rereads the file on every request, so this rewrite changes the next
            // answer without a restart. A version of 0.3.1 (code 31) with no desktopFile must give
            // null.
            Files.writeString(meta, """{"desktopVersion":"0.3.1","desktopVersionCode":31}""")
            assertNull(DesktopSiteUpdate.fetchNewerRelease())
        } finally {
            server.destroy()
            System.clearProperty("alsafen.update.meta.url")
        }
    }
}

/*
 * Starts the licence server stub as a child Java process and points DesktopKeyLicense at the URL
 * the stub prints. It then expects code INVALID for a short key, NOT_FOUND for a well-formed key,
 * and status revoked from DesktopHeartbeat afterwards.
 */
package com.alsafen.desktop.license

import com.alsafen.desktop.TestHome
import com.alsafen.desktop.ledger.DesktopHeartbeat
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test

class DesktopKeyLicenseTest {
    @Test
    fun refusingLicenceServerAnswersNotFoundAndEndsThePass() {
        TestHome.init()
        val java = File(System.getProperty("java.home"), "bin/java").path
        val server = ProcessBuilder(java, "stubs/LicenseServer.java", "0").redirectErrorStream(true).start()
        try {
            // readLine blocks until the stub prints its first line, and that line becomes the
            // licence URL.
            System.setProperty("alsafen.license.url", server.inputStream.bufferedReader().readLine())
            assertEquals("INVALID", (DesktopKeyLicense.activate("GLS-1") as DesktopKeyLicense.Outcome.Error).code)
            assertEquals("NOT_FOUND", (DesktopKeyLicense.activate("gls-0000-0000-0000") as DesktopKeyLicense.Outcome.Error).code)
            assertEquals("revoked", DesktopHeartbeat.check("{}").status)
        } finally {
            // Done in finally, so a failing assertion does not leave the property set or the stub
            // running.
            System.clearProperty("alsafen.license.url")
            server.destroy()
        }
    }
}

/*
 * Runs a full Dropbox round trip against a local HTTP server started from stubs/DropboxServer.java
 * with the running JDK's java launcher, keeping its files in a temp folder inside the test home.
 * The server URL reaches the app through the alsafen.dropbox.url system property, set before the
 * tests and cleared afterwards. The test signs in through the interactive OAuth flow, refreshes
 * the access token, builds a client from prefs holding only a refresh token, then uploads, reads
 * meta and downloads the same bytes; an unknown token must give the app's bad-token message.
 */
package com.alsafen.desktop.cloud

import com.alsafen.desktop.TestHome
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import kotlin.concurrent.thread
import org.junit.AfterClass
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test

/** Sign-in, token refresh and file transfer against the Dropbox stand-in (stubs/DropboxServer.java) on 127.0.0.1. */
class DesktopDropboxTest {
    companion object {
        private lateinit var server: Process
        private lateinit var dir: java.nio.file.Path

        @JvmStatic
        @BeforeClass
        fun start() {
            dir = Files.createTempDirectory(TestHome.init(), "dropbox")
            // The same free port is passed to the server as its argument and used in the URL
            // below.
            val port = Loopback.freePort()
            val java = java.nio.file.Path.of(System.getProperty("java.home"), "bin", "java").toString()
            // Loopback.start returns only once the port accepts connections, so the test never
            // races the server start-up.
            server = Loopback.start(port, java, "stubs/DropboxServer.java", port.toString(), dir.toString())
            System.setProperty("alsafen.dropbox.url", "http://127.0.0.1:$port")
        }

        @JvmStatic
        @AfterClass
        fun stop() {
            server.destroy()
            // Cleared so later test classes in this JVM do not pick up this local server's URL.
            System.clearProperty("alsafen.dropbox.url")
        }
    }

    @Test
    fun signInRefreshAndTransfer() {
        val appKey = "standinkey1"
        // The "browser": opens the authorize page, which sends the code to the app's loopback callback.
        fun signIn() = DesktopDropboxOAuth.authorizeInteractive(appKey, timeoutSeconds = 30) { session ->
            thread {
                // The request runs on its own thread, so the launch callback returns at once while
                // the redirect chain, followed here, reaches the app's callback.
                HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build()
                    .send(HttpRequest.newBuilder(URI(session.authUrl)).build(), HttpResponse.BodyHandlers.discarding())
            }
        }
        // The callback port is fixed: wait while another test run on this machine holds it.
        var result = signIn()
        // At most 90 retries, one second apart, and only while the failure is the port-busy
        // message; any other result, success included, is kept as is.
        repeat(90) {
            if (result.exceptionOrNull()?.message == DesktopDropboxOAuth.portBusyMessage()) {
                Thread.sleep(1000)
                result = signIn()
            }
        }
        // Throws the sign-in failure if the port stayed busy or sign-in failed for another reason.
        val tokens = result.getOrThrow()
        val refreshed = DesktopDropboxOAuth.refreshAccessToken(appKey, tokens.refreshToken!!).getOrThrow()
        // A refresh must hand out a different access token than the sign-in did.
        assertNotEquals(tokens.accessToken, refreshed.accessToken)

        // No access token stored: client() refreshes one from the refresh token.
        val prefs = CloudConnectionPrefs(provider = CloudProvider.DROPBOX, dropboxRefreshToken = tokens.refreshToken!!, dropboxAppKey = appKey)
        val client = prefs.client()
        assertTrue(client.testConnection().isSuccess)
        // The server folder is still empty, so there is no sync file and no meta.
        assertNull(client.remoteMeta())
        val source = Files.write(dir.resolveSibling("dbx-up.zip"), byteArrayOf(9, 8, 7)).toFile()
        // The meta returned by the upload must equal a fresh meta request, with both rev and
        // modified time filled.
        val uploaded = client.uploadWithMeta(source)
        assertEquals(uploaded, client.remoteMeta())
        assertTrue(uploaded.rev != null && uploaded.modifiedMillis != null)
        val back = dir.resolveSibling("dbx-down.zip").toFile()
        client.downloadTo(back)
        assertArrayEquals(byteArrayOf(9, 8, 7), back.readBytes())

        // A token the server does not accept must surface as CloudMessages.dropboxBadToken().
        val denied = DesktopDropboxClient("not-a-token").testConnection()
        assertEquals(CloudMessages.dropboxBadToken(), denied.exceptionOrNull()?.message)
    }
}

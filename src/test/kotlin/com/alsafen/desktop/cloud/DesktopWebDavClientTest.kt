/*
 * Exercises DesktopWebDavClient against rclone serve webdav processes on loopback ports, with user
 * U and password P. Each call to serve starts one more server and records it, so stop can end them
 * all after the class. The first test checks that testConnection creates the missing Alsafen
 * folder, then uploads, reads meta and downloads through clients built from CloudConnectionPrefs,
 * and that a wrong password maps to the 401 message. The second serves https with a keytool-made
 * certificate for another host name: the first connection must fail carrying the server's
 * fingerprint, and must succeed once that fingerprint is pinned for the host.
 */
package com.alsafen.desktop.cloud

import com.alsafen.desktop.TestHome
import java.nio.file.Files
import java.nio.file.Path
import java.security.KeyStore
import java.security.PrivateKey
import java.security.cert.X509Certificate
import java.util.Base64
import org.junit.AfterClass
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** DesktopWebDavClient against Debian's rclone serving WebDAV on 127.0.0.1, over http and https. */
class DesktopWebDavClientTest {
    companion object {
        /**
         * Shared by both tests; every server started by serve is destroyed in stop.
         */
        private val servers = mutableListOf<Process>()

        /** rclone serve webdav over [dir]; returns its base URL. */
        fun serve(dir: Path, vararg tls: String): String {
            // Each server gets its own free port, so the http and https servers can run side by
            // side.
            val port = Loopback.freePort()
            servers += Loopback.start(
                port, "rclone", "serve", "webdav", "--addr", "127.0.0.1:$port", "--user", "U", "--pass", "P",
                *tls, dir.toString(),
            )
            // The scheme follows whether TLS flags were passed, so a server given --cert and --key
            // is addressed over https.
            return (if (tls.isEmpty()) "http" else "https") + "://127.0.0.1:$port"
        }

        @JvmStatic
        @AfterClass
        fun stop() = servers.forEach { it.destroy() }
    }

    private val home = TestHome.init()

    @Test
    fun connectCreatesFolderThenUploadAndDownload() {
        val dir = Files.createTempDirectory(home, "dav")
        // The base URL points at a folder the server does not have yet; testConnection is expected
        // to create it and set createdFolder.
        val base = serve(dir) + "/Alsafen"
        val client = DesktopWebDavClient(base, "U", "P")
        assertTrue(client.testConnection().isSuccess)
        assertTrue(client.createdFolder && Files.isDirectory(dir.resolve("Alsafen")))

        val source = Files.write(dir.resolveSibling("up.zip"), byteArrayOf(5, 6, 7)).toFile()
        // No provider is named here; the checks below show the upload landing in the served
        // Alsafen folder.
        val prefs = CloudConnectionPrefs(serverUrl = base, username = "U", cloudPassword = "P")
        prefs.client().uploadWithMeta(source)
        assertArrayEquals(byteArrayOf(5, 6, 7), Files.readAllBytes(dir.resolve("Alsafen/Alsafen_sync.zip")))
        // Only checks that a modified time came back, since its exact value depends on the server
        // clock.
        assertTrue(prefs.client().remoteMeta()!!.modifiedMillis!! > 0)
        val back = dir.resolveSibling("down.zip").toFile()
        prefs.client().downloadTo(back)
        assertArrayEquals(byteArrayOf(5, 6, 7), back.readBytes())

        val denied = DesktopWebDavClient(base, "U", "wrong").testConnection()
        assertEquals(CloudMessages.cloudAuthFailed(401), denied.exceptionOrNull()?.message)
    }

    @Test
    fun selfSignedCertificateWorksOncePinned() {
        val dir = Files.createTempDirectory(home, "davs")
        val (cert, key) = selfSigned(dir)
        // Serving a subfolder keeps cert.pem, key.pem and tls.p12 out of the tree the server
        // exposes.
        val base = serve(dir.resolve("files").also { Files.createDirectories(it) }, "--cert", cert, "--key", key)

        val untrusted = DesktopWebDavClient(base, "U", "P").testConnection().exceptionOrNull()
        // On failure the message shows which exception actually came back.
        assertTrue("$untrusted", untrusted is UntrustedCertException)
        val pem = Files.readString(Path.of(cert))
        val x509 = java.security.cert.CertificateFactory.getInstance("X.509")
            .generateCertificate(pem.byteInputStream()) as X509Certificate
        // The reported SHA-256 must equal DesktopCertPins' fingerprint of the same certificate
        // parsed from cert.pem.
        assertEquals(DesktopCertPins.fingerprint(x509), (untrusted as UntrustedCertException).sha256)

        // Pins by the host carried in the exception; a new client on the same base URL then
        // connects.
        DesktopCertPins.pin(untrusted.host, untrusted.sha256!!)
        assertTrue(DesktopWebDavClient(base, "U", "P").testConnection().isSuccess)
    }

    /** A certificate for another host name, made with the JDK's keytool; written as PEM for rclone. */
    private fun selfSigned(dir: Path): Pair<String, String> {
        val store = dir.resolve("tls.p12")
        val keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString()
        // keytool from the running JDK makes a 2048-bit RSA key pair in a PKCS12 store, valid for
        // 2 days; its CN does not name 127.0.0.1.
        val done = ProcessBuilder(
            keytool, "-genkeypair", "-alias", "s", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=other.example",
            "-validity", "2", "-keystore", store.toString(), "-storetype", "PKCS12", "-storepass", "secret",
        ).inheritIO().start().waitFor()
        assertEquals(0, done)
        val ks = KeyStore.getInstance("PKCS12").apply { Files.newInputStream(store).use { load(it, "secret".toCharArray()) } }
        // PEM here is the DER bytes as MIME Base64 wrapped at 64 characters, between BEGIN and END
        // lines of the given kind.
        fun pem(kind: String, der: ByteArray) =
            "-----BEGIN $kind-----\n" + Base64.getMimeEncoder(64, "\n".toByteArray()).encodeToString(der) + "\n-----END $kind-----\n"
        val cert = Files.writeString(dir.resolve("cert.pem"), pem("CERTIFICATE", ks.getCertificate("s").encoded))
        // The key's encoded form, PKCS#8 for a keystore private key, goes under a PRIVATE KEY
        // header.
        val key = Files.writeString(dir.resolve("key.pem"), pem("PRIVATE KEY", (ks.getKey("s", "secret".toCharArray()) as PrivateKey).encoded))
        return cert.toString() to key.toString()
    }
}

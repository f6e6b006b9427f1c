package com.alsafen.desktop.sync

import com.alsafen.desktop.platform.DesktopPaths
import com.alsafen.desktoppass.DesktopPass
import java.nio.file.Files
import java.nio.file.Path
import java.util.Properties
import kotlin.io.path.exists
import kotlin.io.path.inputStream
import kotlin.io.path.outputStream

/**
 * Отметки отзыва пассов: id телефона, чей пасс отозван, и issuedAt отозванного
 * пасса. Хранятся в файле Properties; ошибки чтения и записи игнорируются.
 */
class PassRevocationStore(
    private val file: Path,
) {
    companion object {
        val default: PassRevocationStore by lazy {
            PassRevocationStore(DesktopPaths.dataDir().resolve("pass_revocations.properties"))
        }
    }

    private fun load(): Properties =
        Properties().also { p ->
            runCatching {
                if (file.exists()) file.inputStream().use { p.load(it) }
            }
        }

    /** issuedAt отозванного пасса или null, если этот телефон не трогали. */
    fun revokedIssuedAt(phoneDeviceId: String): Long? = load().getProperty(phoneDeviceId)?.toLongOrNull()

    fun isBlocked(pass: DesktopPass): Boolean =
        PassRevocationPolicy.isBlocked(pass, revokedIssuedAt(pass.phoneDeviceId))

    /** Запоминает отзыв; побеждает более новый issuedAt. */
    @Synchronized
    fun markRevoked(pass: DesktopPass) {
        val p = load()
        // A missing or unparsable mark becomes Long.MIN_VALUE, so maxOf takes this pass's
        // issuedAt. A stored newer mark is never lowered: stored 2000 with a pass at 1000 stays
        // 2000.
        val prev = p.getProperty(pass.phoneDeviceId)?.toLongOrNull() ?: Long.MIN_VALUE
        p.setProperty(pass.phoneDeviceId, maxOf(prev, pass.issuedAtMs).toString())
        save(p)
    }

    /**
     * Если в файле стоит issuedAt старее, чем у этого пасса, — отметка устарела
     * и удаляется.
     */
    @Synchronized
    fun clearIfOlder(pass: DesktopPass) {
        val p = load()
        // Only a strictly older mark is removed. An equal issuedAt means this very pass was
        // revoked, so it stays blocked.
        val prev = p.getProperty(pass.phoneDeviceId)?.toLongOrNull() ?: return
        if (prev < pass.issuedAtMs) {
            p.remove(pass.phoneDeviceId)
            save(p)
        }
    }

    private fun save(p: Properties) {
        runCatching {
            file.parent?.let(Files::createDirectories)
            file.outputStream().use { p.store(it, "Alsafen revoked desktop passes") }
        }
    }
}

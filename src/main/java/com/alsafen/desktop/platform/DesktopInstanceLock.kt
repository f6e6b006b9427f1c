package com.alsafen.desktop.platform

import java.io.IOException
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.channels.OverlappingFileLockException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption

/**
 * Guarda de instancia única para el escritorio.
 *
 * Tomamos un lock advisory exclusivo sobre `<dataDir>/instance.lock`: si otra
 * instancia ya lo tiene, [acquire] devuelve `false`.
 *
 * El lock se libera con `release()` o cuando el SO libera el canal del
 * archivo al morir el proceso.
 *
 * Fallo seguro: si el archivo de lock no puede tomarse por un error de
 * I/O inesperado (p. ej. un sistema de archivos que no soporta
 * file-locking), se permite continuar en vez de negar TODOS los arranques
 * de forma permanente. Solo un conflicto real de lock deniega.
 */
object DesktopInstanceLock {

    const val FILE_NAME = "instance.lock"

    /** Canal y bloqueo retenidos para una carpeta de datos hasta [release]. */
    private class Held(
        val channel: FileChannel,
        val lock: FileLock,
    )

    private val held = mutableMapOf<Path, Held>()

    /**
     * Intenta tomar el lock de la instancia para [dataDir]. `true` si esta
     * instancia posee (o poseyó ya) el lock; `false` si otra instancia lo
     * tiene. Idempotente por carpeta: una carpeta ya tomada devuelve `true`
     * sin re-abrir el archivo.
     */
    @Synchronized
    fun acquire(dataDir: Path): Boolean {
        /**
         * Normalizing the path makes spellings like "a/../b" and "b" share one map entry, so a
         * repeat call finds the held lock instead of locking the file again.
         */
        val key = dataDir.toAbsolutePath().normalize()
        if (held.containsKey(key)) return true
        return try {
            Files.createDirectories(key)
            val file = key.resolve(FILE_NAME)
            val channel = FileChannel.open(
                file,
                StandardOpenOption.CREATE,
                StandardOpenOption.WRITE,
            )
            val lock = try {
                // The lock attempt never waits. It returns null when another process holds the
                // lock.
                channel.tryLock()
            } catch (_: OverlappingFileLockException) {
                // Este mismo proceso ya tiene un lock sobre el archivo.
                null
            } catch (e: IOException) {
                channel.close()
                throw e
            }
            if (lock == null) {
                // Conflicto real: el lock lo tiene otra instancia.
                channel.close()
                false
            } else {
                // The channel must stay open, because closing it drops the lock. Keeping it in the
                // map lets release find it later.
                held[key] = Held(channel, lock)
                true
            }
        } catch (_: IOException) {
            // No se pudo tomar el lock (p. ej. un FS que no soporta
            // file-locking, o un error de I/O efímero): se permite continuar
            // el arranque en vez de negarlo de forma permanente.
            true
        }
    }

    /** Libera el lock de [dataDir]. Idempotente. */
    @Synchronized
    fun release(dataDir: Path) {
        val key = dataDir.toAbsolutePath().normalize()
        held.remove(key)?.let { h ->
            runCatching { h.lock.release() }
            runCatching { h.channel.close() }
        }
    }

    /**
     * ¿Otra instancia ya bloquea [dataDir]? Una sonda que intenta tomar el lock
     * y lo libera de inmediato, así no se queda con él. Si el archivo de lock
     * no existe, devuelve `false` (se permite el arranque).
     */
    @Synchronized
    fun isLockedByAnother(dataDir: Path): Boolean {
        val key = dataDir.toAbsolutePath().normalize()
        // Este proceso ya posee el lock: no se abre ni se cierra un segundo canal sobre el archivo.
        if (held.containsKey(key)) return true
        val file = key.resolve(FILE_NAME)
        if (!Files.exists(file)) return false
        return FileChannel.open(file, StandardOpenOption.WRITE).use { channel ->
            try {
                // The probe releases the lock at once so it never blocks a real instance from
                // taking it.
                when (val lock = channel.tryLock()) {
                    null -> true
                    else -> {
                        lock.release()
                        false
                    }
                }
            } catch (_: OverlappingFileLockException) {
                // An overlap here means this JVM already holds a lock on the file, so the probe
                // also reports true when this same process is the owner.
                true
            }
        }
    }
}

package com.alsafen.desktop.platform

import java.nio.file.Files
import java.nio.file.Path

/**
 * Resuelve dónde guarda la app sus datos del escritorio.
 *
 * Dos modos:
 *  - **Modo portable**: si la app está instalada en una carpeta que contiene
 *    un archivo marcador `portable.txt`, los datos viven en `<appDir>/data/`,
 *    junto a la app, no en el perfil del usuario.
 *  - **Modo instalador** (por defecto, sin marcador): perfil del usuario →
 *    `~/.alsafen` (datos) y `~/Documents/AlsafenBackups` (respaldos).
 *
 * La heurística "¿el paquete es portable?" vive en [resolve] como una función
 * pura: se inyecta el directorio de la app, el home del usuario y un probe de
 * escritura, lo que permite testear los tres casos (instalador / portable
 * escribible / portable en solo-lectura) sin tocar el sistema de archivos real.
 */
object DesktopPaths {

    /** Archivo marcador que activa el modo portable cuando está en el directorio de la app. */
    const val MARKER = "portable.txt"

    /**
     * Resultado de la resolución. [tempDir] es la carpeta donde viven los temporales
     * de la app en modo portable; en modo instalador es `null`. [fallbackFromPortable]
     * indica que la carpeta junto a la app no tenía permiso de escritura y se cayó al
     * modo instalador.
     */
    data class Layout(
        val portable: Boolean,
        val dataDir: Path,
        val backupsDir: Path,
        val tempDir: Path?,
        val fallbackFromPortable: Boolean,
    )

    /**
     * Calcula el [Layout]. [appDir] es el directorio de la app (null si no se
     * detectó). [isWritable] prueba si una carpeta admite escritura.
     */
    fun resolve(
        appDir: Path?,
        userHome: Path,
        isWritable: (Path) -> Boolean,
    ): Layout {
        /**
         * The installer layout is built up front so the read-only fallback can reuse it with copy.
         */
        val installer = Layout(
            portable = false,
            dataDir = userHome.resolve(".alsafen"),
            backupsDir = userHome.resolve("Documents").resolve("AlsafenBackups"),
            tempDir = null,
            fallbackFromPortable = false,
        )
        /**
         * The marker only counts when it is a regular file, so a folder named portable.txt keeps
         * installer mode.
         */
        if (appDir == null || !Files.isRegularFile(appDir.resolve(MARKER))) {
            return installer // instalador (por defecto) o build de desarrollo
        }
        val dataDir = appDir.resolve("data")
        /**
         * The probe runs on the data folder itself because canWrite creates it. A writable app
         * folder whose data folder cannot be created still falls back.
         */
        if (isWritable(dataDir)) {
            return Layout(
                portable = true,
                dataDir = dataDir,
                // En portable los respaldos conviven con la BD, dentro de la carpeta.
                backupsDir = dataDir.resolve("backups"),
                tempDir = dataDir.resolve("tmp"),
                fallbackFromPortable = false,
            )
        }
        // Marcador presente pero carpeta sin permiso de escritura: degrada al modo
        // instalador en vez de fallar al abrir la BD.
        return installer.copy(fallbackFromPortable = true)
    }

    /** Directorio real de la app según jpackage o Compose (null si no aplica). */
    fun detectAppDir(): Path? {
        val appPath = System.getProperty("jpackage.app-path")
        if (!appPath.isNullOrBlank()) {
            // The app folder is the parent of the app path. An invalid path string gives null
            // instead of failing startup.
            return runCatching { Path.of(appPath).toAbsolutePath().parent }.getOrNull()
        }
        val res = System.getProperty("compose.application.resources.dir")
        if (!res.isNullOrBlank()) {
            return runCatching {
                // The app folder is taken as two levels above the resources folder, so "/x/a/b"
                // gives "/x". An unparsable path gives null.
                Path.of(res).toAbsolutePath().parent?.parent
            }.getOrNull()
        }
        return null
    }

    /** Probe real: crea la carpeta y escribe/borra un archivo temporal. */
    fun canWrite(dir: Path): Boolean = runCatching {
        Files.createDirectories(dir)
        // A random temp name keeps concurrent probes from colliding. Any exception, such as a
        // denied write, turns the probe into false.
        val probe = Files.createTempFile(dir, ".probe", ".tmp")
        Files.deleteIfExists(probe)
        true
    }.getOrDefault(false)

    /** Layout real de la sesión, resuelto una sola vez. */
    val layout: Layout by lazy {
        // The layout is resolved once, on first use of dataDir, backupsDir or createTempFile, and
        // that first use runs the write probe. Adding or removing the marker only takes effect in
        // a new process.
        resolve(
            appDir = detectAppDir(),
            userHome = Path.of(System.getProperty("user.home")),
            isWritable = ::canWrite,
        )
    }

    /** Carpeta de datos de la sesión. */
    fun dataDir(): Path = layout.dataDir

    /** Carpeta de respaldos. */
    fun backupsDir(): Path = layout.backupsDir

    /**
     * Crea un archivo temporal. En modo portable lo pone en `<app>/data/tmp/`; en
     * instalador usa la carpeta temporal del sistema.
     */
    fun createTempFile(prefix: String, suffix: String): Path {
        val tmp = layout.tempDir ?: return Files.createTempFile(prefix, suffix)
        // The folder is created again on every call in case it was deleted after the first probe.
        Files.createDirectories(tmp)
        return Files.createTempFile(tmp, prefix, suffix)
    }
}

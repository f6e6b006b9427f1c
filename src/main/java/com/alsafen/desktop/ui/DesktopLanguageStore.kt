/*
 * Keeps the interface language under one key in a primary properties file, with an optional second
 * file as a fallback. Both read and write go through load and put. These two rewrite the whole
 * file while keeping its other keys.
 */
package com.alsafen.desktop.ui

import java.nio.file.Files
import java.nio.file.Path
import java.util.Properties

/**
 * Хранит язык интерфейса [DesktopAppLanguage] в properties-файле.
 * Если в основном файле значения нет, оно берётся из зеркального и копируется в основной;
 * запись идёт в оба файла.
 */
object DesktopLanguageStore {
    const val KEY = "appLanguage"

    /**
     * Returns SYSTEM when neither file holds a non-blank value. A mirror value found here is
     * copied into the primary, so later reads stop at the first check.
     */
    fun read(primary: Path, mirror: Path?): DesktopAppLanguage {
        val own = load(primary).getProperty(KEY)
        if (own != null && own.isNotBlank()) return DesktopAppLanguage.fromStorage(own)

        if (mirror == null || samePath(primary, mirror)) return DesktopAppLanguage.SYSTEM

        val mir = load(mirror).getProperty(KEY) ?: return DesktopAppLanguage.SYSTEM
        if (mir.isBlank()) return DesktopAppLanguage.SYSTEM
        val lang = DesktopAppLanguage.fromStorage(mir)
        // If the copy fails, the failure is ignored and the mirror value is still returned.
        runCatching { put(primary, lang) }
        return lang
    }

    /**
     * Errors writing the primary reach the caller, while errors writing the mirror are swallowed.
     * A mirror that resolves to the primary is written only once.
     */
    fun write(primary: Path, mirror: Path?, language: DesktopAppLanguage) {
        put(primary, language)
        if (mirror != null && !samePath(primary, mirror)) {
            runCatching { put(mirror, language) }
        }
    }

    /**
     * Loads the current file first so other keys survive, then stores the enum name and creates
     * missing parent directories before overwriting.
     */
    private fun put(file: Path, language: DesktopAppLanguage) {
        val props = load(file)
        props.setProperty(KEY, language.name)
        file.parent?.let { Files.createDirectories(it) }
        Files.newOutputStream(file).use { props.store(it, "Alsafen desktop UI") }
    }

    /**
     * A missing, non-regular or unreadable file yields empty properties, so callers see the key as
     * absent.
     */
    private fun load(file: Path): Properties {
        val props = Properties()
        if (Files.isRegularFile(file)) {
            runCatching {
                Files.newInputStream(file).use { props.load(it) }
            }
        }
        return props
    }

    /**
     * Compares absolute, normalized forms, so "conf/../ui.properties" and "ui.properties" count as
     * the same file.
     */
    private fun samePath(a: Path, b: Path): Boolean =
        a.toAbsolutePath().normalize() == b.toAbsolutePath().normalize()
}

package com.alsafen.desktop.cloud

import java.nio.file.Files
import java.nio.file.Paths
import java.util.Properties

/**
 * Any failure, such as a missing resource or a read error, yields "" instead of throwing.
 */
fun builtInDropboxAppKey(): String =
    runCatching {
        Thread.currentThread().contextClassLoader
            ?.getResourceAsStream("alsafen-desktop.properties")
            ?.use {
                val p = Properties()
                p.load(it)
                p.getProperty("DROPBOX_APP_KEY").orEmpty()
            }.orEmpty()
    }.getOrDefault("")
        .let { sanitizeDropboxAppKey(it) }

fun shouldShowOwnDropboxAppKey(
    savedKey: String,
    builtIn: String = builtInDropboxAppKey(),
): Boolean {
    val saved = sanitizeDropboxAppKey(savedKey)
    // Поле своего ключа показываем, если встроенного ключа нет
    // или сохранён ключ, отличный от встроенного.
    return builtIn.isBlank() || (saved.isNotBlank() && saved != builtIn)
}

fun loadDropboxAppKeyFromLocalProperties(): String {
    // A built-in key always takes precedence over local.properties.
    builtInDropboxAppKey().takeIf { it.isNotBlank() }?.let { return it }
    val candidates = listOf(
        Paths.get("local.properties"),
        Paths.get("../local.properties"),
        Paths.get(System.getProperty("user.dir"), "local.properties"),
        Paths.get(System.getProperty("user.dir"), "../local.properties"),
    )
    // The first candidate with a non-empty key after sanitizing wins. Missing files are skipped,
    // but read errors propagate.
    for (p in candidates) {
        if (!Files.exists(p)) continue
        val props = Properties()
        p.toFile().inputStream().use { input -> props.load(input) }
        val raw = props.getProperty("DROPBOX_APP_KEY").orEmpty()
        val v = sanitizeDropboxAppKey(raw)
        if (v.isNotEmpty()) return v
    }
    return ""
}

/**
 * Literal escape sequences such as backslash-n are turned into spaces too, then only the first
 * token's letters and digits are kept. Example: "abc-12\\n xyz" becomes "abc12".
 */
fun sanitizeDropboxAppKey(raw: String): String {
    if (raw.isBlank()) return ""
    val normalized = raw
        .replace("\\t", " ")
        .replace("\\n", " ")
        .replace("\\r", " ")
        .replace('\t', ' ')
        .replace('\n', ' ')
        .replace('\r', ' ')
        .trim()
    val firstToken = normalized.split(Regex("\\s+")).firstOrNull().orEmpty()
    return firstToken.filter { it.isLetterOrDigit() }
}

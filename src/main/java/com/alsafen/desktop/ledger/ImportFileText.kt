/*
 * Decodes file bytes as UTF-8, falling back to windows-1251 when UTF-8 decoding fails.
 */
package com.alsafen.desktop.ledger

import java.io.File
import java.nio.charset.Charset

object ImportFileText {
    fun read(file: File): String {
        val bytes = file.readBytes()
        val utf8 = String(bytes, Charsets.UTF_8)
        // Invalid UTF-8 bytes decode to U+FFFD, so finding one switches the whole text to
        // windows-1251.
        return if (utf8.contains('\uFFFD')) {
            String(bytes, Charset.forName("windows-1251"))
        } else {
            utf8
        }
    }

    fun decode(bytes: ByteArray): String {
        val utf8 = String(bytes, Charsets.UTF_8)
        return if (utf8.contains('\uFFFD')) {
            String(bytes, Charset.forName("windows-1251"))
        } else {
            utf8
        }
    }
}

package com.alsafen.desktop.ledger

/**
 * Etiquetas de color: se manejan como string "RRGGBB" (sin el #) para el
 * formulario y como entero ARGB empaquetado (0xAARRGGBB).
 */
object ColorHex {
    /** "RRGGBB" en mayúsculas desde bytes 0..255. */
    fun toHex(r: Int, g: Int, b: Int): String =
        "%02X%02X%02X".format(r.coerceIn(0, 255), g.coerceIn(0, 255), b.coerceIn(0, 255))

    /** Solo hex válidos, máximo 6, mayúsculas. */
    fun sanitize(input: String): String =
        input.filter { it in "0123456789ABCDEFabcdef" }.take(6).uppercase()

    /** Parsea "RRGGBB" a (r,g,b), o null si no es un color hex de 6 dígitos. */
    fun parse(hex: String): Triple<Int, Int, Int>? {
        // Sanitizing first means a value such as "#ff8800" still parses. Fewer than six hex digits
        // left gives null.
        val clean = sanitize(hex)
        if (clean.length != 6) return null
        // For example, "FF8800" gives (255, 136, 0).
        val r = clean.substring(0, 2).toInt(16)
        val g = clean.substring(2, 4).toInt(16)
        val b = clean.substring(4, 6).toInt(16)
        return Triple(r, g, b)
    }

    /** Empaqueta a 0xFFRRGGBB (alfa 0xFF). */
    fun toArgb(r: Int, g: Int, b: Int): Int =
        (0xFF shl 24) or (r.coerceIn(0, 255) shl 16) or
            (g.coerceIn(0, 255) shl 8) or b.coerceIn(0, 255)

    /** Desempaqueta un 0xAARRGGBB a (r,g,b), ignorando el alfa. */
    fun fromArgb(argb: Int): Triple<Int, Int, Int> =
        Triple((argb shr 16) and 0xFF, (argb shr 8) and 0xFF, argb and 0xFF)
}

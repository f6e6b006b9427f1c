package com.alsafen.desktop.ledger

import org.json.JSONObject

/**
 * Colores personalizados guardados en el **blob de backup**, bajo la clave `"customColors"`, como una
 * lista de Ints ARGB separada por comas y sin espacios.
 */
object CustomPalette {

    const val KEY = "customColors"

    /** "-16777216,-1" → [-16777216, -1]. Tolera espacios y entradas no numéricas; quita duplicados. */
    fun parse(stored: String?): List<Int> = stored.orEmpty()
        .split(",")
        .mapNotNull { it.trim().toIntOrNull() }
        .distinct()

    /**
     * distinct keeps first occurrences in order, so [5, 3, 5] is stored as "5,3"; add relies on
     * this to avoid duplicates.
     */
    fun serialize(colors: List<Int>): String = colors.distinct().joinToString(",")

    /** Lee la lista del campo de un blob de backup. Un blob sin la clave o inválido da una lista vacía. */
    fun read(backupJson: String): List<Int> = runCatching {
        // Malformed JSON is caught here, and a missing key reads as an empty string, so both give
        // an empty list.
        parse(JSONObject(backupJson).optString(KEY, ""))
    }.getOrDefault(emptyList())

    /** Escribe [colors] en el campo y devuelve el blob actualizado. */
    fun write(backupJson: String, colors: List<Int>): String {
        // Unlike read, malformed JSON throws JSONException here, so add and remove fail on it.
        val root = JSONObject(backupJson)
        root.put(KEY, serialize(colors))
        return root.toString()
    }

    /** Agrega [color] al blob (sin duplicar) y devuelve el blob actualizado. */
    fun add(backupJson: String, color: Int): String = write(backupJson, read(backupJson) + color)

    /** Quita [color] del blob y devuelve el blob actualizado. */
    fun remove(backupJson: String, color: Int): String = write(backupJson, read(backupJson) - color)
}

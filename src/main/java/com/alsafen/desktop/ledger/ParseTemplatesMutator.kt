/*
 * Keeps parse templates as one encoded string under a single backup key. Each call decodes the
 * list, changes it and writes it back, returning new JSON text.
 */
package com.alsafen.desktop.ledger

import java.util.Locale
import org.json.JSONObject

object ParseTemplatesMutator {
    private const val KEY = "bankImportTemplatesJson"

    fun upsert(backupJson: String, template: DesktopParseTemplate): String {
        val root = JSONObject(backupJson)
        val list = DesktopParseTemplatesJson.decode(root.optString(KEY)).toMutableList()
        // Templates are matched by id. A match is replaced in place, keeping its position, and a
        // new id is appended at the end.
        val idx = list.indexOfFirst { it.id == template.id }
        if (idx >= 0) list[idx] = template else list.add(template)
        root.put(KEY, DesktopParseTemplatesJson.encode(list))
        return root.toString()
    }

    fun delete(backupJson: String, templateId: String): String {
        val root = JSONObject(backupJson)
        // An unknown id leaves the list as it is, but the list is still encoded again and written
        // back.
        val list = DesktopParseTemplatesJson.decode(root.optString(KEY)).filterNot { it.id == templateId }
        root.put(KEY, DesktopParseTemplatesJson.encode(list))
        return root.toString()
    }

    /** Cents as money text: 150000 gives "1 500,00" (space for thousands, comma for the decimals). */
    fun formatCents(cents: Long): String =
        String.format(Locale.ROOT, "%,.2f", cents / 100.0).replace(',', ' ').replace('.', ',')
}

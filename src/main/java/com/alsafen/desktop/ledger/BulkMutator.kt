package com.alsafen.desktop.ledger

import org.json.JSONArray
import org.json.JSONObject

/**
 * Aplica un cambio parcial a VARIOS movimientos a la vez. Cada campo es
 * opcional: solo se actualiza lo que se pasa.
 *
 * - [ids]: IDs de los movimientos directos a tocar (expande a split-group y
 *   pareja de transferencia automáticamente).
 * - [categoryId]/[categoryName]: categoría (omitido si ambos son null).
 * - [payeeId]/[payeeName]: comercio (omitido si ambos son null).
 * - [projectId]/[projectName]: proyecto (omitido si ambos son null).
 * - [classificationId]/[classificationName]: clasificación (omitido si ambos son null).
 * - [note]: descripción (omitido si es null).
 * - [delete]: si es true, borra los movimientos en vez de editarlos.
 *
 * Nota: las transferencias se omiten al editar categoría/comercio/proyecto/nota,
 * pero no al eliminar ni al cambiar la clasificación.
 */
object BulkMutator {

    fun apply(
        backupJson: String,
        ids: Set<Long>,
        categoryId: Long? = null,
        categoryName: String? = null,
        payeeId: Long? = null,
        payeeName: String? = null,
        projectId: Long? = null,
        projectName: String? = null,
        classificationId: Long? = null,
        classificationName: String? = null,
        note: String? = null,
        delete: Boolean = false,
    ): String {
        // With no ids or no "transactions" array, the input string comes back exactly as given.
        if (ids.isEmpty()) return backupJson
        val root = JSONObject(backupJson)
        val txArr = root.optJSONArray("transactions") ?: return backupJson

        if (delete) {
            // Borra también la pareja enlazada de una transferencia (salvo piernas divididas).
            val toRemove = ids.toMutableSet()
            for (i in 0 until txArr.length()) {
                val obj = txArr.optJSONObject(i) ?: continue
                if (obj.optLong("id") in ids) {
                    // A leg of a split keeps its linked partner; only an unsplit transfer pulls
                    // its other leg into the removal.
                    if (obj.optString("splitGroupId").isBlank()) {
                        val linked = obj.optLong("linkedTransactionId", 0L)
                        if (linked > 0) toRemove.add(linked)
                    }
                }
            }
            // This scan runs before the removal because it needs the date and template of the
            // pending rows being removed. Only the first pending row found for each template, in
            // array order, is advanced.
            val pendingAdvances = mutableListOf<Pair<Long, Long>>()
            val seenTemplates = mutableSetOf<Long>()
            for (i in 0 until txArr.length()) {
                val obj = txArr.optJSONObject(i) ?: continue
                if (obj.optLong("id") in toRemove && obj.optBoolean("isPending", false)) {
                    val tid = optLongOrNullSafe(obj, "sourceTemplateId") ?: continue
                    if (seenTemplates.add(tid)) {
                        pendingAdvances.add(obj.optLong("date") to tid)
                    }
                }
            }
            val kept = JSONArray()
            for (i in 0 until txArr.length()) {
                val obj = txArr.optJSONObject(i) ?: continue
                if (obj.optLong("id") !in toRemove) kept.put(obj)
            }
            root.put("transactions", kept)
            // The advance runs after "transactions" is replaced, so it sees the pruned array.
            for ((date, tid) in pendingAdvances) {
                LedgerMutator.advanceAfterPendingDeleted(root, date, tid)
            }
            return root.toString()
        }

        // Expandir a split-group + transferencia enlazada -> se actualizan juntas.
        val expanded = ids.toMutableSet()
        // Expansion starts only from the given ids. A linked partner added here does not bring in
        // its own split group.
        val splitGroups = mutableSetOf<String>()
        for (i in 0 until txArr.length()) {
            val obj = txArr.optJSONObject(i) ?: continue
            if (obj.optLong("id") in ids) {
                val sg = obj.optString("splitGroupId")
                if (sg.isNotBlank()) splitGroups.add(sg)
                val linked = obj.optLong("linkedTransactionId", 0L)
                if (linked > 0) expanded.add(linked)
            }
        }
        if (splitGroups.isNotEmpty()) {
            for (i in 0 until txArr.length()) {
                val obj = txArr.optJSONObject(i) ?: continue
                // optString gives "" for a missing splitGroupId. Blank ids are never added to
                // splitGroups, so unsplit rows never match here.
                if (obj.optString("splitGroupId") in splitGroups) {
                    expanded.add(obj.optLong("id"))
                }
            }
        }

        for (i in 0 until txArr.length()) {
            val obj = txArr.optJSONObject(i) ?: continue
            if (obj.optLong("id") !in expanded) continue

            // Classification is written before the transfer check below, so transfers and their
            // partners get it too.
            if (classificationName != null || classificationId != null) {
                // Passing only a name stores a null id. A blank or null name is stored as null.
                if (classificationId != null) obj.put("classificationId", classificationId)
                else obj.put("classificationId", JSONObject.NULL)
                obj.put(
                    "classificationName",
                    if (classificationName.isNullOrBlank()) JSONObject.NULL else classificationName,
                )
            }

            // A row counts as a transfer when it has a non-null transferNote or a positive linked
            // id. All later fields skip it.
            val isTransfer = !obj.isNull("transferNote") ||
                obj.optLong("linkedTransactionId", 0L) > 0
            if (isTransfer) continue

            if (categoryName != null || categoryId != null) {
                if (categoryId != null) obj.put("categoryId", categoryId)
                else obj.put("categoryId", JSONObject.NULL)
                obj.put(
                    "categoryName",
                    if (categoryName.isNullOrBlank()) JSONObject.NULL else categoryName,
                )
            }
            if (payeeName != null || payeeId != null) {
                if (payeeId != null) obj.put("payeeId", payeeId)
                else obj.put("payeeId", JSONObject.NULL)
                obj.put(
                    "payeeName",
                    if (payeeName.isNullOrBlank()) JSONObject.NULL else payeeName,
                )
            }
            if (projectName != null || projectId != null) {
                if (projectId != null) obj.put("projectId", projectId)
                else obj.put("projectId", JSONObject.NULL)
                obj.put(
                    "projectName",
                    if (projectName.isNullOrBlank()) JSONObject.NULL else projectName,
                )
            }
            // The note is stored as given, so an empty string clears it instead of leaving it
            // unchanged.
            if (note != null) obj.put("note", note)
        }

        return root.toString()
    }

    /**
     * Quita la etiqueta de capital EXTERNAL de los movimientos dados (y de su
     * split-group y pareja enlazada): pasan a OWN y se borra la dirección de
     * deuda. Las transferencias no se tocan.
     */
    fun clearExternalCapitalLabel(
        backupJson: String,
        ids: Set<Long>,
    ): String {
        if (ids.isEmpty()) return backupJson
        val root = JSONObject(backupJson)
        val txArr = root.optJSONArray("transactions") ?: return backupJson

        // Expandir a split-group + transferencia enlazada.
        val expanded = ids.toMutableSet()
        val splitGroups = mutableSetOf<String>()
        for (i in 0 until txArr.length()) {
            val obj = txArr.optJSONObject(i) ?: continue
            if (obj.optLong("id") in ids) {
                val sg = obj.optString("splitGroupId")
                if (sg.isNotBlank()) splitGroups.add(sg)
                val linked = obj.optLong("linkedTransactionId", 0L)
                if (linked > 0) expanded.add(linked)
            }
        }
        if (splitGroups.isNotEmpty()) {
            for (i in 0 until txArr.length()) {
                val obj = txArr.optJSONObject(i) ?: continue
                if (obj.optString("splitGroupId") in splitGroups) {
                    expanded.add(obj.optLong("id"))
                }
            }
        }

        for (i in 0 until txArr.length()) {
            val obj = txArr.optJSONObject(i) ?: continue
            if (obj.optLong("id") !in expanded) continue
            // Only a non-null transferNote skips a row here. A row that has only a linked id is
            // still relabelled.
            if (!obj.isNull("transferNote")) continue
            val label = obj.optString("capitalLabel")
            // The label match ignores case, but the value written back is always upper-case "OWN".
            if (!label.equals("EXTERNAL", ignoreCase = true)) continue
            obj.put("capitalLabel", "OWN")
            obj.put("debtDirection", JSONObject.NULL)
        }

        return root.toString()
    }
}

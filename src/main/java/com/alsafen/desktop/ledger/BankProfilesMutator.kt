/*
 * Reads and edits the bank import profile list, which a backup JSON document stores as a JSON
 * string under one key. profilesOrBuiltIn lays a snapshot's saved profiles over the built-in
 * defaults. upsert and deleteCustom parse the backup and edit the array from currentArray, then
 * return the whole re-serialized document. If the stored array is missing, blank, unparsable or
 * empty, currentArray seeds it from the built-ins, so the first edit also saves them. deleteCustom
 * also drops templates and field-fill rules tied to the removed profile.
 */
package com.alsafen.desktop.ledger

import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object BankProfilesMutator {
    private const val KEY = "bankImportProfilesJson"

    fun profilesOrBuiltIn(snapshot: LedgerSnapshot): List<DesktopBankProfileRef> {
        val defaults = DesktopParseTemplatesJson.BUILT_IN_PROFILES
        val stored = snapshot.bankProfiles
        if (stored.isEmpty()) return defaults
        // If two saved profiles share an id, associateBy keeps the last one.
        val byId = stored.associateBy { it.id }
        // Built-in profiles keep their display name, but saved package names and SMS hints win.
        val mergedBuiltIns = defaults.map { ref ->
            val saved = byId[ref.id] ?: return@map ref
            saved.copy(
                displayName = ref.displayName,
                packageNames = saved.packageNames.ifEmpty { ref.packageNames },
                smsSenderHints = mergeSmsHints(saved.smsSenderHints, ref.smsSenderHints),
                isBuiltIn = true,
            )
        }
        // Saved profiles with a built-in id were merged above. Only non-built-in profiles with new
        // ids are added after them.
        val custom = stored.filter { p -> !p.isBuiltIn && defaults.none { d -> d.id == p.id } }
        return mergedBuiltIns + custom
    }

    // Upper-cases, folds Ё into Е and strips whitespace, dashes, underscores and dots.
    private fun normalizeSms(s: String): String =
        s.uppercase(Locale.ROOT)
            .replace('\u0401', '\u0415')
            .replace(Regex("[\\s\\-_.]"), "")

    // Saved hints come first; defaults are appended only if their normalized form is new.
    private fun mergeSmsHints(saved: List<String>, defaults: List<String>): List<String> {
        if (saved.isEmpty()) return defaults
        val seen = saved.map { normalizeSms(it) }.filter { it.isNotEmpty() }.toMutableSet()
        // For example, saved ["Bank-A"] and defaults ["bank a", "BANKB"] give ["Bank-A", "BANKB"],
        // because "bank a" normalizes to the already seen "BANKA".
        return saved + defaults.filter { hint ->
            val key = normalizeSms(hint)
            // seen.add returns false for a repeat, so duplicates among the defaults themselves are
            // dropped too.
            key.isNotEmpty() && seen.add(key)
        }
    }

    fun upsert(backupJson: String, profile: DesktopBankProfileRef): String {
        val root = JSONObject(backupJson)
        val arr = currentArray(root)
        // Matches on the "id" string, and only the first match is updated.
        val existing = (0 until arr.length())
            .mapNotNull { arr.optJSONObject(it) }
            .firstOrNull { it.optString("id") == profile.id }
        // A new object is appended to the array before it is filled, so it is written out below.
        val obj = existing ?: JSONObject().also { arr.put(it) }
        obj.put("id", profile.id)
        obj.put("displayName", profile.displayName)
        obj.put("packageNames", JSONArray(profile.packageNames))
        obj.put("smsSenderHints", JSONArray(profile.smsSenderHints))
        // A null or non-positive accountId removes the field instead of storing it.
        if (profile.accountId != null && profile.accountId > 0) obj.put("accountId", profile.accountId) else obj.remove("accountId")
        obj.put("isBuiltIn", profile.isBuiltIn)
        // The array is stored as a string nested inside the root, not as a JSON array.
        root.put(KEY, arr.toString())
        return root.toString()
    }

    fun deleteCustom(backupJson: String, profileId: String): String {
        val root = JSONObject(backupJson)
        val arr = currentArray(root)
        val out = JSONArray()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            // Entries marked isBuiltIn are kept even when the id matches, so only custom profiles
            // get removed. Entries that are not objects are dropped from the output.
            if (o.optString("id") != profileId || o.optBoolean("isBuiltIn", false)) out.put(o)
        }
        root.put(KEY, out.toString())
        val templates = DesktopParseTemplatesJson.decode(root.optString("bankImportTemplatesJson"))
        // The templates field is rewritten only when some template refers to the profile;
        // otherwise it is left untouched.
        if (templates.any { it.profileId == profileId }) {
            root.put(
                "bankImportTemplatesJson",
                DesktopParseTemplatesJson.encode(templates.filterNot { it.profileId == profileId }),
            )
        }
        val rules = DesktopFieldFillRulesJson.decode(root.optString("bankImportFieldFillRulesJson"))
        if (rules.any { it.profileId == profileId }) {
            root.put(
                "bankImportFieldFillRulesJson",
                DesktopFieldFillRulesJson.encode(rules.filterNot { it.profileId == profileId }),
            )
        }
        return root.toString()
    }

    fun newCustomId(displayName: String, existingIds: Set<String>): String {
        // For example, "My Bank 2" gives "custom_my_bank_2". If that is taken, it becomes
        // "custom_my_bank_2_1", then "_2", and so on.
        val slug = displayName.lowercase(Locale.ROOT).replace(' ', '_')
            .replace(Regex("[^a-z0-9_а-яё-]"), "")
            .take(24)
            .ifBlank { "bank" }
        var candidate = "custom_$slug"
        var n = 1
        while (candidate in existingIds) {
            candidate = "custom_${slug}_$n"
            n++
        }
        return candidate
    }

    private fun currentArray(root: JSONObject): JSONArray {
        val raw = root.optString(KEY)
        // A malformed string is treated like a missing one instead of throwing.
        val parsed = if (raw.isNotBlank()) runCatching { JSONArray(raw) }.getOrNull() else null
        if (parsed != null && parsed.length() > 0) return parsed
        return JSONArray().also { arr ->
            DesktopParseTemplatesJson.BUILT_IN_PROFILES.forEach { p ->
                arr.put(
                    JSONObject()
                        .put("id", p.id)
                        .put("displayName", p.displayName)
                        .put("packageNames", JSONArray(p.packageNames))
                        .put("smsSenderHints", JSONArray(p.smsSenderHints))
                        .put("isBuiltIn", true),
                )
            }
        }
    }
}

/*
 * Adds, replaces or removes field-fill rules in the list the backup keeps as an encoded string
 * under bankImportFieldFillRulesJson. Each call decodes that list, changes it, writes the
 * re-encoded list back and returns the whole backup as a new string.
 */
package com.alsafen.desktop.ledger

import org.json.JSONObject

/** CRUD helpers for field-fill rules stored inside the backup JSON. */
object FieldFillRulesMutator {
    fun upsert(backupJson: String, rule: DesktopFieldFillRule): String {
        val root = JSONObject(backupJson)
        val rules = DesktopFieldFillRulesJson.decode(root.optString("bankImportFieldFillRulesJson"))
            .toMutableList()
        // A rule with a matching id replaces the old entry in place; otherwise it is appended at
        // the end.
        val idx = rules.indexOfFirst { it.id == rule.id }
        if (idx >= 0) {
            rules[idx] = rule
        } else {
            rules.add(rule)
        }
        root.put("bankImportFieldFillRulesJson", DesktopFieldFillRulesJson.encode(rules))
        return root.toString()
    }

    fun delete(backupJson: String, ruleId: String): String {
        val root = JSONObject(backupJson)
        val rules = DesktopFieldFillRulesJson.decode(root.optString("bankImportFieldFillRulesJson"))
            .filterNot { it.id == ruleId }
        root.put("bankImportFieldFillRulesJson", DesktopFieldFillRulesJson.encode(rules))
        return root.toString()
    }
}

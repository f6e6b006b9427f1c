package com.alsafen.desktop.ledger

import org.json.JSONObject

/**
 * Sets the two bank-import gate flags in the root backup JSON:
 *   - `bankImportPushEnabled`
 *   - `bankImportSmsEnabled`
 *
 * Each setter rewrites the root JSON with the new flag value and hands
 * back the mutated string.
 */
object BankImportFlagsMutator {

    /**
     * put overwrites or adds the key and keeps every other root field. Malformed input throws
     * JSONException.
     */
    fun setPushEnabled(backupJson: String, enabled: Boolean): String =
        JSONObject(backupJson).put("bankImportPushEnabled", enabled).toString()

    fun setSmsEnabled(backupJson: String, enabled: Boolean): String =
        JSONObject(backupJson).put("bankImportSmsEnabled", enabled).toString()
}

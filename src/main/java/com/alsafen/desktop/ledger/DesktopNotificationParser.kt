package com.alsafen.desktop.ledger

import org.json.JSONObject
import kotlin.math.roundToLong

/**
 * Reads a bank notification (push or SMS text) with the parse templates of the catalog [parseTemplatesJson]
 * (its `bankImportTemplatesJson` key): the first template that recognises the text gives the transaction.
 */
object DesktopNotificationParser {
    /** Signed amount in cents: negative for an expense. */
    data class ParsedTransaction(val amountCents: Long)

    data class Result(val success: Boolean, val transactions: List<ParsedTransaction>)

    @Suppress("UNUSED_PARAMETER")
    fun parse(
        body: String,
        title: String,
        postedAt: Long,
        knownAccountIdsByIssuer: Map<String, Long>,
        parseTemplatesJson: String,
    ): Result {
        val templates = DesktopParseTemplatesJson.decode(JSONObject(parseTemplatesJson).optString("bankImportTemplatesJson"))
        val text = listOf(title, body).filter { it.isNotBlank() }.joinToString("\n")
        for (t in templates) {
            val hit = DesktopParseTemplateTester.test(text, t) ?: continue
            val cents = (hit.amount * 100).roundToLong()
            return Result(true, listOf(ParsedTransaction(if (hit.type == "EXPENSE") -cents else cents)))
        }
        return Result(false, emptyList())
    }
}

/*
 * Maps a bank profile id to a list of ready-made parsing templates for push notifications. Three
 * private factories build those templates, and each one puts the profile id into the template id
 * and settings. forProfile picks the set for a profile, and primaryForProfile takes its first
 * entry, so the order of each list decides the default template. Some profiles map to an empty
 * list and so have no preset at all.
 */
package com.alsafen.desktop.ledger

/**
 * Готовые шаблоны push под банк-профили.
 */
object DesktopParseTemplatePresets {

    /**
     * Unknown ids fall into the else branch and get the generic payment and transfer pair with
     * plain suffixes, e.g. "acme" yields "preset_acme_payment" and "preset_acme_transfer".
     */
    fun forProfile(profileId: String): List<DesktopParseTemplate> = when (profileId) {
        "sber" -> {
            listOf(
                paymentRur(profileId, "sber_payment"),
                transferNaSummu(profileId, "sber_transfer"),
            )
        }
        "tinkoff", "alfa" -> {
            listOf(
                paymentRur(profileId, "${profileId}_payment"),
                compactSignedRub(profileId, "${profileId}_compact"),
            )
        }
        "swedbank", "revolut", "google_wallet" -> emptyList()
        else -> {
            listOf(
                paymentRur(profileId, "payment"),
                transferNaSummu(profileId, "transfer"),
            )
        }
    }

    /**
     * Returns null for a null id and for profiles whose list is empty, such as "revolut".
     */
    fun primaryForProfile(profileId: String?): DesktopParseTemplate? =
        profileId?.let { forProfile(it).firstOrNull() }

    // Сумма в рублях идёт после глагола сделки; «Остаток … RUB» не подхватывается.
    private fun paymentRur(profileId: String, suffix: String) = DesktopParseTemplate(
        id = "preset_${profileId}_$suffix",
        profileId = profileId,
        displayName = "Оплата / покупка (RUB)",
        amountRegex =
            "(?:оплата|покупка|списание)\\s+([\\d\\s\\u00A0\\u202F\\u2009]+,\\d{2})\\s*RUB",
        typeRule = "KEYWORDS",
        incomeKeywords = listOf("зачисл", "поступл", "пополн"),
        expenseKeywords = listOf("списан", "покупк", "оплат", "снят"),
        merchantRegex = "RUB\\s+(.+?)\\s*Остаток",
        cardRegex = "\\*(\\d{4})",
    )

    // Tinkoff / Альфа: сумма со знаком в ₽, тип через AUTO, без ключевых слов.
    private fun compactSignedRub(profileId: String, suffix: String) = DesktopParseTemplate(
        id = "preset_${profileId}_$suffix",
        profileId = profileId,
        displayName = "Компактный push (± сумма ₽)",
        amountRegex = "([+-])\\s*([\\d\\s\\u00A0\\u202F\\u2009]+)(?:[,.](\\d{1,2}))?\\s*₽",
        typeRule = "AUTO",
        merchantRegex = "₽\\.\\s*(.+?)(?:\\s+Остаток|;|$)",
        // Tinkoff: «··1234»; Альфа: «•1234» / «*1234».
        cardRegex = "(?:··|\\*|•)(\\d{4})",
    )

    /**
     * The amount must follow "на сумму" and have a comma with exactly two decimals before RUB.
     * "перевод" counts as an expense keyword here. The merchant is read case-insensitively after
     * "получатель:" up to the first semicolon, comma or newline.
     */
    private fun transferNaSummu(profileId: String, suffix: String) = DesktopParseTemplate(
        id = "preset_${profileId}_$suffix",
        profileId = profileId,
        displayName = "Перевод (на сумму … RUB)",
        amountRegex = "на сумму\\s+([\\d\\s\\u00A0\\u202F\\u2009]+,\\d{2})\\s*RUB",
        typeRule = "KEYWORDS",
        incomeKeywords = listOf("зачисл", "поступл", "пополн"),
        expenseKeywords = listOf("списан", "покупк", "оплат", "снят", "перевод"),
        merchantRegex = "(?i)получатель:\\s*([^;,\\n]+)",
        cardRegex = "\\*(\\d{4})",
    )
}

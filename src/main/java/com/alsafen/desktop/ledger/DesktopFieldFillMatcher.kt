/*
 * Pulls a recipient or merchant name out of bank notification and statement text, and picks the
 * field-fill rule whose match text occurs in that text. Every input passes through normalizeText
 * before any comparison, so exotic spaces, repeated whitespace and ё versus е don't affect
 * matching. findBest ranks the rules whose needle occurs in the text. suggestMatchFromSample tries
 * recipient, merchant and transfer patterns in a fixed order and returns the first hit. Merchant
 * candidates go through scrubMerchantCandidate, which cuts off promotional tails and rejects text
 * that reads like an ad.
 */
package com.alsafen.desktop.ledger

import java.util.Locale

/**
 * Matches statement blobs to fill rules and suggests rule text from operation samples.
 */
object DesktopFieldFillMatcher {

    /**
     * Captures the text after "получатель" up to the first of three stops: a day.month.year date,
     * a balance or fee keyword, or the end of the text. For example, "Получатель: ООО Ромашка.
     * Остаток 10 ₽" yields "ООО Ромашка".
     */
    private val recipientRegex = Regex(
        """(?iu)получател[ьяе]?\s*[:：-]?\s*(.+?)(?=\s+\d{1,2}[./]\d{1,2}[./]\d{2,4}|\s*[.;,]?\s*(?:Остаток|Баланс|Комиссия|Balance)|\s*[.;]?\s*${'$'})"""
    )
    /** Trim merchant line before marketing / promo blobs. */
    private val merchantPromoCutMarkers = listOf(
        "помогут",
        "создать запас",
        "откройте вклад",
        "откройте счет",
        "откройте счёт",
        "кэшбэк до",
        "кешбэк до",
        "вас ждёт",
        "вас ждет",
        "путешествуйте",
        "возвращайтесь",
        "ко дню рождения",
        "за рекомендацию",
        "альфа-тревел",
        "бронируйте",
        "успейте",
        "только для вас",
    )

    fun normalizeText(text: String): String =
        text.replace('\u00A0', ' ')
            .replace('\u202F', ' ')
            .replace('\u2009', ' ')
            .replace(Regex("\\s+"), " ")
            .replace('ё', 'е')
            .replace('Ё', 'Е')
            .trim()

    /**
     * Returns null when no rule applies. A rule with a blank profileId applies to any profile,
     * while a rule with a profileId applies only when it equals the given profileId.
     */
    fun findBest(
        rules: List<DesktopFieldFillRule>,
        rawText: String,
        profileId: String? = null,
        merchant: String? = null,
    ): DesktopFieldFillRule? {
        if (rules.isEmpty()) {
            return null
        }
        // Both sides are normalized and lowercased, so matching ignores case and ё/е differences.
        val haystack = normalizeText(rawText).lowercase()
        val merchantNorm = merchant?.let { normalizeText(it).lowercase() }.orEmpty()
        // The longest needle wins, and at equal length a profile-specific rule beats a generic
        // one. Kotlin's maxWithOrNull keeps the earlier rule on a full tie.
        return rules
            .asSequence()
            .filter { rule ->
                val needle = normalizeText(rule.matchText).lowercase()
                // Needles shorter than two characters are skipped, which also drops rules with
                // empty match text.
                needle.length >= 2 &&
                    (rule.profileId.isNullOrBlank() || rule.profileId == profileId) &&
                    (haystack.contains(needle) || (merchantNorm.isNotBlank() && merchantNorm.contains(needle)))
            }
            .maxWithOrNull(
                compareBy<DesktopFieldFillRule> { normalizeText(it.matchText).length }
                    .thenBy { if (!it.profileId.isNullOrBlank()) 1 else 0 },
            )
    }

    /**
     * Expects text that is already normalized. The result is accepted only if it is 2 to 60
     * characters long and contains at least one letter or digit.
     */
    fun extractRecipient(normalized: String): String? {
        val match = recipientRegex.find(normalized) ?: return null
        val value = match.groupValues.getOrNull(1)?.trim()?.trimEnd('.', ',', ';', ':', ' ') ?: return null
        if (value.length !in 2..60 || !value.any { it.isLetterOrDigit() }) {
            return null
        }
        return value
    }

    /** Suggests a short substring to paste into field-fill rules from one operation sample. */
    fun suggestMatchFromSample(sample: String): String? {
        val normalized = normalizeText(sample)
        if (normalized.isBlank()) {
            return null
        }
        // The strategies run in priority order, and the first non-null one returns immediately.
        extractRecipient(normalized)?.let { return it }
        // Takes the text between "RUB" and "Остаток" as is, without the promo scrubbing that
        // extractMerchant applies.
        Regex("""(?i)RUB\s+(.+?)\s*Остаток""").find(normalized)?.groupValues?.getOrNull(1)
            ?.trim()
            ?.takeIf { it.length >= 2 }
            ?.let { return it }
        extractMerchant(normalized)
            ?.takeIf { it.length >= 2 }
            ?.let { return it }
        // Handles transliterated transfer texts such as "perevod na 500 RUB Name". Results
        // starting with "получ" are rejected, so a leftover recipient label is never suggested.
        Regex("""(?iu)(?:perevod|transfer)\s+(?:на|to|na)\s+[\d\s.,]+\s*(?:RUR|RUB|EUR|USD|₽)?\s+(.+?)(?:\s+\d{1,2}[./]\d{1,2}[./]\d{2,4}|$)""")
            .find(normalized)
            ?.groupValues
            ?.getOrNull(1)
            ?.trim()
            ?.trimEnd('.', ',', ';', ' ')
            ?.takeIf { it.length >= 2 && !it.startsWith("получ", ignoreCase = true) }
            ?.let { return it }
        return null
    }

    /**
     * Runs a cascade of statement layouts and returns the first candidate that survives
     * scrubMerchantCandidate. A candidate rejected at one step lets the next pattern try.
     */
    fun extractMerchant(text: String): String? {
        Regex("""(?i)RUB\s+(.+?)\s*Остаток""").find(text)?.groupValues?.getOrNull(1)?.trim()
            ?.takeIf { it.isNotBlank() }
            ?.let { scrubMerchantCandidate(it) }
            ?.let { return it }
        Regex("""(?i)₽\.\s*(.+?)(?:\s+Остаток|;|$)""").find(text)?.groupValues?.getOrNull(1)
            ?.trim()
            ?.takeIf { it.isNotBlank() && !it.equals("поступление", ignoreCase = true) }
            ?.let { scrubMerchantCandidate(it) }
            ?.let { return it }
        // For card texts, the part before the euro amount is split into words and the last word of
        // three or more characters that isn't wallet or app noise is kept. For example, "Wallet
        // Cafe Luna 12,50 EUR" gives "Luna".
        if (Regex("""(?i)с карты""").containsMatchIn(text)) {
            Regex("""(?i)^(.+?)\s+[\d\s\u00A0]+(?:[,.]\d{1,2})?\s*(?:€|EUR)""")
                .find(text)
                ?.groupValues?.getOrNull(1)
                ?.trim()
                ?.split(' ')
                ?.lastOrNull { token ->
                    token.length >= 3 &&
                        !token.contains("кошел", ignoreCase = true) &&
                        !token.contains("wallet", ignoreCase = true) &&
                        !token.contains("google", ignoreCase = true) &&
                        !token.contains("swedbank", ignoreCase = true) &&
                        !token.contains("notification", ignoreCase = true)
                }
                ?.let { scrubMerchantCandidate(it) }
                ?.let { return it }
        }
        // Matches payment lines such as "Оплата 1 250,00 ₽, Кафе Луна. Остаток 5 000 ₽", which
        // gives "Кафе Луна".
        Regex(
            """(?iu)(?:отмена\s+)?оплат[аы]?\s+[\d\s\u00A0\u202F\u2009]+(?:[,.]\d{1,2})?\s*(?:₽|руб\.?|rub)?\s*,\s*(.+?)(?:\s*\.?\s*Остаток|;|$)""",
        ).find(text)
            ?.groupValues
            ?.getOrNull(1)
            ?.trim()
            ?.trimEnd('.', ',', ';', ' ')
            ?.takeIf { it.isNotBlank() }
            ?.let { scrubMerchantCandidate(it) }
            ?.let { return it }
        // These are generic fallbacks. Because of (?i), the letter class after "в" or "at" matches
        // either case.
        val patterns = listOf(
            Regex("""(?i)(?:paid at|received from)\s+(.+)"""),
            Regex("""(?i)(?:покупка|магазин|merchant)\s*[:\.]?\s*(.+)"""),
            Regex("""(?i)(?:в|at)\s+([A-ZА-Я0-9][A-ZА-Яa-zа-я0-9\s\-*]{2,40})"""),
        )
        for (pattern in patterns) {
            val value = pattern.find(text)?.groupValues?.getOrNull(1)?.trim()
            if (!value.isNullOrBlank()) {
                scrubMerchantCandidate(value)?.let { return it }
            }
        }
        return null
    }

    private fun scrubMerchantCandidate(raw: String?): String? {
        var candidate = raw?.trim().orEmpty()
        if (candidate.isEmpty()) {
            return null
        }
        val lower = candidate.lowercase().replace('ё', 'е')
        var cutAt = -1
        // Keeps the earliest marker position so that everything from the first promo phrase onward
        // is dropped.
        for (marker in merchantPromoCutMarkers) {
            val idx = lower.indexOf(marker)
            if (idx >= 0 && (cutAt < 0 || idx < cutAt)) {
                cutAt = idx
            }
        }
        // A candidate that starts with a promo phrase has no name left, so it is rejected
        // outright.
        if (cutAt == 0) {
            return null
        }
        if (cutAt > 0) {
            candidate = candidate.substring(0, cutAt).trim().trimEnd('.', ',', ';', ':', '-', '—', ' ')
        }
        if (candidate.isBlank()) {
            return null
        }
        if (isLikelyMarketingMerchant(candidate)) {
            return null
        }
        // Caps the result at 80 characters.
        return candidate.take(80)
    }

    private fun isLikelyMarketingMerchant(candidate: String): Boolean {
        val lower = candidate.lowercase().replace('ё', 'е')
        if (merchantPromoCutMarkers.any { lower.contains(it) }) {
            return true
        }
        val letters = candidate.filter { it.isLetter() }
        // Text whose letters are all lowercase and which contains no digit is treated as prose
        // rather than a name. For example, "ozon" is rejected while "ozon24" and "Ozon" pass.
        if (letters.isNotEmpty() && letters.all { it.isLowerCase() }) {
            return candidate.none { it.isDigit() }
        }
        return false
    }
}

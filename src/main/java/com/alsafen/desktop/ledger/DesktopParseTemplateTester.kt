/*
 * Runs one template against a notification text without storage and returns amount, type, merchant
 * and card hint. It returns null when the text is blank, fails the must-contain or ignore filter,
 * yields no positive amount, or a KEYWORDS rule finds no type. The text is normalized first, then
 * every regex is applied case-insensitively. A pattern that fails to compile is caught by
 * runCatching and treated as no match. byKeywords checks cancellation and incoming-transfer
 * phrases before the template's own keyword lists.
 */
package com.alsafen.desktop.ledger

/**
 * Локальный dry-run шаблона (без БД).
 */
object DesktopParseTemplateTester {

    fun test(text: String, template: DesktopParseTemplate): DesktopParseTestResult? {
        val normalized = DesktopFieldFillMatcher.normalizeText(text)
        if (normalized.isBlank()) return null

        template.mustContain?.let { must ->
            if (!normalized.contains(must, ignoreCase = true)) return null
        }
        if (template.ignoreIfContains.any { normalized.contains(it, ignoreCase = true) }) return null

        // Both a failed parse and a zero amount reject the whole text.
        val amount = extractAmount(normalized, template.amountRegex) ?: return null
        if (amount <= 0) return null

        // AUTO and unknown rules still return a result, with a null type, while KEYWORDS without a
        // hit drops the text.
        val type = when (template.typeRule) {
            "INCOME" -> "INCOME"
            "EXPENSE" -> "EXPENSE"
            "KEYWORDS" -> byKeywords(normalized, template) ?: return null
            else -> null // AUTO и прочие правила: тип здесь не определяется
        }

        return DesktopParseTestResult(
            amount = amount,
            type = type,
            merchant = group1(normalized, template.merchantRegex)?.take(80),
            cardHint = group1(normalized, template.cardRegex),
        )
    }

    private fun extractAmount(text: String, pattern: String): Double? {
        val groups = runCatching { Regex(pattern, RegexOption.IGNORE_CASE).find(text) }
            .getOrNull()
            ?.groupValues
            ?: return null

        // The class covers no-break, narrow and thin spaces used as thousands separators. On the
        // normal path the first group loses them and its comma becomes a dot, e.g. "12 345,67"
        // gives 12345.67. A pattern without groups gives null.
        val spaceRe = Regex("[\\s\\u00A0\\u202F\\u2009]")

        // Авто-паттерн push со знаком: группы [match, sign, целое, дробная].
        if (groups.size >= 3 && (groups[1] == "+" || groups[1] == "-") && groups[2].any { it.isDigit() }) {
            // Only the sign selects this branch; the sign itself is dropped. "-1 250,50 ₽" yields
            // groups "-", "1 250", "50", so whole is "1250" and the result is 1250.5.
            val whole = spaceRe.replace(groups[2], "").replace(',', '.')
            // An unmatched optional group comes back as an empty string, so "00" is used; a single
            // digit "5" reads as ".5".
            val frac = groups.getOrNull(3)?.takeIf { it.isNotBlank() } ?: "00"
            return "$whole.$frac".toDoubleOrNull()?.takeIf { it > 0 }
        }

        // Обычный path: первая capture-группа юзера.
        return groups.getOrNull(1)
            ?.replace(spaceRe, "")
            ?.replace(',', '.')
            ?.trim()
            ?.toDoubleOrNull()
    }

    /**
     * Returns the trimmed first group, or null for a blank pattern, no match, a missing group or a
     * blank capture.
     */
    private fun group1(text: String, pattern: String?): String? {
        if (pattern.isNullOrBlank()) return null
        return runCatching {
            Regex(pattern, RegexOption.IGNORE_CASE).find(text)
                ?.groupValues
                ?.getOrNull(1)
                ?.trim()
        }.getOrNull()?.takeIf { it.isNotBlank() }
    }

    /**
     * Folds ё to е but not inside the keywords. Income wins when both lists hit, e.g. "пополнение
     * … оплата" gives INCOME.
     */
    internal fun byKeywords(text: String, template: DesktopParseTemplate): String? {
        val lower = text.lowercase().replace('ё', 'е')
        if (isPaymentCancellation(lower)) return "INCOME"
        if (isIncomingSbpTransfer(lower)) return "INCOME"
        val hasIncome = template.incomeKeywords.any { it.isNotBlank() && lower.contains(it.trim().lowercase()) }
        val hasExpense = template.expenseKeywords.any { it.isNotBlank() && lower.contains(it.trim().lowercase()) }
        return when {
            hasIncome -> "INCOME"
            hasExpense -> "EXPENSE"
            else -> null
        }
    }

    internal fun isPaymentCancellation(lower: String): Boolean = lower.contains("отмена оплат") ||
        lower.contains("отмена покуп") ||
        lower.contains("отмена операции") ||
        lower.contains("отмена списан") ||
        lower.contains("операция отмен") ||
        lower.contains("payment cancelled") ||
        lower.contains("payment canceled") ||
        lower.contains("purchase cancelled") ||
        lower.contains("purchase canceled")

    /**
     * A text counts as an incoming transfer when it says "перевод" and has a sender marker and an
     * SBP marker, with no recipient or debit wording. For example, "перевод от … на сумму 500,00
     * rub" is true.
     */
    internal fun isIncomingSbpTransfer(lower: String): Boolean {
        if (!lower.contains("перевод")) return false
        if (lower.contains("получател") || lower.contains("списан")) return false
        val fromSender = lower.contains(" из ") || lower.contains(" от ")
        val sbpMarker = lower.contains("сбп") || lower.contains("на сумму")
        return fromSender && sbpMarker
    }
}

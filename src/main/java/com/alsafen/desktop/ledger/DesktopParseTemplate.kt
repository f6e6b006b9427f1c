/*
 * Immutable settings for one parse template: regex patterns, keyword lists and flags, with a
 * keyword type rule, empty lists, null patterns and false as defaults.
 */
package com.alsafen.desktop.ledger

data class DesktopParseTemplate(
    val id: String,
    val profileId: String,
    val displayName: String,
    val amountRegex: String,
    val typeRule: String = "KEYWORDS",
    val incomeKeywords: List<String> = emptyList(),
    val expenseKeywords: List<String> = emptyList(),
    val merchantRegex: String? = null,
    val cardRegex: String? = null,
    val mustContain: String? = null,
    val ignoreIfContains: List<String> = emptyList(),
    val requireBalance: Boolean = false,
)

package com.alsafen.desktop.ledger

/** Результат пробного разбора образца. */
data class DesktopParseTestResult(
    val amount: Double,
    val type: String?,
    val merchant: String?,
    val cardHint: String?,
)

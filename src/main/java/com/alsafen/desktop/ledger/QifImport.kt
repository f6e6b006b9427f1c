package com.alsafen.desktop.ledger

fun transferNote(payee: String?, memo: String?): String {
    val parts = listOfNotNull(
        payee?.trim()?.takeIf { it.isNotEmpty() },
        memo?.trim()?.takeIf { it.isNotEmpty() },
    )
    // A memo equal to the payee is written once. If both are empty the result is "".
    return parts.distinct().joinToString(" - ")
}

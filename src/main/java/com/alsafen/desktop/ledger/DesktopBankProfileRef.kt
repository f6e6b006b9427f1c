/*
 * Holds one bank profile as immutable data: id, display name, package and SMS-sender hint lists,
 * an optional account link and a built-in flag.
 */
package com.alsafen.desktop.ledger

data class DesktopBankProfileRef(
    val id: String,
    val displayName: String,
    val packageNames: List<String> = emptyList(),
    val smsSenderHints: List<String> = emptyList(),
    val accountId: Long? = null,
    val isBuiltIn: Boolean = false
)

/*
 * Holds an account name with an optional existing currency, which is null when absent.
 */
package com.alsafen.desktop.ledger

data class QifAccountPreview(val name: String, val existingCurrency: String?)

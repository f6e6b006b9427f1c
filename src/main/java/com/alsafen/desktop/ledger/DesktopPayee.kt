/*
 * Holds a payee as an id and its name.
 */
package com.alsafen.desktop.ledger

data class DesktopPayee(val id: Long, val name: String)

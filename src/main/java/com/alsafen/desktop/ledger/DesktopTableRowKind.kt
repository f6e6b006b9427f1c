/*
 * Kinds of row in the analytics table, carried by DesktopTableRow.kind.
 */
package com.alsafen.desktop.ledger

enum class DesktopTableRowKind { INCOME, EXPENSE, HEADER, TOTAL, NET, PLAIN }

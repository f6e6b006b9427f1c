/*
 * One pie chart slice, with a legend label such as "Rent (25%)" built from name and percent.
 */
package com.alsafen.desktop.ui

import com.alsafen.desktop.ledger.DesktopTableRow

data class DesktopPieSlice(
    val name: String,
    val amount: Double,
    val percent: Int,
    val source: DesktopTableRow?,
) {
    val legendLabel: String
        get() = "$name ($percent%)"
}

/*
 * Draws the active period text as one centered, semi-bold line in accentGreen; with softWrap off
 * and maxLines 1, a long range text cannot grow the row's height.
 */
package com.alsafen.desktop.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign

import com.alsafen.desktop.theme.accentGreen

/** Tappable period label showing the active range. */
internal class ReportsTabPeriodLabel(
    private val periodLabelText: String,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        Text(
            text = periodLabelText,
            color = accentGreen,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            softWrap = false,
            maxLines = 1,
        )
    }
}

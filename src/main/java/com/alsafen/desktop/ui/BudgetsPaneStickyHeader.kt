/*
 * Draws the bold sticky-header label of a budgets list; invoke ignores its index and shows the
 * text DesktopStrings.t picks from a Russian and an English form, on a headerBg fill.
 */
package com.alsafen.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class BudgetsPaneStickyHeader(
    private val headerBg: Color,
) {
    // The sticky header slot passes the header index, which this header does not use.
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) = with(scope) {
        // Modifiers apply in order: the width is filled before the background is drawn, so the
        // fill spans the whole row, and the background comes before the padding, so it also covers
        // the 6 dp above and below the text.
        Text(
            text = DesktopStrings.t("Расходы", "Expenses"),
            modifier = Modifier
                .fillMaxWidth()
                .background(headerBg)
                .padding(vertical = 6.dp),
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

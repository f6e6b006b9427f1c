/*
 * Draws one forecast row for the point at a given index: a day label, a bar whose filled share
 * places the balance between minBal and minBal + range, and the formatted amount. The constructor
 * captures all inputs once; each call reads one point.
 */
package com.alsafen.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.alsafen.desktop.ledger.DesktopForecastPoint
import com.alsafen.desktop.ledger.TxCardFormat
import com.alsafen.desktop.theme.textMuted

import java.time.format.DateTimeFormatter

/**
 * minBal maps to an empty bar and minBal + range to a full one; balances outside that span are
 * clamped.
 */
class ForecastReportPaneItemsDefault4(initialItems: List<DesktopForecastPoint>, initialMinBal: Double, initialRange: Double, initialDayFmt: DateTimeFormatter, initialSymbol: String, initialBarGreen: Color, initialBarRed: Color) : @Composable (LazyItemScope, Int) -> Unit {
    val items: List<DesktopForecastPoint> = initialItems
    val minBal: Double = initialMinBal
    val range: Double = initialRange
    val dayFmt: DateTimeFormatter = initialDayFmt
    val symbol: String = initialSymbol
    val barGreen: Color = initialBarGreen
    val barRed: Color = initialBarRed
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index comes from the lazy list and must lie inside items, or get throws.
        val pt = items.get(index)
        // Bar length: position of the balance within the forecast's balance range
        val frac = (((pt.balance - minBal) / range).toDouble()).toFloat()
                                .coerceIn(0f, 1f)
        // Example: minBal -200 and range 1000 with a balance of 300 give (300 + 200) / 1000 = 0.5,
        // so the bar fills half the track; -500 gives -0.3, clamped to 0.
        Row(
            Modifier
                .fillMaxWidth()
                .height(30.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = pt.date.format(dayFmt),
                modifier = Modifier.width(56.dp),
                color = textMuted,
                fontSize = 11.sp,
            )
            // The track takes the width left after the fixed 56 dp label, 8 dp spacer and 110 dp
            // amount, so it grows with the row.
            Box(
                Modifier
                    .weight(1f)
                    .height(14.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .background(
                        MaterialTheme.colorScheme.onSurface.copy(
                            alpha = 0.08f,
                        ),
                    ),
            ) {
                // The fraction is of the track's width, not the row's; the colour follows only the
                // sign, with zero green, so minBal -1000 and balance -100 give a 0.9-long red bar.
                Box(
                    Modifier
                        .fillMaxWidth(frac)
                        .height(14.dp)
                        .clip(RoundedCornerShape(4.dp))
                        .background(if (pt.balance >= 0) barGreen else barRed),
                )
            }
            Spacer(Modifier.width(8.dp))
            // The fixed width keeps amounts aligned in one column across rows.
            Text(
                text = "$symbol ${TxCardFormat.formatAmount(pt.balance)}",
                modifier = Modifier.width(110.dp),
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
            )
        }
    }
}

package com.alsafen.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alsafen.desktop.ledger.DesktopBudgetProgress
import com.alsafen.desktop.ledger.DesktopBudgetRow
import com.alsafen.desktop.ledger.LedgerSnapshot
import kotlin.math.abs
import kotlin.ranges.coerceIn

private val BudgetGreen = Color(0xFF4CAF50)
private val BudgetRed = Color(0xFFF44336)

// Card with an optional title, summed plan/fact totals, a progress header and one row card per budget.
@Composable
private fun BudgetSection(
    title: String,
    rows: List<DesktopBudgetRow>,
    isIncome: Boolean,
    dayProgress: Float,
    snapshot: LedgerSnapshot,
    onEdit: (Long) -> Unit,
    onShowTxs: (DesktopBudgetRow) -> Unit
) {
    val totalLimit = rows.sumOf { it.limitAmount }
    val totalSpent = rows.sumOf { it.spentAmount }
    // A non-positive total plan shows 0% instead of dividing by zero or by a negative sum.
    val pct = if (totalLimit > 0) (totalSpent / totalLimit * 100).toFloat() else 0f
    // The sign is dropped, so the label shows only the size of the gap. Whether it is a shortfall
    // or an overrun is carried by the color.
    val diff = abs(if (isIncome) totalSpent - totalLimit else totalLimit - totalSpent)

    GlassCard(Modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // A blank title draws no heading line.
            if (title.isNotBlank()) {
                Text(title, fontWeight = FontWeight.Bold, fontSize = 18.sp)
            }
            
            // Colors are inverted for income. Falling short of plan is red and reaching it is
            // green, while spending at or above plan is red.
            val amountColor = if (isIncome) {
                if (pct < 100) BudgetRed else BudgetGreen
            } else {
                if (pct >= 100) BudgetRed else BudgetGreen
            }
            
            // The bar's progress is clamped to 0..1, so it never overfills, while the text label
            // can still read above 100%.
            BudgetBarHeader(
                percentLabel = "${pct.toInt()}%",
                diffLabel = DesktopBudgetProgress.formatMoney(diff, snapshot),
                amountColor = amountColor,
                progress = (pct / 100f).coerceIn(0f, 1f),
                isIncome = isIncome,
                dayProgress = dayProgress
            )

            Text(
                text = "${DesktopStrings.fact()}: ${DesktopBudgetProgress.formatMoney(totalSpent, snapshot)}   ${DesktopStrings.plan()}: ${DesktopBudgetProgress.formatMoney(totalLimit, snapshot)}",
                fontSize = 14.sp,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f)
            )

            Spacer(Modifier.height(8.dp))

            rows.forEach { row ->
                BudgetRowCard(
                    row = row,
                    snapshot = snapshot,
                    onClick = { onShowTxs(row) },
                    onEdit = { onEdit(row.budgetId) }
                )
                Spacer(Modifier.height(8.dp))
            }
        }
    }
}

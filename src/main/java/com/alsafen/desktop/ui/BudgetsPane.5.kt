package com.alsafen.desktop.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alsafen.desktop.ledger.DesktopBudgetProgress
import com.alsafen.desktop.ledger.DesktopBudgetRow
import com.alsafen.desktop.ledger.LedgerSnapshot
import kotlin.ranges.coerceIn

private val BudgetGreen = Color(0xFF4CAF50)
private val BudgetRed = Color(0xFFF44336)

// One budget row: progress bar, name, spent/limit amounts and a context menu on secondary press.
@Composable
private fun BudgetRowCard(
    row: DesktopBudgetRow,
    snapshot: LedgerSnapshot,
    onClick: () -> Unit,
    onEdit: () -> Unit,
) {
    // Keyed on budgetId, so an open menu does not carry over to a different budget that later
    // takes this row's place.
    val showMenu = remember(row.budgetId) { mutableStateOf(false) }
    val barColor = when {
        // At or past the limit the color is fixed: a reached income target shows green and an
        // exceeded expense budget shows red. Below the limit the shade comes from budgetColor.
        row.percent >= 1.0f -> if (row.isIncome) BudgetGreen else BudgetRed
        else -> DesktopBudgetProgress.budgetColor(row.percent, row.isIncome)
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .onSecondaryPress(key = row.budgetId, onSecondary = { showMenu.value = true }),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        LinearProgressIndicator(
            progress = { row.percent.coerceIn(0f, 1f) },
            modifier = Modifier
                .weight(1f)
                .height(10.dp),
            color = barColor,
            trackColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.2f),
            strokeCap = StrokeCap.Round,
        )
        Spacer(Modifier.width(8.dp))
        Text(
            row.name,
            modifier = Modifier.weight(2f),
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 14.sp,
        )
        Spacer(Modifier.width(8.dp))
        Text(
            text = "${DesktopBudgetProgress.formatMoney(row.spentAmount, snapshot)} / " +
                "${DesktopBudgetProgress.formatMoney(row.limitAmount, snapshot)}",
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
            fontSize = 12.sp,
        )
    }
    // Each menu item hides the menu before running its action, so the dialog is gone whichever
    // action the user picks.
    if (showMenu.value) {
        GlassMenuDialog(
            title = row.name,
            items = listOf(
                GlassMenuItem(
                    title = DesktopStrings.t("Показать транзакции", "Show transactions"),
                    icon = Icons.AutoMirrored.Filled.List,
                    onClick = {
                        showMenu.value = false
                        onClick()
                    },
                ),
                GlassMenuItem(
                    title = DesktopStrings.t("Изменить элемент", "Edit item"),
                    icon = Icons.Filled.Edit,
                    onClick = {
                        showMenu.value = false
                        onEdit()
                    },
                ),
            ),
            onDismiss = { showMenu.value = false },
        )
    }
}

/*
 * Renders the body of a capital summary dialog inside the caller's Column: per-currency balances,
 * a toggle for showing the grand total in the base currency, and a capital structure breakdown.
 * All data and flags arrive as parameters, and the composable keeps no state of its own. User
 * actions go back through callbacks: onToggleTotalInBase, onNavigate followed by onDismiss, or
 * onDismiss alone.
 */
package com.alsafen.desktop.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CurrencyExchange
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.alsafen.desktop.ledger.CapitalBreakdown
import com.alsafen.desktop.ledger.CurrencyBalance
import com.alsafen.desktop.theme.textMuted

/**
 * The caller owns showTotalInBase and showNetWorth and must recompose with new values for the
 * dialog to reflect a change. The breakdown amounts are all shown with baseSymbol.
 */
@Composable
internal fun ColumnScope.CapitalDialogContent(
    byCurrency: List<CurrencyBalance>,
    base: String,
    showTotalInBase: Boolean,
    onToggleTotalInBase: () -> Unit,
    breakdown: CapitalBreakdown,
    showNetWorth: Boolean,
    baseSymbol: String,
    ownColor: Color,
    externalColor: Color,
    receivableColor: Color,
    payableColor: Color,
    onNavigate: (HomeNav) -> Unit,
    onDismiss: () -> Unit
) {
    Text(DesktopStrings.t("Мои финансы", "My finances"), style = MaterialTheme.typography.titleLarge)

    // Balances per currency; the base currency is marked with a check
    Text(DesktopStrings.t("По валютам", "By currency"), color = textMuted, fontSize = 13.sp)
    // An empty byCurrency list yields no rows, leaving only the heading. Tapping any currency row
    // just closes the dialog through onDismiss.
    byCurrency.forEach { bal ->
        Row(
            modifier = Modifier.fillMaxWidth().clickable { onDismiss() },
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The comparison ignores case, so a balance coded "usd" still gets the check when
                // base is "USD".
                if (bal.currencyCode.equals(base, ignoreCase = true)) {
                    Icon(
                        Icons.Default.Check,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = ownColor
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                } else {
                    // This width is the 18 dp icon plus the 8 dp spacer above, so codes without
                    // the check line up with the one that has it.
                    Spacer(modifier = Modifier.width(26.dp))
                }
                Text(bal.currencyCode, fontSize = 15.sp)
            }
            // The amount is formatted with grouping and two decimals in the default locale. For
            // example, symbol "$" and total 1234.5 give "$ 1,234.50" under a locale that groups
            // with commas.
            Text("${bal.symbol} ${"%,.2f".format(bal.total)}", fontSize = 15.sp)
        }
    }

    // Grand-total conversion toggle
    HorizontalDivider(color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.12f))
    Row(
        modifier = Modifier.fillMaxWidth().clickable { onToggleTotalInBase() },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The tint is the only visual cue of the toggle's current state: TotalInBaseBlue when on,
        // muted when off.
        Icon(
            Icons.Default.CurrencyExchange,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = if (showTotalInBase) TotalInBaseBlue else textMuted
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text(DesktopStrings.t("Показать общий итог в $base", "Show grand total in $base"), fontSize = 14.sp)
    }

    // Capital structure
    HorizontalDivider(color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.12f))
    Text(DesktopStrings.t("Структура капитала", "Capital structure"), color = textMuted, fontSize = 13.sp)

    CapitalRow(DesktopStrings.t("Мои средства", "My funds"), breakdown.own, baseSymbol, ownColor)
    // Navigation runs before onDismiss, so the destination is chosen while the dialog is still in
    // the composition. Both debt rows lead to the same DEBTS destination.
    CapitalRow(DesktopStrings.t("Чужие в обороте", "Others in circulation"), breakdown.external, baseSymbol, externalColor,
        onClick = { onNavigate(HomeNav.EXTERNAL); onDismiss() })
    CapitalRow(DesktopStrings.t("Мне должны", "Owed to me"), breakdown.receivable, baseSymbol, receivableColor,
        onClick = { onNavigate(HomeNav.DEBTS); onDismiss() })
    CapitalRow(DesktopStrings.t("Я должен", "I owe"), breakdown.payable, baseSymbol, payableColor,
        onClick = { onNavigate(HomeNav.DEBTS); onDismiss() })
    // The net worth row is drawn only when the caller enables it. It uses the surface text color
    // rather than a category color.
    if (showNetWorth) {
        CapitalRow(
            DesktopStrings.t("Чистый капитал", "Net worth"),
            breakdown.netWorth, baseSymbol,
            MaterialTheme.colorScheme.onSurface, bold = true
        )
    }
}

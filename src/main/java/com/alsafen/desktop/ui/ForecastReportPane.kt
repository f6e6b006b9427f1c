/*
 * Renders a forecast screen for one ledger account, where the user picks an account and a horizon
 * of 7, 14, 30 or 90 days. DesktopForecast.compute turns the snapshot, account and horizon into a
 * current balance, an average daily change and a list of dated points. The name-sorted account
 * list drives both the default selection and the picker dialog, whose index maps back into that
 * same list. The account and horizon are reported through onExportState on first composition and
 * whenever either changes. The points are drawn as a scrollable list of bars scaled between the
 * lowest and highest forecast balance.
 */
package com.alsafen.desktop.ui

import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alsafen.desktop.ledger.DesktopCapital
import com.alsafen.desktop.ledger.DesktopForecast
import com.alsafen.desktop.ledger.LedgerSnapshot
import com.alsafen.desktop.ledger.TxCardFormat
import com.alsafen.desktop.theme.accentGreen
import com.alsafen.desktop.theme.expenseColor
import com.alsafen.desktop.theme.textMuted
import java.time.format.DateTimeFormatter

@Composable
fun ForecastReportPane(
    snapshot: LedgerSnapshot,
    onExportState: (Long?, Int) -> Unit = { _, _ -> },
) {
    // Sorting is redone only when the snapshot's account list changes, and the picker's items come
    // from this same list, so index i in the dialog is accounts[i] here.
    val accounts = remember(snapshot.accounts) {
        DisplaySort.sortedByName(snapshot.accounts) { it.name }
    }
    // Keyed on accounts, so a new account list resets the selection to the first account by name,
    // or null when there are none, even if the previously chosen account is still present.
    var accountId by remember(accounts) { mutableStateOf(accounts.firstOrNull()?.id) }
    var days by remember { mutableStateOf(30) }
    var showAcc by remember { mutableStateOf(false) }
    // The forecast is recomputed only when the snapshot, account or horizon changes, and with no
    // account selected it stays null.
    val fc = remember(snapshot, accountId, days) {
        accountId?.let { aid -> DesktopForecast.compute(snapshot, aid, days) }
    }

    // The default callback does nothing.
    LaunchedEffect(accountId, days) {
        onExportState(accountId, days)
    }
    // The forecast's own currency symbol is preferred, falling back to the base currency's symbol
    // when that lookup gives null, and without a forecast only the base currency is used.
    val cur = if (fc != null) {
        DesktopCapital.symbolFor(fc.currencyCode, snapshot)
            ?: DesktopCapital.symbolFor(snapshot.baseCurrencyCode, snapshot)
    } else {
        DesktopCapital.symbolFor(snapshot.baseCurrencyCode, snapshot)
    }
    // Remembered without keys, so the locale is read once when the pane first composes, and a
    // pattern of "d MMM" yields a day number with an abbreviated month name.
    val dayFmt = remember {
        DateTimeFormatter.ofPattern("d MMM", DesktopUiPrefs.appLanguage().resolveLocale())
    }

    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(DesktopStrings.t("Прогноз", "Forecast"), style = MaterialTheme.typography.titleLarge)
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(DesktopStrings.t("Счёт:", "Account:"), modifier = Modifier.width(72.dp))
            TextButton(onClick = { showAcc = true }) {
                Text(
                    fc?.accountName ?: DesktopStrings.t("Выберите счёт", "Choose account"),
                    color = accentGreen,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                )
            }
        }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(DesktopStrings.t("Период:", "Period:"), color = textMuted)
            val dayUnit = DesktopStrings.t(" дн", " d")
            // The active horizon is a filled button and the others are outlined; a click sets
            // days, which recomputes fc and re-runs the export effect.
            for (d in listOf(7, 14, 30, 90)) {
                if (days == d) {
                    Button(onClick = { days = d }) { Text("$d$dayUnit", textAlign = TextAlign.Center) }
                } else {
                    OutlinedButton(onClick = { days = d }) { Text("$d$dayUnit", textAlign = TextAlign.Center) }
                }
            }
        }

        // When fc is null, a placeholder message is shown in place of the summary card and the
        // list, and it takes the remaining height.
        if (fc == null) {
            Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                Text(DesktopStrings.t("Нет счетов для прогноза", "No accounts for forecast"), color = textMuted)
            }
        } else {
            GlassCard(Modifier.fillMaxWidth()) {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(
                        DesktopStrings.t(
                            "Текущий баланс: ",
                            "Current balance: ",
                        ) +
                            "$cur ${TxCardFormat.formatAmount(fc.currentBalance)}",
                        fontSize = 16.sp,
                    )
                    Text(
                        DesktopStrings.t(
                            "Среднедневное изменение: ",
                            "Average daily change: ",
                        ) +
                            "$cur ${TxCardFormat.formatAmount(fc.averageDailyChange)}",
                        color = textMuted,
                        fontSize = 14.sp,
                    )
                    // The last point is the balance at the end of the horizon, and the current
                    // balance stands in when there are no points.
                    val last = fc.points.lastOrNull()?.balance ?: fc.currentBalance
                    Text(
                        DesktopStrings.t(
                            "Прогноз через ${fc.days} дн: ",
                            "Forecast in ${fc.days} days: ",
                        ) +
                            "$cur ${TxCardFormat.formatAmount(last)}",
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
            Text(DesktopStrings.t("Прогноз по дням", "Daily forecast"), fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            // An empty point list gives 0.0 for both bounds.
            val maxB = fc.points.maxOfOrNull { it.balance } ?: 0.0
            val minB = fc.points.minOfOrNull { it.balance } ?: 0.0
            // A flat series, where max equals min, uses 1.0 to avoid dividing by zero, so every
            // bar gets fraction 0; with min 100 and max 300 the range is 200, and a balance of 250
            // gives (250 − 100) / 200 = 0.75.
            val range = (maxB - minB).takeIf { it != 0.0 } ?: 1.0
            // Colours are resolved once here and shared by every row.
            val accentGreenColor = accentGreen
            val expenseRedColor = expenseColor()
            val listState = rememberLazyListState()
            Box(Modifier.fillMaxWidth().weight(1f)) {
                // The end padding keeps rows clear of the scrollbar that sits over the right edge
                // of the Box.
                LazyColumn(
                    Modifier.fillMaxSize().padding(end = 12.dp),
                    state = listState,
                ) {
                    // Lazy list keys must be unique, so each point needs its own date.
                    items(fc.points, key = { it.date.toEpochDay() }) { pt ->
                        // Bar length: where the balance lies between the lowest and highest forecast balance
                        val fraction = ((pt.balance - minB) / range).toFloat().coerceIn(0f, 1f)
                        Row(
                            Modifier.fillMaxWidth().padding(vertical = 2.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            Text(pt.date.format(dayFmt), modifier = Modifier.width(56.dp), fontSize = 12.sp)
                            Box(Modifier.weight(1f).height(10.dp)) {
                                // The colour follows the balance's sign, while the length follows
                                // its position in the range, so the lowest point gets an empty bar
                                // whether it is positive or negative.
                                Box(
                                    Modifier.fillMaxWidth(fraction).fillMaxHeight()
                                        .background(if (pt.balance >= 0) accentGreenColor else expenseRedColor),
                                )
                            }
                            Text("$cur ${TxCardFormat.formatAmount(pt.balance)}", fontSize = 12.sp)
                        }
                    }
                }
                VerticalScrollbar(
                    adapter = rememberScrollbarAdapter(listState),
                    modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight().padding(vertical = 4.dp),
                )
            }
        }
    }

    // A negative index leaves the selection unchanged but still closes the dialog, and
    // selectedIndex is null when the current id is not in the list.
    if (showAcc) {
        GlassListPickerDialog(
            title = DesktopStrings.account(),
            items = accounts.map { it.name },
            onDismiss = { showAcc = false },
            onSelect = { i ->
                if (i >= 0) accountId = accounts[i].id
                showAcc = false
            },
            selectedIndex = accounts.indexOfFirst { it.id == accountId }.takeIf { it >= 0 },
        )
    }
}

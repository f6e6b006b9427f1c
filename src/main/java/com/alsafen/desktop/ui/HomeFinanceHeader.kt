/*
 * Builds the home-screen finance header: a card that shows the ledger balance, an optional monthly
 * budget bar and a grid of icon buttons, plus two dialogs it opens on demand. Every figure is
 * derived from the LedgerSnapshot through DesktopCapital and memoized per snapshot, while toggles
 * and dialog visibility live in local Compose state. The header never changes screens itself:
 * every button, menu item and dialog action hands a HomeNav value to the onNavigate callback. The
 * base-currency toggle is held here and passed down to CapitalDialog with a flip callback, so the
 * card and the dialog always show the same mode.
 */
package com.alsafen.desktop.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.CurrencyExchange
import androidx.compose.material.icons.filled.Event
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.TouchApp
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.alsafen.desktop.ledger.CapitalBreakdown
import com.alsafen.desktop.ledger.CurrencyBalance
import com.alsafen.desktop.ledger.DesktopCapital
import com.alsafen.desktop.ledger.LedgerSnapshot
import com.alsafen.desktop.theme.accentGreen
import com.alsafen.desktop.theme.textMuted
import kotlin.math.abs

/**
 * Budget palette: the percent text blends between these three, the bar fill is a gradient of all
 * three, and BudgetRed also tints icons that have overdue items.
 */
private val BudgetGreen = Color(0xFF4CAF50)
/**
 * Tint of the currency-exchange icon while the converted total is shown.
 */
internal val TotalInBaseBlue = Color(0xFF4FC3F7)
private val BudgetYellow = Color(0xFFFFA500)
private val BudgetRed = Color(0xFFF44336)

/**
 * Stateless about navigation and selection: selectionMode is owned by the caller and only read
 * here, and toggling it goes through onToggleSelectionMode.
 */
@Composable
internal fun HomeFinanceHeader(
    snapshot: LedgerSnapshot,
    selectionMode: Boolean,
    onToggleSelectionMode: () -> Unit,
    onNavigate: (HomeNav) -> Unit,
) {
    // These flags are not keyed to the snapshot, so a new snapshot keeps the current toggle and
    // dialog state.
    var showTotalInBase by remember { mutableStateOf(false) }
    var showCapital by remember { mutableStateOf(false) }
    // Keyed on snapshot, so each DesktopCapital computation reruns only when a different snapshot
    // arrives, not on every recomposition caused by local state.
    val breakdown = remember(snapshot) { DesktopCapital.breakdown(snapshot) }
    val byCurrency = remember(snapshot) { DesktopCapital.balancesByCurrency(snapshot) }
    val totalBalance = remember(snapshot) { DesktopCapital.totalBalance(snapshot) }
    val totalInBase = remember(snapshot) { DesktopCapital.totalInBaseCurrency(snapshot) }
    val budget = remember(snapshot) { DesktopCapital.budgetMonthProgress(snapshot) }
    // Has no key, so the month fraction is computed once when the header enters composition and is
    // not refreshed by snapshot changes.
    val dayProgress = remember { DesktopCapital.dayProgressInMonth() }
    val base = snapshot.baseCurrencyCode
    val baseSymbol = DesktopCapital.symbolFor(base, snapshot)
    // Read on every recomposition, so the overdue checks below use the current time rather than a
    // cached one.
    val now = System.currentTimeMillis()
    // A pending transaction counts as overdue only if its date is at least 1 and strictly before
    // now; a date of 0 or below is ignored.
    val hasOverdue = snapshot.transactions.any { it.isPending && it.dateMs in 1L..(now - 1) }
    var calendarMenu by remember { mutableStateOf(false) }
    // A null followUpMillis makes let return null, and null == true is false, so transactions
    // without a follow-up never trigger the red tint; the range includes now itself.
    val hasOverdueFollowUp = snapshot.transactions.any { tx -> tx.followUpMillis?.let { it in 1L..now } == true }
    // Green → yellow → red as the month's budget gets used up
    val percentColor = remember(budget) {
        // A missing budget is treated as 0, which gives pure green. Example: p = 0.25 blends green
        // to yellow at 0.5; p = 0.75 blends yellow to red at (0.75 − 0.5) × 2 = 0.5.
        val p = (budget?.first ?: 0f).coerceIn(0f, 1f)
        if (p <= 0.5f) lerp(BudgetGreen, BudgetYellow, p * 2f) else lerp(BudgetYellow, BudgetRed, (p - 0.5f) * 2f)
    }

    GlassCard(Modifier.fillMaxWidth()) {
        Box(Modifier.fillMaxWidth()) {
            // The 140 dp end padding keeps the text column clear of the icon column, which is
            // aligned to TopEnd inside the same Box.
            Column(Modifier.fillMaxWidth().padding(end = 140.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    TextButton(
                        onClick = { showCapital = true },
                        modifier = Modifier.heightIn(min = 36.dp),
                        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp),
                    ) {
                        // Opens CapitalDialog with the per-currency and breakdown figures.
                        Text("С", fontWeight = FontWeight.Light, fontSize = 20.sp, letterSpacing = 2.sp)
                    }
                    // Flips the shared flag that picks between the plain total and the converted
                    // total, both here and in the dialog.
                    HoverTipIconButton(
                        tip = DesktopStrings.t(
                            "Итог в базовой валюте: пересчитать все счета в $baseSymbol",
                            "Total in base currency: convert all accounts to $baseSymbol",
                        ),
                        onClick = { showTotalInBase = !showTotalInBase },
                        size = 40.dp,
                        icon = {
                            Icon(
                                Icons.Default.CurrencyExchange,
                                null,
                                tint = if (showTotalInBase) TotalInBaseBlue else MaterialTheme.colorScheme.onSurface,
                            )
                        },
                    )
                }
                Spacer(Modifier.height(6.dp))
                // "%,.2f" uses the default locale's grouping and decimal marks; for example,
                // 1234567.891 shows as 1,234,567.89 in an English locale.
                Text(
                    "$baseSymbol ${"%,.2f".format(if (showTotalInBase) totalInBase else totalBalance)}",
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.height(6.dp))
                if (budget != null) {
                    // The budget pair is unpacked as the fill fraction, used for the bar, and the
                    // integer percentage, used for the label.
                    val (pct, pctInt) = budget
                    // The whole budget block, including the label and the bar, opens the budget
                    // screen.
                    Column(
                        modifier = Modifier.clickable { onNavigate(HomeNav.BUDGET) },
                    ) {
                        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) {
                            Text(
                                DesktopStrings.t("Бюджет", "Budget"),
                                color = textMuted,
                                fontSize = 14.sp,
                            )
                            // The Box stacks both texts at the same origin, with the coloured one
                            // drawn last, on top.
                            Box {
                                Text("$pctInt%", color = Color.Black, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                                Text(
                                    "$pctInt%",
                                    color = percentColor,
                                    fontSize = 18.sp,
                                    fontWeight = FontWeight.Bold,
                                )
                            }
                        }
                        Spacer(Modifier.height(4.dp))
                        val barBg = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.2f)
                        val indicatorColor = MaterialTheme.colorScheme.onSurface
                        // Draws the bar in three layers: the full-width track, the used fraction,
                        // then a day-of-month marker.
                        Canvas(Modifier.fillMaxWidth().height(8.dp)) {
                            val r = 4.dp.toPx()
                            drawRoundRect(color = barBg, cornerRadius = CornerRadius(r, r))
                            // Zero or negative usage draws no fill. Usage above 1 is clamped to
                            // the full width, and because the brush is sized to the drawn rect,
                            // the fill always runs from green to red across its own length.
                            if (pct > 0f) {
                                drawRoundRect(
                                    brush = Brush.horizontalGradient(
                                        listOf(BudgetGreen, BudgetYellow, BudgetRed),
                                    ),
                                    size = Size(size.width * pct.coerceAtMost(1f), size.height),
                                    cornerRadius = CornerRadius(r, r),
                                )
                            }
                            // Example: with a 300 px bar and dayProgress 0.5, the marker is at x =
                            // 150.
                            val x = size.width * dayProgress
                            // The marker is skipped when it would land within 1 px of either end,
                            // for instance at the very start or end of the month.
                            if (x in 1f..(size.width - 1f)) {
                                drawLine(
                                    color = indicatorColor,
                                    start = Offset(x, 0f),
                                    end = Offset(x, size.height),
                                    strokeWidth = 2.dp.toPx(),
                                )
                            }
                        }
                    }
                } else {
                    // Shown in place of the budget block when DesktopCapital returns no budget
                    // progress.
                    Text(
                        DesktopStrings.t("Баланс всех счетов", "Balance of all accounts"),
                        color = accentGreen,
                        fontSize = 14.sp,
                    )
                }
            }
            Column(Modifier.align(Alignment.TopEnd), horizontalAlignment = Alignment.End) {
                Row(verticalAlignment = Alignment.Top) {
                    // A secondary press opens the scheduled-items menu, while a normal click goes
                    // straight to the scheduled list.
                    Box(Modifier.onSecondaryPress(Unit) { calendarMenu = true }) {
                        HoverTipIconButton(
                            tip = DesktopStrings.t("Запланированные", "Scheduled"),
                            onClick = { onNavigate(HomeNav.SCHEDULED) },
                            size = 40.dp,
                            icon = {
                                Icon(
                                    Icons.Default.Event,
                                    null,
                                    tint = if (hasOverdue) BudgetRed else MaterialTheme.colorScheme.onSurface,
                                )
                            },
                        )
                    }
                    // Both the tooltip and the amber tint follow the caller's selectionMode flag.
                    HoverTipIconButton(
                        tip = if (selectionMode) {
                            DesktopStrings.t("Выйти из выбора", "Exit selection")
                        } else {
                            DesktopStrings.t("Выбор операций", "Select transactions")
                        },
                        onClick = onToggleSelectionMode,
                        size = 40.dp,
                        icon = {
                            Icon(
                                Icons.Default.TouchApp,
                                null,
                                tint = if (selectionMode) Color(0xFFFFC107) else MaterialTheme.colorScheme.onSurface,
                            )
                        },
                    )
                    // Buttons without an explicit size use HoverTipIconButton's default size.
                    HoverTipIconButton(
                        tip = DesktopStrings.t("Долги", "Debts"),
                        onClick = { onNavigate(HomeNav.DEBTS) },
                        icon = { Text("⚖", fontSize = 22.sp) },
                    )
                    HoverTipIconButton(
                        tip = DesktopStrings.t("Цели накопления", "Savings goals"),
                        onClick = { onNavigate(HomeNav.GOALS) },
                        icon = { Text("🎯", fontSize = 22.sp) },
                    )
                }
                Row(verticalAlignment = Alignment.Top) {
                    HoverTipIconButton(
                        tip = DesktopStrings.t("Напоминания по операциям", "Transaction follow-ups"),
                        onClick = { onNavigate(HomeNav.FOLLOW_UPS) },
                        icon = {
                            Icon(
                                Icons.Default.NotificationsActive,
                                null,
                                tint = if (hasOverdueFollowUp) BudgetRed else MaterialTheme.colorScheme.onSurface,
                            )
                        },
                    )
                    HoverTipIconButton(
                        tip = DesktopStrings.t("Быстрые шаблоны", "Quick templates"),
                        onClick = { onNavigate(HomeNav.TEMPLATES) },
                        icon = { Text("★", fontSize = 22.sp) },
                    )
                    HoverTipIconButton(
                        tip = DesktopStrings.t("Поиск", "Search"),
                        onClick = { onNavigate(HomeNav.SEARCH) },
                        icon = { Text("🔍", fontSize = 20.sp) },
                    )
                }
            }
        }
    }

    // Composed outside the card and shown while showCapital is true; dismissing clears the flag.
    if (showCapital) {
        CapitalDialog(
            byCurrency = byCurrency,
            breakdown = breakdown,
            base = base,
            baseSymbol = baseSymbol,
            showTotalInBase = showTotalInBase,
            onToggleTotalInBase = { showTotalInBase = !showTotalInBase },
            onNavigate = onNavigate,
            onDismiss = { showCapital = false },
        )
    }

    // Each item closes the menu before navigating, so the dialog is not left open over the
    // destination screen.
    if (calendarMenu) {
        GlassMenuDialog(
            title = DesktopStrings.t("Запланированные", "Scheduled"),
            items = listOf(
                GlassMenuItem(
                    DesktopStrings.t("Показать просроченные", "Show overdue"),
                    Icons.Default.Warning,
                    BudgetRed,
                ) {
                    calendarMenu = false
                    onNavigate(HomeNav.OVERDUE)
                },
                GlassMenuItem(DesktopStrings.t("Все запланированные", "All scheduled"), Icons.Default.CalendarMonth) {
                    calendarMenu = false
                    onNavigate(HomeNav.SCHEDULED)
                },
            ),
            onDismiss = { calendarMenu = false },
        )
    }
}

/**
 * Picks a light or dark palette from the background luminance and decides whether net-worth rows
 * are relevant. It then wraps CapitalDialogContent in a width-bounded, height-capped, scrollable
 * glass card.
 */
@Composable
private fun CapitalDialog(
    byCurrency: List<CurrencyBalance>,
    breakdown: CapitalBreakdown,
    base: String,
    baseSymbol: String,
    showTotalInBase: Boolean,
    onToggleTotalInBase: () -> Unit,
    onNavigate: (HomeNav) -> Unit,
    onDismiss: () -> Unit,
) {
    // A background luminance below 0.5 selects the brighter variants, which read better on a dark
    // surface.
    val dark = MaterialTheme.colorScheme.background.luminance() < 0.5f
    val colorAssets = if (dark) accentGreen else Color(0xFF2E7D32)
    val colorInvestments = if (dark) Color(0xFFFF9800) else Color(0xFFE65100)
    val colorReceivable = if (dark) Color(0xFF2196F3) else Color(0xFF1565C0)
    val colorPayable = if (dark) Color(0xFFF44336) else Color(0xFFC62828)
    // Amounts with an absolute value of 0.005 or less round to 0.00 at two decimals and count as
    // zero. For example, a receivable of 0.004 with no payable hides the net-worth section.
    val showNetWorth = abs(breakdown.receivable) > 0.005 || abs(breakdown.payable) > 0.005

    Dialog(onDismissRequest = onDismiss) {
        GlassCard(Modifier.widthIn(min = 400.dp, max = 520.dp)) {
            // The height is capped at 720 dp, with the content scrolling past that, so a long
            // currency list stays inside the window.
            Column(
                Modifier.heightIn(max = 720.dp).verticalScroll(rememberScrollState()).padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                CapitalDialogContent(
                    byCurrency = byCurrency,
                    base = base,
                    showTotalInBase = showTotalInBase,
                    onToggleTotalInBase = onToggleTotalInBase,
                    breakdown = breakdown,
                    showNetWorth = showNetWorth,
                    baseSymbol = baseSymbol,
                    ownColor = colorAssets,
                    externalColor = colorInvestments,
                    receivableColor = colorReceivable,
                    payableColor = colorPayable,
                    onNavigate = onNavigate,
                    onDismiss = onDismiss,
                )
            }
        }
    }
}

/**
 * Draws one label-and-amount line, formatted like the header total; the row is clickable only when
 * onClick is given.
 */
@Composable
internal fun CapitalRow(
    label: String,
    amount: Double,
    symbol: String,
    color: Color,
    bold: Boolean = false,
    onClick: (() -> Unit)? = null,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier),
        Arrangement.SpaceBetween,
        Alignment.Top,
    ) {
        Text(
            label,
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.85f),
            fontSize = 14.sp,
        )
        Text(
            "$symbol ${"%,.2f".format(amount)}",
            color = color,
            fontSize = 14.sp,
            fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal,
        )
    }
}

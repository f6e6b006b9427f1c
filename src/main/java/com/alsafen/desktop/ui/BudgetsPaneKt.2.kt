/*
 * Renders one budget as a clickable card with its name, amount, an Open/Edit menu, a progress bar
 * and a summary line, plus the canvas bar used for expense budgets. BudgetRowCard computes
 * progress as used over budgeted cents and dayProgress from Calc.budgetTimePassed for today.
 * Income budgets get a flat filled bar. Expense budgets go to BudgetGradientBar, which compares
 * progress with dayProgress to colour spending that is ahead of the period. The menu's open flag
 * is the only state the card keeps, and its menu items and the card click call back into the
 * caller.
 */
package com.alsafen.desktop.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.onClick
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.alsafen.desktop.ledger.DesktopBudgetRow
import com.alsafen.desktop.ledger.LedgerSnapshot
import java.time.LocalDate
import kotlin.math.abs

// Card for one budget: name, amount, overflow menu, progress bar and a summary line.
@OptIn(ExperimentalFoundationApi::class, ExperimentalComposeUiApi::class)
@Composable
private fun BudgetRowCard(
    row: DesktopBudgetRow,
    snapshot: LedgerSnapshot,
    onClick: () -> Unit,
    onEdit: () -> Unit
) {
    val theme = LocalLedgerTheme.current
    val palette = LocalGPalette.current
    val b = row.budget
    val isIncome = b.isIncome
    val tint = if (isIncome) theme.income else theme.expense
    val budget = b.amountCents.toDouble()
    // For income budgets the sign of usedCents is flipped, so a usedCents of -30000 counts as
    // 30000 used against the target.
    val used = if (isIncome) (-row.usedCents).toDouble() else row.usedCents.toDouble()
    // A zero or negative budget gives 0 instead of dividing by it; progress is not clamped here,
    // so 15000 used of 10000 gives 1.5, and the bars clamp it when drawing.
    val progress = if (budget > 0) (used / budget).toFloat() else 0f
    val dayProgress = Calc.budgetTimePassed(b, LocalDate.now())
    // This also applies to income budgets, so beating an income target shows the "Over" text and
    // the over colour.
    val overspent = budget > 0 && used > budget

    // Only the flag survives; the colour half of the pair is discarded. Income picks false (flat
    // bar) and expense picks true (gradient bar).
    val (_, showGradient) = remember(isIncome, palette) {
        if (isIncome) theme.budget to false // income uses a flat filled bar
        else palette.budget to true
    }
    // The id-to-category map is rebuilt only when a new snapshot arrives, not on every
    // recomposition.
    val catById = remember(snapshot) { snapshot.categories.associateBy { it.id } }

    // Open state of this card's overflow menu, kept across recompositions of the same card.
    var showMenu by remember { mutableStateOf(false) }

    // A click anywhere on the card calls onClick, the same callback as the menu's Open item.
    BCard(modifier = Modifier.fillMaxWidth().onClick(onClick = onClick).pointerHoverIcon(PointerIcon.Hand)) {
        Column(
            modifier = Modifier.padding(clamp(12.dp, 18.dp, LocalWindowInfo.current.containerSize),
                clamp(10.dp, 16.dp, LocalWindowInfo.current.containerSize)),
            verticalArrangement = Arrangement.spacedBy(9.dp)
        ) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = b.name,
                    color = theme.fg,
                    fontSize = clamp(15.dp, 17.dp, LocalWindowInfo.current.containerSize),
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f)
                )
                Spacer(Modifier.width(12.dp))
                // The budgeted amount turns the over colour once used exceeds it.
                Text(
                    text = DesktopFormatting.money(b.amountCents, b.currency),
                    color = if (overspent) theme.over else theme.fg,
                    fontSize = clamp(15.dp, 17.dp, LocalWindowInfo.current.containerSize),
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace
                )
                // The Box anchors the DropdownMenu to the More icon so the menu opens next to it.
                Box {
                    Icon(
                        icon = AppIcons.More,
                        description = "More",
                        tint = theme.fgSoft,
                        modifier = Modifier
                            .padding(start = 4.dp)
                            .size(18.dp)
                            .onClick { showMenu = true }
                            .pointerHoverIcon(PointerIcon.Hand)
                    )
                    DropdownMenu(
                        expanded = showMenu,
                        onDismissRequest = { showMenu = false }
                    ) {
                        // Each item closes the menu before calling its callback, so the menu is
                        // not left open behind whatever the callback shows.
                        DropdownMenuItem(
                            onClick = { showMenu = false; onClick() },
                            text = { Text("Open") }
                        )
                        DropdownMenuItem(
                            onClick = { showMenu = false; onEdit() },
                            text = { Text("Edit") }
                        )
                    }
                }
            }

            if (showGradient) {
                BudgetGradientBar(progress, isIncome, dayProgress.toFloat(), Modifier.fillMaxWidth())
            } else {
                Box(
                    Modifier.fillMaxWidth().height(10.dp)
                        .clip(CircleShape).background(theme.bgInset).hairline(),
                    contentAlignment = Alignment.CenterStart
                ) {
                    // The fill fraction is clamped to 0..1, so an over-target income bar is full
                    // and a negative used value leaves it empty.
                    Box(
                        Modifier.fillMaxWidth(progress.coerceIn(0f, 1f)).fillMaxHeight()
                            .clip(CircleShape).background(tint)
                    )
                }
            }

            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Column(
                    Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // Ids missing from the snapshot and archived categories are dropped. The
                    // 2-or-more branch below counts the raw ids, so two ids with one archived
                    // still shows the single remaining name, but two archived ids show "2
                    // categories".
                    val busyCats = b.categoryIds.mapNotNull { catById[it] }.filter { it.archivedAt == null }
                    when {
                        busyCats.size == 1 -> Row(verticalAlignment = Alignment.CenterVertically) {
                            Box(
                                Modifier.size(6.dp).clip(CircleShape)
                                    .background(resolveColor(busyCats[0].color))
                            )
                            Spacer(Modifier.width(5.dp))
                            Text(
                                busyCats[0].name,
                                color = theme.fgMuted,
                                fontSize = clamp(11.dp, 12.dp, LocalWindowInfo.current.containerSize),
                                fontWeight = FontWeight.Medium,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                        b.categoryIds.size >= 2 -> Text(
                            "${b.categoryIds.size} categories",
                            color = theme.fgMuted,
                            fontSize = clamp(11.dp, 12.dp, LocalWindowInfo.current.containerSize),
                            fontWeight = FontWeight.Medium
                        )
                        else -> Text(
                            when {
                                // Payee limits take precedence over project limits, and the noun
                                // is singular only for a count of 1, e.g. "Limited to 1 payee" or
                                // "Limited to 3 projects".
                                b.payeeIds.isNotEmpty() -> "Limited to ${b.payeeIds.size} payee${if (b.payeeIds.size == 1) "" else "s"}"
                                b.projectIds.isNotEmpty() -> "Limited to ${b.projectIds.size} project${if (b.projectIds.size == 1) "" else "s"}"
                                else -> "All ledger activity"
                            },
                            color = theme.fgFaint,
                            fontSize = clamp(11.dp, 12.dp, LocalWindowInfo.current.containerSize),
                            fontWeight = FontWeight.Medium,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                    // The recurring badge is shown under the category line, independently of which
                    // category text was chosen.
                    if (b.isRecurring) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(
                                systemName = "arrow.triangle.2.circlepath",
                                icon = AppIcons.Repeat,
                                description = "Recurring",
                                tint = theme.fgMuted, modifier = Modifier.size(8.dp)
                            )
                            Spacer(Modifier.width(5.dp))
                            Text(
                                "Recurring",
                                color = theme.fgMuted,
                                fontSize = clamp(11.dp, 12.dp, LocalWindowInfo.current.containerSize),
                                fontWeight = FontWeight.Medium
                            )
                        }
                    }
                }
                // Remaining cents, used only in the plain expense branch; a budget of 50000 with
                // 32000 used reads 18000 left.
                val leftCents = as64(budget - used)
                // Overspending is checked first, so an income budget past its target shows "Over"
                // rather than "received"; otherwise income shows the absolute usedCents.
                Text(
                    text = if (overspent) {
                        "Over ${DesktopFormatting.money(as64(used - budget), b.currency)}"
                    } else if (isIncome) {
                        "${DesktopFormatting.money(abs(row.usedCents).toLong(), b.currency)} received"
                    } else {
                        "${DesktopFormatting.money(leftCents, b.currency)} left"
                    },
                    color = if (overspent) theme.over else theme.fgMuted,
                    fontSize = clamp(11.dp, 12.dp, LocalWindowInfo.current.containerSize),
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}

/**
 * Draws a 10 dp rounded bar: a track with a hairline border, then for expenses a schedule band as
 * wide as dayProgress, and finally the spending fill on top.
 */
@Composable
private fun BudgetGradientBar(progress: Float, isIncome: Boolean, dayProgress: Float, modifier: Modifier = Modifier) {
    val theme = LocalLedgerTheme.current
    val palette = LocalGPalette.current
    val standard = palette.budget
    Canvas(modifier.height(10.dp)) {
        val size = this.size
        val h = size.height
        val w = size.width
        val barR = h / 2f
        // track
        drawRoundRect(theme.bgInset, size = Size(w, h), cornerRadius = CornerRadius(barR, barR))
        // border hairline
        drawRoundRect(theme.border, size = Size(w, h), cornerRadius = CornerRadius(barR, barR),
            style = Stroke(width = 1.dp.toPx()))

        // budgetRatio is dayProgress limited to 0..1 and drives the teal shade. At a ratio of 1
        // the teal is (0, 187, 210).
        val budgetRatio = dayProgress.coerceIn(0f, 1f)
        // The schedule band is skipped for income and until more than 2% of the period has passed.
        if (!isIncome && budgetRatio > 0.02f) {
            val tealR = kotlin.math.round(11 * (1 - budgetRatio)).toInt()
            val tealG = kotlin.math.round(158 + 29 * budgetRatio).toInt()
            val tealB = kotlin.math.round(169 + 41 * budgetRatio).toInt()
            val teal = Color(tealR, tealG, tealB)
            // peak reaches its 0.95 cap once dayProgress is about 0.633. The rose shade moves from
            // (190, 24, 93) toward that cap.
            val peak = kotlin.math.min(dayProgress * 1.5f, 0.95f)
            val roseR = kotlin.math.round(190 + 25 * peak).toInt()
            val roseG = kotlin.math.round(24 + 33 * peak).toInt()
            val roseB = kotlin.math.round(93 + 51 * peak).toInt()
            val rose = Color(roseR, roseG, roseB)
            // Thirteen stops at 0, 1/12 … 1. A stop turns rose once f·0.85 exceeds dayProgress. At
            // 0.5 that happens from stop 8 (0.667·0.85 ≈ 0.567), while stop 7 (≈0.496) stays teal.
            // From a dayProgress of 0.85, every stop is teal.
            val stops = (0..12).map { i ->
                val f = i.toFloat() / 12f
                f to if (f * 0.85f > dayProgress) rose else teal
            }.toTypedArray()
            drawRoundRect(
                brush = Brush.horizontalGradient(colorStops = *stops),
                size = Size(dayProgress.coerceIn(0f, 1f) * w, h), cornerRadius = CornerRadius(barR, barR))
        }
        // Income draws one solid fill over the track with no comparison to time passed.
        if (isIncome) {
            drawRoundRect(palette.income, size = Size(progress.coerceIn(0f, 1f) * w, h),
                cornerRadius = CornerRadius(barR, barR))
        } else if (progress <= dayProgress) {
            drawRoundRect(standard, size = Size(progress.coerceIn(0f, 1f) * w, h),
                cornerRadius = CornerRadius(barR, barR))
        } else {
            // Spending is ahead of schedule here. The fill is progress wide, and startOver is the
            // share of it that lies within the time passed. Progress 0.8 with dayProgress 0.4
            // gives startOver 0.5.
            val fillW = w * progress.coerceIn(0f, 1f)
            val passedW = w * dayProgress.coerceIn(0f, 1f)
            val startOver = passedW / fillW
            // Seven stops at i/6. Stops before startOver keep the standard colour and later ones
            // blend between two reds. With startOver 0.5, stops 0–2 are standard and stop 3 starts
            // the red at a blend of 0.6.
            val st = (0..6).map { i ->
                val pos = i.toFloat() / 6; val it = i.toFloat() / 5
                pos to if (pos < startOver) standard else lerp(Color(0xFFD6443A), Color(0xFF8B2130), it)
            }.toTypedArray()
            drawRoundRect(brush = Brush.horizontalGradient(colorStops = *st), size = Size(fillW, h),
                cornerRadius = CornerRadius(barR, barR))
        }
    }
}

/*
 * Renders one ledger account as a full-width clickable card: the name, type label, favorite star,
 * an excluded-from-total marker and an optional credit rate on the left, with the display balance
 * on the right. The balance and currency symbol come from DesktopCapital, which is given the
 * account and the snapshot. Colors are then picked from the account's stored color, its archived
 * flag and the sign of the balance. A primary click and a secondary press go to two separate
 * callbacks, and favoriteStarColor picks the gold shade of the star from how dark the theme
 * background is.
 */
package com.alsafen.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alsafen.desktop.ledger.DesktopAccount
import com.alsafen.desktop.ledger.DesktopCapital
import com.alsafen.desktop.ledger.LedgerSnapshot
import com.alsafen.desktop.ledger.TxCardFormat
import com.alsafen.desktop.theme.GlassCardTokens
import com.alsafen.desktop.theme.expenseColor
import com.alsafen.desktop.theme.incomeColor
import java.util.Locale

private val favoriteGoldDark = Color(0xFFFFD700)
private val favoriteGoldLight = Color(0xFFB8860B)

private val excludeBlue: Color = Color(0xFF2196F3)

@Composable
internal fun favoriteStarColor(): Color {
    val bg = MaterialTheme.colorScheme.background
    // Compose color channels run from 0 to 1, so a sum below 1.5 means the average channel is
    // under one half; a background of (0.1, 0.1, 0.12) sums to 0.32 and gets the brighter gold.
    val isDark = (bg.red + bg.green + bg.blue) < 1.5f
    return if (isDark) favoriteGoldDark else favoriteGoldLight
}

@Composable
internal fun AccountListCard(
    account: DesktopAccount,
    snapshot: LedgerSnapshot,
    onClick: () -> Unit,
    onSecondaryClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val display = DesktopCapital.displayBalance(account)
    val symbol = DesktopCapital.symbolFor(account.currencyCode, snapshot)
    // A stored color of 0 means the account has no tint, so the card stays transparent; archived
    // accounts get half the tint strength, 0.07 against 0.14.
    val accountTint = if (account.color != 0)
        if (account.isArchived) Color(account.color).copy(alpha = 0.07f)
        else Color(account.color).copy(alpha = 0.14f)
    else Color.Transparent

    val shape = RoundedCornerShape(GlassCardTokens.cornerRadius)
    // Archived accounts render the name, subtype, chips and amount in muted on-surface shades.
    val muted = account.isArchived
    val cardBodyColor = if (muted) MaterialTheme.colorScheme.onSurface.copy(alpha = 0.4f) else MaterialTheme.colorScheme.onSurface
    // In both states the subtype line is dimmer than the name: 0.5 against full opacity when
    // active, and 0.2 against 0.4 when archived.
    val subtypeBodyColor = if (muted) MaterialTheme.colorScheme.onSurface.copy(alpha = 0.2f) else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f)
    val borderAlpha = if (muted) 0.12f else 0.22f
    // The archived state takes precedence over the sign of the balance; a balance of exactly 0.0
    // is shown in the income color.
    val balanceColor = when {
        account.isArchived -> Color.Gray.copy(alpha = 0.4f)
        display >= 0.0     -> incomeColor()
        else               -> expenseColor()
    }

    // The clip comes before the background so the tint follows the rounded corners. The outline is
    // drawn only when the card has no tint of its own or is archived. The padding comes last, so
    // the click area includes the padded margin.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(accountTint)
            .then(if (account.color != 0 && !account.isArchived) Modifier else Modifier.border(1.dp, MaterialTheme.colorScheme.onSurface.copy(alpha = borderAlpha), shape))
            .onSecondaryPress(account.id) { onSecondaryClick() }
            .clickable(onClick = onClick)
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        // Weight 1 lets this column take whatever width the amount leaves, so a long name wraps to
        // two lines and then ellipsizes instead of pushing the balance off the card.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(
                text = account.name,
                fontSize = 18.sp,
                fontWeight = FontWeight.Medium,
                color = cardBodyColor,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text(
                    text = accountTypeLabel(account.type),
                    fontSize = 12.sp,
                    color = subtypeBodyColor,
                )
                // Archived accounts keep the star and the exclusion marker but drop them to 0.35
                // alpha, matching the muted text.
                if (account.isFavorite) {
                    Text(
                        text = "★",
                        fontSize = 14.sp,
                        color = favoriteStarColor().copy(alpha = if (muted) 0.35f else 1f),
                    )
                }
                if (account.excludeFromTotalBalance) {
                    Text(
                        text = DesktopStrings.t("не в итоге", "not in total"),
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Medium,
                        color = excludeBlue.copy(alpha = if (muted) 0.35f else 0.9f),
                    )
                }
            }
            // The type check ignores case, and a zero rate hides the line. String.format without a
            // locale uses the default locale, so 19.9 becomes "19.90" or "19,90" depending on the
            // system settings.
            if (account.type.equals("CREDIT", ignoreCase = true) && account.creditInterestRateAnnual > 0.0) {
                val ratePct = String.format("%.2f", account.creditInterestRateAnnual)
                Text(
                    text = DesktopStrings.t("Ставка: $ratePct% годовых", "Rate: $ratePct% per year"),
                    fontSize = 11.sp,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.45f),
                )
            }
        }
        // The amount is held to one line, while the weighted column beside it absorbs any shortage
        // of width.
        Text(
            text = "$symbol ${TxCardFormat.formatAmount(display)}",
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
            color = balanceColor,
            modifier = Modifier.padding(start = 8.dp),
            maxLines = 1,
        )
    }
}

// Subtype line shown under the account name.
internal fun accountTypeLabel(type: String): String = when (type.uppercase()) {
    "CREDIT" -> DesktopStrings.t("Кредитная карта", "Credit card")
    "SAVINGS" -> DesktopStrings.t("Накопительный", "Savings")
    "INVESTMENT" -> DesktopStrings.t("Инвестиционный", "Investment")
    "CASH" -> DesktopStrings.t("Наличные", "Cash")
    else -> DesktopStrings.t("Банковский счёт", "Bank account")
}

/*
 * Renders one journal entry as a rounded, clickable row whose look is worked out before layout
 * from the transaction and the snapshot: the amount colour, the title, a dot-joined subtitle, the
 * currency symbol and an optional thumbnail looked up in otherEntries. The row sits inside
 * TxSwipeBox, which is turned off in selection mode. A delete swipe does not delete anything
 * directly: it records the id in the shared TxSwipeRequests state and then opens the context menu.
 * Highlighting changes only the background tint and the border colour.
 */
package com.alsafen.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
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
import com.alsafen.desktop.ledger.DesktopAttachmentPaths
import com.alsafen.desktop.ledger.DesktopCapital
import com.alsafen.desktop.ledger.DesktopTransaction
import com.alsafen.desktop.ledger.LedgerSnapshot
import com.alsafen.desktop.ledger.TxCardFormat
import com.alsafen.desktop.theme.accentGreen
import com.alsafen.desktop.theme.expenseColor
import com.alsafen.desktop.theme.glassBorder
import com.alsafen.desktop.theme.incomeColor
import com.alsafen.desktop.theme.textMuted
import com.alsafen.desktop.theme.transferColor
import com.alsafen.desktop.ui.AttachmentThumb
import com.alsafen.desktop.ui.DesktopStrings
import com.alsafen.desktop.ui.LocalTxSwipeActions
import com.alsafen.desktop.ui.TransactionMarkBadges
import com.alsafen.desktop.ui.TxSwipeBox
import com.alsafen.desktop.ui.TxSwipeRequests
import com.alsafen.desktop.ui.onSecondaryPress
import com.alsafen.desktop.ui.reconcileStripeColor

/**
 * One journal row: checkbox in selection mode, reconcile stripe and mark badges, title (payee,
 * category or transfer), note · account · date, coloured amount, running balance and the first
 * attachment's thumbnail. Left click [onClick], right click [onContextMenu]; a swipe right runs
 * [LocalTxSwipeActions]' navigate, a swipe left asks to delete (TxSwipeRequests).
 */
@Composable
fun TransactionRow(
    tx: DesktopTransaction,
    snapshot: LedgerSnapshot,
    onClick: () -> Unit,
    onContextMenu: () -> Unit,
    modifier: Modifier = Modifier,
    highlighted: Boolean = false,
    selectionMode: Boolean = false,
    selected: Boolean = false,
    onToggleSelected: () -> Unit = {},
    runningBalance: Double? = null,
    balanceSymbol: String = "",
    otherEntries: Map<String, ByteArray> = emptyMap(),
    showExternalPayeeTag: Boolean = true,
) {
    // This may be null, and the safe calls in onNavigate then make a right swipe do nothing.
    val swipe = LocalTxSwipeActions.current
    val isTransfer = TxCardFormat.isTransfer(tx)
    // Order matters here: a void or pending entry is muted even when it is a transfer or an
    // income. Only after that check do transfer and then INCOME (in any letter case) decide the
    // colour, and every other type counts as an expense.
    val amountColor = when {
        tx.isVoid || tx.isPending -> textMuted
        isTransfer -> transferColor()
        tx.type.equals("INCOME", ignoreCase = true) -> incomeColor()
        else -> expenseColor()
    }
    // The title falls back step by step: the transfer note for transfers, or the word Transfer if
    // that note is blank, then the payee, then the category, then the type label. For example, an
    // entry with no payee and category "Food" shows "Food".
    val title = when {
        isTransfer -> TxCardFormat.formatTransferNote(tx).ifBlank { DesktopStrings.t("Перевод", "Transfer") }
        tx.payeeName.isNotBlank() -> tx.payeeName
        tx.categoryName.isNotBlank() -> tx.categoryName
        else -> TxCardFormat.typeLabel(tx.type)
    }
    // The category is shown here only when the payee already holds the title, so it never appears
    // twice. Blank parts are dropped before joining, so no empty separators appear. For example,
    // payee "Shop", category "Food", an empty note and account "Cash" give "Food · Cash".
    val subtitle = listOf(
        if (!isTransfer && tx.payeeName.isNotBlank()) tx.categoryName else "",
        tx.note,
        tx.accountName,
        if (showExternalPayeeTag) TxCardFormat.capitalShortLabel(tx.capitalLabel).orEmpty() else "",
    ).filter { it.isNotBlank() }.joinToString(" · ")
    val symbol = DesktopCapital.symbolFor(tx.currencyCode, snapshot)
    // Only the first parsed attachment is used, and its bytes are read from otherEntries. If the
    // list is empty or the key is missing, thumb is null and no thumbnail is drawn.
    val thumb = DesktopAttachmentPaths.parse(tx.attachmentPath).firstOrNull()?.let { otherEntries[it] }
    val shape = RoundedCornerShape(12.dp)

    // Swiping is disabled in selection mode, so neither navigate nor delete can fire while rows
    // are being picked. holdDeleteWhile stays true while the delete confirmation names this row's
    // id.
    TxSwipeBox(
        enabled = !selectionMode,
        swipeKey = tx.id,
        onNavigate = { swipe?.onNavigate?.invoke(tx) },
        onDelete = {
            // The actions host opens at its delete confirmation when it finds this request.
            TxSwipeRequests.pendingDeleteTxId = tx.id
            onContextMenu()
        },
        holdDeleteWhile = { TxSwipeRequests.deleteConfirmTxId == tx.id },
        modifier = modifier,
    ) {
        // clip comes before background, so the tint follows the rounded shape. padding comes last,
        // so the click and secondary-press handlers cover the padded area too.
        Row(
            Modifier
                .fillMaxWidth()
                .clip(shape)
                .background(if (highlighted) accentGreen.copy(alpha = 0.18f) else MaterialTheme.colorScheme.surface.copy(alpha = 0.35f))
                .border(1.dp, if (highlighted) accentGreen else glassBorder, shape)
                .onSecondaryPress(tx.id) { onContextMenu() }
                .clickable(onClick = onClick)
                .padding(horizontal = 10.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The new checked value is ignored, and the toggle callback alone decides the
            // selection.
            if (selectionMode) Checkbox(checked = selected, onCheckedChange = { onToggleSelected() })
            val stripe = reconcileStripeColor(tx.reconcileStatus)
            // The stripe box is always laid out and is transparent when there is no reconcile
            // colour, so text starts at the same offset on every row.
            Box(Modifier.width(3.dp).height(36.dp).background(stripe ?: Color.Transparent, RoundedCornerShape(2.dp)))
            if (thumb != null) AttachmentThumb(thumb, Modifier.size(36.dp).clip(RoundedCornerShape(6.dp)))
            Column(Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // With fill = false the title takes only the width it needs up to the
                    // remaining space, then ellipsizes, which keeps the badges right after it.
                    Text(title, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f, fill = false))
                    TransactionMarkBadges(tx.reconcileStatus, tx.isVoid, tx.followUpMillis != null)
                }
                if (subtitle.isNotBlank()) {
                    Text(subtitle, color = textMuted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
            Column(horizontalAlignment = Alignment.End, modifier = Modifier.fillMaxHeight()) {
                Text(TxCardFormat.amountText(tx, symbol), color = amountColor, fontWeight = FontWeight.SemiBold)
                if (runningBalance != null) {
                    // trim removes the leading space when balanceSymbol is empty, so an empty
                    // symbol leaves just the formatted balance.
                    Text("$balanceSymbol ${TxCardFormat.formatAmount(runningBalance)}".trim(), color = textMuted, fontSize = 12.sp)
                }
            }
        }
    }
}

/*
 * Draws one payee row of a lazy list as a rounded card showing the payee's name. An "inactive"
 * label is added when the payee's id is missing from activeIds. When the id equals highlightId,
 * the card gets a thicker green border and bolder green name text. A click passes the payee's id
 * and name to onShowTxs, and a secondary press writes the id into the shared menuFor state for the
 * caller to react to.
 */
package com.alsafen.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alsafen.desktop.ledger.DesktopPayee
import com.alsafen.desktop.theme.LocalGlassPanel
import com.alsafen.desktop.theme.accentGreen
import com.alsafen.desktop.theme.glassBorder
import com.alsafen.desktop.theme.textMuted

@Composable
internal fun PayeesItemContent(
    items: List<DesktopPayee>,
    activeIds: Set<Long>,
    highlightId: Long?,
    onShowTxs: (Long, String) -> Unit,
    menuFor: MutableState<Long?>,
    index: Int,
) {
    run {
        // The index must be in range for items, or this lookup throws.
        val p = items[index]
        val active = p.id in activeIds
        // A null highlightId highlights no row.
        val highlighted = highlightId != null && p.id == highlightId
        val cardShape = RoundedCornerShape(12.dp)
        // Modifier order matters here. The 32.dp start padding comes before clip, so the card is
        // indented. The click and secondary-press areas are the clipped card. The last padding
        // insets the content 12.dp by 10.dp inside the border.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 4.dp)
                .padding(start = 32.dp)
                .clip(cardShape)
                .background(LocalGlassPanel.current.copy(alpha = 0.55f))
                .border(
                    width = if (highlighted) 3.dp else 1.dp,
                    color = if (highlighted) accentGreen else glassBorder,
                    shape = cardShape,
                )
                .clickable { onShowTxs(p.id, p.name) }
                .onSecondaryPress(p.id) { menuFor.value = p.id }
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1f lets the name column take the row's remaining width.
            Column(Modifier.weight(1f)) {
                Text(
                    p.name,
                    color = if (highlighted) accentGreen else MaterialTheme.colorScheme.onSurface,
                    fontSize = 16.sp,
                    fontWeight = if (highlighted) FontWeight.SemiBold else FontWeight.Medium,
                )
                // An empty activeIds set marks every payee inactive.
                if (!active) {
                    Text(
                        DesktopStrings.t("неактивный", "inactive"),
                        color = textMuted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}

/*
 * Renders one row of the account list: takes the account at the given index and shows it as a card
 * whose primary click opens its journal and whose secondary click opens its context menu.
 */
package com.alsafen.desktop

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.alsafen.desktop.ledger.DesktopAccount
import com.alsafen.desktop.ledger.LedgerSnapshot
import com.alsafen.desktop.ui.AccountListCard

class AccountListItem(
    private val items: List<DesktopAccount>,
    private val snapshot: LedgerSnapshot,
    private val journalAccount: MutableState<DesktopAccount?>,
    private val contextMenu: MutableState<DesktopAccount?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items; an index out of range throws.
        val acc = this.items[index]
        // Both handlers are remembered per account, so recomposing the same row reuses them.
        AccountListCard(
            account = acc,
            snapshot = this.snapshot,
            onClick = remember(acc) { AccountJournalAction(acc, this.journalAccount) },
            onSecondaryClick = remember(acc) { AccountContextMenuAction(acc, contextMenu) },
            modifier = Modifier.padding(horizontal = 0.dp, vertical = 3.dp),
        )
    }
}

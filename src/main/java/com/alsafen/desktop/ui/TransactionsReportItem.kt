/*
 * Renders one transaction row of a lazy report list by index: the item is cast to
 * DesktopTransaction and drawn as a TxTableRow, followed by a faint divider. The row's
 * go-to-account action finds the account in the snapshot by id and passes it on with the
 * transaction id.
 */
package com.alsafen.desktop.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.alsafen.desktop.ledger.DesktopAccount
import com.alsafen.desktop.ledger.DesktopTransaction
import com.alsafen.desktop.ledger.LedgerSnapshot
import com.alsafen.desktop.theme.glassBorder

class TransactionsReportItem(
    private val items: List<Any?>,
    private val snapshot: LedgerSnapshot,
    private val onGoToAccount: ((DesktopAccount, Long) -> Unit)?,
) {
    @Composable
    operator fun invoke(@Suppress("UNUSED_PARAMETER") scope: LazyItemScope, index: Int) {
        // Any other item type at this index throws ClassCastException.
        val tx = items[index] as DesktopTransaction
        // Remembered on snapshot, callback and transaction, so the lambda is rebuilt only when one
        // of them changes.
        val onGoTo = remember(snapshot, onGoToAccount, tx) {
            {
                val acc = snapshot.accounts.find { it.id == tx.accountId }
                // If no account matches accountId, or no callback was given, the click does
                // nothing.
                if (acc != null) onGoToAccount?.invoke(acc, tx.id)
                Unit
            }
        }
        TxTableRow(tx = tx, snapshot = snapshot, onGoToAccount = onGoTo)
        HorizontalDivider(color = glassBorder.copy(alpha = 0.4f))
    }
}

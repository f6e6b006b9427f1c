/*
 * Click handler that opens the journal for its account by storing it in the shared state.
 */
package com.alsafen.desktop

import androidx.compose.runtime.MutableState
import com.alsafen.desktop.ledger.DesktopAccount

class AccountJournalAction(
    private val acc: DesktopAccount,
    private val journalAccount: MutableState<DesktopAccount?>,
) : Function0<Unit> {
    override fun invoke() {
        journalAccount.value = acc
    }
}

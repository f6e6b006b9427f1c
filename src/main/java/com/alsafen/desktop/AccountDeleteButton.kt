/*
 * Draws the confirm-delete button for an account: on click it removes the account from the ledger
 * JSON, clears any selections pointing at it, passes the new JSON and a message to the caller,
 * then closes the dialog.
 */
package com.alsafen.desktop

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.alsafen.desktop.ledger.DesktopAccount
import com.alsafen.desktop.ledger.LedgerMutator

class AccountDeleteButton(
    private val backupJson: String,
    private val acc: DesktopAccount,
    private val onApplyJson: (String, String) -> Unit,
    private val journalAccount: MutableState<DesktopAccount?>,
    private val editor: MutableState<DesktopAccount?>,
    private val accountToDelete: MutableState<DesktopAccount?>,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // The handler is rebuilt only when the scope, JSON, account or apply callback change; the
        // three state holders are read when the button is clicked.
        Button(
            onClick = remember(scope, backupJson, acc, onApplyJson) {
                {
                    // A failed delete is ignored and leaves the dialog open
                    runCatching { LedgerMutator.deleteAccount(backupJson, acc.id) }
                        .onSuccess { newJson ->
                            if (journalAccount.value?.id == acc.id) journalAccount.value = null
                            // Journal and editor are cleared only if they hold the deleted
                            // account, so selections of other accounts stay as they are.
                            if (editor.value?.id == acc.id) editor.value = null
                            onApplyJson(newJson, tr("Счёт удалён", "Account deleted"))
                            accountToDelete.value = null
                        }
                }
            },
            colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
            content = { Text(tr("Удалить", "Delete")) },
        )
    }
}

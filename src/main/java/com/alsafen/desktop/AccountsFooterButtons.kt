/*
 * Renders an account's footer actions in a row: an outlined Edit button and a filled Transaction
 * button. Neither button acts directly; each only writes to the MutableState holders it receives,
 * and whichever composable reads those holders opens the matching dialog.
 */
package com.alsafen.desktop

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.alsafen.desktop.ledger.DesktopAccount
import com.alsafen.desktop.ledger.LedgerSnapshot
import com.alsafen.desktop.ui.TxEditorState

@Composable
internal fun RowScope.AccountsFooterButtons(
    acc: DesktopAccount,
    snapshot: LedgerSnapshot,
    creating: MutableState<Boolean>,
    editor: MutableState<DesktopAccount?>,
    txEditor: MutableState<TxEditorState?>,
) {
        // Clearing creating before setting editor makes the account dialog open in edit mode for
        // acc, not in new-account mode.
        val onEdit = {
                creating.value = false
                editor.value = acc
            }
            OutlinedButton(onClick = onEdit) { Text(tr("Изменить", "Edit")) }
            // An archived account keeps the button visible but disabled. Otherwise the editor
            // starts as a new expense on acc, choosing from the snapshot's active accounts.
            val enabled = !acc.isArchived
            val onAdd = {
                txEditor.value = TxEditorState.newExpense(snapshot.activeAccounts, acc)
            }
            Button(onClick = onAdd, enabled = enabled) {
                Icon(Icons.Default.Add, contentDescription = null)
                Spacer(Modifier.width(4.dp))
                Text(tr("Операция", "Transaction"))
            }
        
    }

/*
 * A button for a row that passes the draft selection to onSave, reading the draft only at click
 * time.
 */
package com.alsafen.desktop.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.alsafen.desktop.ledger.DesktopAccount

/** An empty selection saves all non-archived accounts. */
@Composable
private fun RowScope.AccountsMultiPickerSaveButton(
	draft: MutableState<Set<Long>>,
	accounts: List<DesktopAccount>,
	onSave: (Set<Long>) -> Unit,
) {
	// For example, an empty draft with accounts 1, 2 (archived) and 3 saves {1, 3}. The handler is
	// rebuilt whenever any remember key changes.
	Button(
		onClick =
			remember(draft, accounts, onSave) {
				{ onSave(draft.value.ifEmpty { accounts.filterNot { a -> a.isArchived }.map { a -> a.id }.toSet() }) }
			},
	) {
		Text("Save")
	}
}

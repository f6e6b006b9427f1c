/*
 * Renders one home-tab journal row as a composable function object, reading the session snapshot
 * and highlight on each call. Clicks write the caller-owned mutable states: toggling selection,
 * storing the pending transaction for the overdue dialog, or opening the editor.
 */
package com.alsafen.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.alsafen.desktop.ledger.DesktopTransaction
import com.alsafen.desktop.ui.TxContextTarget
import com.alsafen.desktop.ui.TxEditorState

/** Transaction row content lambda for the home tab. */
internal class HomeTabTransactionRowContent(
	private val session: LedgerSession,
	private val highlight: JournalHighlight,
	private val overduePendingDialog: MutableState<DesktopTransaction?>,
	private val editor: MutableState<TxEditorState?>,
	private val txContextMenu: MutableState<TxContextTarget?>,
) : @Composable (DesktopTransaction, Boolean, Boolean, () -> Unit, Boolean, Double?) -> Unit {
	@Composable
	override fun invoke(
		tx: DesktopTransaction,
		inSel: Boolean,
		selected: Boolean,
		onToggle: () -> Unit,
		isDragTarget: Boolean,
		dropHintAmount: Double?,
	) {
		val snapshot = session.snapshot
		val otherEntries = session.bundle.otherEntries
		val hid = highlight.highlightId
		// Checking for null first stops an unset highlight from matching rows whose linked or
		// split-group ids are null.
		val linked = hid != null && hid == tx.id ||
			hid != null && tx.linkedTransactionId == hid ||
			highlight.highlightGroupId != null && tx.splitGroupId == highlight.highlightGroupId
		TransactionRow(
			tx = tx,
			snapshot = snapshot,
			onClick = {
				if (inSel) {
					onToggle()
				} else if (tx.isPending) {
					overduePendingDialog.value = tx
				} else {
					// Reads the session snapshot at click time, not the composed one.
					editor.value = TxEditorState.edit(tx, session.snapshot.activeAccounts, session.snapshot)
				}
			},
			onContextMenu = { txContextMenu.value = TxContextTarget(tx) },
			highlighted = linked,
			selectionMode = inSel,
			selected = selected,
			onToggleSelected = { onToggle() },
			otherEntries = otherEntries,
		)
	}
}

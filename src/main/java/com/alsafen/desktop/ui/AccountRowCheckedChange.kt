/*
 * Adds the account's id to the draft selection when a row reports checked, and removes it
 * otherwise.
 */
package com.alsafen.desktop.ui

import androidx.compose.runtime.MutableState
import com.alsafen.desktop.ledger.DesktopAccount

private class AccountRowCheckedChange(
    private val acc: DesktopAccount,
    private val draft: MutableState<Set<Long>>,
) : Function1<Boolean, Unit> {
	override fun invoke(checked: Boolean) {
		draft.value =
			if (checked) {
				draft.value + acc.id
			} else {
				draft.value - acc.id
			}
	}
}

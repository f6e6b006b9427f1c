/*
 * Flips the account's membership in the draft selection on a click, using the checked value
 * captured when this handler was built.
 */
package com.alsafen.desktop.ui

import androidx.compose.runtime.MutableState
import com.alsafen.desktop.ledger.DesktopAccount

private class AccountRowToggleClick(
    private val checked: Boolean,
    private val acc: DesktopAccount,
    private val draft: MutableState<Set<Long>>,
) : Function0<Unit> {
	override fun invoke() {
		draft.value =
			if (checked) {
				draft.value - acc.id
			} else {
				draft.value + acc.id
			}
	}
}

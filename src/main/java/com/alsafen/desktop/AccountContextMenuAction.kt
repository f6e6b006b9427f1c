/*
 * Click handler that marks its account as the one whose context menu is shown.
 */
package com.alsafen.desktop

import androidx.compose.runtime.MutableState
import com.alsafen.desktop.ledger.DesktopAccount

class AccountContextMenuAction(
    private val acc: DesktopAccount,
    private val contextMenu: MutableState<DesktopAccount?>,
) : Function0<Unit> {
    override fun invoke() {
        contextMenu.value = acc
    }
}

/*
 * Validates the entered Pro key on the IO dispatcher, then updates the shared UI states. On
 * success it clears the message and lock info, sets a status line and runs any pending reopen
 * action. On error it shows the outcome's message.
 */
package com.alsafen.desktop

import androidx.compose.runtime.MutableState
import com.alsafen.desktop.license.DesktopKeyLicense
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun confirmProKey(
    proKeyInput: MutableState<String>,
    proKeyBusy: MutableState<Boolean>,
    proKeyMsg: MutableState<String>,
    lockedInfo: MutableState<String?>,
    status: MutableState<String?>,
    lockedReopen: MutableState<(() -> Unit)?>,
) {
    val outcome = withContext(Dispatchers.IO) { validateProKey(proKeyInput) }
    // The busy flag is cleared before branching, so both success and error end the busy state.
    proKeyBusy.value = false
    when (outcome) {
        is DesktopKeyLicense.Outcome.Ok -> {
            proKeyMsg.value = ""
            lockedInfo.value = null
            status.value =
                com.alsafen.desktop.tr("Pro подтверждён на этом ПК", "Pro confirmed on this PC")
            // Reopen whatever was blocked behind the Pro check, if anything.
            val r = lockedReopen.value
            if (r != null) r()
        }
        is DesktopKeyLicense.Outcome.Error -> proKeyMsg.value = outcome.message
    }
}

package com.alsafen.desktop.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.alsafen.desktop.ledger.DuplicateRefNameException

/**
 * Process-wide holder for the "name already taken" alert: [onError] raises it when a
 * `DuplicateRefNameException` is caught, and the UI observes [visible] to show the dialog.
 */
object RefNameTakenAlert {
    var visible by mutableStateOf(false)

    /**
     * Other exceptions are ignored; nothing here resets visible, so dismissing the dialog must
     * clear it.
     */
    fun onError(e: Throwable) { if (e is DuplicateRefNameException) visible = true }
}

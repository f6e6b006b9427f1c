package com.alsafen.desktop.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// Observable flag telling whether reports are shown fullscreen
object ReportsFullscreen {
    /**
     * Backed by Compose state, so composables that read it recompose when it flips. It starts
     * false, meaning not fullscreen.
     */
    var on by mutableStateOf(false)
}

package com.alsafen.desktop

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import com.alsafen.desktop.ui.ReportsFullscreen

// Escape pressed while Reports is fullscreen leaves fullscreen; the event is
// consumed only in that case.
internal val escapeClosesReports: (KeyEvent) -> Boolean = { e ->
    if (e.type == KeyEventType.KeyDown && e.key == Key.Escape && ReportsFullscreen.on) {
        ReportsFullscreen.on = false
        // Returns true and consumes Escape only here. Other keys, key-up events and Escape outside
        // fullscreen return false and pass through.
        true
    } else {
        false
    }
}

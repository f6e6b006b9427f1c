package com.alsafen.desktop.ui

import androidx.compose.ui.graphics.Color

/** One bar in a desktop bar chart. */
data class DesktopBarItem(
    val label: String,
    val value: Double,
    val color: Color = Color.White,
    /** Opaque consumer payload. */
    val payload: Any? = null,
)

package com.alsafen.desktop.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// Tunables for the glass-style account cards: corner radius, border and tint alphas.
object GlassCardTokens {
    val cornerRadius: Dp = 12.dp
    const val borderAlpha = 0.22f
    const val accountTintAlpha = 0.14f
    const val swatchRingAlpha = 0.40f

    // Archived cards use lower alphas than live ones.
    const val borderArchivedAlpha = 0.12f
    /**
     * Half of accountTintAlpha (0.14 to 0.07); the border drops less, 0.22 to 0.12.
     */
    const val accountTintArchivedAlpha = 0.07f
}

/*
 * Holds one menu entry's text label, icon, optional color and the action run on click.
 */
package com.alsafen.desktop.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

data class GlassMenuItem(
    val label: String,
    val icon: ImageVector,
    val color: Color? = null,
    val onClick: () -> Unit,
)

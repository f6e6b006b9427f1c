package com.alsafen.desktop.ui

import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type

/**
 * Runs [onConfirm] when Enter is pressed while [enabled].
 *
 * Fires on KeyDown. Enter arrives as [Key.Enter] on the main keyboard and
 * [Key.NumPadEnter] on the numpad — both are handled. Any other event, and any
 * Enter while [enabled] is false, returns false so the keystroke is left to the field.
 */
fun Modifier.enterToConfirm(enabled: Boolean, onConfirm: () -> Unit): Modifier =
  onPreviewKeyEvent { e ->
    if (e.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
    // The preview handler runs before the focused field, so a consumed Enter never reaches it.
    if (e.key != Key.Enter && e.key != Key.NumPadEnter) return@onPreviewKeyEvent false
    // When disabled, Enter is returned unhandled and stays with the field.
    if (!enabled) return@onPreviewKeyEvent false
    onConfirm()
    true
  }

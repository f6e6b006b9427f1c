/*
 * Maps key presses in the dialog onto the same calculator actions as the on-screen buttons. Ctrl+C
 * and Ctrl+V copy and paste the amount. Enter finishes a pending operation or else confirms, and
 * Backspace and Delete edit or clear the entry. Digits, decimal separators and operator characters
 * become button labels for handleButton. All state lives in the shared MutableState objects, so
 * the keyboard and the buttons work on one calculation, and invoke returns true only for keys it
 * acts on.
 */
package com.alsafen.desktop.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.utf16CodePoint

import java.math.BigDecimal

private class DialogKeyHandler(
    private val display: MutableState<String>,
    private val status: MutableState<String>,
    private val operand: MutableState<BigDecimal?>,
    private val operation: MutableState<String?>,
    private val newNumber: MutableState<Boolean>,
    private val expressionLines: MutableState<List<String>>,
    private val onConfirm: (String) -> Unit,
    private val onDismiss: () -> Unit
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Key-up events return false, so each press acts only on its key-down.
        if (event.type != KeyEventType.KeyDown) return false
        if (event.isCtrlPressed) return when (event.key) {
            Key.C -> { copyAmount(display, status); true }
            Key.V -> { pasteAmount(status, display, operand, operation, newNumber, expressionLines); true }
            else -> false
        }
        return when (event.key) {
            Key.Enter, Key.NumPadEnter -> {
                // With an operation pending, Enter evaluates it instead of confirming.
                if (operation.value != null) handleEquals(operation, display, operand, newNumber, expressionLines)
                else confirm(onConfirm, onDismiss, display)
                true
            }
            Key.Backspace -> { handleBackspace(display, operation, newNumber, operand, expressionLines); true }
            Key.Delete -> { handleClear(display, operand, operation, newNumber, expressionLines); true }
            else -> {
                // For example, '*' yields the label "*", ',' yields "." and a letter yields null,
                // so that event is reported as unhandled.
                val ch = event.utf16CodePoint.toChar()
                // A comma is accepted as decimal separator as well
                val label = when {
                    ch in '0'..'9' -> ch.toString()
                    ch == '.' || ch == ',' -> "."
                    ch == '+' || ch == '-' || ch == '*' || ch == '/' || ch == '=' -> ch.toString()
                    else -> null
                }
                label?.let { handleButton(display, operation, newNumber, expressionLines, operand, it) }
                label != null
            }
        }
    }
}

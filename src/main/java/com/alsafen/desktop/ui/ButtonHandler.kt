/*
 * Wraps the five calculator states into a single-argument callback, so each button label passed to
 * invoke is forwarded with those states to handleButton.
 */
package com.alsafen.desktop.ui

import androidx.compose.runtime.MutableState

import java.math.BigDecimal

private class ButtonHandler(
    private val display: MutableState<String>,
    private val operation: MutableState<String?>,
    private val newNumber: MutableState<Boolean>,
    private val expressionLines: MutableState<List<String>>,
    private val operand: MutableState<BigDecimal?>
) : (String) -> Unit {
    override fun invoke(label: String) =
        handleButton(display, operation, newNumber, expressionLines, operand, label)
}

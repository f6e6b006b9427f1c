package com.alsafen.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp

/**
 * Returns the dialog body as a composable lambda instead of emitting it, so the caller decides
 * where it is composed.
 */
@Composable
private fun currencyEditorDialogContent(
    title: String,
    codeEditable: Boolean,
    fieldFocus: FocusRequester,
    codeState: MutableState<String>,
    name: String,
    symbol: String,
    showExchangeRate: Boolean,
    exchangeRate: String,
    onConfirm: (String, String, String, Double) -> Unit,
    nameFieldState: MutableState<TextFieldValue>,
    symbolFieldState: MutableState<TextFieldValue>,
    rateFieldState: MutableState<TextFieldValue>,
    onDismiss: () -> Unit,
    errorMessage: MutableState<String?>,
    confirmLabel: String,
): @Composable () -> Unit = {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(title, style = MaterialTheme.typography.titleMedium)

        var code by codeState
        OutlinedTextField(
            value = code,
            onValueChange = {
                if (codeEditable) {
                    // Codes are upper-case letters only, at most five of them.
                    code = it.uppercase().filter { c -> c.isLetter() }.take(5)
                }
            },
            label = { Text("Currency code (USD, GBP, BRL...)") },
            singleLine = true,
            enabled = codeEditable,
            modifier =
                Modifier.fillMaxWidth().then(
                    if (codeEditable) {
                        // The single FocusRequester goes to exactly one field: the code field when
                        // it can be edited, otherwise the name field below. Attaching it to both
                        // would bind one requester twice.
                        Modifier.focusRequester(fieldFocus)
                    } else {
                        Modifier
                    },
                ).enterToConfirm(singleLine = true) {
                    // Enter in this single-line field runs the same confirm path as the footer
                    // button.
                    tryConfirm(name, symbol, showExchangeRate, exchangeRate, onConfirm, codeState, errorMessage)
                },
        )

        var nameTfv by nameFieldState
        OutlinedTextField(
            value = nameTfv,
            onValueChange = { tfv ->
                nameTfv = tfv
            },
            label = { Text("Display name") },
            singleLine = true,
            modifier =
                Modifier.fillMaxWidth().then(
                    if (!codeEditable) {
                        // Takes the initial focus only when the code is read-only, mirroring the
                        // code field above.
                        Modifier.focusRequester(fieldFocus)
                    } else {
                        Modifier
                    },
                ).enterToConfirm(singleLine = true) {
                    tryConfirm(name, symbol, showExchangeRate, exchangeRate, onConfirm, codeState, errorMessage)
                },
        )

        var symTfv by symbolFieldState
        OutlinedTextField(
            value = symTfv,
            onValueChange = { tfv -> symTfv = tfv.copy(text = tfv.text.take(3)) },
            label = { Text("Symbol") },
            singleLine = true,
            modifier =
                Modifier.fillMaxWidth().enterToConfirm(singleLine = true) {
                    tryConfirm(name, symbol, showExchangeRate, exchangeRate, onConfirm, codeState, errorMessage)
                },
        )

        if (showExchangeRate) {
            // The rate field exists only when showExchangeRate is set; rateFieldState is otherwise
            // left untouched.
            var rateTfv by rateFieldState
            OutlinedTextField(
                value = rateTfv,
                onValueChange = { tfv ->
                    rateTfv = tfv.copy(text = tfv.text.replace(',', '.'))
                },
                label = { Text("Exchange rate") },
                singleLine = true,
                modifier =
                    Modifier.fillMaxWidth().enterToConfirm(singleLine = true) {
                        tryConfirm(
                            name,
                            symbol,
                            showExchangeRate,
                            exchangeRate,
                            onConfirm,
                            codeState,
                            errorMessage,
                        )
                    },
            )
        }

        // Nothing is shown while the message is null.
        errorMessage.value?.let { msg ->
            Text(msg, color = MaterialTheme.colorScheme.error)
        }

        GlassDialogFooter(onDismiss = onDismiss) {
            currencyEditorFooterButtons(
                codeState = codeState,
                name = name,
                symbol = symbol,
                showExchangeRate = showExchangeRate,
                exchangeRate = exchangeRate,
                onConfirm = onConfirm,
                errorMessage = errorMessage,
                confirmLabel = confirmLabel,
            )
        }
    }
}

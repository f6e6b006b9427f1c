/*
 * Shows a PIN entry screen that holds the app until DesktopPinStore accepts the entered PIN, then
 * calls onUnlocked. The Unlock button and the Enter key both lead to tryUnlock. It checks the
 * store's lockout before verifying and turns each failure into a localized message. pin and error
 * are remembered Compose state shared by the field, the button and the error text, so every change
 * to them recomposes those parts.
 */
package com.alsafen.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.alsafen.desktop.theme.accentGreen
import com.alsafen.desktop.theme.textMuted

@Composable
fun PinUnlockScreen(onUnlocked: () -> Unit) {
    var pin by remember { mutableStateOf("") }
    var error by remember { mutableStateOf("") }
    val pinFocus = remember { FocusRequester() }
    LaunchedEffect(Unit) {
        // requestFocus can throw if the requester is not yet attached to a composed node, so
        // runCatching keeps a failed focus request from crashing the screen.
        runCatching { pinFocus.requestFocus() }
    }

    // Checks the lockout first, then verifies the entered PIN.
    fun tryUnlock() {
        // This repeats the 4-digit minimum that also gates the button and Enter, so tryUnlock
        // cannot verify a too-short PIN whichever way it is called.
        if (pin.length < 4) return
        val wait = DesktopPinStore.lockoutRemainingMs()
        if (wait > 0) {
            // This adds one to whole seconds so a remaining wait never shows as 0. For example,
            // 2500 ms gives 2 + 1 = 3 s, and 999 ms gives 1 s.
            error = DesktopStrings.t(
                "Подождите ${wait / 1000 + 1} с",
                "Wait ${wait / 1000 + 1} s"
            )
            return
        }
        if (DesktopPinStore.verify(pin)) onUnlocked()
        else {
            // Clearing the PIN makes the user retype from scratch after a miss. The lockout is
            // read again after the failed verify so the message reflects the state left by this
            // attempt.
            pin = ""
            val w = DesktopPinStore.lockoutRemainingMs()
            error = if (w > 0) {
                DesktopStrings.t(
                    "Неверный PIN. Блокировка 30 с",
                    "Wrong PIN. Locked for 30 s"
                )
            } else {
                DesktopStrings.t("Неверный PIN", "Wrong PIN")
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        GlassCard(modifier = Modifier.widthIn(max = 400.dp).fillMaxWidth()) {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("Alsafen", color = accentGreen, style = MaterialTheme.typography.headlineMedium)
                Text(
                    DesktopStrings.t("Введите PIN", "Enter PIN"),
                    style = MaterialTheme.typography.titleMedium
                )
                OutlinedTextField(
                    value = pin,
                    onValueChange = {
                        if (it.length <= 12 && it.all { c -> c.isDigit() }) {
                            // Edits with non-digits or more than 12 characters are dropped, so the
                            // field keeps its old value. An accepted edit clears any error, so a
                            // stale message disappears as soon as the user types.
                            pin = it
                            error = ""
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(pinFocus)
                        .enterToConfirm(enabled = pin.length >= 4) { tryUnlock() },
                    label = { Text("PIN") },
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    singleLine = true,
                )
                // The error line is only added while a message is set, so an empty error takes no
                // space in the column.
                if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
                // The 4-digit threshold here matches enterToConfirm's enabled flag, so the button
                // and the Enter key switch on together.
                Button(
                    onClick = { tryUnlock() },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = pin.length >= 4,
                    colors = ButtonDefaults.buttonColors(containerColor = accentGreen),
                ) {
                    Text(DesktopStrings.t("Разблокировать", "Unlock"))
                }
                Text(
                    DesktopStrings.t(
                        "PIN хранится только на этом ПК.",
                        "PIN is stored only on this PC."
                    ),
                    color = textMuted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

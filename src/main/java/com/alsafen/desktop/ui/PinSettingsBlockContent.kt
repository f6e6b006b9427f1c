/*
 * Shows a block for entering a PIN twice and saving it, with all state held in MutableState
 * objects owned by the caller. Enter in either field and the Save button all call
 * pinSettingsBlockSavePin with the same arguments. That save is gated by the caller-computed
 * canSavePin and nothing here compares the two fields. On success it hands the PIN to
 * DesktopPinStore, updates the caller's flags, clears both fields and reports a status. On failure
 * it reports the thrown message instead.
 */
package com.alsafen.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.alsafen.desktop.theme.accentGreen

@Composable
internal fun PinSettingsBlockContent(
    pinFocus: FocusRequester,
    canSavePin: Boolean,
    onStatus: (String) -> Unit,
    hasPinState: MutableState<Boolean>,
    pinState: MutableState<String>,
    enabledState: MutableState<Boolean>,
    showSetState: MutableState<Boolean>,
    confirmState: MutableState<String>,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The title follows hasPinState, so after a successful save the block reads as a change
        // rather than a first set.
        Text(
            text = pinSetTitle(hasPinState.value),
            style = MaterialTheme.typography.titleLarge,
        )
        val pinValue = pinState.value
        OutlinedTextField(
            value = pinValue,
            onValueChange = { v: String -> if (v.length <= 12 && v.all { it.isDigit() }) pinState.value = v },
            label = { Text("PIN") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(pinFocus)
                .enterToConfirm(enabled = canSavePin) {
                    pinSettingsBlockSavePin(
                        canSavePin = canSavePin,
                        pinState = pinState,
                        onStatus = onStatus,
                        hasPinState = hasPinState,
                        enabledState = enabledState,
                        showSetState = showSetState,
                        confirmState = confirmState,
                    )
                },
        )
        val confirmValue = confirmState.value
        OutlinedTextField(
            value = confirmValue,
            onValueChange = { v: String -> if (v.length <= 12 && v.all { it.isDigit() }) confirmState.value = v },
            label = { Text(DesktopStrings.t("Повторите PIN", "Confirm PIN")) },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            modifier = Modifier
                .fillMaxWidth()
                .enterToConfirm(enabled = canSavePin) {
                    // The confirm value reaches this decision only through the caller's canSavePin;
                    // the save only clears it.
                    pinSettingsBlockSavePin(
                        canSavePin = canSavePin,
                        pinState = pinState,
                        onStatus = onStatus,
                        hasPinState = hasPinState,
                        enabledState = enabledState,
                        showSetState = showSetState,
                        confirmState = confirmState,
                    )
                },
        )
        // Cancel only hides the block; the typed PIN and confirmation stay in state and reappear
        // if the block is shown again.
        GlassDialogFooter(
            onCancel = { showSetState.value = false },
            footerContent = {
                Button(
                    onClick = {
                        pinSettingsBlockSavePin(
                            canSavePin = canSavePin,
                            pinState = pinState,
                            onStatus = onStatus,
                            hasPinState = hasPinState,
                            enabledState = enabledState,
                            showSetState = showSetState,
                            confirmState = confirmState,
                        )
                    },
                    enabled = canSavePin,
                    colors = ButtonDefaults.buttonColors(containerColor = accentGreen),
                ) { Text(DesktopStrings.save()) }
            },
        )
    }
}

/** Title of the PIN block: change when a PIN exists, else set. */
internal fun pinSetTitle(hasPin: Boolean): String =
    if (hasPin) DesktopStrings.t("Сменить PIN", "Change PIN") else DesktopStrings.t("Задать PIN", "Set PIN")

/** Stores the PIN (turning the lock on) when [canSavePin]; a refused PIN reports its reason. */
internal fun pinSettingsBlockSavePin(
    canSavePin: Boolean,
    pinState: MutableState<String>,
    onStatus: (String) -> Unit,
    hasPinState: MutableState<Boolean>,
    enabledState: MutableState<Boolean>,
    showSetState: MutableState<Boolean>,
    confirmState: MutableState<String>,
) {
    // This repeats the gate already applied to the button and Enter handlers, so no caller can
    // save while canSavePin is false.
    if (!canSavePin) return
    // runCatching turns any exception from setPin into a status message instead of letting it
    // escape into the click or key handler.
    runCatching { DesktopPinStore.setPin(pinState.value) }
        .onSuccess {
            hasPinState.value = true
            // The enabled flag is read back from the store rather than set to true here, so the UI
            // shows whatever state the store holds after setPin.
            enabledState.value = DesktopPinStore.isEnabled()
            showSetState.value = false
            // Both fields are cleared only on success; after a failure they keep their values so
            // the user can correct them.
            pinState.value = ""
            confirmState.value = ""
            onStatus(DesktopStrings.t("PIN сохранён", "PIN saved"))
        }
        .onFailure { onStatus(it.message ?: DesktopStrings.error()) }
}

/*
 * Draws the picker's green confirm button. It reads draft.value only when clicked, so onConfirm
 * gets the selection as it stands at that moment rather than at composition.
 */
package com.alsafen.desktop.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.alsafen.desktop.theme.accentGreen

@Composable
internal fun RowScope.MultiTreePickerConfirmButton(
    onConfirm: (Set<Long>) -> Unit,
    draft: MutableState<Set<Long>>,
) {
    Button(
        onClick = remember(onConfirm, draft) { { onConfirm(draft.value) } },
        colors = ButtonDefaults.buttonColors(
            containerColor = accentGreen,
        ),
    ) { Text(DesktopStrings.pickerConfirm()) }
}

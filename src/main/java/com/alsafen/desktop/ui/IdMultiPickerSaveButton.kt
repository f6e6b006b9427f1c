/*
 * Renders a green Save button in a row that passes the current draft id set to onSave when
 * clicked.
 */
package com.alsafen.desktop.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.alsafen.desktop.theme.accentGreen

@Composable
internal fun RowScope.IdMultiPickerSaveButton(onSave: (Set<Long>) -> Unit, draft: MutableState<Set<Long>>) {
    // The draft is read when the button is clicked, so all toggles made before the click are
    // included.
    Button(onClick = { onSave(draft.value) }, colors = ButtonDefaults.buttonColors(
            containerColor = accentGreen,
        ), content = { Text("Save") })
}

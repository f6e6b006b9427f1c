/*
 * Supplies a green Save button as row content, and the draft is read at click time, so later edits
 * still reach onSave.
 */
package com.alsafen.desktop.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.alsafen.desktop.theme.accentGreen

// O botão Salvar comita o `draft` com `onSave(draft.value)`.
internal fun reconcileMultiPickerDialogButton(
  onSave: (Set<String>) -> Unit,
  draft: MutableState<Set<String>>,
): @Composable RowScope.() -> Unit = {
  Button(
    onClick = { onSave(draft.value) },
    colors = ButtonDefaults.buttonColors(containerColor = accentGreen),
  ) {
    // Nothing disables the button, so an empty draft is saved as an empty set.
    Text("Salvar")
  }
}

/*
 * Renders two buttons in the caller's row that share one MutableState holding the group order.
 * Reset replaces the list with the default and saves it at once, while the close button only
 * passes the current list to onDone.
 */
package com.alsafen.desktop

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import com.alsafen.desktop.theme.accentGreen
import com.alsafen.desktop.ui.DesktopUiPrefs
import com.alsafen.desktop.ui.DesktopStrings

// Footer of the group order dialog: reset to the default order, or finish with the current one.
@Composable
internal fun RowScope.GroupOrderDialogFooter(
    order: MutableState<List<String>>,
    onDone: (List<String>) -> Unit,
) {
    // The state is set before setGroupOrder, so the saved list is exactly the one readers of order
    // now show.
    TextButton(onClick = {
        order.value = DesktopUiPrefs.getDefaultGroupOrder(); DesktopUiPrefs.setGroupOrder(order.value)
    }) { Text(tr("Сбросить", "Reset"), color = accentGreen) }
    // This button does not call setGroupOrder, so onDone decides what happens to the list.
    Button(
        onClick = { onDone(order.value) },
        colors = ButtonDefaults.buttonColors(containerColor = accentGreen),
    ) { Text(DesktopStrings.close(), color = Color.White) }
}

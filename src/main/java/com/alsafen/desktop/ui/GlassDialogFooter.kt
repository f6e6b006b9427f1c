package com.alsafen.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * Footer for glass dialogs: text cancel button on the left, primary
 * action(s) on the right.
 */
@Composable
fun GlassDialogFooter(
    onCancel: () -> Unit,
    cancelLabel: String = DesktopStrings.t("Отмена", "Cancel"),
    primary: @Composable RowScope.() -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        TextButton(onClick = onCancel) {
            // Centred so a label that wraps onto two lines stays balanced within the button.
            Text(cancelLabel, textAlign = TextAlign.Center)
        }
        // Primary actions sit in their own row so SpaceBetween sees only two children, keeping all
        // actions together on the right with 8 dp between each.
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            primary()
        }
    }
}

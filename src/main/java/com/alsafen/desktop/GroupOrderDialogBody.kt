/*
 * Shows a dialog body that lists group keys in their current order, with up and down buttons on
 * each row to swap it with its neighbour. The order is held in a MutableState owned by the caller,
 * and every swap writes a new list back into it. That state and onDone are passed to
 * GroupOrderDialogFooter, which sits inside GlassDialogFooter along with onDismiss.
 */
package com.alsafen.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.alsafen.desktop.ui.GlassDialogFooter

@Composable
internal fun groupOrderDialogBody(
    onDismiss: () -> Unit,
    order: MutableState<List<String>>,
    labels: Map<String, String>,
    onDone: (List<String>) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            tr("Порядок групп", "Group order"),
            style = MaterialTheme.typography.titleLarge
        )
        // Each row's buttons capture the position it had when this pass drew the list.
        order.value.forEachIndexed { index, type ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 6.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A key with no entry in labels is shown as its raw string.
                Text(labels[type] ?: type, fontSize = 16.sp)
                Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Both buttons swap a mutable copy and then assign it back, because
                    // order.value is a read-only List. For example, pressing up at index 1 turns
                    // [a, b, c] into [b, a, c]. The button is disabled at index 0, so index - 1
                    // never goes below zero.
                    TextButton(
                        onClick = {
                            val list = order.value.toMutableList()
                            val t = list[index]
                            list[index] = list[index - 1]
                            list[index - 1] = t
                            order.value = list
                        },
                        enabled = index > 0
                    ) { Text("↑") }

                    // The button is enabled only below lastIndex, so index + 1 stays in range.
                    // With a single item, both arrows are disabled.
                    TextButton(
                        onClick = {
                            val list = order.value.toMutableList()
                            val t = list[index]
                            list[index] = list[index + 1]
                            list[index + 1] = t
                            order.value = list
                        },
                        enabled = index < order.value.lastIndex
                    ) { Text("↓") }
                }
            }
        }
        GlassDialogFooter(onDismiss) {
            GroupOrderDialogFooter(
                order = order,
                onDone = onDone
            )
        }
    }
}

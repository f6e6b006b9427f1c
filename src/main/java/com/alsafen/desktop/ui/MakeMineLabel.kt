/*
 * Labels the "Make mine" button with the current number of selected ids, such as "Make mine (3)"
 * for three, and updates as selectedIds changes.
 */
package com.alsafen.desktop.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.style.TextAlign

/** Подпись кнопки «Сделать моими». */
internal class MakeMineLabel(private val selectedIds: MutableState<Set<Long>>) {
    @Composable
    operator fun RowScope.invoke() {
        Text(
            DesktopStrings.t("Сделать моими", "Make mine") + " (${selectedIds.value.size})",
            textAlign = TextAlign.Center,
        )
    }
}

/*
 * Renders a text button that empties the shared search filter; the dialog shows it as the search
 * field's trailing icon only while the filter holds text.
 */
package com.alsafen.desktop.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class GlassAccountPickerClearButton(private val filter: MutableState<String>) {

    @Composable
    fun Render() {
        TextButton(
            onClick = { filter.value = "" },
            content = { Text(DesktopStrings.t("Очистить", "Clear")) },
        )
    }
}

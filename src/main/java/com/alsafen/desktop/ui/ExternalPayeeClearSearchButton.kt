/*
 * Clear button for the payee search that empties the shared query. Unlike the Escape handler, it
 * never closes the search field.
 */
package com.alsafen.desktop.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class ExternalPayeeClearSearchButton(
    private val search: MutableState<String>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        TextButton(onClick = { search.value = "" }) { Text(DesktopStrings.t("Очистить", "Clear")) }
    }
}

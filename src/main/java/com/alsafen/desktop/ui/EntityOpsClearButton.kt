/*
 * Clear button built as a composable function object. Clicking it empties the shared search state,
 * whatever text it currently holds.
 */
package com.alsafen.desktop.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class EntityOpsClearButton(
    private val search: MutableState<String>,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        TextButton(
            onClick = { search.value = "" },
            content = { Text(DesktopStrings.t("Очистить", "Clear")) }
        )
    }
}

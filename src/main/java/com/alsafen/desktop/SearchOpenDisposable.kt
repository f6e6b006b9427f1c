/*
 * Reports search closed, via onSearchOpenChange(false), when its effect is disposed.
 */
package com.alsafen.desktop

import androidx.compose.runtime.DisposableEffectResult

private class SearchOpenDisposable(
    private val onSearchOpenChange: (Boolean) -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        onSearchOpenChange(false)
    }
}

/*
 * Effect result that reports search as closed by passing false when disposed.
 */
package com.alsafen.desktop

import androidx.compose.runtime.DisposableEffectResult

class SearchOpenChangeDisposable(private val onSearchOpenChange: (Boolean) -> Unit) : DisposableEffectResult {
	override fun dispose() {
		onSearchOpenChange(false)
	}
}

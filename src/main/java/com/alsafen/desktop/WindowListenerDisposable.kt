/*
 * Removes a window listener from its frame window when disposed, undoing a DisposableEffect's
 * registration.
 */
package com.alsafen.desktop

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.window.FrameWindowScope
import java.awt.event.WindowListener

private class WindowListenerDisposable(
    private val windowScope: FrameWindowScope,
    private val listener: WindowListener
) : DisposableEffectResult {
    override fun dispose() {
        windowScope.window.removeWindowListener(listener)
    }
}

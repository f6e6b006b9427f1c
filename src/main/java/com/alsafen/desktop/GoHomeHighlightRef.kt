/*
 * Binds two Compose state holders into a function of one id that forwards to
 * MainShell.goHomeHighlight.
 */
package com.alsafen.desktop

import androidx.compose.runtime.MutableState

/** `(id) -> MainShell.goHomeHighlight(homeHighlightFromNav, tab, id)` */
internal class GoHomeHighlightRef(
    private val homeHighlightFromNav: MutableState<Long>,
    private val tab: MutableState<MainTab>,
) : (Long) -> Unit {
    /**
     * The holders are passed by reference, not copied.
     */
    override fun invoke(id: Long) {
        MainShell.goHomeHighlight(homeHighlightFromNav, tab, id)
    }
}
